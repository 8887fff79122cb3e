/*
 * Models a reminder for an invoice as an order. Its own status enum is translated to and from the
 * shared OrderStatus, and its person is the customer, chosen among persons matching
 * Person.CUSTOMER. It lists the reminded invoice as its only related order. It offers no editor of
 * its own, since createEditor returns null.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;

import lish.frontend.order.AbstractOrderEditor;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.repository.query.Criteria;

/**
 * Reminder (Mahnung) for an open invoice.
 */
public class Reminder extends OrderBase<Reminder, ReminderPosition> {
	public static final Reminder $ = Keys.of(Reminder.class);

	public static enum ReminderStatus { open, closed, cancelled }

	/**
	 * Every new reminder starts open.
	 */
	public ReminderStatus status = ReminderStatus.open;

	public PersonView customer;

	@Decimal(2)
	public BigDecimal value;

	public Integer dunningLevel;

	public OrderRef.InvoiceRef invoice;

	@Override
	public Reminder getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPositionKeys() {
		return ReminderPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// On the Keys key object the call returns a method key built from status instead of a
		// mapped value; on a real instance OrderStatus.get maps the enum value.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus", status);
		}
		return OrderStatus.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus orderStatus) {
		// OrderStatus.set translates the shared status back into a reminder status through
		// MAP_REMINDER_STATUS.
		this.status = OrderStatus.set(orderStatus, OrderStatus.MAP_REMINDER_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public AbstractOrderEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// the reminded invoice, opened from the reminder's page
		if (invoice != null) {
			// Only the id, type, number and date are taken from the InvoiceRef; nothing is added
			// when no invoice is set.
			OrderView view = new OrderView();
			view.id = invoice.id;
			view.orderType = OrderView.OrderType.invoice;
			view.number = invoice.number;
			view.date = invoice.date;
			relatedOrders.add(view);
		}
	}
}
