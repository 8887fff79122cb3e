/*
 * One journal line per booking. It holds the amount, both accounts with their saldos, the
 * foreign-currency amounts and saldos, the creation data and the reversal booking if there is one.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

/**
 * A line of the account journal (AccountTrxViewLoader). Not persisted; read from a query over
 * AccountTrx, AccountTrxCcy and AccountStornoTrx.
 */
public class AccountTrxView {
	public static final AccountTrxView $ = Keys.of(AccountTrxView.class);

	public Long id;

	public LocalDate date;

	@Size(255)
	@Width(150)
	public String description;

	@Decimal(2)
	public BigDecimal amount;

	public Account sollAccount;
	public Account habenAccount;

	@Decimal(2)
	public BigDecimal sollAccountSaldo;
	@Decimal(2)
	public BigDecimal habenAccountSaldo;

	public AccountTrx.AccountTrxType type;

	public Integer order;

	public LocalDateTime createDate;

	public DboBase.UserRef createUser;

	/**
	 * Same four values as in AccountTrxCcy, which shares its id with the booking.
	 */
	@Decimal(2)
	public BigDecimal amountSollAccountCcy;
	@Decimal(2)
	public BigDecimal amountHabenAccountCcy;
	@Decimal(2)
	public BigDecimal sollAccountSaldoCcy;
	@Decimal(2)
	public BigDecimal habenAccountSaldoCcy;

	@Size(3)
	public String currency;

	@Decimal(2)
	public BigDecimal signedAmount;

	/**
	 * This field is transient, so it is not mapped to a column and stays null until code sets it.
	 */
	public transient Account account;

	@Decimal(2)
	public BigDecimal accountSaldo;

	/**
	 * The reversal booking when this booking was reversed.
	 */
	public AccountTrx.AccountTrxRef storno;
}
