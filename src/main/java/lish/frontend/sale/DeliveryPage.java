package lish.frontend.sale;

import java.util.List;

import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderPage;
import lish.model.order.OrderView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TextFormElement;

/**
 * The page of a delivery with its related orders (invoice, sale, other deliveries of the sale)
 * and its stock movements.
 */
public class DeliveryPage extends OrderPage<Delivery, DeliveryPosition> {

	public DeliveryPage(Delivery delivery, List<OrderView> allOrders) {
		super(delivery, allOrders);
	}

	/**
	 * The header shows the address the goods go to (the sale's when the delivery has none) and
	 * the delivery condition and time of the DeliveryEditor.
	 */
	@Override
	protected Form<Delivery> createForm() {
		return new OrderBaseForm<>(Delivery.$, Form.READ_ONLY) {
			@Override
			protected void buildGroupBaseReadOnly() {
				line(Delivery.$.number, Delivery.$.getPerson(), Delivery.$.getOrderStatus(), Delivery.$.date);
				line(new TextFormElement(Delivery.$.getAddressDisplay(), OrderAddressFormElement.LINES), "", Delivery.$.email);
				line(Delivery.$.deliveryCondition, Delivery.$.time);
			}
		};
	}
}
