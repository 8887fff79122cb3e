/*
 * Receipt of goods for a purchase, keeping its own three-step status that getOrderStatus and
 * setOrderStatus translate to the generic OrderStatus through MAP_INTAKE_STATUS. The supplier is
 * not stored but read from purchase, and fromPurchase builds a new intake from one.
 * loadRelatedOrders collects bills, purchases and other intakes of the same purchase, and
 * postProcess turns the entered positions into the form that is processed, one position per serial
 * number.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.purchase.IntakePage;
import lish.frontend.purchase.ProcessIntakeEditor;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;

public class Intake extends OrderBase<Intake, IntakePosition> {
	public static final Intake $ = Keys.of(Intake.class);


	public enum IntakeStatus {
		open,
		avi,
		closed
	; }
	
	@NotEmpty
	@Comment("Das Gegenstück zum Rüsten gibt es bei der Anlieferung nicht, daher kein Status 'processing'")
	public IntakeStatus status = IntakeStatus.open;


	@Override
	public Intake getKeys() {
		return $;
	}
	@Override
	public IntakePosition getPositionKeys() {
		return IntakePosition.$;
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}
	
	
	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		}
		// Maps the intake status to the shared order status; on $ it returns a method key instead.
		return OrderStatus.MAP_INTAKE_STATUS.get(status);
	}
	
	@Override
	public void setOrderStatus(OrderStatus status) {
		// The reverse mapping through the same table, so both directions stay in step.
		this.status = OrderStatus.set(status, OrderStatus.MAP_INTAKE_STATUS);
	}
	

	@NotEmpty
	public Purchase purchase;

	@Comment("Hierhin wird geliefert werden oder ist geliefert worden")
	public Stock.StockRef toStock;
	
	@Override
	public PersonView getPerson() {
		// The person is taken from the purchase's supplier, so it is null while no purchase is
		// set.
		return purchase != null ? purchase.supplier : null;
	}

	/**
	 * Deliberately empty, since the person always follows the purchase.
	 */
	@Override
	public void setPerson(PersonView person) {
	
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.SUPPLIER;
	}
	

	@NotEmpty
	@Comment("Teilanlieferung. Ein Einkauf kann beliebig viele Teillieferungen beinhalten, aber nur eine Rest- oder Gesamtlieferung.")
	public Boolean partIntake = false;
	
	public static Intake fromPurchase(Purchase purchase) {
		Intake intake = new Intake();
		// Copies the common order data first, then sets the purchase link, the target stock and
		// the address; the address is the purchase's own object, not a new one.
		intake.from(purchase);
		intake.purchase = purchase;
		intake.toStock = purchase.toStock;
		intake.address = purchase.address;
		return intake;
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new ProcessIntakeEditor());
	}
	
	@Override
	public ProcessIntakeEditor createEditor() {
		return null;
	}

	@Override
	public IntakePage createPage(List<OrderView> allOrders) {
		return new IntakePage(this, allOrders);
	}
	
	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Loads bills and purchases linked to this intake; only when exactly one purchase is found
		// are its other intakes added, leaving out this one by id.
		relatedOrders.addAll(Backend.execute(new OrderLoader(Bill.class, this)));
		List<OrderView> purchases = Backend.execute(new OrderLoader(Purchase.class, this));
		relatedOrders.addAll(purchases);
		if (purchases.size() == 1) {
			// A Purchase holding just the id is enough for OrderLoader to look up that purchase's
			// intakes.
			Purchase purchase = new Purchase();
			purchase.id = purchases.get(0).id;
			List<OrderView> intakes = Backend.execute(new OrderLoader(Intake.class, purchase));
			intakes.stream().filter(i-> !this.id.equals(i.id)).forEach(i -> relatedOrders.add(i));
		}
	}

	public transient Delivery.ClosingAction closingAction;

	// Splits positions with serial numbers into one position per serial number and drops empty positions
	public Intake postProcess() {
		// Builds the result on a CloneHelper.clone of this intake whose positions are emptied and
		// refilled from this intake's positions.
		Intake intake = CloneHelper.clone(this);
		intake.positions.clear();
		loop: for (IntakePosition ip : positions) {
			// Positions with a null or zero quantity are dropped.
			if (ip.qty == null || ip.qty.signum() == 0) continue loop;
			IntakePosition position = CloneHelper.clone(ip);
			position.intake = intake;
			if (ip.serialNumbers == null) {
				intake.positions.add(position);
			} else {
				// Each serial number becomes its own position of qty 1, whatever qty was entered;
				// e.g. qty 3 with serial numbers A and B gives two positions.
				for (String sn : ip.serialNumbers) {
					IntakePosition positionSerialNumber = CloneHelper.clone(position);
					positionSerialNumber.qty = BigDecimal.ONE;
					ArticleCharge articleCharge = new ArticleCharge();
					// The new charge refers to the unpacked article of the purchase position and
					// keeps any existing charge value next to the serial number.
					articleCharge.article = positionSerialNumber.purchasePosition.article.getUnpackedArticle();
					if (positionSerialNumber.articleCharge != null) {
						articleCharge.charge = positionSerialNumber.articleCharge.charge;
					}
					articleCharge.serialNumber = sn;
					positionSerialNumber.articleCharge = articleCharge;
					intake.positions.add(positionSerialNumber);
				}
			}
		}
		return intake;
	}

}
