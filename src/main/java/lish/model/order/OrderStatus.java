package lish.model.order;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;

import org.minimalj.model.Keys;

/**
 * Status common to all order classes. Every order class has its own status enum, the maps
 * translate them to this one.
 */
public enum OrderStatus {
	draft, open, avi, processing, partly, paid, rejected, closed, cancelled,
	// only used as filter: all status of an order class that are not done
	notDone;

	private static final List<OrderStatus> DONE = List.of(closed, paid, cancelled, rejected);

	public static final Map<Delivery.DeliveryStatus, OrderStatus> MAP_DELIVERY_STATUS = map(Delivery.DeliveryStatus.class);
	public static final Map<Intake.IntakeStatus, OrderStatus> MAP_INTAKE_STATUS = map(Intake.IntakeStatus.class);
	public static final Map<Purchase.PurchaseStatus, OrderStatus> MAP_PURCHASE_STATUS = map(Purchase.PurchaseStatus.class);
	public static final Map<Sale.SaleStatus, OrderStatus> MAP_SALE_STATUS = map(Sale.SaleStatus.class);
	public static final Map<Invoice.InvoiceStatus, OrderStatus> MAP_INVOICE_STATUS = map(Invoice.InvoiceStatus.class);
	public static final Map<Offer.OfferStatus, OrderStatus> MAP_OFFER_STATUS = map(Offer.OfferStatus.class);
	public static final Map<Reminder.ReminderStatus, OrderStatus> MAP_REMINDER_STATUS = map(Reminder.ReminderStatus.class);

	public static final Map<Class<?>, Map<?, OrderStatus>> MAPS = Map.of( //
			Delivery.DeliveryStatus.class, MAP_DELIVERY_STATUS, //
			Intake.IntakeStatus.class, MAP_INTAKE_STATUS, //
			Purchase.PurchaseStatus.class, MAP_PURCHASE_STATUS, //
			Sale.SaleStatus.class, MAP_SALE_STATUS, //
			Invoice.InvoiceStatus.class, MAP_INVOICE_STATUS, //
			Offer.OfferStatus.class, MAP_OFFER_STATUS, //
			Reminder.ReminderStatus.class, MAP_REMINDER_STATUS);

	/**
	 * The constants of all status enums have the names of OrderStatus constants.
	 */
	private static <E extends Enum<E>> Map<E, OrderStatus> map(Class<E> clazz) {
		Map<E, OrderStatus> map = new LinkedHashMap<>();
		for (E e : clazz.getEnumConstants()) {
			map.put(e, OrderStatus.valueOf(e.name()));
		}
		return map;
	}

	public static OrderStatus get(Enum<?> status) {
		if (status == null) {
			return null;
		}
		return MAPS.get(status.getDeclaringClass()).get(status);
	}

	/**
	 * @return the status of the specific enum mapped to orderStatus or null if there is none
	 */
	public static <E extends Enum<E>> E set(OrderStatus orderStatus, Map<E, OrderStatus> map) {
		for (Map.Entry<E, OrderStatus> entry : map.entrySet()) {
			if (entry.getValue() == orderStatus) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * @return the status enum class of the order class (the type of its status field)
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends Enum<?>> getStatusClass(Class<? extends OrderBase<?, ?>> clazz) {
		OrderBase<?, ?> keys = Keys.of((Class<OrderBase<?, ?>>) (Class<?>) clazz);
		return (Class<? extends Enum<?>>) Keys.getProperty(keys.getStatusKey()).getClazz();
	}

	/**
	 * The SQL path of the OrderLoader excludes these values with '&lt;&gt;'. So these are the
	 * constants of the status enum of the class that count as done (closed, paid, cancelled,
	 * rejected).
	 */
	public static Object[] getDoneStatusArray(Class<? extends OrderBase<?, ?>> clazz) {
		Map<?, OrderStatus> map = MAPS.get(getStatusClass(clazz));
		return map.entrySet().stream().filter(e -> DONE.contains(e.getValue())).map(Map.Entry::getKey).toArray();
	}
}
