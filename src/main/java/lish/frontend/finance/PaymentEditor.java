/*
 * Records a payment against a selected invoice or bill. run reads the selected order again and
 * opens a PaymentDialog for it instead of the editor's own form; createObject, createForm and save
 * here only pass the selected order through. The dialog proposes an account and shows the open
 * value. validate builds a PaymentTransaction only to let its constructor reject bad input, then
 * checks the amount against the open value. save executes a fresh transaction, and finished
 * reloads the order to show its page.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.backend.finance.PaymentTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.common.LisheaneConstants;
import lish.model.finance.Account;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Pays an open or partly paid invoice or bill to a liquid account. An empty amount pays the whole
 * open value. The payment is entered in its own dialog (Payment), as the invoice has no field for
 * the amount.
 */
public class PaymentEditor<I extends AbstractInvoiceOrBill<I, P>, P extends Position<P, I>> extends AbstractOrderEditor<I, P> {

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Replaces the default rule, which compares against the editor's own edited class, so that
		// one editor accepts both invoices and bills, and only while they are open or partly paid.
		return (clazz == Invoice.class || clazz == Bill.class) && (status == OrderStatus.open || status == OrderStatus.partly);
	}

	@Override
	public void run() {
		// Null when the editor was not started on an order; then no dialog opens.
		AbstractInvoiceOrBill<?, ?> selected = getSelectedOrder();
		if (selected != null) {
			// read again: the page may show an older state of the payments
			AbstractInvoiceOrBill<?, ?> invoiceOrBill = Backend.read(selected.getClass(), selected.id);
			new PaymentDialog(invoiceOrBill).run();
		}
	}

	@Override
	protected I createObject() {
		return getSelectedOrder();
	}

	@Override
	protected Form<I> createForm() {
		return new Form<>();
	}

	@Override
	protected I save(I object) {
		return object;
	}

	/**
	 * Dialog object. valueOpen is only shown and compared, and amount is handed to
	 * PaymentTransaction as entered, including null.
	 */
	public static class Payment {
		public static final Payment $ = Keys.of(Payment.class);

		public Account account;

		@Decimal(2)
		public BigDecimal valueOpen;

		@Decimal(2)
		public BigDecimal amount;

		@Size(255)
		public String description;
	}

	public static class PaymentDialog extends Editor<Payment, Void> {
		private final AbstractInvoiceOrBill<?, ?> invoiceOrBill;

		public PaymentDialog(AbstractInvoiceOrBill<?, ?> invoiceOrBill) {
			this.invoiceOrBill = invoiceOrBill;
		}

		@Override
		public String getTitle() {
			return Resources.getString(PaymentEditor.class) + " " + invoiceOrBill.number;
		}

		@Override
		protected Payment createObject() {
			Payment payment = new Payment();
			List<Account> accounts = Account.get().liquide();
			// Prefers the account already set on the invoice or bill. Otherwise it takes the first
			// liquid account in the same currency, or null when none matches; validate then
			// reports the field as empty.
			payment.account = invoiceOrBill.account != null ? invoiceOrBill.account : accounts.stream().filter(a -> StringUtils.equals(a.currency, invoiceOrBill.currency)).findFirst().orElse(null);
			// Taken once when the dialog opens; validate compares the entered amount against this
			// value.
			payment.valueOpen = invoiceOrBill.getValueOpen();
			payment.description = invoiceOrBill.number;
			return payment;
		}

		@Override
		protected Form<Payment> createForm() {
			Form<Payment> form = new Form<>();
			form.line(new ComboBoxFormElement<>(Payment.$.account, Account.get().liquide()));
			form.line(Form.readonly(Payment.$.valueOpen));
			form.line(Payment.$.amount);
			form.line(Payment.$.description);
			return form;
		}

		@Override
		protected void validate(Payment payment, List<ValidationMessage> validationMessages) {
			if (payment.account == null) {
				validationMessages.add(Validation.createEmptyValidationMessage(Payment.$.account));
				return;
			}
			try {
				// the transaction checks currency and sign in its constructor
				new PaymentTransaction(payment.account, payment.description, invoiceOrBill, payment.amount);
			} catch (IllegalArgumentException x) {
				// If the currencies match, the rejection must concern the amount (for example its
				// sign), so the message goes to the amount field; otherwise it goes to the
				// account.
				Object key = StringUtils.equals(payment.account.currency, invoiceOrBill.currency) ? Payment.$.amount : Payment.$.account;
				validationMessages.add(new ValidationMessage(key, x.getMessage()));
				return;
			}
			// the same checks as the transaction does on the open value
			if (payment.valueOpen == null || payment.valueOpen.signum() < 1) {
				// signum() < 1 treats an open value of 0.00 and negative open values alike as
				// nothing to pay.
				validationMessages.add(new ValidationMessage(Payment.$.amount, "Kein offener Betrag für " + invoiceOrBill.id));
			} else if (payment.amount != null && payment.amount.compareTo(payment.valueOpen) > 0) {
				// For example, 120.00 against an open 100.00 is rejected; a null amount skips this
				// check.
				validationMessages.add(new ValidationMessage(Payment.$.amount, "Betrag der Zahlung grösser als der offene Betrag: " + LisheaneConstants.moneyFormat(payment.amount) + " / " + LisheaneConstants.moneyFormat(payment.valueOpen)));
			}
		}

		@Override
		protected Void save(Payment payment) {
			// A new transaction is built from the current dialog values; the one created in
			// validate is discarded.
			Backend.execute(new PaymentTransaction(payment.account, payment.description, invoiceOrBill, payment.amount));
			return null;
		}

		@Override
		protected void finished(Void result) {
			// Read again so the shown page reflects the new payment status and bookings.
			AbstractInvoiceOrBill<?, ?> order = Backend.read(invoiceOrBill.getClass(), invoiceOrBill.id);
			Frontend.show(order.createPage(List.of()));
		}
	}
}
