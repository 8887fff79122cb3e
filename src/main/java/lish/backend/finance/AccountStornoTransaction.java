/*
 * Cancels a booking by posting a copy of it with the amount negated. The original is rejected if
 * it already has an AccountStornoTrx, cannot be found, or lies in a closed business year.
 * Foreign-currency amounts are cloned and negated in the same way, and the copy is posted through
 * AccountTransaction. Finally an AccountStornoTrx is inserted under the original id, pointing at
 * the new booking. The transaction runs with serializable isolation.
 */
package lish.backend.finance;

import java.time.LocalDate;
import java.util.Objects;

import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxRef;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.BusinessYear;

import org.jetbrains.annotations.Nullable;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.DateUtils;

@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Buchung stornieren")
public record AccountStornoTransaction(Long trxId, LocalDate stornoDate, @Nullable String description) implements Transaction<Long> {
	private static final long serialVersionUID = 1L;

	public AccountStornoTransaction {
		Objects.requireNonNull(trxId);
		Objects.requireNonNull(stornoDate);
	}

	@Override
	public Long execute() {
		if (stornoDate == null) {
			throw new IllegalArgumentException("Stornierungsdatum muss angegeben werden");
		}

		if (trxId == null) {
			throw new IllegalArgumentException("trxId muss angegeben werden");
		}
		// An AccountStornoTrx shares its id with the booking it cancels, so finding one under
		// trxId means this booking was already cancelled, and a second cancellation fails.
		AccountStornoTrx existingAccountStornoTrx = read(AccountStornoTrx.class, trxId);
		if (existingAccountStornoTrx != null) {
			throw new IllegalArgumentException("Die zu stornierende Buchung " + trxId + " ist bereits storniert mit " + existingAccountStornoTrx.storno.id);
		}

		AccountTrx accountTrxForStorno = read(AccountTrx.class, trxId);
		if (accountTrxForStorno == null) {
			throw new IllegalArgumentException("Ursprüngliche Transaktion zur Stornierung nicht gefunden");
		}
		if (!BusinessYear.openAt(accountTrxForStorno.date)) {
			throw new IllegalArgumentException("Buchungsjahr geschlossen. Keine Stornierung mehr möglich für Buchung vom " + DateUtils.format(accountTrxForStorno.date));
		}

		// The clone keeps the accounts, type and date of the original. Only the amount sign and
		// the description change.
		AccountTrx trx = CloneHelper.clone(accountTrxForStorno);
		trx.amount = accountTrxForStorno.amount.negate();
		trx.description = description;

		// The AccountTrxCcy is stored under the same id as its AccountTrx. Its id is cleared so
		// that AccountTransaction assigns the id of the new booking. It stays null for bookings
		// without foreign-currency data.
		AccountTrxCcy trxCcy = read(AccountTrxCcy.class, accountTrxForStorno.id);
		if (trxCcy != null) {
			trxCcy = CloneHelper.clone(trxCcy);
			trxCcy.id = null;
			trxCcy.amountSollAccountCcy = trxCcy.amountSollAccountCcy.negate();
			trxCcy.amountHabenAccountCcy = trxCcy.amountHabenAccountCcy.negate();
		}
		trx.id = new AccountTransaction(trx, trxCcy).execute();

		// save stornierung
		AccountStornoTrx accountStornoTrx = new AccountStornoTrx();
		// Using the original booking's id is what makes the lookup above detect repeated
		// cancellations.
		accountStornoTrx.id = accountTrxForStorno.id;
		accountStornoTrx.storno = ViewUtils.view(trx, new AccountTrxRef());
		insert(accountStornoTrx);

		return trx.id;
	}

	@Nullable
	public String description() {
		return this.description;
	}

}
