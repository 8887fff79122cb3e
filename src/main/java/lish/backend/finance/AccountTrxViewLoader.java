/*
 * Loads the booking lines shown for one account or account group. It refreshes the passed account
 * from the code cache and runs one SQL query over bookings whose soll or haben account number lies
 * in the account's number range. The query can be limited to a business year and can leave out
 * storno bookings. Each row then becomes one view line, plus extra lines in foreign currencies:
 * for groups, one per differing side currency; for single accounts, one in the account's currency.
 * Rows come newest first, at most 20,000.
 */
package lish.backend.finance;

import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public record AccountTrxViewLoader(Account account, BusinessYear businessYear, boolean withStorno) implements Transaction<List<AccountTrxView>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<AccountTrxView> execute() {
		// An unknown account id gives an empty list, before any query runs.
		Account readAccount = Codes.get(Account.class, account.id);
		if (readAccount == null) {
			return List.of();
		}
		// Fills the passed account from the stored one, so number, isGroup and currency below are
		// current, and the caller's object holds the same values.
		CloneHelper.deepCopy(readAccount, account);
		
		List<Object> parameters = new ArrayList<>();
		
		// The inner select is wrapped so the whole result can be ordered; id breaks ties between
		// bookings on the same date.
		String query = "SELECT u.* FROM (" + query(businessYear, withStorno) + ") u ORDER BY " + $(AccountTrxView.$.date) + " DESC, id DESC";

		// Parameters must follow the order of the placeholders built in query(): range for the
		// soll side, range for the haben side, then the optional dates.
		Account.AccountRange accountRange = Account.getRange(account.number);
		parameters.add(accountRange.start());
		// BETWEEN includes both ends, so the exclusive end is reduced by one; a range with start
		// 1000 and endExclusive 2000 gives BETWEEN 1000 AND 1999.
		parameters.add(accountRange.endExclusive() - 1);
		parameters.add(accountRange.start());
		parameters.add(accountRange.endExclusive() - 1);
		// These are added under the same conditions under which query() appends the date
		// placeholders, so count and order match.
		if (businessYear != null) {
			parameters.add(businessYear.start);
			if (businessYear.closeTrx != null) {
				parameters.add(businessYear.closeTrx.date);
			}
		}

		List<AccountTrxView> accountTrxs = sqlRepository().find(AccountTrxView.class, query, 20_000, parameters.toArray());
		
		List<AccountTrxView> accountTrxViews = new ArrayList<>();
		for (AccountTrxView view : accountTrxs) {
			view.currency = Settings.get().currency;
			view.account = account;
			
			// The account is on the soll side only when its id equals that of the soll account;
			// otherwise the haben saldo is shown.
			boolean isSoll = EqualsHelper.equalsById(account, view.sollAccount);
			view.accountSaldo = isSoll ? view.sollAccountSaldo : view.habenAccountSaldo;

			accountTrxViews.add(view);
			if (account.isGroup) {
				// In an account group soll and haben account can have different
				// currencies. For each one that differs from the default currency
				// a second line in that currency is added.

				if (!StringUtils.equals(view.sollAccount.currency, Settings.get().currency)) {
					// The extra line gets the booking's id and is added right after its main line,
					// so both stay together in the sorted output.
					AccountTrxView secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);

					secondView.currency = view.sollAccount.currency;
					secondView.amount = view.amountSollAccountCcy;
					secondView.sollAccountSaldo = view.sollAccountSaldoCcy;
					// When both sides share the same foreign currency, this single extra line also
					// carries the haben values, and the next block adds no second line.
					if (StringUtils.equals(view.sollAccount.currency, view.habenAccount.currency)) {
						secondView.amountHabenAccountCcy = view.amountHabenAccountCcy;
						secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
					}
				}
				if (!StringUtils.equals(view.habenAccount.currency, Settings.get().currency) && !StringUtils.equals(view.sollAccount.currency, view.habenAccount.currency)) {
					AccountTrxView secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);

					secondView.currency = view.habenAccount.currency;
					// The haben amount is negated, so a haben amount of 100 shows as -100 on its
					// currency line.
					secondView.amount = view.amountHabenAccountCcy.negate();
					secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
				}
				view.currency = Settings.get().currency;
			} else {
				// For a single account with a currency other than the default
				// currency a second line in the account currency is added.

				view.signedAmount = isSoll ? view.amount : view.amount.negate();
				// signedAmount is positive when the account is on the soll side and negative on
				// the haben side, in both the main line and the currency line.
				if (!StringUtils.equals(account.currency, Settings.get().currency)) {
					AccountTrxView secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);

					secondView.currency = account.currency;
					secondView.amount = isSoll ? view.amountSollAccountCcy : view.amountHabenAccountCcy;
					secondView.signedAmount = isSoll ? secondView.amount : secondView.amount.negate();
					secondView.sollAccountSaldo = view.sollAccountSaldoCcy;
					secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
				}
			}
		}

		return accountTrxViews;
	}
	
	/**
	 * LEFT JOINs keep bookings that have no currency row or no storno row; their columns then read
	 * as null.
	 */
	protected String query(BusinessYear businessYear, boolean withStorno) {
		String query = "SELECT t.id"
				+ ", t." + $(AccountTrxView.$.description)
				+ ", t." + $(AccountTrxView.$.amount)
				+ ", t." + $(AccountTrxView.$.sollAccount)
				+ ", t." + $(AccountTrxView.$.habenAccount)
				+ ", t." + $(AccountTrxView.$.sollAccountSaldo)
				+ ", t." + $(AccountTrxView.$.habenAccountSaldo)
				+ ", t." + $(AccountTrxView.$.type)
				+ ", t." + $(AccountTrxView.$.date)
				+ ", t." + $(AccountTrxView.$.order)
				+ ", t." + $(AccountTrxView.$.createDate)
				+ ", t." + $(AccountTrxView.$.createUser)
				+ ", tccy." + $(AccountTrxCcy.$.amountSollAccountCcy)
				+ ", tccy." + $(AccountTrxCcy.$.amountHabenAccountCcy)
				+ ", tccy." + $(AccountTrxCcy.$.sollAccountSaldoCcy)
				+ ", tccy." + $(AccountTrxCcy.$.habenAccountSaldoCcy)
				+ ", st." + $(AccountStornoTrx.$.storno)
				+ " FROM " + $(AccountTrx.class) + " t"
				+ " JOIN " + $(Account.class) + " s ON t." + $(AccountTrx.$.sollAccount) + " = s.id"
				+ " JOIN " + $(Account.class) + " h ON t." + $(AccountTrx.$.habenAccount) + " = h.id"
				+ " LEFT JOIN " + $(AccountTrxCcy.class) + " tccy ON tccy.id = t.id"
				+ " LEFT JOIN " + $(AccountStornoTrx.class) + " st ON st.id = t.id"
				+ " WHERE (s." + $(Account.$.number) + " BETWEEN ? AND ? OR h." + $(Account.$.number) + " BETWEEN ? AND ?)";
				
		// Placeholders are appended in the same order in which execute adds their values.
		if (businessYear != null) {
			query += " AND t." + $(AccountTrxView.$.date) + " >= ?";
			if (businessYear.closeTrx != null) {
				query += " AND t." + $(AccountTrxView.$.date) + " <= ?";
			}
		}
		// Without storno, negative bookings and bookings with a storno record are left out.
		if (!withStorno) {
			query += " AND t." + $(AccountTrx.$.amount) + " >= 0 AND st." + $(AccountStornoTrx.$.storno) + " IS NULL";
		}
		
		return query;
	}
}
