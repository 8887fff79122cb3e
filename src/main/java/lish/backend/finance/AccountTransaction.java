/*
 * Posts a double-entry booking, with the soll account debited by amount and the haben account
 * credited by it. Execute checks the date against the latest closing and requires foreign-currency
 * data where an account needs it. It then shifts the stored running balances of later bookings on
 * both accounts and updates both account balances. Those balances roll up into group accounts by
 * number prefix. The new booking is inserted with its own running balances and an optional
 * AccountTrxCcy sharing its id, and each account's stored saldo is finally checked against a
 * recomputed sum. Nested transactions return the latest closing or opening date that has not been
 * cancelled.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.Account.AccountRange;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.finance.AccountTrxCcy;
import lish.repository.LisheaneRepository;

import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;

@Isolation(Isolation.Level.SERIALIZABLE)
@Comment(
		"""
		Buchung auf zwei Konten erstellen. \
		Gibt als Resultat nur die Id der erstellten Transaktion zurück, da das Lesen teuer ist und das Resultat in der Regel nicht verwendet wird""")
public record AccountTransaction(AccountTrx trx, AccountTrxCcy trxCcy) implements Transaction<Long> {

	private static final long serialVersionUID = 1L;

	private final static Logger LOG = Logger.getLogger(AccountTransaction.class.getName());

	/**
	 * Derives the foreign-currency part from the booking itself, so callers with main-currency
	 * accounts can pass just the AccountTrx.
	 */
	public AccountTransaction(AccountTrx trx) {
		this(trx, createAccountTrxCcy(trx));
	}

	public AccountTransaction {
		Objects.requireNonNull(trx);
	}

	/**
	 * An AccountTrxCcy already on the booking is reused. Otherwise one is created only when either
	 * account is not in the settings currency: that side's amount is divided by its currency's
	 * exchange rate (amount 100 at rate 2 gives 50), and a main-currency side keeps the amount.
	 * The result is also stored on trx, and it stays null when both accounts use the main
	 * currency.
	 */
	private static AccountTrxCcy createAccountTrxCcy(AccountTrx trx) {
		if (trx.accountTrxCcy != null) {
			return trx.accountTrxCcy;
		}

		boolean sollAccountNotMainCurrency = !StringUtils.equals(trx.sollAccount.currency, Settings.get().currency);
		boolean habenAccountNotMainCurrency = !StringUtils.equals(trx.habenAccount.currency, Settings.get().currency);

		if (sollAccountNotMainCurrency || habenAccountNotMainCurrency) {
			trx.accountTrxCcy = new AccountTrxCcy();
			trx.accountTrxCcy.amountSollAccountCcy = sollAccountNotMainCurrency ? Calculation.divide(trx.amount, ExchangeRate.get(trx.sollAccount.currency)) : trx.amount;
			trx.accountTrxCcy.amountHabenAccountCcy = habenAccountNotMainCurrency ? Calculation.divide(trx.amount, ExchangeRate.get(trx.habenAccount.currency))
					: trx.amount;
		}
		return trx.accountTrxCcy;
	}

	@Override
	public Long execute() {
		if (trx.date == null) {
			throw new IllegalArgumentException("Buchungsdatum muss angegeben werden");
		}

		LocalDate latestClosing = new GetLatestClosingDateTransaction().execute();
		// A booking dated on or before the latest closing is rejected unless it is itself a
		// closing booking.
		if (latestClosing != null && !latestClosing.isBefore(trx.date) && trx.type != AccountTrxType.closing) {
			throw new IllegalArgumentException("Buchungsdatum muss nach der letzten Abschlussbuchung liegen: " + DateUtils.format(latestClosing) + " nicht vor "
					+ DateUtils.format(trx.date));
		}

		boolean sollAccountNotMainCurrency = !StringUtils.equals(trx.sollAccount.currency, Settings.get().currency);
		boolean habenAccountNotMainCurrency = !StringUtils.equals(trx.habenAccount.currency, Settings.get().currency);
		if ((sollAccountNotMainCurrency || habenAccountNotMainCurrency) && trxCcy == null) {
			throw new IllegalArgumentException(
					"Konten haben Fremdwährung, es muss ein trxCcy ausgefüllt sein (" + trx.sollAccount.number + ", " + trx.habenAccount.number + ")");
		}

		// Later bookings are those strictly after this date. An opening booking uses the previous
		// day, so bookings on the same day are shifted as well.
		LocalDate updateAfterDate = trx.type != AccountTrxType.opening ? trx.date : trx.date.minusDays(1);
		// The soll side receives plus amount and the haben side minus amount. The same signs are
		// used for the account saldo and the running balances below.
		updateLaterAccountTrx(repository(), trx.sollAccount, trx.amount, trxCcy != null ? trxCcy.amountSollAccountCcy : null, updateAfterDate);
		updateLaterAccountTrx(repository(), trx.habenAccount, trx.amount.negate(), trxCcy != null ? trxCcy.amountHabenAccountCcy.negate() : null, updateAfterDate);

		// updateAccount re-reads the account. Assigning its result keeps the saldo values used by
		// checkSaldo current.
		trx.sollAccount = updateAccount(trx.sollAccount, trx.amount, trxCcy != null ? trxCcy.amountSollAccountCcy : null);
		trx.habenAccount = updateAccount(trx.habenAccount, trx.amount.negate(), trxCcy != null ? trxCcy.amountHabenAccountCcy.negate() : null);

		// The running balance stored on the booking is the saldo at its date plus this booking's
		// signed amount.
		trx.sollAccountSaldo = trx.sollAccount.getSaldo(repository(), trx.date).add(trx.amount);
		trx.habenAccountSaldo = trx.habenAccount.getSaldo(repository(), trx.date).subtract(trx.amount);

		if (trxCcy != null) {
			trxCcy.sollAccountSaldoCcy = trx.sollAccount.getSaldoCcy(repository(), trx.date).add(trxCcy.amountSollAccountCcy);
			trxCcy.habenAccountSaldoCcy = trx.habenAccount.getSaldoCcy(repository(), trx.date).subtract(trxCcy.amountHabenAccountCcy);
		}

		// The currency record gets the booking's id, which is how AccountStornoTransaction finds
		// it again.
		trx.id = (Long) insert(trx);
		if (trxCcy != null) {
			trxCcy.id = trx.id;
			insert(trxCcy);
		}

		checkSaldo(trx.sollAccount);
		checkSaldo(trx.habenAccount);

		return trx.id;
	}

	/**
	 * An account can appear on either side of later bookings, so both the soll and the haben
	 * columns are shifted.
	 */
	private static void updateLaterAccountTrx(Repository repository, Account account, BigDecimal amount, BigDecimal amountCcy, LocalDate date) {
		updateLaterAccountTrx(repository, account, amount, amountCcy, date, true);
		updateLaterAccountTrx(repository, account, amount, amountCcy, date, false);
	}

	/**
	 * Later non-opening bookings are counted first, and the UPDATE runs only when there is at
	 * least one. Without an SQL repository, later bookings lead to an exception.
	 */
	private static void updateLaterAccountTrx(Repository repository, Account account, BigDecimal amount, BigDecimal amountCcy, LocalDate date, boolean soll) {
		boolean isMainCurrency = StringUtils.equals(account.currency, Settings.get().currency);
		if (!isMainCurrency && amountCcy == null) {
			throw new IllegalArgumentException("Bei Fremdwährungskonto muss ein Fremdwährungsbetrag gebucht werden");
		}

		Account accountField = soll ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount;
		long laterTrxCount = repository.count(AccountTrx.class, By.field(accountField, account).and(By.field(AccountTrx.$.date, FieldOperator.greater, date))
				.and(By.field(AccountTrx.$.type, FieldOperator.notEqual, AccountTrxType.opening)));
		LOG.log(laterTrxCount == 0 ? Level.FINEST : Level.FINER,
				() -> "Es existieren " + laterTrxCount + " Buchungen nach " + DateUtils.format(date) + " auf Konto " + account + ".");

		if (laterTrxCount > 0) {
			if (repository instanceof SqlRepository sqlRepository) {
				// shift the saldo of all later bookings on this account by the booked amount
				String accountColumn = sqlRepository.name(soll ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount);
				String saldoColumn = sqlRepository.name(soll ? AccountTrx.$.sollAccountSaldo : AccountTrx.$.habenAccountSaldo);
				String ignoreOpeningWhereClause = " AND " + sqlRepository.name(AccountTrx.$.type) + " <> " + sqlRepository.name(AccountTrxType.opening);
				sqlRepository.execute("UPDATE " + sqlRepository.name(AccountTrx.class) + " SET " + saldoColumn + " = " + saldoColumn + " + ? WHERE " + accountColumn
						+ " = ? AND " + sqlRepository.name(AccountTrx.$.date) + " > ?" + ignoreOpeningWhereClause, amount, account.id, date);
				if (!isMainCurrency) {
					String saldoCcyColumn = sqlRepository.name(soll ? AccountTrxCcy.$.sollAccountSaldoCcy : AccountTrxCcy.$.habenAccountSaldoCcy);
					// The currency rows are matched to their bookings through the shared id, with
					// the same account, date and opening filters as the update above.
					sqlRepository.execute("UPDATE " + sqlRepository.name(AccountTrxCcy.class) + " c SET " + saldoCcyColumn + " = " + saldoCcyColumn
							+ " + ? WHERE (SELECT t." + sqlRepository.name(AccountTrx.$.date) + " FROM " + sqlRepository.name(AccountTrx.class) + " t WHERE " + accountColumn
							+ " = ? AND t.id = c.id" + ignoreOpeningWhereClause + ") > ?", amountCcy, account.id, date);
				}
			} else {
				throw new RuntimeException("Not implemented");
			}
		}
	}

	/**
	 * Adds the signed amount to the stored saldo, and to saldoCcy only when a currency amount is
	 * given. Group accounts are rejected. The parent group is the account number divided by ten;
	 * account 1020, for example, updates group 102.
	 */
	Account updateAccount(Account account, BigDecimal amount, BigDecimal amountCcy) {
		account = repository().read(Account.class, account.id);

		if (account.isGroup) {
			throw new IllegalArgumentException("Darf nicht für Kontogruppen aufgerufen werden");
		}
		account.saldo = Calculation.add(account.saldo, amount);
		if (amountCcy != null) {
			account.saldoCcy = Calculation.add(account.saldoCcy, amountCcy);
		}
		repository().update(account);

		// Single-digit accounts have no parent group.
		if (account.number >= 10) {
			int groupAccountNumber = account.number / 10;
			updateGroupSaldo(repository(), groupAccountNumber);
		}
		return account;
	}

	/**
	 * Recomputes the saldo from all bookings through AccountSaldoSumTransaction and throws on any
	 * difference from the stored value. Foreign-currency accounts also get their saldoCcy checked.
	 */
	void checkSaldo(Account account) {
		BigDecimal calculatedSaldo = new AccountSaldoSumTransaction(account, null, null, false).execute();
		if (calculatedSaldo.compareTo(account.saldo) != 0) {
			throw new RuntimeException("Für " + account.number + ": " + calculatedSaldo + " berechnet, aber auf Konto: " + account.saldo);
		}

		if (!Settings.get().currency.equals(account.currency)) {
			BigDecimal calculatedSaldoCcy = new AccountSaldoSumTransaction(account, null, null, true).execute();
			if (calculatedSaldoCcy.compareTo(account.saldoCcy) != 0) {
				throw new RuntimeException("Für " + account.number + ": " + account.currency + " " + calculatedSaldoCcy + " berechnet, aber auf Konto: "
						+ account.saldoCcy);
			}
		}
	}

	/**
	 * Sums the saldo of every account whose number lies in the range Account.getRange gives for
	 * the group, on SQL in the database and otherwise in memory. It writes the sum to the group
	 * account only if an account with that number exists, then recurses upward, for example 102,
	 * 10, 1.
	 */
	public static void updateGroupSaldo(Repository repository, int accountGroupNumber) {
		AccountRange range = Account.getRange(accountGroupNumber);
		BigDecimal saldo;

		if (repository instanceof SqlRepository) {
			saldo = LisheaneRepository.sum(Account.$.saldo,
					By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start()).and(By.field(Account.$.number, FieldOperator.less, range.endExclusive())));
		} else {
			List<Account> accountsOfGroup = repository.find(Account.class,
					By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start()).and(By.field(Account.$.number, FieldOperator.less, range.endExclusive())));
			saldo = accountsOfGroup.stream().map(a -> a.saldo).reduce(BigDecimal.ZERO, BigDecimal::add);
		}

		List<Account> accountList = repository.find(Account.class, By.field(Account.$.number, accountGroupNumber));
		if (!accountList.isEmpty()) {
			Account accountGroup = accountList.get(0);
			accountGroup.saldo = saldo;
			repository.update(accountGroup);
		}
		if (accountGroupNumber >= 10) {
			AccountTransaction.updateGroupSaldo(repository, accountGroupNumber / 10);
		}
	}

	/**
	 * Returns the latest date of a positive closing booking that has no AccountStornoTrx. With no
	 * such booking, SQL MAX yields null, which execute treats as no closing.
	 */
	public static class GetLatestClosingDateTransaction implements Transaction<LocalDate> {
		private static final long serialVersionUID = 1L;

		@Override
		public LocalDate execute() {
			return sqlRepository().execute(LocalDate.class,
					"SELECT MAX(" + $(AccountTrx.$.date) + ") FROM " + $(AccountTrx.class) + " t WHERE " + $(AccountTrx.$.type) + " = "
							+ $(AccountTrxType.closing) + " AND " + $(AccountTrx.$.amount) + " > 0" + " AND NOT EXISTS (SELECT 1 FROM "
							+ $(AccountStornoTrx.class) + " s WHERE t.id = s.id)");
		}
	}

	/**
	 * Returns the latest date of a positive opening booking that has not been cancelled, or null
	 * when there is none.
	 */
	public static class GetLatestOpeningDateTransaction implements Transaction<LocalDate> {
		private static final long serialVersionUID = 1L;

		@Override
		public LocalDate execute() {
			return sqlRepository().execute(LocalDate.class,
					"SELECT MAX(" + $(AccountTrx.$.date) + ") FROM " + $(AccountTrx.class) + " t WHERE " + $(AccountTrx.$.type) + " = "
							+ $(AccountTrxType.opening) + " AND " + $(AccountTrx.$.amount) + " > 0" + " AND NOT EXISTS (SELECT 1 FROM "
							+ $(AccountStornoTrx.class) + " s WHERE t.id = s.id)");
		}
	}
}
