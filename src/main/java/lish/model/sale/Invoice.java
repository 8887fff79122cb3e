/*
 * Models an outgoing invoice to a customer whose customer may be absent. For the accounting base
 * it supplies the revenue accounts for articles and services, the VAT account, and the transaction
 * types for the invoice and its payments. from(Sale) copies the address, due date and discount
 * terms from a sale. The offered actions depend on whether accounting is external, and related
 * orders are the sales and deliveries found for the invoice.
 */
package lish.model.sale;

import java.util.ArrayList;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.finance.CreateReminderEditor;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.sale.InvoiceCancellationCreator;
import lish.frontend.sale.InvoiceMailCreator;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.Discount;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.jetbrains.annotations.NotNull;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

@Comment("Ausgehende Rechnungen an Debitoren. Die Rechnung kann sich auch auf mehrere Verkäufe beziehen (Rechnungslauf). Daher besitzt die Rechnung keine Referenz auf den Auftrag. Die Rechnungspositionen haben aber eine Referenz auf die Verkaufspositionen")
public class Invoice extends AbstractInvoiceOrBill<Invoice, InvoicePosition> {
	public static final Invoice $ = Keys.of(Invoice.class);
	
	public static enum InvoiceStatus { open, partly, paid, cancelled }
	
	@Comment("Skonto")
	public Discount discount;
	@Comment("Rechnungen eines Direktverkaufs kennen eventuell den Kunden nicht, daher nullable")
	public PersonView customer;
	
	/**
	 * Pairs an account transaction with a required soll flag. Both fields must be filled.
	 */
	public static class OrderAccountTrx {
		public static final OrderAccountTrx $ = Keys.of(OrderAccountTrx.class);

		@NotEmpty
		public AccountTrx.AccountTrxRef accountTrx;
		@NotEmpty
		public Boolean soll;
	}
	
	@Override
	public Invoice getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPositionKeys() {
		return InvoicePosition.$;
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	
	public void from(Sale sale) {
		// The generic copy runs first. The steps below override only the address, due date and
		// discount.
		super.from(sale);

		// The sale's invoice address replaces the copied address only when it is not empty.
		if (!StringUtils.isEmpty(sale.invAddress)) {
			this.address = sale.invAddress;
		}
		if (sale.getPerson() != null) {
			Person person = ViewUtils.viewed(sale.getPerson());
			// The customer's payment days give a first due date. date must already be set here, or
			// plusDays fails.
			person.getPaymentInDaysOptional().ifPresent(days -> dueDate = date.plusDays(days.intValue()));
		}
		// The sale's own payment days run last and win. For example, 30 days on the customer and
		// 10 on the sale give a dueDate of date plus 10 days.
		if (sale.paymentInDays != null) {
			dueDate = date.plusDays(sale.paymentInDays.intValue());
		}
		this.discount = sale.discount;
	}
	
	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		return AccountTrx.AccountTrxType.invoice;
	}
	

	@Override
	@NotNull
	public Account getAccountArticles() {
		// The account comes from the shared Account configuration returned by Account.get().
		return Account.get().erloeseArtikel;
	}
	
	@Override
	@NotNull
	public Account getAccountServices() {
		return Account.get().erloeseDienstleistungen;
	}

	@Override
	@NotNull
	public Account getAccountVat() {
		return Account.get().vatGeschuldet;
	}
	
	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.invoicePayment;
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		
		actions.add(new InvoiceMailCreator());
		
		// Payments, cancellation and reminders are offered only when accounting is not external.
		// The mail action is always added.
		if (!Settings.get().externalAccounting()) {
			actions.add(new PaymentEditor());
			actions.add(new InvoiceCancellationCreator());
			actions.add(new CreateReminderEditor());
		}
	}

	@Override
	public AbstractOrderEditor<Invoice, InvoicePosition> createEditor() {
		// Invoices have no order editor, so callers receive null.
		return null;
	}
	
	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Related orders are looked up among sales and deliveries.
		loadRelatedOrders(relatedOrders, Sale.class, Delivery.class);
	}
	
}
