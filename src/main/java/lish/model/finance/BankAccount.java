package lish.model.finance;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Marks a liquid account as bank account. Shares the id with its Account.
 */
public class BankAccount implements Code {
	public static final BankAccount $ = Keys.of(BankAccount.class);

	@AutoIncrement(false)
	@Comment("Id des Kontos")
	public Integer id;

	@NotEmpty
	@Comment("Konto für Einzahlungen auf Rechnungen (QR-Rechnung)")
	public Boolean invoiceAccount = Boolean.FALSE;
}
