/*
 * Mails an open order after showing it in a preview form. The email must be present and well
 * formed. On save, the selected invoice is written back only when its email or note changed, and
 * then the mail is sent.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.frontend.order.OrderEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.MailUtil;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class InvoiceMailCreator extends OrderEditor<Invoice, InvoicePosition> {

	public InvoiceMailCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Only the status is checked, so any open order class is accepted.
		return status == OrderStatus.open;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("InvoiceMailCreator.title"), getObject().number);
	}

	@Override
	protected Form<Invoice> createForm() {
		return new SaleConfirmationCreator.SendPreviewOrderForm<Invoice>(Invoice.$);
	}
	
	@Override
	protected void validateOrder(Invoice object, List<ValidationMessage> validationMessages) {
		super.validateOrder(object, validationMessages);
		if (StringUtils.isEmpty(object.email) || !EmailFormat.isValid(object.email, false)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.email));
		}
	}

	@Override
	protected Invoice save(Invoice object) {
		// Changes to other fields alone do not cause a save.
		if (getSelectedOrder() instanceof Invoice original) {
			boolean change = !StringUtils.equals(original.email, object.email);
			change |= !StringUtils.equals(original.note, object.note);

			if (change) {
				Backend.save(object);
			}
		}
		// The mail is sent whether or not anything was saved, and the editor's object is returned
		// as it is.
		MailUtil.instance.send(object);
		return object;
	}
}
