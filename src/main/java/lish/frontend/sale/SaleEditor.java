/*
 * Edits a stored sale. On load, it links the stored deliveries to the sale's positions, picks the
 * delivery with the lowest id as the current one, and derives the invoice flags from the sale's
 * invoices. Before saving, it copies the position quantities into their delivery lines and adds
 * new positions to the current delivery. SaleEditorTransaction then stores the sale. Its
 * preProcess sets the delivery statuses and removes delivery lines whose sale position was
 * deleted. Its postProcess saves every delivery, then either creates an invoice, with an optional
 * payment, or pays the existing invoice.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lish.backend.finance.PaymentTransaction;
import lish.backend.order.OrderLoader;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.order.OrderEditor;
import lish.model.finance.Discount;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class SaleEditor extends OrderEditor<Sale, SalePosition> {

	public SaleEditor() {
		super(Sale.$, SalePosition.$);
	}
	
	@Override
	public String getTitle() {
		// Only a stored sale has a number to show, so an unsaved one uses the superclass title.
		if (getObject().id != null) {
			return MessageFormat.format(Resources.getString("SaleEditor.title"), getObject().number);
		} else {
			return super.getTitle();
		}
	}

	@Override
	protected Form<Sale> createForm() {
		return new SaleForm(false, getObject().saleType, getObject().status, () -> updateQtyAvailable());
	}

	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);

		// Each position present at load gets an empty, non-null list. In save, a position whose
		// list is still null counts as new and is added to the current delivery.
		sale.positions.forEach(sp -> sp.deliveryPositions = new ArrayList<>());
		if (sale.saleType == Sale.SaleType.delivery) {
			sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
			// With no stored delivery, an unsaved one is built from the sale so the form always
			// has one.
			if (sale.deliveries.isEmpty()) {
				sale.deliveries.add(Delivery.deliveryFromSale(sale, null));
			} else {
				int minId = Integer.MAX_VALUE;
				for (Delivery delivery : sale.deliveries) {
					// the read delivery and its positions point to the edited sale and its positions
					// (not to copies read on their own), and its positions are in a plain list
					delivery.sale = sale;
					delivery.positions = new ArrayList<>(delivery.positions);
					for (DeliveryPosition deliveryPosition : delivery.positions) {
						deliveryPosition.delivery = delivery;
						// Matching by id binds each delivery line to the in-memory sale position
						// in both directions, so the quantity updates in save reach the delivery.
						for (SalePosition salePosition : sale.positions) {
							if (EqualsHelper.equalsById(deliveryPosition.salePosition, salePosition)) {
								deliveryPosition.salePosition = salePosition;
								salePosition.deliveryPositions.add(deliveryPosition);							
							}
						}	
					}
					// The delivery with the lowest id becomes sale.delivery. For example, ids 7
					// and 12 give 7.
					minId = Math.min(minId, delivery.id);
				}
				int minIdFinal = minId;
				sale.delivery = sale.deliveries.stream().filter(s -> s.id.equals(minIdFinal)).findFirst().orElseThrow(() -> new IllegalStateException());
				// This runs only after all links are set, since it works on the linked positions.
				sale.deliveries.forEach(d -> d.updateBundleAndParts());
			}
		}
		
		// An unsaved sale has no invoices, so the lookup is skipped.
		List<OrderView> invoices = sale.id != null ? Backend.execute(new OrderLoader(Invoice.class, sale)) : List.of();
		sale.hasInvoice = invoices.stream().anyMatch(i -> i.status != OrderStatus.cancelled);
		sale.hasPaidInvoice = invoices.stream().anyMatch(i -> i.status == OrderStatus.paid || (i.status == OrderStatus.open && !EmptyObjects.isEmpty(i.valuePaid)));
		// This sums the open amounts of the open invoices and compares the total with the sale
		// value. For example, open amounts of 60 and 40 on a sale of 100 give true. With no open
		// invoice, it is true only when the value is zero.
		sale.hasExactOpenInvoice = invoices.stream().filter(i -> i.status == OrderStatus.open).map(i -> i.getValueOpen()).reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(sale.value) == 0;
		// as in SaleCreator, so a prepayment is paid on saving; a paid invoice is not paid twice
		sale.account = !sale.hasPaidInvoice ? Sale.getAccountSelection(sale.paymentType) : null;
	}

	@Override
	protected void validateOrder(Sale sale, List<ValidationMessage> validationMessages) {
		super.validateOrder(sale, validationMessages);
		if (sale.getOrderStatus() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(Sale.$.getOrderStatus()));
		}
		// With several deliveries, new positions (id null or not above zero) go to the selected
		// delivery, so that delivery must be open or draft.
		if (sale.hasManyDeliveries()) {
			boolean hasNewPosition = sale.positions.stream().anyMatch(p -> p.id == null || p.id <= 0);
			var deliveryStatus = sale.getDeliverySelection().selectedValue.status;
			if (hasNewPosition && deliveryStatus != Delivery.DeliveryStatus.open && deliveryStatus != Delivery.DeliveryStatus.draft) {
				validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.getDeliverySelection()));
			}
		}
	}
	
	@Override
	protected Sale save(Sale sale) {
		for (var salePosition : sale.positions) {
			if (salePosition.deliveryPositions != null) {
				// Only a position with exactly one delivery line is synced. With several lines,
				// their quantities are left as they are.
				if (salePosition.deliveryPositions.size() == 1) {
					var deliveryPosition = salePosition.deliveryPositions.get(0);
					if (salePosition.type != Position.PositionType.articlePart) {
						deliveryPosition.qty = salePosition.qty;
					} else {
						// A part's quantity is per bundle, so this walks up to the nearest
						// position above that is not a part, and multiplies by its quantity. For
						// example, 2 per bundle times 3 bundles gives 6. This relies on a non-part
						// position above every part.
						int index = sale.positions.indexOf(salePosition);
						while (sale.positions.get(index).type == Position.PositionType.articlePart) {
							index--;
						}
						SalePosition bundlePosition = sale.positions.get(index);
						deliveryPosition.qty = salePosition.qty.multiply(bundlePosition.qty);
					}
				}
			} else {
				// A position with a null list was added during editing, so it joins the current
				// delivery, if there is one.
				if (sale.delivery != null) {
					sale.delivery.positions.addAll(DeliveryPosition.from(sale, salePosition));
				}
			}
		}
		return Backend.execute(new SaleEditorTransaction(sale));
	}
	

	public static class SaleEditorTransaction extends SaveOrderTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;

		private List<Delivery> deliveries;
		private final boolean createInvoice;
		private final boolean createPayment;
		private final Discount discount;

		public SaleEditorTransaction(Sale sale) {
			super(CloneHelper.clone(sale));
			// The invoice check is repeated on the passed sale right before the flags are set, so
			// an invoice that was created after the sale was loaded blocks a second one.
			sale.hasInvoice = sale.id != null && Backend.execute(new OrderLoader(Invoice.class, sale)).stream().anyMatch(i -> i.status != OrderStatus.cancelled);
			
			// The deliveries come from the clone. A delivery sale without any gets a fresh one.
			deliveries = dbo.deliveries != null ? dbo.deliveries : new ArrayList<>();
			if (dbo.saleType == Sale.SaleType.delivery && deliveries.isEmpty()) {
				deliveries.add(Delivery.deliveryFromSale(dbo, null));
			}
			createInvoice = !sale.isDraft() && !sale.hasInvoice && (sale.paymentType == Person.PaymentType.invoice || sale.paymentType == Person.PaymentType.prepayment);
			createPayment = !sale.isDraft() && sale.doCreatePayment();
			discount = sale.discount; // remember discount for the invoice creation
		}
		
		@Override
		protected void preProcess(Sale sale) {
			sale.removeEmptyPosition();
			super.preProcess(sale);

			for (Delivery delivery : deliveries) {
				// A draft sale forces all its deliveries to draft. Otherwise, only draft
				// deliveries are promoted to open, and any other status is kept.
				if (sale.status == Sale.SaleStatus.draft) {
					delivery.status = Delivery.DeliveryStatus.draft;
				} else {
					if (delivery.status == Delivery.DeliveryStatus.draft) {
						delivery.status = Delivery.DeliveryStatus.open;
					}
				}
				boolean changed = false;
				// The loop runs over a copy, because lines are removed from the delivery's own
				// list inside it.
				for (DeliveryPosition deliveryPosition : List.copyOf(delivery.positions)) {
					boolean deleted = !sale.positions.stream().anyMatch(salePosition -> EqualsHelper.equalsById(deliveryPosition.salePosition, salePosition));
					if (deleted) {
						changed |= delivery.positions.remove(deliveryPosition);
					}
				}
				if (changed) {
					// saving the delivery deletes its removed lines before the sale deletes their positions
					new SaveOrderTransaction<Delivery, DeliveryPosition>(delivery).reload(false).execute();
				}
			}
		}
		
		@Override
		protected Sale postProcess(Sale sale, Object id) {
			// Each delivery is saved after the sale, so its lines refer to the stored positions.
			for (Delivery delivery : deliveries) {
				new SaveOrderTransaction<Delivery, DeliveryPosition>(delivery).reload(false).execute();
			}
			if (!sale.isDraft()) {
				if (createInvoice) {
					sale.discount = discount;
					InvoiceCreator.InvoiceCreatorTransaction.InvoiceCreatorTransactionResult invoiceCreatorTransactionResult = new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
					sale = invoiceCreatorTransactionResult.sale();
					if (createPayment) {
						new PaymentTransaction(dbo.account.selectedValue, dbo.accountTrxDescription, invoiceCreatorTransactionResult.invoice()).execute();
					}
				} else if (createPayment && sale.invoice != null) {
					new PaymentTransaction(dbo.account.selectedValue, dbo.accountTrxDescription, sale.invoice.<AbstractInvoiceOrBill>viewed()).execute();
				}
			}
			return sale;
		}
		
	}
	
}
