/*
 * Drives delivery sales the way SaleCreator's and SaleEditor's forms do. newSale fills a new sale
 * with a book at the reduced rate, two lamps at the normal rate and a 10 % total reduction. The
 * tests store it through SaleCreatorTransaction and check the delivery, invoice and account
 * balances, including prepayment and editing a draft. calcOrderValues checks the totals, the VAT
 * by rate and the 5-cent rounding under several kinds of total position.
 */
package lish.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestBase;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.frontend.sale.SaleEditor;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.order.Order;
import lish.model.order.Position.PositionType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

/**
 * A delivery sale as SaleCreator's form leaves it: 1 x 100.00 at 2.6 % and 2 x 50.00 at 8.1 %
 * VAT (prices include VAT), a total reduction of 10 %, paid by invoice.
 */
public class SaleTest extends LisheaneTestBase {

	/**
	 * Subclass that makes the creator's createObject and validate callable from the tests.
	 */
	static class Creator extends SaleCreator {
		Creator(NewSaleMenu.NewSaleEditModel model) {
			super(model);
		}

		Sale create() {
			return createObject();
		}

		List<ValidationMessage> check(Sale sale) {
			List<ValidationMessage> messages = new ArrayList<>();
			validate(sale, messages);
			return messages;
		}
	}

	/**
	 * Subclass that loads a stored sale into the editor as its form would, and saves it back.
	 */
	static class Changer extends SaleEditor {
		Sale edit(Sale sale) {
			setSelectedOrder(Backend.read(Sale.class, sale.id));
			return createObject();
		}

		Sale store(Sale sale) {
			return save(sale);
		}
	}

	private static Article article(String name, String price, String vat) {
		Article article = new Article();
		article.articleBase = new ArticleBase();
		article.number = article.articleBase.number = name;
		article.name = article.articleBase.name = name;
		article.price = new BigDecimal(price);
		// The ArticleBase is inserted on its own first, so the article references the stored copy.
		// The VAT rate is looked up by name, and get(0) throws when that rate is missing.
		article.articleBase = Backend.read(ArticleBase.class, Backend.insert(article.articleBase));
		article.vat = Backend.find(Vat.class, By.field(Vat.$.name, vat)).get(0);
		return Backend.read(Article.class, Backend.insert(article));
	}

	private static SalePosition position(Sale sale, String article, String qty) {
		SalePosition position = new SalePosition();
		position.sale = sale;
		// The article is found by name, and no pos is set.
		position.setArticle(Backend.find(Article.class, By.field(Article.$.name, article)).get(0), new BigDecimal(qty));
		return position;
	}

	/**
	 * Sets the total modification (the last position) as the form's actions do.
	 */
	private static void total(Sale sale, PositionType type, String amount) {
		// Any existing total position is removed first, so the sale keeps at most one, always
		// last; both reduction and price hold the given amount.
		sale.positions.remove(sale.getTotalReductionPosition());
		SalePosition total = new SalePosition();
		total.sale = sale;
		total.type = type;
		total.reduction = total.price = new BigDecimal(amount);
		sale.positions.add(total);
	}

	private static Sale newSale(Creator creator) {
		article("Buch", "100.00", "Reduzierter Satz");
		article("Lampe", "50.00", "Normalsatz");
		Person person = new Person();
		person.name = person.address.names = "Muster";
		person.number = "1";
		// The created sale must already hold a position at index 0, which the next lines replace,
		// or set throws.
		Sale sale = creator.create();
		sale.setPerson(ViewUtils.view(Backend.read(Person.class, Backend.insert(person)), new PersonView()));
		sale.positions.set(0, position(sale, "Buch", "1"));
		sale.positions.add(position(sale, "Lampe", "2"));
		total(sale, PositionType.totalReductionPercent, "10");
		return sale;
	}

	private static Sale saved(NewSaleMenu.NewSaleEditModel model) {
		return Backend.execute(new SaleCreator.SaleCreatorTransaction(newSale(new Creator(model))));
	}

	private static String saldo(int account) {
		return Account.get(account).saldo.setScale(2).toPlainString();
	}

	@Test
	public void deliverySaleWithInvoice() {
		Sale sale = saved(new NewSaleMenu.NewSaleEditModel());
		assertEquals("1", sale.number);
		// 100.00 + 2 x 50.00 = 200.00, less 10 % = 180.00.
		assertEquals("180.00", sale.value.toPlainString());
		// The delivery has two lines, one for each article position; the total reduction gets no
		// line.
		List<DeliveryPosition> positions = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0).positions;
		assertEquals(2, positions.size());
		assertEquals(0, new BigDecimal(2).compareTo(positions.get(1).qty));
		assertEquals(sale.positions.get(1).id, positions.get(1).salePosition.id);

		Invoice invoice = Backend.read(Invoice.class, sale.invoice.id);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertEquals("180.00", invoice.value.toPlainString());
		assertEquals("180.00", sale.valueInvoiced.setScale(2).toPlainString());
		// debtors, VAT owed (2.28 + 6.74) and revenue
		assertEquals("180.00", saldo(1100));
		// 90.00 x 2.6 / 102.6 = 2.28 and 90.00 x 8.1 / 108.1 = 6.74, which gives 9.02.
		assertEquals("-9.02", saldo(2200));
		// 180.00 - 9.02 = 170.98.
		assertEquals("-170.98", saldo(3200));
	}

	@Test
	public void prepaymentBooksThePayment() {
		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		model.prepayment = true;
		Sale sale = saved(model);
		assertEquals(Invoice.InvoiceStatus.paid, Backend.read(Invoice.class, sale.invoice.id).status);
		// With prepayment, the 180.00 lands in account 1020 and debtors stay at zero.
		assertEquals("180.00", saldo(1020));
		assertEquals("0.00", saldo(1100));
	}

	@Test
	public void saleEdit() {
		Creator creator = new Creator(new NewSaleMenu.NewSaleEditModel());
		Sale draft = newSale(creator);
		draft.status = Sale.SaleStatus.draft;
		// A draft is stored without an invoice.
		draft = Backend.execute(new SaleCreator.SaleCreatorTransaction(draft));
		assertEquals(0, Backend.count(Invoice.class, By.ALL));

		Changer editor = new Changer();
		Sale edited = editor.edit(draft);
		// the form validates all the edited sale reaches, its deliveries too: this must end
		Validator.validate(edited);
		edited.status = Sale.SaleStatus.open;
		edited.positions.get(1).qty = new BigDecimal(3);
		edited.positions.remove(0);
		edited.positions.add(1, position(edited, "Buch", "5"));
		// The positions are now Lampe 3, Buch 5 and the total reduction.
		edited = editor.store(edited);

		// 3 x 50.00 + 5 x 100.00 = 650.00, less 10 % = 585.00.
		assertEquals("585.00", Backend.read(Sale.class, draft.id).value.toPlainString());
		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, draft)).get(0);
		assertEquals(Delivery.DeliveryStatus.open, delivery.status);
		assertEquals(2, delivery.positions.size());
		// the removed position is deleted, its delivery line first
		assertEquals(3, Backend.count(SalePosition.class, By.ALL));
		assertEquals("Lampe", delivery.positions.get(0).salePosition.text);
		assertEquals(0, new BigDecimal(3).compareTo(delivery.positions.get(0).qty));
		assertEquals(0, new BigDecimal(5).compareTo(delivery.positions.get(1).qty));
		// leaving draft created the invoice
		assertEquals("585.00", Backend.read(Invoice.class, edited.invoice.id).value.toPlainString());
	}

	@Test
	public void positionNeedsAQuantity() {
		Creator creator = new Creator(new NewSaleMenu.NewSaleEditModel());
		Sale sale = newSale(creator);
		// a delivery sale on invoice needs no customer
		sale.customer = null;
		assertTrue(creator.check(sale).isEmpty());
		// a position with an article but no quantity is reported on its row
		sale.positions.get(1).qty = null;
		assertEquals("positions.[1].qty", creator.check(sale).get(0).getProperty().getPath());
	}

	@Test
	public void totalsWithReduction() {
		Sale sale = newSale(new Creator(new NewSaleMenu.NewSaleEditModel()));
		Order.OrderValues values = sale.calcOrderValues();
		assertEquals("180.00", values.valueInclVat().toPlainString());
		// The 180.00 split as in deliverySaleWithInvoice.
		assertEquals("{2.60=2.28, 8.10=6.74}", values.vatByPercent().toString());
		assertEquals("170.98", values.valueExclVat().toPlainString());

		// 5 cent rounding of the reduced total, the VAT follows
		total(sale, PositionType.totalReductionAmount, "0.03");
		values = sale.calcOrderValues();
		assertEquals("199.95", values.valueInclVat().toPlainString());
		assertEquals("-0.02", values.roundingValue().toPlainString());
		assertEquals("{2.60=2.53, 8.10=7.49}", values.vatByPercent().toString());

		// prices without VAT and a fixed total price: the VAT is added, the total with VAT rounded
		sale.pricesInclVat = false;
		total(sale, PositionType.totalAmount, "150.00");
		values = sale.calcOrderValues();
		assertEquals("150.00", values.valueExclVat().toPlainString());
		// Each rate carries 75.00: 75.00 x 2.6 % = 1.95 and 75.00 x 8.1 % = 6.075, which rounds to
		// 6.08.
		assertEquals("{2.60=1.95, 8.10=6.08}", values.vatByPercent().toString());
		// 150.00 + 1.95 + 6.08 = 158.03, rounded to 158.05, so the rounding is 0.02.
		assertEquals("158.05", values.valueInclVat().toPlainString());
		assertEquals("0.02", values.roundingValue().toPlainString());

		// a full reduction leaves nothing to pay
		total(sale, PositionType.totalReductionPercent, "100");
		// A 100 % reduction brings the total to zero.
		assertEquals(0, sale.calcOrderValues().valueInclVat().signum());
	}
}
