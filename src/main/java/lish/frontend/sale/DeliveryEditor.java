/*
 * Offered for every delivery that is not cancelled. The form works on a clone of the selected
 * delivery, and save hands the edited copy to SaveOrderTransaction in the backend.
 */
package lish.frontend.sale;

import java.text.MessageFormat;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderAddressFormElement;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

/**
 * Edits the header of a delivery: date, time, address, texts and delivery condition.
 */
public class DeliveryEditor extends AbstractOrderEditor<Delivery, DeliveryPosition> {

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("DeliveryEditor.title"), getObject().number);
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz == Delivery.class && status != OrderStatus.cancelled;
	}

	@Override
	protected Delivery createObject() {
		// The clone keeps form edits off the selected order object until the editor saves.
		return CloneHelper.clone(getSelectedOrder());
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(Form.EDITABLE, 2);
		form.line(Delivery.$.date, Delivery.$.time);
		form.line(new OrderAddressFormElement(Delivery.$.address), Delivery.$.deliveryCondition);
		form.line(Delivery.$.orderTexts.subject);
		return form;
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// What the transaction returns is the delivery the editor continues with.
		return Backend.execute(new SaveOrderTransaction<>(delivery));
	}
}
