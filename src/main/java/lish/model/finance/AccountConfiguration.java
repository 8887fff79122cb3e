/*
 * Per-tenant chart-of-accounts settings: the account number length and the accounts used for fixed
 * roles such as liquid funds, receivables, VAT, opening, closing and owner equity. Group accounts
 * here feed Account.getRange, which multiplies a group number by ten until it reaches
 * getNonGroupAccountNumberStart. The list methods then filter the Account codes from Codes.get by
 * that range, by the active flag and by matching BankAccount ids.
 */
package lish.model.finance;

import java.util.List;
import java.util.Objects;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class AccountConfiguration implements Code {
	public static final AccountConfiguration $ = Keys.of(AccountConfiguration.class);
	
	/**
	 * The id is set to the tenant id, never generated.
	 */
	@AutoIncrement(false) // no generation at all
	@Comment("Tenant-Id")
	public Integer id;
	
	@NotEmpty
	public Integer accountNumberLength = 4; // only 4 or 5 allowed
	
	@NotEmpty
	@Comment("Flüssige Mittel: Bankkonto falls BankAccount Eintrag vorhanden, sonst Bargeld.")
	public Account liquidGroup;
	
	@NotEmpty
	@Comment("Gewinn/Verlust")
	public Account profitLoss;
	
	@NotEmpty
	@Comment("Forderungen")
	public Account debitoren;
	
	@NotEmpty
	public Account erloeseArtikel;

	@NotEmpty
	public Account erloeseDienstleistungen;
	
	@NotEmpty
	public Account vatGeschuldet;
	
	@NotEmpty
	public Account vatVorsteuer;
	
	@NotEmpty
	@Comment("Verbindlichkeiten")
	public Account creditoren;

	@NotEmpty
	public Account aufwandArtikel;

	@NotEmpty
	public Account aufwandDienstleistungen;
	
	@NotEmpty
	public Account opening;
	
	@NotEmpty
	public Account closing;

	@NotEmpty
	public Account proprietorGroup;

	@NotEmpty
	@Comment("Das Eigenkapital des Eigentümers (bei Einzelfirmen)")
	public Account proprietor;
	
	@NotEmpty
	@Comment("Das Privat Konto des Eigentümers (bei Einzelfirmen)")
	public Account privateAccount;
	
	/**
	 * Maps 4 to 1000 and 5 to 10000. Any other length throws IllegalArgumentException, so
	 * Account.getRange fails for a bad setting.
	 */
	public int getNonGroupAccountNumberStart() {
		final int firstAccountNumber;
		switch(accountNumberLength) {
		case 4: firstAccountNumber = 1000; break; 
		case 5: firstAccountNumber = 10000; break;
		default: throw new IllegalArgumentException("Anzahl Stellen für Konten ungültig: " + accountNumberLength);
		}
		return firstAccountNumber;
	}
	
	public List<Account> liquide() {
		// Example: liquidGroup number 10 with length 4 gives range 1000 up to but excluding 1100
		// (10 becomes 100, then 1000, with size 100).
		Account.AccountRange range = Account.getRange(liquidGroup.number);
		return Codes.get(Account.class).stream().filter(a -> a.isActive() && range.contains(a)).toList();
	}

	public List<Account> cashAccounts() {
		Account.AccountRange range = Account.getRange(liquidGroup.number);
		List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
		// Cash accounts are the active liquid accounts whose id matches no BankAccount id. A bank
		// account is linked to its Account by sharing the same id.
		return Codes.get(Account.class).stream().filter(a -> a.isActive() && range.contains(a) && bankAccounts.stream().noneMatch(ba -> Objects.equals(ba.id, a.id))).toList();
	}
	
	public List<Account> bankAccounts() {
		List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
		return Codes.get(Account.class).stream().filter(a -> a.isActive() && bankAccounts.stream().anyMatch(ba -> Objects.equals(ba.id, a.id))).toList();

	}
	
	public List<Account> invoiceBankAccounts() {
		List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
		return Codes.get(Account.class).stream().filter(a -> a.isActive() && bankAccounts.stream().anyMatch(ba -> Objects.equals(ba.id, a.id) && ba.invoiceAccount)).toList();

	}
	
	public List<Account> revenue() {
		// Group 3 with 4-digit numbers gives range 3000 up to but excluding 4000, and with 5
		// digits 30000 to 40000.
		Account.AccountRange range = Account.getRange(3);
		return Codes.get(Account.class).stream().filter(a -> a.isActive() && range.contains(a)).toList();
	}
	
	public boolean isFirstBusinessYearRelevant(Account account) {
		// Account.contains throws IllegalArgumentException unless liquidGroup is flagged as a
		// group.
		return liquidGroup.contains(account) || EqualsHelper.equalsById(account, proprietor);
	}
}
