/*
 * Builds the rows of a balance report. Saldi of leaf balance accounts at a date, and optionally at
 * a previous date, are added into a tree keyed by account number. Each value is also added to
 * every prefix of the number, which gives group totals. All balance accounts and groups are then
 * turned into sorted report items, with an extra currency line for accounts not kept in the
 * default currency.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.finance.BalanceReportPage;
import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

public record BilanzLoader(LocalDate date, LocalDate previousDate) implements Transaction<List<BalanceReportPage.AccountReportItem>> {

	@Override
	public List<BalanceReportPage.AccountReportItem> execute() {
		// Only non-group accounts are read for saldi; group totals come from the prefix sums in
		// the tree.
		List<Account> accounts = repository().find(Account.class, By.field(Account.$.isGroup, false));
		accounts.removeIf(a -> !a.isBalance());
		AccountReportTree report = new AccountReportTree();
		for (Account account : accounts) {
			report.put(account.number, account.getSaldo(repository(), date), account.getSaldoCcy(repository(), date));
			if (previousDate != null) {
				report.putPastValue(account.number, account.getSaldo(repository(), previousDate), account.getSaldoCcy(repository(), previousDate));
			}
		}
		// Groups are included here so each one gets its own item with its rolled-up total.
		List<Account> accountsAndGroups = repository().find(Account.class, By.ALL);
		accountsAndGroups.removeIf(a -> !a.isBalance());
		return report.getItems(accountsAndGroups);
	}

	public static class AccountReportTree {
		/**
		 * Summed values by account number, including all prefix sums; the Ccy maps hold values in
		 * the account currency.
		 */
		Map<Integer, BigDecimal> valueByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> valueCcyByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> pastValueByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> pastValueCcyByNumber = new HashMap<>(100);

		public void put(int number, BigDecimal value, BigDecimal valueCcy) {
			put(valueByNumber, number, value);
			put(valueCcyByNumber, number, valueCcy);
		}

		public void putPastValue(int number, BigDecimal value, BigDecimal valueCcy) {
			put(pastValueByNumber, number, value);
			put(pastValueCcyByNumber, number, valueCcy);
		}

		public List<BalanceReportPage.AccountReportItem> getItems(List<Account> accountsAndGroups) {
			// Sorts the caller's list in place.
			accountsAndGroups.sort(Comparator.comparing(Account::getSortString));
			List<BalanceReportPage.AccountReportItem> items = new ArrayList<>(accountsAndGroups.size());
			for (Account account : accountsAndGroups) {
				BalanceReportPage.AccountReportItem item = new BalanceReportPage.AccountReportItem();
				CloneHelper.deepCopy(account, item.account);
				Integer number = item.account.number;
				// A number that never received a value gives null here.
				item.account.saldo = valueByNumber.get(number);
				item.reference.saldo = pastValueByNumber.get(number);
				// Inaktive Konten ohne Saldo in beiden Zeiträumen nicht anzeigen.
				if (!account.isActive() && EmptyObjects.isEmpty(item.account.saldo) && EmptyObjects.isEmpty(item.reference.saldo)) {
					continue;
				}
				items.add(item);
				// For a foreign-currency account, the main line is shown in the default currency
				// and a nameless second line carries the account-currency values.
				if (!StringUtils.equals(Settings.get().currency, account.currency)) {
					item.account.currency = Settings.get().currency;
					BalanceReportPage.AccountReportItem itemCcy = new BalanceReportPage.AccountReportItem();
					itemCcy.ccy = true;
					CloneHelper.deepCopy(account, itemCcy.account);
					itemCcy.account.name = null;
					itemCcy.account.saldo = valueCcyByNumber.get(number);
					itemCcy.reference.saldo = pastValueCcyByNumber.get(number);
					items.add(itemCcy);
				}
			}
			return items;
		}

		// adds the value to the account number and to all its parent group numbers (prefixes)
		private static void put(Map<Integer, BigDecimal> map, int number, BigDecimal value) {
			// Adds to the number and each prefix until it reaches 0; 1020 updates 1020, 102, 10
			// and 1. Zero or negative numbers store nothing.
			while (number > 0) {
				map.put(number, Calculation.add(value, map.get(number)));
				number /= 10;
			}
		}
	}
}
