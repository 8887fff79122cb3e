/*
 * Exercises OrderLoader filters and loadRelatedOrders against stored sales, purchases and offers.
 * The helpers sale and save store a sale with one position through SaleCreatorTransaction, and
 * give a delivery sale its delivery first. The helper purchase stores an open purchase of one
 * article through PurchaseEditorTransaction. The filter test stores five sales, numbered 1 to 5 in
 * creation order, and then changes the fields of one OrderFilter step by step. Each assertion
 * therefore depends on the field values left behind by the assertions before it.
 */
package lish.order;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.LisheaneTestBase;
import lish.backend.order.OrderLoader;
import lish.backend.order.OrderLoader.OrderFilter;
import lish.backend.order.OrderLoader.PersonOrderFilter;
import lish.frontend.purchase.BillCreator.BillCreatorTransaction;
import lish.frontend.purchase.PurchaseEditor.PurchaseEditorTransaction;
import lish.frontend.sale.SaleCreator.SaleCreatorTransaction;
import lish.model.admin.Department;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class OrderLoaderTest extends LisheaneTestBase {

	@Test
	public void filtersAndReferencesOnTheSqlPath() {
		Person customer = new Person();
		customer.isCustomer = true;
		customer.number = "K1";
		customer.name = "Muster";
		customer = Backend.read(Person.class, Backend.insert(customer));
		// Sale 1 is an open delivery sale with the customer, sale 2 a closed project and sale 3 a
		// draft direct sale. Sale 4 is open but dated two years back, and sale 5 is open in a
		// second department.
		Sale open = sale(Sale.SaleStatus.open, Sale.SaleType.delivery, customer);
		sale(Sale.SaleStatus.closed, Sale.SaleType.project, null);
		sale(Sale.SaleStatus.draft, Sale.SaleType.direct, null);
		Sale lastYear = new Sale();
		lastYear.init();
		lastYear.date = LocalDate.now().minusYears(2);
		save(lastYear, Sale.SaleStatus.open, Sale.SaleType.project, null);
		Department other = new Department();
		other.name = "Filiale";
		Sale otherDepartment = new Sale();
		otherDepartment.init();
		otherDepartment.department = Backend.read(Department.class, Backend.insert(other));
		save(otherDepartment, Sale.SaleStatus.open, Sale.SaleType.project, null);

		// default: this year, not done, the orders of all active departments
		OrderFilter filter = new OrderFilter(Sale.class, null);
		// Sale 2 is dropped because it is closed, and sale 4 because of its year. Sale 5 is listed
		// even though it belongs to another department.
		assertEquals("[1, 3, 5]", numbers(filter));
		filter.status = null;
		assertEquals("[1, 2, 3, 5]", numbers(filter));
		filter.status = OrderStatus.closed;
		assertEquals("[2]", numbers(filter));
		filter.status = null;
		// The status was reset to null just before, so the sale type alone narrows the list to the
		// direct sale 3.
		filter.saleType = Sale.SaleType.direct;
		assertEquals("[3]", numbers(filter));
		filter.saleType = null;
		// Status and sale type are both null here, so only the year two back limits the list, and
		// it yields sale 4.
		filter.year = LocalDate.now().getYear() - 2;
		assertEquals("[4]", numbers(filter));
		filter.year = LocalDate.now().getYear();
		// With the year reset to the current one, the department filter keeps only sale 5.
		filter.department = otherDepartment.department;
		assertEquals("[5]", numbers(filter));
		// Only sale 1 was stored with a customer, and orderType limits the person filter to sales.
		OrderFilter byPerson = new PersonOrderFilter(customer);
		byPerson.orderType = OrderView.OrderType.sale;
		assertEquals("[1]", numbers(byPerson));

		// a sale lists its delivery and invoice, these list the sale
		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, open)).get(0);
		Invoice invoice = Backend.find(Invoice.class, By.ALL).get(0);
		// Sale 1 is the only open delivery sale, so it is the one with a delivery and an invoice.
		// Its related list must hold exactly delivery 1 and invoice 1, in that order.
		assertEquals("[delivery 1, invoice 1]", related(open));
		assertEquals("[sale 1, delivery 1]", related(invoice));
		// The delivery's related list may also hold a stock transaction entry that has no number,
		// so that entry is cut out before the comparison.
		assertEquals("[sale 1]", related(delivery).replace(", stockTrx null", ""));

		// a purchase lists its intake and bill, the bill its purchase and intake
		Purchase purchase = purchase();
		Bill bill = Backend.execute(new BillCreatorTransaction(purchase));
		// The intake is read while only the first purchase exists, so get(0) is that purchase's
		// intake.
		Intake intake = Backend.find(Intake.class, By.ALL).get(0);
		// A second billed purchase exists so that the assertions below show the related lists hold
		// only the first purchase's intake and bill.
		Backend.execute(new BillCreatorTransaction(purchase()));
		// Re-read so that loadRelatedOrders sees the purchase as stored after billing, bill
		// reference included.
		purchase = Backend.read(Purchase.class, purchase.id);
		assertEquals("[intake 1, bill 1]", related(purchase));
		assertEquals("[purchase 1, intake 1]", related(Backend.read(Bill.class, bill.id)));
		assertEquals("[bill 1, purchase 1]", related(intake));

		// an offer neither taken into a sale nor replaced refers to no sale and no offer
		Offer offer = new Offer();
		// A new, unsaved offer is neither taken into a sale nor replaced, so both loaders return
		// empty lists.
		assertEquals(0, Backend.execute(new OrderLoader(Sale.class, offer)).size());
		assertEquals(0, Backend.execute(new OrderLoader(Offer.class, offer)).size());
	}

	private static String numbers(OrderFilter filter) {
		// The numbers are sorted so the string does not depend on the loader's order. They are
		// strings, so the sort is lexical, which matches numeric order only for the single digits
		// used here.
		return Backend.execute(new OrderLoader(filter)).stream().map(v -> v.number).sorted().toList().toString();
	}

	private static String related(OrderBase<?, ?> order) {
		java.util.ArrayList<OrderView> relatedOrders = new java.util.ArrayList<>();
		order.loadRelatedOrders(relatedOrders);
		// loadRelatedOrders fills the given list. Each entry is formatted as "type number" in the
		// order the list was filled.
		return relatedOrders.stream().map(v -> v.orderType + " " + v.number).toList().toString();
	}

	static Sale sale(Sale.SaleStatus status, Sale.SaleType type, Person customer) {
		Sale sale = new Sale();
		// The customer may be null, as most callers pass it.
		sale.init(customer);
		return save(sale, status, type, customer);
	}

	// as SaleCreator prepares a new sale: a delivery sale gets a delivery, an invoice when open
	private static Sale save(Sale sale, Sale.SaleStatus status, Sale.SaleType type, Person customer) {
		sale.status = status;
		sale.saleType = type;
		// Every stored sale gets payment by invoice, whatever its type.
		sale.paymentType = Person.PaymentType.invoice;
		if (type == Sale.SaleType.delivery) {
			sale.delivery = new Delivery();
			sale.delivery.init();
			sale.delivery.from(sale);
			// The delivery takes the same order status as its sale.
			sale.delivery.setOrderStatus(sale.getOrderStatus());
		}
		SalePosition position = new SalePosition();
		position.sale = sale;
		position.text = "Ware";
		position.qty = BigDecimal.ONE;
		// A single position of 1 at price 50 gives every sale a value.
		position.price = new BigDecimal("50");
		sale.positions.add(position);
		// The sale returned by the transaction carries the stored id and number that the
		// assertions use.
		return Backend.execute(new SaleCreatorTransaction(sale));
	}

	/**
	 * Each call inserts a new article base and article numbered A1, so two such articles exist
	 * after the second call.
	 */
	private static Purchase purchase() {
		ArticleBase articleBase = new ArticleBase();
		articleBase.number = "A1";
		articleBase.name = "Schraube";
		Article article = new Article();
		article.number = "A1";
		article.name = "Schraube";
		article.price = BigDecimal.TEN;
		article.articleBase = Backend.read(ArticleBase.class, Backend.insert(articleBase));
		article = Backend.read(Article.class, Backend.insert(article));
		Purchase purchase = new Purchase();
		purchase.init();
		purchase.status = Purchase.PurchaseStatus.open;
		PurchasePosition position = new PurchasePosition();
		position.purchase = purchase;
		position.setArticle(article, BigDecimal.ONE);
		purchase.positions.add(position);
		return Backend.execute(new PurchaseEditorTransaction(purchase));
	}
}
