/*
 * Builds a new sale from the choices collected in a NewSaleMenu.NewSaleEditModel and saves it
 * through SaleCreatorTransaction on the backend. initializeObject fills in the type, status,
 * payment type, account, an optional delivery, the positions, the customer and a preset discount.
 * The transaction works on a clone of the sale, but it reads its invoice and payment flags from
 * the sale it was given. After the sale is stored, postProcess saves the delivery against the
 * stored sale, then may create an invoice and a payment.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.Objects;

import lish.backend.finance.PaymentTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.model.admin.Settings;
import lish.model.finance.Discount;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Rendering;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class SaleCreator extends OrderEditor<Sale, SalePosition> {

	protected final NewSaleMenu.NewSaleEditModel newSaleEditModel;

	public SaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(Sale.$, SalePosition.$);
		this.newSaleEditModel = Objects.requireNonNull(newSaleEditModel);
	}

	@Override
	public String getTitle() {
		// A closed delivery always gets the closed title. Otherwise only an exact SaleCreator
		// shows the sale-type title, and a subclass falls back to the superclass title.
		if (newSaleEditModel.deliveryClosed) {
			return MessageFormat.format(Resources.getString("SaleCreator.title.closed"), Rendering.render(newSaleEditModel.newSaleType));
		} else if (this.getClass() == SaleCreator.class) {
			return MessageFormat.format(Resources.getString("SaleCreator.title"), Rendering.render(newSaleEditModel.newSaleType));
		} else {
			return super.getTitle();
		}
	}

	@Override
	protected Form<Sale> createForm() {
		// Passes true where SaleEditor passes false. The callback recomputes the available
		// quantities.
		return new SaleForm(true, getObject().saleType, getObject().status, () -> updateQtyAvailable());
	}
	
	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);

		sale.saleType = newSaleEditModel.newSaleType;
		// Direct sales and closed deliveries start closed whatever the Settings say. Otherwise
		// startDraft and proposeDraft give draft, proposeOpen gives open, and any other setting
		// leaves the status null.
		if (newSaleEditModel.isDirect() || newSaleEditModel.deliveryClosed) {
			sale.status = Sale.SaleStatus.closed;
		} else {
			Sale.SaleStatus status;
			switch (Settings.get().saleCreateStatus) {
			case startDraft:
			case proposeDraft:
				status = Sale.SaleStatus.draft;
				break;
			case proposeOpen:
				status = Sale.SaleStatus.open;
				break;
			default:
				status = null;
			}
			sale.status = status;
		}

		// A direct sale is invoiced or checked out by the model's invoice flag, and a project sale
		// gets no payment type. Every other type uses prepayment when requested, otherwise invoice
		// if Settings.saleCreateInvoice is set, otherwise null.
		if (newSaleEditModel.newSaleType == Sale.SaleType.direct) {
			sale.paymentType = newSaleEditModel.invoice ? Person.PaymentType.invoice : Person.PaymentType.checkout;
		} else if (newSaleEditModel.newSaleType == Sale.SaleType.project) {
			sale.paymentType = null;
		} else {
			if (newSaleEditModel.prepayment) {
				sale.paymentType = Person.PaymentType.prepayment;
			} else {
				sale.paymentType = Settings.get().saleCreateInvoice ? Person.PaymentType.invoice : null;
			}
		}
		// This must come after paymentType is set, because the account selection is derived from
		// it.
		sale.account = Sale.getAccountSelection(sale.paymentType);

		// The delivery copies the sale after its status is set, so both start with the same order
		// status.
		if (newSaleEditModel.newSaleType == Sale.SaleType.delivery) {
			sale.delivery = new Delivery();
			sale.delivery.init();
			sale.delivery.from(sale);
			sale.delivery.setOrderStatus(sale.getOrderStatus());
		}
		// A null or empty list keeps the positions set up by the superclass. Otherwise each entry
		// becomes a position linked to this sale.
		if (newSaleEditModel.positions != null && !newSaleEditModel.positions.isEmpty()) {
			sale.positions.clear();
			for (NewSaleMenu.NewSalePosition newSalePosition : newSaleEditModel.positions) {
				SalePosition salePosition = new SalePosition();
				salePosition.sale = sale;
				salePosition.setArticle(newSalePosition.article(), newSalePosition.qty());
				Position.addPosition(sale.positions, salePosition);
			}
		}
		// With no customer chosen, the person stays as initialised.
		if (newSaleEditModel.customer != null) {
			sale.setPerson(newSaleEditModel.customer);
		}
		
		sale.discount = Discount.getPresetDiscount();
	}

	@Override
	protected Sale save(Sale sale) {
		return Backend.execute(new SaleCreatorTransaction(sale));
	}

	
	public static class SaleCreatorTransaction extends SaveOrderTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;

		private Delivery delivery;
		private final boolean createInvoice;
		private final boolean createPayment;
		private final Discount discount;
		
		public SaleCreatorTransaction(Sale sale) {
			// dbo is the clone that gets stored, and the delivery is derived from it.
			// createInvoice and createPayment are read from the passed sale, so a draft sale never
			// creates an invoice, even with invoice payment.
			super(CloneHelper.clone(sale));
			if (dbo.saleType == Sale.SaleType.delivery) {
				this.delivery = Delivery.deliveryFromSale(dbo, dbo.delivery);
			}
			createInvoice = !sale.isDraft() && (sale.paymentType == Person.PaymentType.invoice || sale.paymentType == Person.PaymentType.prepayment);
			createPayment = !sale.isDraft() && sale.doCreatePayment();
			discount = sale.discount;
		}

		public boolean isCreateInvoice() {
			return createInvoice;
		}

		@Override
		protected void preProcess(Sale sale) {
			sale.removeEmptyPosition();
			super.preProcess(sale);
		}

		@Override
		protected Sale postProcess(Sale sale, Object id) {
			// The delivery and its positions' sale positions are pointed at the stored sale before
			// the delivery is saved without a reload.
			if (delivery != null) {
				delivery.sale = sale;
				var saleFinal = sale;
				delivery.positions.forEach(p -> p.salePosition.sale = saleFinal);
				new SaveOrderTransaction<Delivery, DeliveryPosition>(delivery).reload(false).execute();
			}
			// The sale is replaced by the one returned from invoice creation. A payment books the
			// new invoice, and valuePaid is set equal to value, so the sale reads as fully paid.
			if (!sale.isDraft() && createInvoice) {
				sale.discount = discount;
				InvoiceCreator.InvoiceCreatorTransaction.InvoiceCreatorTransactionResult invoiceCreatorTransactionResult = new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
				sale = invoiceCreatorTransactionResult.sale();
				if (createPayment) {
					new PaymentTransaction(dbo.account.selectedValue, dbo.accountTrxDescription, invoiceCreatorTransactionResult.invoice()).execute();
					sale.valuePaid = sale.value;
				}
			}
			return super.postProcess(sale, id);
		}		
	}
}
