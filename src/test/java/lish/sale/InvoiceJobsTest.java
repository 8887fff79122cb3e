/*
 * Runs the invoice workflows through the same transactions their screens execute, against a fresh
 * backend. openSale stores an open delivery sale of 200.00 for a new customer, and invoiceOf turns
 * it into an open invoice. Each test starts from there and checks statuses, open and paid values,
 * the account balances, and whether the screen's action stays enabled. A payment or a reminder
 * takes the invoice from an earlier step, so the calls must follow the order shown.
 */
package lish.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.LisheaneTestBase;
import lish.backend.finance.PaymentTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.finance.CreateReminderEditor;
import lish.frontend.sale.InvoiceCancellationCreator;
import lish.frontend.sale.InvoiceCancellationCreator.InvoiceCancellationTransaction;
import lish.frontend.sale.InvoiceCreator;
import lish.frontend.sale.InvoiceCreator.InvoiceCreatorTransaction;
import lish.frontend.sale.SaleCreator.SaleCreatorTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.OrderStatus;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;

/**
 * The invoice jobs through the transactions their screens run: invoice from a delivery, receipt,
 * cancellation, partial then full payment, reminder.
 */
public class InvoiceJobsTest extends LisheaneTestBase {

	/**
	 * setScale(2) without a rounding mode throws if the value has more than two significant
	 * decimals, so such an amount fails instead of being rounded.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(expected, actual != null ? actual.setScale(2).toPlainString() : null);
	}

	private static BigDecimal saldo(Account account) {
		// The account is looked up again by its number, so the balance reflects bookings made
		// after the configuration was loaded.
		return Account.get(account.number).saldo;
	}

	/**
	 * A stored open delivery sale without invoice (batch invoice): 2 x 50.00 and 1 x 100.00, VAT
	 * 8.1 % included, dated three days ago.
	 */
	private static Sale openSale() {
		Person person = new Person();
		person.isCustomer = true;
		person.number = "1";
		person.setLastName("Muster");
		person.address.names = "Hans Muster";
		person.address.zip = "8000";
		person.address.city = "Zürich";
		// Backend.insert returns the new id, which the sale's customer view needs.
		person.id = (Integer) Backend.insert(person);

		Sale sale = new Sale();
		sale.init();
		sale.date = LocalDate.now().minusDays(3);
		sale.saleType = Sale.SaleType.delivery;
		sale.status = Sale.SaleStatus.open;
		sale.paymentType = Person.PaymentType.batch;
		sale.customer = ViewUtils.view(person, new PersonView());
		sale.address = "Hans Muster\n8000 Zürich";
		// Each row holds text, quantity and price: 2 x 50.00 + 1 x 100.00 = 200.00 including VAT.
		for (String[] p : new String[][] { { "Montage", "2", "50.00" }, { "Material", "1", "100.00" } }) {
			SalePosition position = new SalePosition();
			position.sale = sale;
			position.pos = sale.positions.size() + 1;
			position.text = p[0];
			position.qty = new BigDecimal(p[1]);
			position.price = new BigDecimal(p[2]);
			position.vatPercent = new BigDecimal("8.1");
			sale.positions.add(position);
		}
		// Storing the sale also creates its delivery, which invoiceFromDelivery looks up.
		return Backend.execute(new SaleCreatorTransaction(sale));
	}

	private static Invoice invoiceOf(Sale sale) {
		// The sale is read again so the transaction works on its stored state, not on the object
		// openSale returned.
		return Backend.execute(new InvoiceCreatorTransaction(Backend.read(Sale.class, sale.id))).invoice();
	}

	private static List<AccountTrx> bookings(Invoice invoice) {
		// Every booking whose order field points to the invoice, so reversals written by a
		// cancellation are included too.
		return Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, invoice.id));
	}

	@Test
	public void invoiceFromDelivery() {
		Sale sale = openSale();
		InvoiceCreator creator = new InvoiceCreator();
		creator.setSelectedOrder(Backend.read(Sale.class, sale.id));
		// An open sale with nothing invoiced yet offers invoicing.
		assertTrue(creator.isEnabled());

		Delivery delivery = Backend.findOne(Delivery.class, By.field(Delivery.$.sale, sale));
		// The payment term is set on the delivery's sale just before the transaction, so the due
		// date is computed with 30 days.
		delivery.sale.paymentInDays = 30;
		Invoice invoice = Backend.execute(new InvoiceCreatorTransaction(delivery)).invoice();

		// due 30 days after the invoice date, which is the delivery's
		assertEquals(delivery.date, invoice.date);
		assertEquals(delivery.date.plusDays(30), invoice.dueDate);

		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertEquals(2, invoice.positions.size());
		assertAmount("200.00", invoice.value);
		assertAmount("200.00", invoice.valueAccounted);
		assertAmount("0.00", invoice.valuePaid);
		assertAmount("200.00", saldo(Account.get().debitoren));
		// The VAT is included: 200.00 x 8.1 / 108.1 = 14.986, which rounds to 14.99 and is booked
		// as a negative balance.
		assertAmount("-14.99", saldo(Account.get().vatGeschuldet));
		assertEquals(invoice.id, Backend.read(Delivery.class, delivery.id).invoice.id);
		Sale invoicedSale = Backend.read(Sale.class, sale.id);
		assertAmount("200.00", invoicedSale.valueInvoiced);
		// all is invoiced: invoicing the sale is no longer offered
		creator.setSelectedOrder(invoicedSale);
		assertFalse(creator.isEnabled());
	}

	@Test
	public void receipt() {
		Account cash = Account.get().cashAccounts().get(0);
		Invoice receipt = new Invoice();
		receipt.init();
		// The receipt is created already paid, with the cash account that takes the money.
		receipt.status = Invoice.InvoiceStatus.paid;
		receipt.account = cash;
		InvoicePosition position = new InvoicePosition();
		position.invoice = receipt;
		position.pos = 1;
		position.text = "Reparatur";
		position.qty = BigDecimal.ONE;
		position.price = new BigDecimal("54.05");
		position.vatPercent = new BigDecimal("8.1");
		receipt.positions.add(position);
		receipt = Backend.execute(new InvoiceCreatorTransaction(receipt, null)).invoice();

		assertEquals(Invoice.InvoiceStatus.paid, receipt.status);
		assertAmount("54.05", receipt.valuePaid);
		assertAmount("0.00", receipt.getValueOpen());
		// The 54.05 goes straight to cash, and debtors stay untouched.
		assertAmount("54.05", saldo(cash));
		assertAmount("0.00", saldo(Account.get().debitoren));
	}

	@Test
	public void cancellation() {
		Sale sale = openSale();
		Invoice invoice = invoiceOf(sale);
		// Snapshot of the invoice's bookings before cancelling, used as the reference for the
		// reversals.
		List<AccountTrx> booked = bookings(invoice);
		InvoiceCancellationCreator creator = new InvoiceCancellationCreator();
		creator.setSelectedOrder(invoice);
		assertTrue(creator.isEnabled());

		Invoice cancelled = Backend.execute(new InvoiceCancellationTransaction(invoice));

		assertEquals(Invoice.InvoiceStatus.cancelled, cancelled.status);
		assertAmount("0.00", cancelled.getValueOpen());
		List<AccountTrx> all = bookings(invoice);
		// The cancellation doubles the bookings, because every original gets a counter-booking.
		assertEquals(2 * booked.size(), all.size());
		for (AccountTrx trx : booked) {
			// one reversal each, with the negated amount, dated as the original
			assertEquals(1, all.stream().filter(r -> r.amount.compareTo(trx.amount.negate()) == 0 && r.date.equals(trx.date)).count());
		}
		assertAmount("0.00", saldo(Account.get().debitoren));
		// The cancelled amount no longer counts as invoiced on the sale.
		assertAmount("0.00", Backend.read(Sale.class, sale.id).valueInvoiced);
		// only open invoices can be cancelled
		creator.setSelectedOrder(cancelled);
		assertFalse(creator.isEnabled());
	}

	@Test
	public void partialThenFullPayment() {
		Sale sale = openSale();
		Invoice invoice = invoiceOf(sale);
		Account bank = Account.get().bankAccounts().get(0);

		// 80.00 of 200.00 is paid, leaving 120.00 open.
		Backend.execute(new PaymentTransaction(bank, "Teil", invoice, new BigDecimal("80.00")));
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(OrderStatus.partly, invoice.getOrderStatus());
		assertAmount("80.00", invoice.valuePaid);
		assertAmount("120.00", invoice.getValueOpen());
		// a partly paid invoice still counts as invoiced
		assertAmount("200.00", Backend.read(Sale.class, sale.id).valueInvoiced);

		try {
			// 120.01 is one cent above the open 120.00; the refusal comes when the transaction is
			// executed.
			Backend.execute(new PaymentTransaction(bank, "zu viel", invoice, new BigDecimal("120.01")));
			fail("a payment above the open value is refused");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage().startsWith("Betrag der Zahlung grösser als der offene Betrag"));
		}
		try {
			// A negative amount is already refused by the constructor, so nothing is executed.
			new PaymentTransaction(bank, "negativ", invoice, new BigDecimal("-1"));
			fail("a negative payment is refused");
		} catch (IllegalArgumentException expected) {
			// refused
		}

		// no amount pays the rest
		Backend.execute(new PaymentTransaction(bank, "Rest", invoice));
		invoice = Backend.read(Invoice.class, invoice.id);
		// The rest of 120.00 brings the paid value to 200.00, and the full amount ends in the bank
		// account.
		assertEquals(OrderStatus.paid, invoice.getOrderStatus());
		assertAmount("200.00", invoice.valuePaid);
		assertAmount("200.00", saldo(bank));
		assertAmount("0.00", saldo(Account.get().debitoren));
		assertAmount("200.00", Backend.read(Sale.class, sale.id).valuePaid);
	}

	/**
	 * Exposes the reminder editor's creation: it selects the invoice first, so isEnabled reflects
	 * that invoice, and returns null when reminding is not offered.
	 */
	private static class Reminding extends CreateReminderEditor {
		Reminder remind(Invoice invoice) {
			setSelectedOrder(invoice);
			return isEnabled() ? Backend.execute(new SaveOrderTransaction<>(createObject())) : null;
		}
	}

	@Test
	public void reminder() {
		Invoice invoice = invoiceOf(openSale());
		// an open invoice is reminded, with or without due date
		invoice.dueDate = null;
		// After 50.00 of 200.00 is paid, the reminder is expected to claim the open 150.00.
		Backend.execute(new PaymentTransaction(Account.get().bankAccounts().get(0), "Teil", invoice, new BigDecimal("50.00")));
		Reminder first = new Reminding().remind(invoice);
		assertEquals(Integer.valueOf(1), first.dunningLevel);
		assertAmount("150.00", first.value);
		assertEquals(invoice.customer.id, first.customer.id);
		assertEquals(invoice.id, first.invoice.id);

		// A second reminder for the same invoice raises the dunning level to 2 and is stored
		// beside the first.
		Reminder second = new Reminding().remind(invoice);
		assertEquals(Integer.valueOf(2), second.dunningLevel);
		assertEquals(2, Backend.find(Reminder.class, By.ALL).size());
	}
}
