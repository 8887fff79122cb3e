/*
 * Books a payment for an invoice or a bill. For an invoice, the payment account is soll and
 * debitoren haben; for a bill, creditoren is soll and the payment account haben. Without an
 * amount, the full open value is paid. A larger amount than the open value is rejected before
 * anything is booked. Afterwards the paid value is recomputed, the status set to paid or partly,
 * and for invoices the sale totals are updated.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.OrderStatus;
import lish.model.sale.Invoice;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public record PaymentTransaction(Account paymentAccount, String description, AbstractInvoiceOrBill<?, ?> invoiceRef, BigDecimal amount) implements Transaction<Void> {

	/**
	 * Leaves the amount null, which pays the whole open value.
	 */
	public PaymentTransaction(Account account, String accountTrxDescription, AbstractInvoiceOrBill<?, ?> invoiceRef) {
		this(account, accountTrxDescription, invoiceRef, null);
	}

	public PaymentTransaction {
		Objects.requireNonNull(paymentAccount);
		Objects.requireNonNull(invoiceRef);
		// Payment account and invoice or bill must have the same currency.
		if (!StringUtils.equals(paymentAccount.currency, invoiceRef.currency)) {
			throw new IllegalArgumentException("Konto und Rechnung müssen gleiche Währung haben (" + paymentAccount.currency + "/" + invoiceRef.currency + ")");
		}
		// Zero passes here; only negative amounts are rejected.
		if (amount != null && amount.signum() < 0) {
			throw new IllegalArgumentException("Betrag darf nicht negativ sein: " + amount);
		}
	}

	@Override
	public Void execute() {
		AccountTrx accountTrx = new AccountTrx();
        var trxType = accountTrx.type = invoiceRef.getPaymentAccountTrxType();
		if (invoiceRef instanceof Invoice) {
			accountTrx.sollAccount = paymentAccount;
			accountTrx.habenAccount = Account.get().debitoren;
		} else {
			accountTrx.sollAccount = Account.get().creditoren;
			accountTrx.habenAccount = paymentAccount;
		}
		accountTrx.order = invoiceRef.id;
		accountTrx.description = description;

        // Reads the stored invoice or bill, so paid and open values come from saved bookings
        // rather than the caller's copy.
        var invoice = (AbstractInvoiceOrBill<?, ?>) read(invoiceRef.getClass(), invoiceRef.id);
		// Paid value before this booking, so the open value excludes earlier payments.
		invoice.valuePaid = invoice.sumAccountTrx(trxType);

		BigDecimal valueOpen = invoice.getValueOpen();
		valueAssertions(accountTrx, valueOpen);
		
		accountTrx.id = new AccountTransaction(accountTrx).execute();

		// Recomputed after booking, so the stored paid value includes this payment.
		invoice.valuePaid = invoice.sumAccountTrx(trxType);
		// Paid only when this payment equals the open value; open 500 and payment 200 gives
		// partly, payment 500 gives paid.
		invoice.setOrderStatus(valueOpen.compareTo(accountTrx.amount) == 0 ? OrderStatus.paid : OrderStatus.partly);
		repository().update(invoice);

		if (invoiceRef instanceof Invoice i) {
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(i);
		}

		return null;
	}

	private void valueAssertions(AccountTrx accountTrx, BigDecimal valueOpen) {
		// An open value of zero or less throws before any booking is made.
		if (valueOpen.signum() < 1) {
			throw new IllegalStateException("Kein offener Betrag für " + invoiceRef.id);
		}
		if (this.amount == null) {
			accountTrx.amount = valueOpen;
		} else {
			// An amount equal to the open value is allowed; only a larger one throws.
			if (this.amount.compareTo(valueOpen) > 0) {
				throw new IllegalStateException("Betrag der Zahlung grösser als der offene Betrag: " + this.amount + " / " + valueOpen);
			}
			accountTrx.amount = this.amount;
		}
	}
	
}
