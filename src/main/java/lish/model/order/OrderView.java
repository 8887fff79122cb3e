/*
 * Describes one row of an order list, with the same type for every order class. OrderType records
 * which class the row came from. The derived values are getters: the person, the names, the zip
 * and city, and the open value. Called on the key object $, each getter returns a key that names
 * the fields it depends on. Called on a real row, it computes the value from that row's fields.
 * Rendering shows the number.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.order.Calculation;
import lish.model.address.Address;
import lish.model.admin.User;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.StockTrx;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

/**
 * One row of an order list, for every order class the same type. Read by the OrderLoader with
 * SQL: the field names are the column names of the order tables.
 */
public class OrderView implements Rendering {
	public static final OrderView $ = Keys.of(OrderView.class);

	public static enum OrderType {
		offer(Offer.class), sale(Sale.class), delivery(Delivery.class), invoice(Invoice.class), reminder(Reminder.class), //
		purchase(Purchase.class), intake(Intake.class), bill(Bill.class), stockTrx(StockTrx.class);

		private final Class<?> clazz;

		private OrderType(Class<?> clazz) {
			this.clazz = clazz;
		}

		public Class<?> getClazz() {
			return clazz;
		}

		/**
		 * Matches the class by identity. A class outside the list, or a subclass of a listed
		 * class, throws IllegalArgumentException instead of returning null.
		 */
		public static OrderType valueOf(Class<?> clazz) {
			for (OrderType orderType : values()) {
				if (orderType.clazz == clazz) {
					return orderType;
				}
			}
			throw new IllegalArgumentException(String.valueOf(clazz));
		}
	}

	public Integer id;
	public OrderType orderType;

	@Size(32)
	public String number;
	public OrderStatus status;
	public LocalDateTime lastUpdate;
	public LocalDate date;
	@Size(1023)
	public String address;
	@Size(4000)
	public String note;
	public PersonView customer;
	public PersonView supplier;
	@Size(3)
	public String currency;
	@Decimal(2)
	public BigDecimal value;
	@Size(32)
	public String yourReference;
	@Size(32)
	public String ourReference;
	@Size(255)
	public String subject;
	@Decimal(2)
	public BigDecimal valuePaid;
	public LocalDate dueDate;
	public Integer dunningLevel;
	public User user;
	public Sale.SaleType saleType;
	@Decimal(2)
	public BigDecimal valueInvoiced;

	public PersonView getPerson() {
		// On the key object, the getter returns a key that depends on customer and supplier
		// instead of a value. The same pattern is used by the other getters below.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "person", customer, supplier);
		}
		// The customer wins when both are set, and the result is null when neither is.
		return customer != null ? customer : supplier;
	}

	@Size(255)
	public String getNames() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "names", address);
		}
		// Names and zip/city both parse the stored address text with Address.of, so each call
		// parses it again. A null address gives null rather than an empty string.
		return address != null ? Address.of(address).names : null;
	}

	@Size(255)
	public String getZipCity() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity", address);
		}
		return address != null ? Address.of(address).getZipCity() : null;
	}

	@Decimal(2)
	public BigDecimal getValueOpen() {
		// The getter depends on status as well as the two amounts. A cancelled status yields zero
		// whatever value and valuePaid hold. Any other status, including null, returns
		// Calculation.subtract(value, valuePaid).
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "valueOpen", value, valuePaid, status);
		}
		// a cancelled document has nothing open
		return status != OrderStatus.cancelled ? Calculation.subtract(value, valuePaid) : BigDecimal.ZERO;
	}

	@Override
	public CharSequence render() {
		return number;
	}
}
