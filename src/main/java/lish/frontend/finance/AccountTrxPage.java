package lish.frontend.finance;

import java.util.List;

import lish.backend.finance.AccountTrxViewLoader;
import lish.model.finance.Account;
import lish.model.finance.AccountTrxView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

/**
 * The journal of an account or account group: its bookings newest first with the running saldo,
 * with or without reversals.
 */
public class AccountTrxPage extends TablePage<AccountTrxView> {

	private final Account account;
	private final JournalFilter filter = new JournalFilter();

	public AccountTrxPage(Account account) {
		this.account = CloneHelper.clone(account);
	}

	@Override
	public String getTitle() {
		return Resources.getString(AccountTrxPage.class) + " " + account.render();
	}

	@Override
	protected FormContent getOverview() {
		Form<JournalFilter> form = new Form<>(Form.EDITABLE, 1);
		form.line(JournalFilter.$.withStorno);
		// a change reloads the table (and its column headers)
		form.setChangeListener(f -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		if (Boolean.TRUE.equals(account.isGroup)) {
			return new Object[] { AccountTrxView.$.date, AccountTrxView.$.description, AccountTrxView.$.type, AccountTrxView.$.sollAccount, AccountTrxView.$.habenAccount,
					AccountTrxView.$.currency, AccountTrxView.$.amount, AccountTrxView.$.sollAccountSaldo, AccountTrxView.$.habenAccountSaldo };
		} else {
			return new Object[] { AccountTrxView.$.date, AccountTrxView.$.description, AccountTrxView.$.type, AccountTrxView.$.sollAccount, AccountTrxView.$.habenAccount,
					AccountTrxView.$.currency, AccountTrxView.$.signedAmount, AccountTrxView.$.accountSaldo };
		}
	}

	@Override
	protected List<AccountTrxView> load() {
		List<AccountTrxView> views = Backend.execute(new AccountTrxViewLoader(account, null, Boolean.TRUE.equals(filter.withStorno)));
		// A line in the account's own currency follows its base line; it gets the saldo of the
		// side the account is on, like the base line.
		AccountTrxView baseView = null;
		for (AccountTrxView view : views) {
			if (view.sollAccount != null) {
				baseView = view;
			} else if (baseView != null && view.accountSaldo == null) {
				view.accountSaldo = EqualsHelper.equalsById(account, baseView.sollAccount) ? view.sollAccountSaldo : view.habenAccountSaldo;
			}
		}
		return views;
	}

	public static class JournalFilter {
		public static final JournalFilter $ = Keys.of(JournalFilter.class);

		public Boolean withStorno = Boolean.FALSE;
	}
}
