package lish.frontend.purchase;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.order.OrderEditor;
import lish.frontend.sale.SaleConfirmationCreator;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.MailUtil;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.report.OrderPdfPage;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * The purchase confirmation to the supplier: shows recipient, note and a preview of the mail
 * (like the sale side's SaleConfirmationCreator.SendPreviewOrderForm). On Ok the purchase's PDF is
 * mailed when an email address is given, the date sent to the supplier is recorded and the PDF is
 * shown (for printing when there is no email address).
 */
public class PurchaseConfirmationCreator extends OrderEditor<Purchase, PurchasePosition> {

	public PurchaseConfirmationCreator() {
		super(Purchase.$, PurchasePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz == Purchase.class && status != OrderStatus.draft && status != OrderStatus.cancelled;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("PurchaseConfirmationCreator.title"), getObject().number);
	}

	@Override
	protected Form<Purchase> createForm() {
		return new SaleConfirmationCreator.SendPreviewOrderForm<Purchase>(Purchase.$);
	}

	@Override
	protected void validateOrder(Purchase purchase, List<ValidationMessage> validationMessages) {
		// Without an email the confirmation is only printed; a given address must be valid.
		if (!StringUtils.isEmpty(purchase.email) && !EmailFormat.isValid(purchase.email, true)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Purchase.$.email));
		}
	}

	@Override
	protected Purchase save(Purchase purchase) {
		if (!StringUtils.isEmpty(purchase.email)) {
			MailUtil.instance.send(purchase, purchase.email);
		}
		return Backend.execute(new PurchaseSentTransaction(purchase.id, purchase.email, purchase.note));
	}

	@Override
	protected void finished(Purchase purchase) {
		Frontend.show(new OrderPdfPage(purchase));
	}

	/**
	 * Records the date the purchase was sent to the supplier, with the email and note used.
	 */
	public record PurchaseSentTransaction(Integer purchaseId, String email, String note) implements Transaction<Purchase> {

		@Override
		public Purchase execute() {
			Purchase purchase = read(Purchase.class, purchaseId);
			purchase.email = email;
			purchase.note = note;
			purchase.dateSentSupplier = LocalDate.now();
			update(purchase);
			return read(Purchase.class, purchaseId);
		}
	}
}
