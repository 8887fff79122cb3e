/*
 * Books an invoice or bill into the ledger. The constructor checks the passed entity, and execute
 * then re-reads the stored entity, carries over only the account and checks again. It splits the
 * order value into article, service and VAT amounts and posts each positive amount as an
 * AccountTrx through AccountTransaction. Afterwards it sums those postings into valueAccounted,
 * sets valuePaid and writes status and both values back through the static update, which can also
 * mark an order cancelled.
 */
package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.Order.OrderValues;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;

import org.apache.commons.codec.binary.StringUtils;
import org.minimalj.model.Keys;
import org.minimalj.repository.Repository;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public record AccountInvoiceTransaction<T extends AbstractInvoiceOrBill<?, ?>>(T invoiceOrBill) implements Transaction<T> {

	public AccountInvoiceTransaction {
		Objects.requireNonNull(invoiceOrBill);
		precondition(invoiceOrBill);
	}

	/**
	 * An open entity must have no account and nothing paid; any other status needs an account.
	 * When an account is set, its currency must equal the entity's currency. StringUtils.equals
	 * treats two null currencies as equal.
	 */
	private void precondition(AbstractInvoiceOrBill<?, ?> invoice) {
		if (invoice.status == InvoiceStatus.open && invoice.account != null) {
			throw new IllegalArgumentException("Bei Buchung offener Rechnung darf der Account nicht gesetzt sein");
		} else if (invoice.status != InvoiceStatus.open && invoice.account == null) {
			throw new IllegalArgumentException("Bei Buchung bezahlter Rechnung muss der Account gesetzt sein");
		}
		if (invoice.status == InvoiceStatus.open && invoice.valuePaid != null && invoice.valuePaid.signum() != 0) {
			throw new IllegalArgumentException("Bei Buchung offener Rechnung darf noch nichts bezahlt sein");
		}
		if (invoice.account != null && !StringUtils.equals(invoice.account.currency, invoice.currency)) {
			throw new IllegalArgumentException("Konto " + invoice.account.number + " hat Währung " + invoice.account.currency + " aber die Rechung ist in " + invoice.currency);
		}
	}

	@Override
	public T execute() {
		// Amounts and positions come from the stored entity, not from the caller's copy; only the
		// chosen account is taken over. The precondition is checked again because the stored
		// status or valuePaid can differ from the passed one.
		T invoiceOrBill = (T) read(this.invoiceOrBill.getClass(), this.invoiceOrBill.id);
		invoiceOrBill.account = this.invoiceOrBill.account;

		precondition(invoiceOrBill);

		OrderValues orderValues = invoiceOrBill.calcOrderValues();
		
		// Positions whose article base reports isArticle count as articles. Positions without an
		// article, or with a non-article base, count as services.
		BigDecimal amountArticlePositions = invoiceOrBill.calcValue(position -> !isService(position));
		BigDecimal amountVirtualPositions = invoiceOrBill.calcValue(this::isService);
		BigDecimal vat = orderValues.vat();
		// a positive rounding difference is added to the larger of the two amounts
		BigDecimal rounding = orderValues.valueInclVat().subtract(amountArticlePositions).subtract(amountVirtualPositions).subtract(vat);
		// Only a positive difference is distributed; a negative one is dropped. Example:
		// valueInclVat 107.70, articles 60.00, services 40.00, VAT 7.65 give rounding 0.05, which
		// goes to articles because 60.00 > 40.00. With equal amounts it goes to services.
		if (rounding.signum() > 0) {
			if (amountArticlePositions.compareTo(amountVirtualPositions) > 0) {
				amountArticlePositions = amountArticlePositions.add(rounding);
			} else {
				amountVirtualPositions = amountVirtualPositions.add(rounding);
			}
		}

		// Each part is booked only when positive, so zero or negative parts create no AccountTrx.
		if (amountArticlePositions.signum() > 0) {
			AccountTrx accountTrx = accountTrx(invoiceOrBill.getAccountArticles(), amountArticlePositions, invoiceOrBill);
			new AccountTransaction(accountTrx).execute();

		}

		if (amountVirtualPositions.signum() > 0) {
			AccountTrx accountTrx = accountTrx(invoiceOrBill.getAccountServices(), amountVirtualPositions, invoiceOrBill);
			new AccountTransaction(accountTrx).execute();

		}

		if (vat.signum() > 0) {
			// an invoice owes the VAT, a bill claims it back as input tax (getAccountVat)
			AccountTrx accountTrxVat = accountTrx(invoiceOrBill.getAccountVat(), vat, invoiceOrBill);
			new AccountTransaction(accountTrxVat).execute();
		}

		// valuePaid equals the accounted value only for status paid and is zero otherwise.
		invoiceOrBill.valueAccounted = invoiceOrBill.sumAccountTrx(invoiceOrBill.getAccountTrxType());
		invoiceOrBill.valuePaid = invoiceOrBill.status == InvoiceStatus.paid ? invoiceOrBill.valueAccounted : BigDecimal.ZERO;

		// storno is false here, so the status is written unchanged.
		update(repository(), invoiceOrBill, false);

		return (T) read(invoiceOrBill.getClass(), invoiceOrBill.id);
	}

	private boolean isService(Position<?, ?> position) {
		return position.article == null || !position.article.articleBase.isArticle();
	}

	/**
	 * For an Invoice, the debit side is the payment account or debitoren and the credit side is
	 * the revenue or VAT account. A Bill mirrors this: debit the expense or VAT account, credit
	 * the payment account or creditoren. The order field links the booking to the entity's id.
	 */
	private AccountTrx accountTrx(Account account, BigDecimal amount, T invoice) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = invoice.getAccountTrxType();
		accountTrx.date = invoice.date;
		if (invoice instanceof Invoice) {
			accountTrx.sollAccount = invoice.account != null ? invoice.account : Account.get().debitoren;
			accountTrx.habenAccount = account;
		} else if (invoice instanceof Bill) {
			accountTrx.sollAccount = account;
			accountTrx.habenAccount = invoice.account != null ? invoice.account : Account.get().creditoren;
		}
		accountTrx.amount = amount;
		accountTrx.order = invoice.id;
		return accountTrx;
	}

	/**
	 * With storno set, the order is first marked cancelled. On SQL, only the status,
	 * valueAccounted and valuePaid columns are updated and the passed object is returned. Other
	 * repositories update the whole entity and return a fresh read.
	 */
	static <T extends AbstractInvoiceOrBill<?, ?>> T update(Repository repository, T order, boolean storno) {
		if (storno) {
			order.setOrderStatus(OrderStatus.cancelled);
		}
		if (repository instanceof SqlRepository sql) {
			// The status value is read generically through the property named by the entity's
			// status key.
			Serializable status = (Serializable) Keys.getProperty(order.getStatusKey()).getValue(order);
			sql.execute("UPDATE " + sql.name(order.getClass())
					+ " SET " + sql.name(order.getKeys().getStatusKey()) + "= ?"
							+ ", " + sql.name(order.getKeys().valueAccounted) + "= ?"
							+ ", " + sql.name(order.getKeys().valuePaid) + "= ?"
					+ " WHERE id = ?", status, order.valueAccounted, order.valuePaid, order.id);
			return order;
		} else {
			repository.update(order);
			return (T) repository.read(order.getClass(), order.id);
		}
	}

}
