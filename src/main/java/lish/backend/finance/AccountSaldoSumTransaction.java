package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.minimalj.transaction.Transaction;

/**
 * Sum of the bookings of an account (soll positive, haben negative) in the main currency or (ccy)
 * in the account currency. For a group the bookings of all accounts in its range are summed.
 * from and to are optional (inclusive).
 */
public record AccountSaldoSumTransaction(Account account, LocalDate from, LocalDate to, boolean ccy) implements Transaction<BigDecimal> {
	private static final long serialVersionUID = 1L;

	@Override
	public BigDecimal execute() {
		return sum(true).subtract(sum(false));
	}

	private BigDecimal sum(boolean soll) {
		List<Serializable> parameters = new ArrayList<>();
		Object accountKey = soll ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount;
		Object amountKey = ccy ? (soll ? AccountTrxCcy.$.amountSollAccountCcy : AccountTrxCcy.$.amountHabenAccountCcy) : AccountTrx.$.amount;
		String query = "SELECT SUM(" + (ccy ? "c." : "t.") + $(amountKey) + ") FROM " + $(AccountTrx.class) + " t";
		if (ccy) {
			query += " JOIN " + $(AccountTrxCcy.class) + " c ON c.id = t.id";
		}
		if (Boolean.TRUE.equals(account.isGroup)) {
			Account.AccountRange range = Account.getRange(account.number);
			query += " JOIN " + $(Account.class) + " a ON t." + $(accountKey) + " = a.id WHERE a." + $(Account.$.number) + " >= ? AND a." + $(Account.$.number) + " < ?";
			parameters.add(range.start());
			parameters.add(range.endExclusive());
		} else {
			query += " WHERE t." + $(accountKey) + " = ?";
			parameters.add(account.id);
		}
		if (from != null) {
			query += " AND t." + $(AccountTrx.$.date) + " >= ?";
			parameters.add(from);
		}
		if (to != null) {
			query += " AND t." + $(AccountTrx.$.date) + " <= ?";
			parameters.add(to);
		}
		BigDecimal sum = sqlRepository().execute(BigDecimal.class, query, parameters.toArray(new Serializable[0]));
		return sum != null ? sum : BigDecimal.ZERO;
	}
}
