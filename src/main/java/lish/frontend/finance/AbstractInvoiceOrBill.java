/*
 * Shared base of outgoing invoices and incoming bills, on top of Order. Subclasses supply the
 * booking types and accounts through the abstract getters. The status maps to the generic order
 * status through OrderStatus. Booked sums come from AccountTrx rows that point to this document's
 * id. The open value is derived from value and valuePaid, and loading related orders also loads
 * this document's bookings for display.
 */
package lish.frontend.finance;

import org.minimalj.transaction.Transaction;

import java.util.List;

import java.io.Serializable;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;

import lish.backend.finance.OrderAccountTrxLoader;
import lish.backend.order.OrderLoader;
import lish.frontend.order.Calculation;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.util.ClassHolder;

/**
 * Common part of outgoing invoices and incoming bills: status, due date, booked and paid values.
 */
public abstract class AbstractInvoiceOrBill<I extends AbstractInvoiceOrBill<I, P>, P extends Position<P, I>> extends Order<I, P> {

	@NotEmpty
	public Invoice.InvoiceStatus status = Invoice.InvoiceStatus.open;

	public LocalDate dueDate;

	@Comment("Konto einer sofortigen Bezahlung, nur für die Buchung, nicht gespeichert")
	public transient Account account;

	@Decimal(2)
	@Comment("Summe der Buchungen dieser Rechnung")
	public BigDecimal valueAccounted;

	@Decimal(2)
	@Comment("Summe der Zahlungen dieser Rechnung")
	public BigDecimal valuePaid;

	@Size(255)
	@Comment("Buchungstext einer sofortigen Bezahlung")
	public transient String accountTrxDescription;

	@Comment("Buchungen dieser Rechnung, für die Anzeige geladen mit den verknüpften Belegen")
	public transient List<AccountTrx> accountTrxs;

	/**
	 * Each subclass names the booking type of the document, the type of its payments, and the
	 * accounts for articles, services and VAT.
	 */
	public abstract AccountTrx.AccountTrxType getAccountTrxType();

	public abstract AccountTrx.AccountTrxType getPaymentAccountTrxType();

	public abstract Account getAccountArticles();

	public abstract Account getAccountServices();

	public abstract Account getAccountVat();

	@Override
	public OrderStatus getOrderStatus() {
		// On the Keys key object the getter returns a method key that depends on status, so the
		// open state can be used like a field, for example as a column.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus", status);
		}
		return OrderStatus.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus orderStatus) {
		// The generic status is translated back through the invoice status map before it is
		// stored.
		this.status = OrderStatus.set(orderStatus, OrderStatus.MAP_INVOICE_STATUS);
	}

	/**
	 * Sum of the bookings of this document with the given type. Reversals are booked with the
	 * negated amount, so they net out.
	 */
	public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType type) {
		BigDecimal sum = BigDecimal.ZERO;
		// An unsaved document has no bookings, so the sum is zero without a query.
		if (id == null) {
			return sum;
		}
		// Runs in the caller's transaction, so bookings made there are counted.
		List<AccountTrx> accountTrxs = Backend.execute((Transaction<List<AccountTrx>> & Serializable) () -> Backend.getInstance().getRepository()
				.find(AccountTrx.class, By.field(AccountTrx.$.order, id).and(By.field(AccountTrx.$.type, type))), true);
		// Example: a booking of 100 and its reversal of -100 add up to 0.
		for (AccountTrx accountTrx : accountTrxs) {
			sum = Calculation.add(sum, accountTrx.amount);
		}
		return sum;
	}

	@Decimal(2)
	public BigDecimal getValueOpen() {
		// Registered as a derived value that depends on value, valuePaid and status.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "valueOpen", value, valuePaid, status);
		}
		// a cancelled document has nothing open
		return status != Invoice.InvoiceStatus.cancelled ? Calculation.subtract(value, valuePaid) : BigDecimal.ZERO;
	}

	@SafeVarargs
	protected final void loadRelatedOrders(ArrayList<OrderView> relatedOrders, Class<? extends OrderBase<?, ?>>... classes) {
		for (Class<? extends OrderBase<?, ?>> clazz : classes) {
			relatedOrders.addAll(Backend.execute(new OrderLoader(clazz, this)));
		}
		// After the orders, the bookings are loaded into the transient accountTrxs for the page,
		// looked up by this document's class and id.
		accountTrxs = Backend.execute(new OrderAccountTrxLoader(new ClassHolder<>((Class<I>) getClass()), id));
	}
}
