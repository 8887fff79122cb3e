package lish.frontend.finance;

import java.util.Comparator;
import java.util.List;

import lish.model.finance.Account;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;

/**
 * The chart of accounts with the current saldo; a row opens the account's journal.
 */
public class AccountTablePage extends TablePage<Account> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { Account.$.number, Account.$.name, Account.$.currency, Account.$.saldo };
	}

	@Override
	protected List<Account> load() {
		List<Account> accounts = Backend.find(Account.class, By.ALL);
		// groups before their accounts: 1, 10, 1000, 1020, 11, ...
		accounts.sort(Comparator.comparing(Account::getSortString));
		return accounts;
	}

	@Override
	public void action(Account account) {
		Frontend.show(new AccountTrxPage(account));
	}
}
