package lish.model.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.admin.Settings;
import lish.model.common.Dbo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadOneTransaction;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class Account extends Dbo implements Code, Rendering, Validation {
	
	public static final Account $ = Keys.of(Account.class);
	
	public static class AccountRef implements View<Account> {
		public static final AccountRef $ = Keys.of(AccountRef.class);

		public Integer id;
		public String name;
		public Integer number;
		
		@Size(3)
		@NotEmpty
		public String currency;
	}
	
	public Integer id;
	
	@Width(70)
	@NotEmpty
	@Comment("1: Aktiven, 2: Passiven, 3-9: Erfolgskonten")
	public Integer number;
	
	@NotEmpty
	public Boolean isGroup = Boolean.FALSE;
	
	@Size(255)
	@Width(250)
	@NotEmpty
	public String name;
	
	@Size(3)
	@NotEmpty
	@Width(50)
	public String currency;
	
	@Decimal(2)
	@Comment("Saldo in Basiswährung")
	@NotEmpty(zeroAllowed = true)
	public BigDecimal saldo = BigDecimal.ZERO;
	
	@Decimal(2)
	@Comment("Saldo in Währung des Kontos")
	@NotEmpty(zeroAllowed = true)
	public BigDecimal saldoCcy = BigDecimal.ZERO;

	@Comment("Die erste Buchung zu diesem Konto im aktuellen Geschäftsjahr")
	@Deprecated
	public AccountTrx.AccountTrxRef initialTrx;
	
	public transient BankAccount bankAccount;
	
	@Width(70)
	public String getNumberString() {
		if (!Keys.isKeyObject(this)) {
			return Integer.toString(number);			
		} else {
			return Keys.methodOf(this, "numberString");
		}
	}
	
	@Decimal(2)
	public BigDecimal getSoll() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "soll");			
		} else {
			return saldo != null && saldo.signum() > 0 ? saldo : null;
		}
	}
	
	@Decimal(2)
	public BigDecimal getSoll0() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "soll0");
		} else {
			return saldo != null && saldo.signum() >= 0 ? saldo : BigDecimal.ZERO;
		}		
	}
	
	public void setSoll0(BigDecimal soll) {
		this.saldo = soll;
	}
	
	@Decimal(2)
	public BigDecimal getHaben() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "haben");
		} else {
			return saldo != null && saldo.signum() < 0 ? saldo.negate() : null;
		}
	}
	
	@Decimal(2)
	public BigDecimal getHaben0() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "haben0");
		} else {
			return saldo != null && saldo.signum() <= 0 ? saldo.negate() : BigDecimal.ZERO;
		}
	}
	
	public void setHaben0(BigDecimal haben) {
		this.saldo = haben != null ? haben.negate() : null;
	}

	@Override
	public CharSequence render() {
		return getNumberString() + " - " + name;
	}
	
	/**
	 * @param date date at which the balance is needed (inclusive)
	 * @return The balance (saldo) of the account
	 */
	public BigDecimal getSaldo(Repository repository, LocalDate date) {
		AccountTrx lastAccountTrx = getLastAccountTrxBefore(repository, date);
		if (lastAccountTrx != null) {
			boolean isSoll = EqualsHelper.equalsById(this, lastAccountTrx.sollAccount); 
			return isSoll ? lastAccountTrx.sollAccountSaldo : lastAccountTrx.habenAccountSaldo;
		}
		return BigDecimal.ZERO;
	}
	
	public BigDecimal getSaldoCcy(Repository repository, LocalDate date) {
		if (Settings.get().currency.equals(currency)) {
			return getSaldo(repository, date);
		} else {
			AccountTrx lastAccountTrx = getLastAccountTrxBefore(repository, date);
			if (lastAccountTrx != null) {
				boolean isSoll = EqualsHelper.equalsById(this, lastAccountTrx.sollAccount); 
				AccountTrxCcy lastAccountTrxCcy = repository.read(AccountTrxCcy.class, lastAccountTrx.id);
				return isSoll ? lastAccountTrxCcy.sollAccountSaldoCcy : lastAccountTrxCcy.habenAccountSaldoCcy;
			}
			return BigDecimal.ZERO;
		}
	}

	private AccountTrx getLastAccountTrxBefore(Repository repository,LocalDate date) {
		List<AccountTrx> lastTransactionList = repository.find(AccountTrx.class,
				By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, date)
						.and(By.field(AccountTrx.$.sollAccount, this).or(By.field(AccountTrx.$.habenAccount, this)))
						.order(AccountTrx.$.date, false)
						.order(AccountTrx.$.id, false)
						.limit(1)
		);
		return lastTransactionList.isEmpty() ? null : lastTransactionList.get(0);
	}

	public record AccountRange(int start, int endExclusive) {
		public static final Boolean ACTIVE_AND_INACTIVE = null;
		
		public boolean contains(int number) {
			return start <= number && endExclusive > number; 
		}
		
		public boolean contains(Account account) {
			return contains(account.number);
		}
		
		public List<Account> getAccounts(Boolean active) {
			Criteria criteriaActive = active != null ? By.field(Account.$.active, active) : By.ALL;
			return Backend.execute((Transaction<List<Account>> & Serializable) () -> Backend.getInstance().getRepository()
					.find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, start)
							.and(By.field(Account.$.number, FieldOperator.less, endExclusive))
							.and(criteriaActive)
							.order(Account.$.number)), true);
		}
	}
	
	public static AccountRange getRange(int accountGroupNumber) {
		return getRange(accountGroupNumber, get().getNonGroupAccountNumberStart());
	}
	
	public static AccountRange getRange(int accountGroupNumber, int nonGroupAccountNumberStart) {
		int rangeStart = accountGroupNumber;
		int rangeSize = 1;
		while (rangeStart < nonGroupAccountNumberStart) {
			rangeStart *= 10;
			rangeSize *= 10;
		}
		int rangeEnd = rangeStart + rangeSize;
		
		return new AccountRange(rangeStart, rangeEnd);
	}
	
	public static Account get(int number) {
		ReadOneTransaction<Account> transaction = new ReadOneTransaction<>(Account.class, By.field($.number, number), false);
		return Backend.execute(transaction, true);
	}

	public Account() {
	}
	
	public String getSortString() {
		return StringUtils.padRight(Integer.toString(number), 6, '\u0000');
	}
	
	public int getFirstDigit() {
		int digit = number;
		while (digit > 9) digit /= 10;
		return digit;
	}

	public boolean contains(@NotNull Account account) {
		if (!isGroup) throw new IllegalArgumentException("Konto ist keine Gruppe");

		AccountRange accountRange = Account.getRange(this.number);
		return accountRange.contains(account.number);
	}
	
	public boolean isBalance() {
		return getFirstDigit() <= 2;
	}
	
	public boolean isProfitLoss() {
		return getFirstDigit() >= 3 && getFirstDigit() < 9;
	}
	
	public boolean isTenantCurrency() {
		return StringUtils.equals(currency, Settings.get().currency);
	}

	public transient boolean bold;
	
	@Override
	public Collection<FontStyle> getFontStyles() {
		return bold || Boolean.TRUE.equals(isGroup) ? Rendering.BOLD : null;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> validationMessages = new ArrayList<>();
		
		if (currency != null && !Settings.get().getActiveCurrencies().contains(currency)) {
			validationMessages.add(Validation.createInvalidValidationMessage($.currency));
		}
		
		return validationMessages;
	}
	
	// Begin Business Year related methods
	@Nullable
	public AccountTrx getOpeningTransaction(@Nullable BusinessYear businessYear) {
		if (businessYear == null) return null;
		return Backend.execute((Transaction<AccountTrx> & Serializable) () -> {
				boolean active = getFirstDigit() == 1;

				List<AccountTrx> trxs = Backend.getInstance().getRepository().find(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.opening)
						.and(businessYear.criteria(AccountTrx.$.date))
						.and(By.field(active ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount, this)));
				
				trxs = trxs.stream().filter(t -> Backend.getInstance().getRepository().read(AccountStornoTrx.class, t.id) == null && t.amount.signum() >= 0).toList();
				if (trxs.size() > 1) {
					throw new IllegalStateException("Business year " + businessYear.name + " has " + trxs.size() + " opening transactions on account " + number + " (id: " + id + ")");
				}
				
				return !trxs.isEmpty() ? trxs.get(0) : null;
		}, true);
	}
	
	@NotNull
	public BigDecimal getOpeningSaldo(@NotNull BusinessYear businessYear) {
		AccountTrx openingTransaction = getOpeningTransaction(businessYear);
		if (openingTransaction == null) return BigDecimal.ZERO;

		BigDecimal amount = openingTransaction.amount;

		// Eröffnungskonto im Sollkonto ist positiv, im Haben negativ
		return getFirstDigit() == 1 ? amount : amount.negate();
	}
	
	public void updateOpening(@NotNull BusinessYear businessYear, @NotNull BigDecimal amount, @NotNull Account openingAccount){
		updateOpening(businessYear, amount, openingAccount, businessYear);
	}
	
	public void updateOpening(@NotNull BusinessYear businessYear, @NotNull BigDecimal amount, @NotNull Account openingAccount, @Nullable  BusinessYear preEditBusinessYear) {
		if(amount.signum() < 0){
			throw new IllegalArgumentException();
		}
		
		if(!isBalance()){
			throw new IllegalArgumentException();
		}
		
		boolean active = getFirstDigit() == 1;
		
		// Vor dem Bearbeiten/Hinzufügen wurde der Wert eingegeben.
		AccountTrx oldOpeningTransaction = preEditBusinessYear != null ? getOpeningTransaction(preEditBusinessYear) : null;	
		if ((oldOpeningTransaction == null && amount.signum() != 0)
			|| (oldOpeningTransaction != null && oldOpeningTransaction.amount.compareTo(amount) != 0)
			|| (oldOpeningTransaction != null && oldOpeningTransaction.date.compareTo(businessYear.start) != 0)) {
			if (oldOpeningTransaction != null) {
				new AccountStornoTransaction(oldOpeningTransaction.id, oldOpeningTransaction.date, null).execute();
			}
			
			AccountTrx accountTrx = new AccountTrx();
			accountTrx.type = AccountTrx.AccountTrxType.opening;
			accountTrx.date = businessYear.start;
			accountTrx.amount = amount;
			accountTrx.sollAccount = active ? this : openingAccount;
			accountTrx.habenAccount = active ? openingAccount : this;
			new AccountTransaction(accountTrx).execute();
		}
	}
	
	public static AccountConfiguration get() {
		return lish.model.common.Code.getInstance(AccountConfiguration.class);
	}
}
