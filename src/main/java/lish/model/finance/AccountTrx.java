/*
 * A double-entry booking that debits sollAccount and credits habenAccount with one amount on a
 * value date. It also stores both accounts' balances after the booking. Account.getSaldo returns
 * those stored balances from the latest booking on or before a date, so they must be filled in
 * when the booking is written. The type tells what the order id refers to: getInvoice loads an
 * Invoice only for the two invoice types.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.common.DboBase;
import lish.model.order.OrderBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;

@Comment("Sollte immer über AccountTransaction eingefügt werden, damit die Saldo gerechnet werden und ev ein AccountTrxCcy geschrieben wird")
public class AccountTrx {
	public static final AccountTrx $ = Keys.of(AccountTrx.class);
	
	public static class AccountTrxRef implements View<AccountTrx> {
		public Long id;
		
		public AccountTrxType type;
		
		public LocalDate date;

		public String description;
		
		public BigDecimal amount;

		public Account sollAccount;
		public Account habenAccount;
		
		public LocalDateTime createDate;
		
		/**
		 * Builds a reference that carries only the id; every other field stays null.
		 */
		public static AccountTrxRef of(long id) {
			AccountTrxRef accountTrx = new AccountTrxRef();
			accountTrx.id = id;
			return accountTrx;
		}
	}
	
	
	public Long id;
	
	@NotEmpty
	public AccountTrxType type = AccountTrxType.other;
	
	@NotEmpty
	@Comment("Das valuta Datum. Das Datum für alle Berechnungen.")
	public LocalDate date = LocalDate.now();
	
	@NotEmpty
	@Decimal(2)
	@Width(70)
	@Comment("Betrag in Hauptwährung, bei Storno negativ")
	public BigDecimal amount;
	
	@Size(255)
	@Width(150)
	public String description;

	@Width(250)
	public Account getOtherAccount() {
		// A positive amount returns habenAccount; zero or negative, as in a storno, returns
		// sollAccount. Example: amount -50 gives sollAccount. On the Keys template object it
		// returns the property key instead of a value.
		if (!Keys.isKeyObject(this)) {
			return amount.signum() > 0 ? habenAccount : sollAccount;
		} else {
			return Keys.methodOf(this, "otherAccount");			
		}
	}
	
	@NotEmpty
	public Account sollAccount;
	
	@NotEmpty
	public Account habenAccount;
	
	@Decimal(2)
	@Comment("In Hauptwährung")
	public BigDecimal sollAccountSaldo;
	
	@Decimal(2)
	@Comment("In Hauptwährung")
	public BigDecimal habenAccountSaldo;
	
	@Comment("Wenn null, dann ist Transaktion und die beteiligten Konten und der Betrag in Hauptwährung")
	public transient AccountTrxCcy accountTrxCcy;
	
	@Comment("Wenn null, dann ist kein Finanzinstitut involviert")
	public transient BankAccountTrx bankAccountTrx;
	
	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
	@Comment("Der Erstellungszeitpunkt. Nur für Auditing, nicht relevant für Berechnungen,")
	public LocalDateTime createDate;
	
	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_USER)
	public DboBase.UserRef createUser;
	
	/**
	 * Holds the id of the related order. getOrderClass is null for opening, closing, manual and
	 * other, so the id has no target type for those.
	 */
	@Comment("Klasse wird von type bestimmt")
	public Integer order;
	
	public Invoice getInvoice() {
		// Only the invoice types are resolved here; bill and billPayment still return null, even
		// though they carry an order class.
		if (type == AccountTrxType.invoice || type == AccountTrxType.invoicePayment) {
			return Backend.execute(new ReadEntityTransaction<Invoice>(Invoice.class,  order), true);
		} else {
			return null;
		}
	}
	
	public static enum AccountTrxType {
		opening(),
		closing(),
		invoice(Invoice.class),
		invoicePayment(Invoice.class),
		bill(Bill.class),
		billPayment(Bill.class),
		manual(),
		other(),
		
		;
		private Class<? extends OrderBase<?,?>> orderClass;
		
		/**
		 * Delegates with null, so these types report no order class.
		 */
		private AccountTrxType() {
			this(null);
		}

		private AccountTrxType(Class<? extends OrderBase<?, ?>> orderClass) {
			this.orderClass = orderClass;
		}

		public Class<? extends OrderBase<?,?>> getOrderClass() {
			return orderClass;
		}
	}
	
}
