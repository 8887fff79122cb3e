package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.BilanzLoader;
import lish.model.finance.Account;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.DateUtils;
import org.minimalj.util.resources.Resources;

/**
 * The balance accounts and their groups (summed, bold) at a date, with the saldo at a previous
 * date as reference column. A foreign currency account is followed by a line in its currency.
 */
public class BalanceReportPage extends TablePage<BalanceReportPage.AccountReportItem> {

	private final ReportDates dates = new ReportDates();

	public BalanceReportPage() {
		this(LocalDate.now(), LocalDate.now().withDayOfYear(1).minusDays(1));
	}

	public BalanceReportPage(LocalDate date, LocalDate previousDate) {
		dates.date = date;
		dates.previousDate = previousDate;
	}

	@Override
	public String getTitle() {
		// as the saldo column header: no date while the field is empty or invalid
		return Resources.getString(BalanceReportPage.class) + (dates.date != null && !InvalidValues.isInvalid(dates.date) ? " " + DateUtils.format(dates.date) : "");
	}

	@Override
	protected FormContent getOverview() {
		Form<ReportDates> form = new Form<>(Form.EDITABLE, 2);
		form.line(ReportDates.$.date, ReportDates.$.previousDate);
		// a change shows the page again, so the title, the table and its column headers follow the dates
		form.setChangeListener(f -> Frontend.show(this));
		form.setObject(dates);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] {
				AccountReportItem.$.account.number,
				AccountReportItem.$.account.name,
				AccountReportItem.$.account.currency,
				new SaldoColumn(AccountReportItem.$.account.saldo, dates.date),
				new SaldoColumn(AccountReportItem.$.reference.saldo, dates.previousDate) };
	}

	@Override
	protected List<AccountReportItem> load() {
		LocalDate date = dates.date != null && !InvalidValues.isInvalid(dates.date) ? dates.date : LocalDate.now();
		LocalDate previousDate = !InvalidValues.isInvalid(dates.previousDate) ? dates.previousDate : null;
		return Backend.execute(new BilanzLoader(date, previousDate));
	}

	private static class SaldoColumn extends Column<AccountReportItem, BigDecimal> {
		private final LocalDate date;

		public SaldoColumn(Object key, LocalDate date) {
			super(key);
			this.date = date;
		}

		@Override
		public String getHeader() {
			return Resources.getString("BalanceReportPage.saldo") + (date != null && !InvalidValues.isInvalid(date) ? " " + DateUtils.format(date) : "");
		}

		@Override
		public Collection<Rendering.FontStyle> getFontStyles(AccountReportItem item, BigDecimal value) {
			return item.getFontStyles();
		}

		@Override
		public ColumnAlignment getAlignment() {
			return ColumnAlignment.end;
		}
	}

	public static class ReportDates {
		public static final ReportDates $ = Keys.of(ReportDates.class);

		public LocalDate date;
		public LocalDate previousDate;
	}

	/**
	 * One line of the report: the account with its saldo at the date, the reference with the saldo
	 * at the previous date. ccy marks the second line of a foreign currency account, with the
	 * values in the account's currency.
	 */
	public static class AccountReportItem implements Rendering {
		public static final AccountReportItem $ = Keys.of(AccountReportItem.class);

		public Account account = new Account();
		public Account reference = new Account();
		public boolean ccy;

		@Override
		public CharSequence render() {
			return account.render();
		}

		@Override
		public Collection<FontStyle> getFontStyles() {
			return Boolean.TRUE.equals(account.isGroup) ? Rendering.BOLD : null;
		}
	}
}
