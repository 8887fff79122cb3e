/*
 * Builds an invoice from the sale or delivery selected in an order list, or a free invoice when
 * neither is selected. initializeObject copies the header and open quantities from a clone of the
 * selected order and records newInvoiceType and invoicedOrder, which getTitle, createForm and save
 * read afterwards. Saving runs InvoiceCreatorTransaction, which stores the invoice, links the sale
 * or delivery to it, books it and refreshes the sale's invoiced values.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.Calculation;
import lish.frontend.order.InvoiceForm;
import lish.frontend.order.OrderEditor;
import lish.model.address.Address;
import lish.model.finance.Discount;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

// Der newInvoiceType kann nur nachträglich aus dem SelectedObject bestimmt werden.
public class InvoiceCreator extends OrderEditor<Invoice, InvoicePosition> {
	/**
	 * Null until initializeObject finds a selected sale or delivery, and null for a free invoice;
	 * createForm hands it to InvoiceForm as it stands.
	 */
	private InvoiceForm.NewInvoiceType newInvoiceType;
	/**
	 * Clone of the selected sale or delivery: its number goes into the title, and save passes it
	 * to the transaction, where null means nothing is linked.
	 */
	private OrderBase<?, ?> invoicedOrder;

	public InvoiceCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// A sale or delivery may be invoiced in any status except draft and cancelled; other order
		// classes follow the inherited rule.
		if (clazz == Delivery.class || clazz == Sale.class) {
			return status != OrderStatus.draft && status != OrderStatus.cancelled;
		} else {
			return super.accept(clazz, status);
		}
	}

	@Override
	protected void updateEnabled(Object selectedObject, Class<? extends OrderBase<?, ?>> orderClass, OrderStatus orderStatus) {
		boolean enabled = accept(orderClass, orderStatus);
		// Beyond accept, the order must not be fully invoiced. A sale with value 100 and
		// valueInvoiced 100 compares to 0 and disables the action, while valueInvoiced 60 enables
		// it. A delivery is judged by its sale's values, and any other selected object keeps the
		// result of accept.
		if (enabled) {
			if (orderClass == Sale.class) {
				if (selectedObject instanceof OrderView order) {
					enabled = order.valueInvoiced.compareTo(order.value) < 0;
				} else if (selectedObject instanceof Sale sale) {
					enabled = sale.valueInvoiced.compareTo(sale.value) < 0;
				}
			} else if (selectedObject instanceof Delivery delivery) {
				enabled = delivery.sale.valueInvoiced.compareTo(delivery.sale.value) < 0;
			}
		}
		setEnabled(enabled);
	}

	@Override
	public String getTitle() {
		// The type is only known after initializeObject has read the selected order; without a
		// selected sale or delivery it is a free invoice.
		if (newInvoiceType != null) {
			return MessageFormat.format(Resources.getString("InvoiceCreator.title"), Resources.getString(newInvoiceType.name()), invoicedOrder.number);
		} else {
			return Resources.getString("InvoiceCreator.free");
		}
	}

	@Override
	protected Form<Invoice> createForm() {
		return new InvoiceForm(newInvoiceType);
	}

	@Override
	protected void initializeObject(Invoice object, boolean isNew) {
		super.initializeObject(object, isNew);
		if (getSelectedOrder() instanceof Sale selectedSale) {
			// The clone keeps the selected sale untouched while relatedOrders is cleared and
			// progress is loaded; the invoice's positions are emptied before the header and
			// positions are copied over.
			Sale sale = CloneHelper.clone(selectedSale);
			sale.relatedOrders = null;
			object.positions.clear();
			object.from(sale);
			// Loaded before the positions are copied, since addPosition reads qtyDelivered and
			// qtyInvoiced and counts null as zero.
			sale.loadProgress();
			sale.positions.forEach(p -> addPosition(object, p));
			newInvoiceType = InvoiceForm.NewInvoiceType.sale;
			invoicedOrder = sale;
		} else if (getSelectedOrder() instanceof Delivery selectedDelivery) {
			Delivery delivery = CloneHelper.clone(selectedDelivery);
			delivery.relatedOrders = null;
			object.positions.clear();
			// As in createInvoiceFromDelivery the header (invoice address, due date) comes from
			// the delivery's sale.
			object.from(delivery.sale);
			delivery.positions.forEach(p -> addPosition(object, p));
			invoicedOrder = delivery;
			newInvoiceType = InvoiceForm.NewInvoiceType.delivery;
		}
		// Every new invoice, free ones included, gets the preset discount after the header copy.
		object.discount = Discount.getPresetDiscount();
	}

	/**
	 * A sale position is invoiced for what is not yet invoiced, so qty 10 with qtyInvoiced 4 gives
	 * 6. A delivery position takes its sale position's data and is invoiced for the delivered qty,
	 * say 3. pos counts only positions whose sale position is not an article part: with a main, a
	 * part and a main already present it becomes 3.
	 */
	private static void addPosition(Invoice invoice, PositionBase<?, ?> p) {
		InvoicePosition position = new InvoicePosition();
		if (p instanceof SalePosition sp) {
			position.copy(sp);
			position.qtyDelivered = p.qtyDelivered != null ? p.qtyDelivered : BigDecimal.ZERO;
			position.qtyInvoiced = p.qtyInvoiced != null ? p.qtyInvoiced : BigDecimal.ZERO;
		} else if (p instanceof DeliveryPosition dp) {
			position.copy(dp.salePosition);
			position.qtyDelivered = dp.qty;
		}
		if (p instanceof SalePosition sp) {
			position.qty = Calculation.subtract(sp.qty, position.qtyInvoiced);
		} else if (p instanceof DeliveryPosition dp) {
			position.qty = position.qtyDelivered;
		}
		position.pos = (int) invoice.positions.stream().filter(ip -> ip.salePosition.type != Position.PositionType.articlePart).count() + 1;
		position.invoice = invoice;
		invoice.positions.add(position);
	}

	@Override
	protected void validateOrder(Invoice object, List<ValidationMessage> validationMessages) {
		super.validateOrder(object, validationMessages);
		Address address = Address.of(object.address);
		// The invoice address must have both names and zip with city; otherwise the address field
		// is marked invalid.
		if (StringUtils.isBlank(address.getZipCity()) || StringUtils.isBlank(address.names)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.address));
		}
	}

	@Override
	protected Invoice save(Invoice object) {
		return Backend.execute(new InvoiceCreatorTransaction(object, invoicedOrder)).invoice;
	}

	public record InvoiceCreatorTransaction(Invoice invoice, OrderBase<?, ?> invoicedOrder) implements Transaction<InvoiceCreatorTransaction.InvoiceCreatorTransactionResult> {

		public InvoiceCreatorTransaction(Delivery delivery) {
			this(createInvoiceFromDelivery(delivery), delivery);
		}

		public InvoiceCreatorTransaction(Sale sale) {
			this(createInvoiceFromSale(sale), sale);
		}
		
		/**
		 * The date comes from the delivery and the header from the delivery's sale, and the
		 * invoice starts in status open.
		 */
		private static Invoice createInvoiceFromDelivery(Delivery delivery) {
			Invoice invoice = new Invoice();
			invoice.date = delivery.date;
			invoice.from(delivery.sale);			
			invoice.status = Invoice.InvoiceStatus.open;
			delivery.positions.forEach(p -> addPosition(invoice, p));
			return invoice;
		}

		public static Invoice createInvoiceFromSale(Sale sale) {
			// A draft sale is refused; unlike the delivery variant, no status is set here.
			if (sale.isDraft()) {
				throw new IllegalArgumentException("Zu einem Verkauf in Status Entwurf kann keine Rechnung erstellt werden");
			}
			Invoice invoice = new Invoice();
			invoice.date = sale.date;
			invoice.from(sale);
			sale.positions.forEach(p -> addPosition(invoice, p));
			return invoice;
		}

		@Override
		public InvoiceCreatorTransactionResult execute() {
			// The invoice is saved first so that the stored copy can be referenced from the sale
			// or delivery.
			Invoice invoice = new SaveOrderTransaction<>(this.invoice).execute();

			Integer saleId = null;
			if (invoicedOrder instanceof Sale sale) {
				saleId = sale.id;
				sale.invoice = OrderRef.InvoiceRef.of(invoice);
				update(sale);
			} else if (invoicedOrder instanceof Delivery delivery) {
				// The delivery is read again and that stored copy is linked and updated, while the
				// sale is linked as passed in.
				delivery = read(Delivery.class, delivery.id);
				delivery.invoice = OrderRef.InvoiceRef.of(invoice);
				update(delivery);
				saleId = delivery.sale.id;
			}
			// The account chosen on the editor's invoice is put on the saved invoice before it is
			// booked.
			invoice.account = this.invoice.account;
			invoice = new AccountInvoiceTransaction<>(invoice).execute();
			// A free invoice has no sale to refresh and gets a null sale in the result.
			Sale sale = saleId != null ? new SaleInvoiceValuesUpdateTransaction(saleId).execute() : null;
			return new InvoiceCreatorTransactionResult(invoice, sale);
		}

		public record InvoiceCreatorTransactionResult(Invoice invoice, Sale sale) {
		}
	}
}
