/*
 * Returns the bookings linked to an order id, with the booking types chosen by the order's class:
 * invoice and invoice payment for Invoice, bill and bill payment for Bill, and an empty list for
 * any other class.
 */
package lish.backend.finance;

import java.util.List;

import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.order.OrderBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

public record OrderAccountTrxLoader(ClassHolder<? extends OrderBase<?, ?>> classHolder, Integer id) implements Transaction<List<AccountTrx>> {

	@Override
	public List<AccountTrx> execute() {
		Class<?> clazz = classHolder.getClazz();
		// Classes are compared exactly, so a subclass of Invoice or Bill gets the empty list.
		if (clazz == Invoice.class) {
			// The condition is: order matches AND (first type OR payment type).
			return find(AccountTrx.class, By.field(AccountTrx.$.order, id).and(
					By.field(AccountTrx.$.type, AccountTrxType.invoice).or(By.field(AccountTrx.$.type, AccountTrxType.invoicePayment))));
		} else if (clazz == Bill.class) {
			return find(AccountTrx.class, By.field(AccountTrx.$.order, id).and(
					By.field(AccountTrx.$.type, AccountTrxType.bill).or(By.field(AccountTrx.$.type, AccountTrxType.billPayment))));
		} else {
			return List.of();
		}
	}

}
