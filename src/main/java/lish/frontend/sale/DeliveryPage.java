package lish.frontend.sale;

import java.util.List;

import lish.frontend.order.OrderPage;
import lish.model.order.OrderView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

/**
 * The page of a delivery with its related orders (invoice, sale, other deliveries of the sale)
 * and its stock movements.
 */
public class DeliveryPage extends OrderPage<Delivery, DeliveryPosition> {

	public DeliveryPage(Delivery delivery, List<OrderView> allOrders) {
		super(delivery, allOrders);
	}
}
