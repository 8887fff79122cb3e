/*
 * Builds a reminder for the invoice chosen in an order list or page. createObject reads that
 * invoice again from the backend and copies its department, customer, address, email and open
 * value into a new Reminder. It sets the dunning level one above the highest level already stored
 * for that invoice. The form allows only the date and note to be edited. save passes the reminder
 * to SaveOrderTransaction, and finished opens the saved reminder's page.
 */
package lish.frontend.finance;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * Creates a reminder for an open or partly paid invoice: the open value of the invoice, its
 * customer and the next dunning level of that invoice.
 */
public class CreateReminderEditor extends AbstractOrderEditor<Reminder, ReminderPosition> {

	/**
	 * Set by createObject; until then getTitle shows no invoice number.
	 */
	private Invoice invoice;

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz == Invoice.class && (status == OrderStatus.open || status == OrderStatus.partly);
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("CreateReminderEditor.title"), invoice != null ? invoice.number : "");
	}

	@Override
	protected Reminder createObject() {
		Invoice selected = getSelectedOrder();
		// Read again by id, so the open value and references come from the stored invoice rather
		// than the copy handed over by the list.
		invoice = Backend.read(Invoice.class, selected.id);

		Reminder reminder = new Reminder();
		reminder.init();
		reminder.department = invoice.department;
		reminder.customer = invoice.customer;
		reminder.address = invoice.address;
		reminder.email = invoice.email;
		reminder.invoice = OrderRef.InvoiceRef.of(invoice);
		reminder.value = invoice.getValueOpen();
		reminder.dunningLevel = nextDunningLevel(invoice);
		return reminder;
	}

	static int nextDunningLevel(Invoice invoice) {
		List<Reminder> reminders = Backend.find(Reminder.class, By.field(Reminder.$.invoice, invoice));
		// Highest stored level plus one, skipping reminders without a level: levels 1 and 2 give
		// 3, and no reminders give 0 + 1 = 1.
		return reminders.stream().map(r -> r.dunningLevel).filter(l -> l != null).max(Integer::compare).orElse(0) + 1;
	}

	@Override
	protected Form<Reminder> createForm() {
		Form<Reminder> form = new Form<>(Form.EDITABLE, 2);
		form.line(Form.readonly(Reminder.$.customer), Form.readonly(Reminder.$.dunningLevel));
		form.line(Form.readonly(Reminder.$.address), Form.readonly(Reminder.$.value));
		form.line(Reminder.$.date);
		form.line(Reminder.$.note);
		return form;
	}

	@Override
	protected Reminder save(Reminder reminder) {
		return Backend.execute(new SaveOrderTransaction<>(reminder));
	}

	@Override
	protected void finished(Reminder reminder) {
		Frontend.show(reminder.createPage(List.of()));
	}
}
