package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

/**
 * A movement on a bank account as reported by the bank.
 */
public class BankAccountTrx {

	public LocalDate date;

	@Decimal(2)
	public BigDecimal amount;

	@Size(255)
	public String reference;
}
