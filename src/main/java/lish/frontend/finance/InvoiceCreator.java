package lish.frontend.finance;

import java.util.List;

import lish.frontend.order.InvoiceForm;
import lish.model.finance.Account;
import lish.model.sale.Invoice;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Holder of the receipt creator. A free invoice (without sale or delivery) is made by
 * lish.frontend.sale.InvoiceCreator itself.
 */
public class InvoiceCreator {

	private InvoiceCreator() {
	}

	/**
	 * A receipt is an invoice paid at once: it is saved as paid and booked directly on the chosen
	 * liquid account (InvoiceCreatorTransaction, AccountInvoiceTransaction).
	 */
	public static class ReceiptCreator extends lish.frontend.sale.InvoiceCreator {

		@Override
		public String getTitle() {
			return Resources.getString(ReceiptCreator.class);
		}

		@Override
		protected void initializeObject(Invoice invoice, boolean isNew) {
			super.initializeObject(invoice, isNew);
			invoice.status = Invoice.InvoiceStatus.paid;
			invoice.dueDate = null;
			List<Account> accounts = Account.get().liquide();
			invoice.account = accounts.stream().filter(a -> StringUtils.equals(a.currency, invoice.currency)).findFirst().orElse(null);
		}

		@Override
		protected Form<Invoice> createForm() {
			Form<Invoice> form = super.createForm();
			form.line(new ComboBoxFormElement<>(Invoice.$.account, Account.get().liquide()));
			return form;
		}

		@Override
		protected void validateOrder(Invoice invoice, List<ValidationMessage> validationMessages) {
			super.validateOrder(invoice, validationMessages);
			if (invoice.account == null) {
				validationMessages.add(Validation.createEmptyValidationMessage(Invoice.$.account));
			} else if (!StringUtils.equals(invoice.account.currency, invoice.currency)) {
				validationMessages.add(new ValidationMessage(Invoice.$.account, "Konto " + invoice.account.number + " hat Währung " + invoice.account.currency + " aber die Quittung ist in " + invoice.currency));
			}
		}
	}
}
