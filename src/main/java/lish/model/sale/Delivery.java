/*
 * Models the delivery of a sale's positions to the customer, with its own status, picking user and
 * stocks, and a link to an invoice. deliveryFromSale builds a delivery from a sale. findStockTrxs
 * rebuilds the picked, remaining and preselected quantities from picking stock transactions.
 * postProcess then returns a clone that holds only the positions with a nonzero selected quantity,
 * split into one position per serial number where serials are given. Transient fields hold dialog
 * choices whose helper methods drive the @Enabled and @Visible annotations. validate relies on the
 * bundle links set by updateBundleAndParts and requires all parts of one bundle to be selected in
 * the same proportion.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.backend.stock.RelatedStockTrxLoader;
import lish.frontend.order.Calculation;
import lish.frontend.sale.DeliveryEditor;
import lish.frontend.sale.DeliveryPage;
import lish.frontend.sale.InvoiceCreator;
import lish.frontend.stock.DeliveryDeleteEditor;
import lish.frontend.stock.DeliveryStornoCreator;
import lish.frontend.stock.PickingEditor;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.admin.User;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class Delivery extends OrderBase<Delivery, DeliveryPosition> implements OrderBase.OrderWithTexts, Rendering, Validation {
	public static final Delivery $ = Keys.of(Delivery.class);
	
	public static enum DeliveryStatus { draft, open, processing, closed, cancelled }
	public static enum ClosingAction { stayOpen, close, closeAsPart }
	public static enum DeliveryDeleteAction { addToOtherDelivery, reduceSale }
	public static enum DeliveryStornoAction { redoDelivery, closeSale, reduceSale, cancelSale }
	
	@NotEmpty
	public Sale sale;
	@NotEmpty
	@Comment("Status 'tbd' darf keine Positionen besitzen")
	public DeliveryStatus status = DeliveryStatus.open;
	public DeliveryCondition deliveryCondition;
	
	@Comment("Dieser user bearbeitet das Picking (hat Status auf picking gesetzt)")
	public User user;
	@Comment("Vorschlag woher die Artikel geholt werden sollen")
	public Stock.StockRef fromStock;
	@Comment("Nur gesetzt falls Status 'progress'")
	public Stock.StockRef pickingStock;
	@Comment("Lieferzeit, nur verwendet falls in Settings so konfiguriert")
	@Size(5)
	public LocalTime time;
	
	public OrderRef.InvoiceRef invoice;
	
	public final OrderTexts orderTexts = new OrderTexts();
	
	public transient Selection<Delivery> deliverySelection;
	/**
	 * Whether to create an invoice can only be chosen when the closing action is not stayOpen. The
	 * option is shown only while createInvoiceVisible holds.
	 */
	@Enabled("!stayOpen")
	@Visible("createInvoiceVisible")
	public transient Boolean createInvoice;

	public transient ClosingAction closingAction;
	public transient DeliveryDeleteAction deleteAction;
	public transient DeliveryStornoAction stornoAction;
	/**
	 * The target delivery can be picked only when the delete action is addToOtherDelivery.
	 */
	@Enabled("deleteActionAddToOtherDelivery")
	public transient Selection<Delivery> otherDeliverySelection;
	public transient List<Delivery> otherOpenDeliveries;
	public transient boolean hasOtherOpenDeliveries;
	
	@Override
	public Delivery getKeys() {
		return $;
	}
	
	@Override
	public DeliveryPosition getPositionKeys() {
		return DeliveryPosition.$;
	}

   @Override
   public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		} else {
			return OrderStatus.MAP_DELIVERY_STATUS.get(status);
		}
	}

	@Override
	public void setOrderStatus(OrderStatus orderStatus) {
		this.status = OrderStatus.set(orderStatus, OrderStatus.MAP_DELIVERY_STATUS);
	}

	@Override
	public PersonView getPerson() {
		// The person is always the sale's customer, so sale must be set before this is called.
		return sale.customer;
	}
	
	/**
	 * Does nothing, because the person of a delivery comes from its sale.
	 */
	@Override
	public void setPerson(PersonView person) {
	}
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	@Override
	public String getAddressDisplay() {
		if (Keys.isKeyObject(this)) {
			// The key object variant passes address as the property this computed value depends
			// on.
			return Keys.methodOf(this, "addressDisplay", address);
		} else {
			// Fallback order: the delivery's own address, then the sale's address, then null when
			// neither exists.
			if (address != null) {
				return address;
			} else {
				if (sale != null) {
					return sale.address;
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public OrderTexts getOrderTexts() {
		return orderTexts;
	}

	public boolean stayOpen() {
		return closingAction == ClosingAction.stayOpen;
	}
	
	public boolean createInvoiceVisible() {
		// This returns false once the delivery or its sale carries an invoice. Otherwise the
		// result follows the sale's payment type, so sale must be non-null.
		return !isInvoiced() && sale.paymentType == Person.PaymentType.invoice;
	}
	
	public boolean deleteActionAddToOtherDelivery() {
		return deleteAction == DeliveryDeleteAction.addToOtherDelivery;
 	}

	public void from(Delivery delivery) {
		// The sale is assigned before the generic copy runs.
		sale = delivery.sale;
		super.from(delivery);
	}

	public void from(Sale sale) {
		this.sale = sale;
		super.from(sale);
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new OrderPdfAction(null));
		actions.add(new ProcessDeliveryEditor());
		// The picking action is offered only when stocks exist.
		if (Stock.stocksAvailable()) {
			actions.add(new PickingEditor());
		}
	}

	@Override
	public void getDetailActions(ActionGroup actions)  {
		super.getDetailActions(actions);
		actions.add(new InvoiceCreator() {
			@Override
			public void setEnabled(boolean enabled) {
				// Invoicing stays disabled once this delivery has an invoice, whatever the caller
				// asks for.
				super.setEnabled(enabled && Delivery.this.invoice == null);
			}
		});
		actions.add(new ReturnCreator() {
			@Override
			public void setEnabled(boolean enabled) {
				// A return is enabled only for a closed delivery.
				super.setEnabled(enabled && Delivery.this.status == DeliveryStatus.closed);
			}
		});
		actions.add(new DeliveryStornoCreator());
		actions.add(new DeliveryDeleteEditor());
	}
	
	@Override
	public DeliveryEditor createEditor() {
		return new DeliveryEditor();
	}

	@Override
	public DeliveryPage createPage(List<OrderView> allOrders) {
		return new DeliveryPage(this, allOrders);
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		relatedOrders.addAll(Backend.execute(new OrderLoader(Invoice.class, this)));
		List<OrderView> sales = Backend.execute(new OrderLoader(Sale.class, this));
		relatedOrders.addAll(sales);
		relatedOrders.addAll(Backend.execute(new RelatedStockTrxLoader(this)));

		// When exactly one sale is found, a bare Sale carrying only that id serves as the query
		// parameter to load the sale's other deliveries. This delivery is left out by comparing
		// ids, so id must be set.
		if (sales.size() == 1) {
			Sale sale = new Sale();
			sale.id = sales.get(0).id;
			List<OrderView> deliveries = Backend.execute(new OrderLoader(Delivery.class, sale));
			deliveries.stream().filter(i -> !this.id.equals(i.id)).forEach(relatedOrders::add);
		}
	}

	/**
	 * The sale's bundle part positions are expanded first. A null delivery is replaced by a fresh
	 * one that is initialised and filled from the sale. Status, date and email always come from
	 * the sale. Positions are appended, so a passed delivery keeps its existing positions. Every
	 * position, old and new, then gets its back reference set.
	 */
	public static Delivery deliveryFromSale(Sale sale, Delivery delivery) {
		sale.addBundlePartPositions();
		if (delivery == null) {
			delivery = new Delivery();
			delivery.init();
			delivery.from(sale);
		}
		
		delivery.setOrderStatus(sale.getOrderStatus());
		delivery.date = sale.date;
		delivery.email = sale.email;
		for (SalePosition salePosition : sale.positions) {
			delivery.positions.addAll(DeliveryPosition.from(sale, salePosition));
		}
		
		// The lambda needs an effectively final variable, and delivery may have been reassigned
		// above.
		final Delivery deliveryFinal = delivery;
		delivery.positions.forEach(p -> p.delivery = deliveryFinal);
		return delivery;
	}
	
	public boolean isInvoiced() {
		return invoice != null || (sale != null && sale.invoice != null);
	}

	public void findStockTrxs() {
		// The picked quantities are reset to zero first, so repeated calls do not add onto earlier
		// totals.
		positions.forEach(p -> p.pickedQty = BigDecimal.ZERO);
		for (DeliveryPosition deliveryPosition : positions) {
			// Only picking transactions for each position's id are summed, using their target
			// quantity. For example, picks of 2 and 3 give a pickedQty of 5.
			List<StockTrx>  pickStockTrx = Backend.find(StockTrx.class, By.field(StockTrx.$.orderPosition, deliveryPosition.id).and(By.field(StockTrx.$.type, StockTrxType.picking)));
			for (StockTrx stockTrx : pickStockTrx) {
				deliveryPosition.pickedQty = deliveryPosition.pickedQty.add(stockTrx.toQty);
			}
		}
		
		// Continuing the example, a qty of 8 leaves a remainingQty of 3. A position without a qty
		// gets zero.
		positions.forEach(p -> p.remainingQty = p.qty != null ? p.qty.subtract(p.pickedQty) : BigDecimal.ZERO);
		
		// Bundles lose their picked quantity only after the remaining quantities have been
		// computed. Doing it earlier would leave subtract with a null argument.
		positions.stream().filter(p -> p.isBundle).forEach(p -> p.pickedQty = null);
		
		// Each position is preselected with its whole remaining quantity.
		positions.forEach(p -> p.selectedQty = p.remainingQty);
	}
	
	/**
	 * Returns a delivery where only the positions for this delivery action are present
	 */
	public Delivery postProcess() {
		// The bundle flags and part links are refreshed first, because the next two steps read
		// them.
		updateBundleAndParts();

		positions.stream().filter(p -> p.isBundle).forEach(p -> p.qty = BigDecimal.ZERO);
		// Each part overwrites its bundle's selectedQty with the quotient of its own selected
		// quantity and its sale quantity. When a bundle has several parts, the last part wins.
		positions.stream().filter(p -> p.bundlePosition != null).forEach(p -> p.bundlePosition.selectedQty = Calculation.divide(p.selectedQty, p.salePosition.qty));
		
		// The clone keeps the header fields. If it has no id, it takes the id of the delivery
		// picked in deliverySelection, so the result targets that existing delivery.
		Delivery delivery = CloneHelper.clone(this);
		if (delivery.id == null && delivery.deliverySelection != null && delivery.deliverySelection.selectedValue != null) {
			delivery.id = delivery.deliverySelection.selectedValue.id;
		}
		// The clone's positions are rebuilt from this delivery's positions. Positions with a null
		// or zero selected quantity are dropped.
		delivery.positions.clear();
		for (DeliveryPosition deliveryPosition : positions) {
			if (deliveryPosition.selectedQty != null && deliveryPosition.selectedQty.signum() != 0) {
				DeliveryPosition position = CloneHelper.clone(deliveryPosition);
				position.delivery = delivery;
				position.qty = deliveryPosition.selectedQty;
				// A stock entry chosen in stockQtySelection overrides the position's stock and
				// charge.
				if (deliveryPosition.stockQtySelection != null && deliveryPosition.stockQtySelection.selectedValue != null) {
					position.stock = deliveryPosition.stockQtySelection.selectedValue.stock;
					position.articleCharge = deliveryPosition.stockQtySelection.selectedValue.articleCharge;
				}
				if (deliveryPosition.serialNumbers == null) {
					delivery.positions.add(position);
				} else {
					// One position with qty 1 is made per serial number. For example, serials A, B
					// and C give three positions.
					for (String serialNumber : deliveryPosition.serialNumbers) {
						DeliveryPosition positionSerialNumber = CloneHelper.clone(position);
						positionSerialNumber.qty = BigDecimal.ONE;
						
						// An existing charge with the same serial number is reused. Otherwise a
						// new unsaved charge is built for the unpacked article, copying the charge
						// value from the chosen charge when there is one.
						ArticleCharge articleCharge = Backend.findFirst(ArticleCharge.class, By.field(ArticleCharge.$.serialNumber, serialNumber));
						if (articleCharge == null) {
							articleCharge = new ArticleCharge();
							articleCharge.article = positionSerialNumber.salePosition.article.getUnpackedArticle();
							if (positionSerialNumber.articleCharge != null) {
								articleCharge.charge = positionSerialNumber.articleCharge.charge;
							}
							articleCharge.serialNumber = serialNumber;
						}
						positionSerialNumber.articleCharge = articleCharge;

						delivery.positions.add(positionSerialNumber);
					}
				}
			}
		}
		
		return delivery;
	}
	
	public void updateBundleAndParts() {
		// A position is a bundle when it is not a part and the next position is a part. The loop
		// stops one short, so the last position's flag is left unchanged. For example, in [X,
		// part, part, Y], X becomes a bundle.
		for (int i=0; i<positions.size()-1; i++) {
			DeliveryPosition position = positions.get(i);
			position.isBundle = position.salePosition.type != Position.PositionType.articlePart && positions.get(i+1).salePosition.type == Position.PositionType.articlePart;
		}
		DeliveryPosition bundle = null;
		// Each part links to the nearest non-part before it. Parts that come before any non-part
		// get null.
		for (int i=0; i<positions.size(); i++) {
			DeliveryPosition position = positions.get(i);
			if (position.salePosition.type == Position.PositionType.articlePart) {
				position.bundlePosition = bundle;
			} else {
				bundle = position;
			}
		}
	}

	/**
	 * Gehende und kommende Teile von einem Baustein müssen immer im gleichen Verhältnis
	 * ausgewählt werden, ansonsten stellt sich die Frage, ob ein Baustein
	 * 1:3 ist. Das System weiss nicht, ob das ausgesendete Paar zusammengehört oder nicht. 
	 */
	public List<ValidationMessage> validate() {
		ArrayList<ValidationMessage> validationMessages = new ArrayList<>();
		int index = 0;
		for(DeliveryPosition p : positions) {
			if (p.bundlePosition != null && p.selectedQty != null) {
				// The share is selectedQty divided by qty, kept to 8 places and rounded down. A
				// qty of zero throws an ArithmeticException.
				BigDecimal pcs1 = p.selectedQty.divide(p.qty, 8, RoundingMode.DOWN);
				for (DeliveryPosition p2 : positions) {
					if (p != p2 && p2.bundlePosition != null && p2.selectedQty != null) {
						if (EqualsHelper.equalsById(p2.bundlePosition, p.bundlePosition)) {
							BigDecimal pcs2 = p2.selectedQty.divide(p2.qty, 8, RoundingMode.DOWN);
							// For example, 1 of 2 gives 0.5 and 1 of 3 gives 0.33333333. Sibling
							// parts compared by bundle id differ here, so the first part gets a
							// message.
							if (pcs1.compareTo(pcs2) != 0) {
								Validator.IndexProperty indexProperty = new Validator.IndexProperty(index);
								validationMessages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty($.positions), new ChainedProperty(indexProperty, Keys.getProperty(DeliveryPosition.$.selectedQty))), "Anteil ist nicht bei allen Bestandteilen gleich"));
								// The inner loop stops after the first mismatch, so each position
								// gets at most one message.
								break;
							}
						}
					}
				}
			}
			// index counts every position, not only the parts, so the message points at the right
			// list row.
			index++;
		}
		return validationMessages;
	}
	
	@Override
	public CharSequence render() {
		// The status label is looked up under a key such as OrderStatus.open, built from the
		// DeliveryStatus name. status must not be null.
		return number + " (" + Resources.getString(OrderStatus.class.getSimpleName()+"."+status.name()) + ")";
	}
	
}
