/*
 * Ties a position to a reminder: setOrder stores the owning reminder in the reminder field, the
 * same way the offer position does.
 */
package lish.model.sale;

import lish.model.order.PositionBase;

import org.minimalj.model.Keys;

public class ReminderPosition extends PositionBase<ReminderPosition, Reminder> {
	public static final ReminderPosition $ = Keys.of(ReminderPosition.class);

	public Reminder reminder;

	@Override
	public void setOrder(Reminder order) {
		this.reminder = order;
	}
}
