package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Marks a booking as reversed. The id is the id of the reversed AccountTrx.
 */
public class AccountStornoTrx {
	public static final AccountStornoTrx $ = Keys.of(AccountStornoTrx.class);

	@AutoIncrement(false)
	@Comment("Id der stornierten Buchung")
	public Long id;

	@NotEmpty
	@Comment("Die Stornobuchung")
	public AccountTrx.AccountTrxRef storno;
}
