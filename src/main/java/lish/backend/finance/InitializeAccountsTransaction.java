/*
 * Sets up a tenant's chart of accounts from a CSV resource bundled with the code and inserts each
 * account. It then stores an AccountConfiguration that binds bookkeeping roles to fixed account
 * numbers, with the tenant as its id. readAccounts turns CSV rows into accounts keyed by number,
 * taking the currency from the name suffix or the default.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.CsvReader;

public record InitializeAccountsTransaction(int tenant) implements Transaction<AccountConfiguration> {
	private static final long serialVersionUID = 1L;
	
	@Override
	public AccountConfiguration execute() {
		String file = "kontenrahmen_base.csv";
		LinkedHashMap<Integer, Account> accountMap = readAccounts(file, Settings.get().currency);

		for (Account account : accountMap.values()) {
			// The id returned by insert is kept on each account object.
			account.id = (Integer) repository().insert(account);
		}

		AccountConfiguration accountConfiguration = new AccountConfiguration();
		// The configuration id is the tenant number, one configuration per tenant.
		accountConfiguration.id = tenant;
		// Each role is bound to a fixed account number.
		accountConfiguration.liquidGroup = Account.get(10);
		accountConfiguration.profitLoss = Account.get(2979);
		accountConfiguration.debitoren = Account.get(1100);
		accountConfiguration.erloeseArtikel = Account.get(3200);
		accountConfiguration.erloeseDienstleistungen = Account.get(3400);
		accountConfiguration.vatGeschuldet = Account.get(2200);
		accountConfiguration.vatVorsteuer = Account.get(1170);
		accountConfiguration.creditoren = Account.get(2000);
		accountConfiguration.aufwandArtikel = Account.get(4200);
		accountConfiguration.aufwandDienstleistungen = Account.get(4400);
		accountConfiguration.opening = Account.get(9001);
		accountConfiguration.closing = Account.get(9002);
		accountConfiguration.proprietorGroup = Account.get(28);
		accountConfiguration.proprietor = Account.get(2800);
		accountConfiguration.privateAccount = Account.get(2850);
		
		repository().insert(accountConfiguration);
		
		return accountConfiguration;
	}

	public static LinkedHashMap<Integer, Account> readAccounts(String file, String currency) {
		// Each CSV row becomes a KontenrahmenItem with all columns as text.
		List<KontenrahmenItem> items = new CsvReader(InitializeAccountsTransaction.class.getClassLoader().getResourceAsStream(file)).readValues(KontenrahmenItem.class);

		// A LinkedHashMap keeps the file's row order, so accounts are inserted in that order.
		LinkedHashMap<Integer, Account> accounts = new LinkedHashMap<>();
		for (KontenrahmenItem item : items) {
			// Rows with an empty number are skipped.
			if (item.number.isEmpty()) {
				continue;
			}
			int number = Integer.parseInt(item.number);
			// For a duplicate number, the first row wins.
			if (accounts.containsKey(number)) {
				continue;
			}
			Account account = new Account();
			account.number = number;
			account.name = item.name;
			// A name ending in EUR, USD or GBP sets that code as currency; a name ending in "USD"
			// gives "USD", and any other name gets the passed default.
			if (account.name.endsWith("EUR") || account.name.endsWith("USD") || account.name.endsWith("GBP")) {
				account.currency = account.name.substring(account.name.length() - 3);
			} else {
				account.currency = currency;
			}
			account.saldo = BigDecimal.ZERO;
			account.isGroup = "Gruppe".equals(item.type);
			// An account is active unless the column is exactly "0"; an empty or missing value
			// counts as active.
			account.active = !"0".equals(item.active);
			accounts.put(number, account);
		}

		return accounts;
	}
}
