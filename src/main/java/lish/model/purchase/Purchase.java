/*
 * Models a purchase order placed with a supplier, carrying its own status, target stock, closing
 * and accounting dates, supplier reference and a link to a bill. It plugs into the generic Order
 * base by returning its key object, position keys, status key, supplier criteria, editor and extra
 * actions. It also reports related orders, appending the intakes and then the bills that the
 * backend's OrderLoader finds for this purchase.
 */
package lish.model.purchase;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.purchase.BillCreator;
import lish.frontend.purchase.PurchaseConfirmationCreator;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.order.Order;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.Criteria;

public final class Purchase extends Order<Purchase, PurchasePosition> {
	public final static Purchase $ = Keys.of(Purchase.class);
	
	public static enum PurchaseStatus { draft, open, rejected, partly, closed, cancelled } 
	public static enum PurchaseType { delivery, direct }
	
    @NotEmpty
    public PurchaseStatus status;
	@Deprecated
	@Comment("Könnte sein dass das nicht mehr gebraucht wird, weil es einfach nur eine Art von Einkauf gibt")
    public PurchaseType purchaseType = PurchaseType.delivery;
	public Stock.StockRef toStock;
	public Boolean closed;
	public LocalDate dateClosedAccounting;
	@Size(255)
	public String purchaseReference;
	public LocalDate dateSentSupplier;
	public LocalDate dateProposedDelivery;
	public OrderRef.BillRef bill;
	
	public PersonView supplier;
	
	/**
	 * Intakes are transient, so they are excluded from serialization and held only while the
	 * object is in memory.
	 */
	public transient List<Intake> intakes;
	 
	@Override
	public Purchase getKeys() {
		return $;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// Called on the $ key object, this returns a key for the computed orderStatus property
		// instead of reading the field. On real instances it derives the generic status from the
		// stored PurchaseStatus.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		} else {
			return OrderStatus.get(status);
		}
	}

   @Override
	public void setOrderStatus(OrderStatus orderStatus) {
		// The generic status is translated back into a PurchaseStatus through the purchase
		// mapping, so only status values known to that map can be stored.
		this.status = OrderStatus.set(orderStatus, OrderStatus.MAP_PURCHASE_STATUS);
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}
   
   @Override
	public PurchasePosition getPositionKeys() {
		return PurchasePosition.$;
	}
   
	@Override
	public Criteria getPersonCriteria() {
		return Person.SUPPLIER;
	}
	
	@Override
	public PersonView getPerson() {
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new PurchaseConfirmationCreator());
		actions.add(new BillCreator(true));
	}
	
	@Override
	public AbstractOrderEditor<?, ?> createEditor() {
		return new PurchaseEditor();
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Intakes are appended before bills, and both go onto the caller's list without clearing
		// it, so anything already in the list is kept.
		relatedOrders.addAll(Backend.execute(new OrderLoader(Intake.class, this)));
		relatedOrders.addAll(Backend.execute(new OrderLoader(Bill.class, this)));
	}

}
