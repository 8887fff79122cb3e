/*
 * Exercises the bookkeeping backend through its transactions, each test on a freshly initialized
 * database. It covers invoice and payment bookings, running saldi when booking into the past,
 * refusal at or before a closing, reversals, opening balances and foreign-currency accounts. The
 * book helper posts a booking through AccountTransaction and returns its id, and results are read
 * back through loaders, Backend.read and Account.get. assertSaldo compares amounts regardless of
 * scale, and assertRefused expects a RuntimeException whose message contains a given text.
 */
package lish.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.LisheaneTestBase;
import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.backend.finance.AccountTrxViewLoader;
import lish.backend.finance.BilanzLoader;
import lish.backend.finance.OrderAccountTrxLoader;
import lish.backend.finance.PaymentTransaction;
import lish.frontend.finance.BalanceReportPage.AccountReportItem;
import lish.frontend.sale.InvoiceCreator.InvoiceCreatorTransaction;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

public class BookkeepingTest extends LisheaneTestBase {
	/**
	 * All dates are relative to TODAY, so the tests hold on any run day.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	@Test
	public void invoiceAndPaymentShowInBalanceReportJournalAndInvoice() {
		Invoice invoice = new Invoice();
		invoice.init();
		invoice.address = "Muster AG\n8000 Zürich";
		InvoicePosition position = new InvoicePosition();
		position.text = "Beratung";
		position.qty = BigDecimal.ONE;
		position.price = new BigDecimal("100.00");
		position.vatPercent = new BigDecimal("8.1");
		invoice.positions.add(position);
		// Creating the invoice books it; paying it into 1020 then settles it, which leaves 1100 at
		// zero.
		invoice = Backend.execute(new InvoiceCreatorTransaction(invoice, null)).invoice();
		Backend.execute(new PaymentTransaction(Account.get(1020), "Zahlung", invoice));

		// The second date is the reference date, here yesterday, before any booking, so every
		// reference saldo is zero.
		List<AccountReportItem> report = Backend.execute(new BilanzLoader(TODAY, TODAY.minusDays(1)));
		assertSaldo("100.00", item(report, 1020, false).account.saldo);
		assertSaldo("0", item(report, 1020, false).reference.saldo);
		assertSaldo("0", item(report, 1100, false).account.saldo);
		assertSaldo("100.00", item(report, 1, false).account.saldo);
		// 7.49 is the 8.1% contained in the price: 100.00 / 1.081 = 92.51 net, and 100.00 - 92.51
		// = 7.49. It is booked on the haben side and is therefore negative.
		assertSaldo("-7.49", item(report, 2200, false).account.saldo);
		assertSaldo("-7.49", item(report, 2, false).account.saldo);
		// revenue is no balance account
		assertTrue(report.stream().noneMatch(i -> i.account.number == 3400));

		List<AccountTrxView> journal = Backend.execute(new AccountTrxViewLoader(Account.get(1020), null, false));
		assertEquals(1, journal.size());
		assertEquals(AccountTrxType.invoicePayment, journal.get(0).type);
		assertSaldo("100.00", journal.get(0).accountSaldo);

		List<AccountTrx> bookings = Backend.execute(new OrderAccountTrxLoader(new ClassHolder<>(Invoice.class), invoice.id));
		// The amounts are compared as strings, so the two-decimal scale is part of what is
		// expected: net, then VAT, then the payment.
		assertEquals(List.of("92.51", "7.49", "100.00"), bookings.stream().map(t -> t.amount.toString()).toList());
	}

	@Test
	public void bookingIntoThePastShiftsTheSaldoOfLaterBookings() {
		Long later = book(TODAY, "100.00", 1020, 3200, AccountTrxType.other);
		Long laterHaben = book(TODAY, "20.00", 2800, 1020, AccountTrxType.other);
		// This booking is posted last but dated ten days earlier, so it becomes the first booking
		// on 1020 and 3200. Every later running saldo shifts by 30: later goes from 100 to 130 on
		// 1020 and from -100 to -130 on 3200, and laterHaben goes from 80 to 110.
		Long past = book(TODAY.minusDays(10), "30.00", 1020, 3200, AccountTrxType.other);

		assertSaldo("30.00", Backend.read(AccountTrx.class, past).sollAccountSaldo);
		assertSaldo("130.00", Backend.read(AccountTrx.class, later).sollAccountSaldo);
		assertSaldo("-130.00", Backend.read(AccountTrx.class, later).habenAccountSaldo);
		assertSaldo("110.00", Backend.read(AccountTrx.class, laterHaben).habenAccountSaldo);
		assertSaldo("110.00", Account.get(1020).saldo);
		assertSaldo("110.00", Account.get(10).saldo);
		Account bank = Account.get(1020);
		// The saldo five days back includes only the past booking.
		assertSaldo("30.00", Backend.execute((Transaction<BigDecimal> & Serializable) () -> bank.getSaldo(Backend.getInstance().getRepository(), TODAY.minusDays(5))));
	}

	@Test
	public void bookingOnOrBeforeTheLatestClosingIsRefused() {
		LocalDate closingDate = TODAY.minusDays(10);
		Long closing = book(closingDate, "500.00", 2979, 9002, AccountTrxType.closing);
		// A booking dated on the closing day itself is refused, while one dated the next day
		// passes.
		assertRefused(() -> book(closingDate, "10.00", 1020, 3200, AccountTrxType.other), "nach der letzten Abschlussbuchung");
		book(closingDate.plusDays(1), "10.00", 1020, 3200, AccountTrxType.other);

		// a reversed closing no longer counts
		Backend.execute(new AccountStornoTransaction(closing, TODAY, null));
		book(closingDate, "10.00", 1020, 3200, AccountTrxType.other);
	}

	@Test
	public void reversalOnlyOnceAndNotInAClosedYear() {
		Long id = book(TODAY, "100.00", 1020, 3200, AccountTrxType.other);
		Long storno = Backend.execute(new AccountStornoTransaction(id, TODAY, "Storno"));
		// The reversal is a new booking of the negated amount, which brings 1020 back to 0. The
		// AccountStornoTrx stored under the original id points at it.
		assertSaldo("-100.00", Backend.read(AccountTrx.class, storno).amount);
		assertEquals(storno, Backend.read(AccountStornoTrx.class, id).storno.id);
		assertSaldo("0", Account.get(1020).saldo);
		// A second reversal of the same booking is refused.
		assertRefused(() -> Backend.execute(new AccountStornoTransaction(id, TODAY, null)), "bereits storniert");
		// After the reversal, 1020's journal without the flag is empty, while account 10 with the
		// flag set lists both bookings.
		assertEquals(0, Backend.execute(new AccountTrxViewLoader(Account.get(1020), null, false)).size());
		assertEquals(2, Backend.execute(new AccountTrxViewLoader(Account.get(10), null, true)).size());

		// Last year gets a booking, a closing booking on its last day and a BusinessYear whose
		// closeTrx is that closing. Reversing the old booking is then refused even though the
		// reversal is dated today.
		int lastYear = TODAY.getYear() - 1;
		Long old = book(LocalDate.of(lastYear, 6, 30), "50.00", 1020, 3200, AccountTrxType.other);
		Long closing = book(LocalDate.of(lastYear, 12, 31), "50.00", 3200, 2979, AccountTrxType.closing);
		BusinessYear year = new BusinessYear();
		year.name = "" + lastYear;
		year.start = LocalDate.of(lastYear, 1, 1);
		year.end = LocalDate.of(lastYear, 12, 31);
		year.closeTrx = AccountTrx.AccountTrxRef.of(closing);
		Backend.insert(year);
		assertRefused(() -> Backend.execute(new AccountStornoTransaction(old, TODAY, null)), "Buchungsjahr geschlossen");
	}

	@Test
	public void openingIsReplacedByReversal() {
		BusinessYear year = new BusinessYear();
		year.name = "" + TODAY.getYear();
		year.start = TODAY.withDayOfYear(1);
		year = Backend.read(BusinessYear.class, Backend.insert(year));
		BusinessYear businessYear = year;
		Account bank = Account.get(1020), equity = Account.get(2800), opening = Account.get().opening;
		Backend.execute((Transaction<Void> & Serializable) () -> {
			// The second call for the bank replaces the 1000.00 opening by reversing it rather
			// than editing it, so exactly one AccountStornoTrx exists afterwards and the current
			// opening is 1200.00.
			bank.updateOpening(businessYear, new BigDecimal("1000.00"), opening);
			bank.updateOpening(businessYear, new BigDecimal("1200.00"), opening);
			equity.updateOpening(businessYear, new BigDecimal("1200.00"), opening);
			return null;
		});

		assertEquals(1, Backend.count(AccountStornoTrx.class, By.ALL));
		assertSaldo("1200.00", bank.getOpeningTransaction(year).amount);
		assertSaldo("1200.00", Account.get(1020).saldo);
		assertEquals(equity.id, equity.getOpeningTransaction(year).habenAccount.id);
		// The equity opening is booked with equity on the haben side, so its opening saldo is
		// negative.
		assertSaldo("-1200.00", equity.getOpeningSaldo(year));
		assertSaldo("0", Account.get(9001).saldo);
	}

	@Test
	public void foreignCurrencyAccountBooksAtTheExchangeRate() {
		ExchangeRate rate = new ExchangeRate();
		rate.currency = "EUR";
		// The rate converts the booked amounts into the account currency: 94.00 / 0.94 = 100.00
		// EUR and 47.00 / 0.94 = 50.00 EUR, for totals of 141.00 and 150.00.
		rate.rate = new BigDecimal("0.94");
		Backend.insert(rate);
		Long later = book(TODAY, "94.00", 1030, 2800, AccountTrxType.other);
		book(TODAY.minusDays(3), "47.00", 1030, 2800, AccountTrxType.other);

		// The later booking's currency saldo already includes the earlier-dated 50.00: 50 + 100 =
		// 150.
		assertSaldo("150.00", Backend.read(AccountTrxCcy.class, later).sollAccountSaldoCcy);
		Account eur = Account.get(1030);
		assertSaldo("141.00", eur.saldo);
		assertSaldo("150.00", eur.saldoCcy);
		assertSaldo("50.00", Backend.execute((Transaction<BigDecimal> & Serializable) () -> eur.getSaldoCcy(Backend.getInstance().getRepository(), TODAY.minusDays(1))));

		// the journal adds a line in the account currency to each booking
		List<AccountTrxView> journal = Backend.execute(new AccountTrxViewLoader(eur, null, false));
		// Two bookings give four journal lines; the line at index 1 is a EUR line carrying the
		// running saldo 150.00 of the later booking.
		assertEquals(4, journal.size());
		assertEquals("EUR", journal.get(1).currency);
		assertSaldo("150.00", journal.get(1).sollAccountSaldo);

		// The reference date two days back comes after the 47.00 booking, so the reference saldi
		// are 47.00 in CHF and 50.00 in EUR. The account appears twice in the report, told apart
		// by ccy.
		List<AccountReportItem> report = Backend.execute(new BilanzLoader(TODAY, TODAY.minusDays(2)));
		assertEquals("CHF", item(report, 1030, false).account.currency);
		assertSaldo("141.00", item(report, 1030, false).account.saldo);
		assertSaldo("47.00", item(report, 1030, false).reference.saldo);
		assertEquals("EUR", item(report, 1030, true).account.currency);
		assertSaldo("150.00", item(report, 1030, true).account.saldo);
		assertSaldo("50.00", item(report, 1030, true).reference.saldo);
	}

	/**
	 * soll and haben are account numbers resolved with Account.get. Any refusal surfaces as a
	 * RuntimeException from Backend.execute, which assertRefused relies on.
	 */
	private static Long book(LocalDate date, String amount, int soll, int haben, AccountTrxType type) {
		AccountTrx trx = new AccountTrx();
		trx.type = type;
		trx.date = date;
		trx.amount = new BigDecimal(amount);
		trx.sollAccount = Account.get(soll);
		trx.habenAccount = Account.get(haben);
		return Backend.execute(new AccountTransaction(trx));
	}

	private static AccountReportItem item(List<AccountReportItem> report, int number, boolean ccy) {
		// orElseThrow fails the test when the report lacks the account in the requested currency.
		return report.stream().filter(i -> i.account.number == number && i.ccy == ccy).findFirst().orElseThrow();
	}

	private static void assertSaldo(String expected, BigDecimal actual) {
		// compareTo ignores scale, so "0" matches 0.00 and "100.00" matches 100; the message shows
		// both values.
		assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
	}

	private static void assertRefused(Runnable runnable, String message) {
		try {
			runnable.run();
			// fail throws an AssertionError, which is not a RuntimeException, so the catch below
			// does not swallow an accepted call.
			fail("not refused: " + message);
		} catch (RuntimeException x) {
			assertTrue(x.getMessage(), x.getMessage() != null && x.getMessage().contains(message));
		}
	}
}
