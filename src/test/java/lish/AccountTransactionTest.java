package lish;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;

import org.junit.Test;
import org.minimalj.backend.Backend;

public class AccountTransactionTest extends LisheaneTestBase {

	@Test
	public void bookingUpdatesBothAccountsAndRunningSaldo() {
		AccountTrx trx = new AccountTrx();
		trx.date = LocalDate.now();
		trx.amount = new BigDecimal("100.00");
		trx.sollAccount = Account.get(1020);
		trx.habenAccount = Account.get(3200);
		Long id = Backend.execute(new AccountTransaction(trx));

		AccountTrx booked = Backend.read(AccountTrx.class, id);
		assertEquals(0, new BigDecimal("100.00").compareTo(booked.sollAccountSaldo));
		assertEquals(0, new BigDecimal("-100.00").compareTo(booked.habenAccountSaldo));
		assertEquals(0, new BigDecimal("100.00").compareTo(Account.get(1020).saldo));
		assertEquals(0, new BigDecimal("-100.00").compareTo(Account.get(3200).saldo));
		// the group accounts follow
		assertEquals(0, new BigDecimal("100.00").compareTo(Account.get(10).saldo));
	}
}
