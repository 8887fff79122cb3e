package lish.model.finance;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;

/**
 * Amounts and saldos in the account currencies of a booking on a foreign currency account. The id
 * is the id of the AccountTrx.
 */
public class AccountTrxCcy {
	public static final AccountTrxCcy $ = Keys.of(AccountTrxCcy.class);

	@AutoIncrement(false)
	@Comment("Id der Buchung")
	public Long id;

	@Decimal(2)
	public BigDecimal amountSollAccountCcy;

	@Decimal(2)
	public BigDecimal amountHabenAccountCcy;

	@Decimal(2)
	public BigDecimal sollAccountSaldoCcy;

	@Decimal(2)
	public BigDecimal habenAccountSaldoCcy;
}
