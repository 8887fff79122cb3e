/*
 * Reverses each booking of an order that has the order's booking type and no storno record yet.
 * Each storno is dated today and described with the order number, and the order's booking data is
 * updated afterwards.
 */
package lish.backend.finance;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;

import org.minimalj.model.annotation.Comment;
import org.minimalj.transaction.Transaction;

@Comment("Storniert alle Buchungen die eine Order betreffen (Invoice oder Bill) "
	+ "und noch nicht storniert sind")
public record OrderStornoTransaction(AbstractInvoiceOrBill<?,?> order) implements Transaction<Void> {

	public OrderStornoTransaction {
		Objects.requireNonNull(order);
	}
	
    @Override
    public Void execute() {
        // The booking type is written into the SQL text; only the order id is bound. NOT EXISTS
        // skips bookings that already have a storno record.
        String query = "SELECT * FROM " + $(AccountTrx.class) + " at WHERE at." + $(AccountTrx.$.order) + " = ? AND at." + $(AccountTrx.$.type) + " = "
                + $(order.getAccountTrxType()) + " AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE s.id = at.id)";
        // No row limit applies.
        List<AccountTrx> accountTrxs = sqlRepository().find(AccountTrx.class, query, Integer.MAX_VALUE, order.id);
        for (AccountTrx accountTrx : accountTrxs) {
            // Each storno runs inside this transaction by calling execute directly.
            new AccountStornoTransaction(accountTrx.id, LocalDate.now(), "Stornierung " + order.number).execute();
        }
        AccountInvoiceTransaction.update(repository(), order, true);
        return null;
    }
}
