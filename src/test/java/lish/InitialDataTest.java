/*
 * Checks that starting the application writes the initial settings and accounts. It also checks
 * that running initBackend a second time on the same database leaves the counts of settings,
 * account configurations and accounts unchanged.
 */
package lish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.junit.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class InitialDataTest extends LisheaneTestBase {

	@Test
	public void startWritesInitialDataOnce() {
		assertEquals(1, Backend.count(Settings.class, By.ALL));
		assertEquals(Integer.valueOf(1), Account.get().id);
		assertNotNull(Account.get().liquidGroup);
		assertEquals("Bank EUR", Account.get(1030).name);
		assertEquals("EUR", Account.get(1030).currency);
		// The number of accounts is taken before the second start so it can be compared
		// afterwards.
		long accounts = Backend.count(Account.class, By.ALL);

		// a second start on the same database adds nothing
		Application.getInstance().initBackend();
		assertEquals(1, Backend.count(Settings.class, By.ALL));
		assertEquals(1, Backend.count(AccountConfiguration.class, By.ALL));
		assertEquals(accounts, Backend.count(Account.class, By.ALL));
	}
}
