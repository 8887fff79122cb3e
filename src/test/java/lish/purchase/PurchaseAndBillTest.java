/*
 * Covers the purchase side: starting an editor when no supplier exists, intakes following purchase
 * edits, bills, direct purchases and their bookings. Purchases and Bills subclass the editors so
 * the tests can call their protected createObject and save after setSelectedOrder, in place of the
 * forms. The helper purchase builds an unsaved purchase from alternating article and quantity
 * arguments. That purchase has a newly saved supplier, Holz AG, and delivers into the first stored
 * stock. supplierFirstStartOfAPurchase instead runs a real PurchaseEditor against a JsonFrontend
 * session whose page manager records messages and dialogs in lists.
 */
package lish.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lish.LisheaneTestBase;
import lish.backend.order.DirectPurchaseTransaction;
import lish.frontend.person.PersonEditor;
import lish.frontend.purchase.BillCreator;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class PurchaseAndBillTest extends LisheaneTestBase {

	/** Runs an editor's own createObject and save on a selected order, as its form would. */
	private static class Purchases extends PurchaseEditor {
		Purchase edit(Purchase purchase) {
			setSelectedOrder(purchase);
			return createObject();
		}

		Purchase store(Purchase purchase) {
			return save(purchase);
		}
	}

	private static class Bills extends BillCreator {
		Bills() {
			super(true);
		}

		Bill billOf(Purchase purchase) {
			setSelectedOrder(purchase);
			return createObject();
		}

		Bill store(Bill bill) {
			return save(bill);
		}
	}

	private Article article(String number, boolean stockable) {
		Article article = new Article();
		article.number = number;
		article.name = "Artikel " + number;
		article.price = new BigDecimal("10");
		// Every article carries the default VAT, so each bill is booked as an expense part and an
		// input tax part.
		article.vat = Settings.get().defaultVat;
		article.articleBase = new ArticleBase();
		article.articleBase.number = number;
		article.articleBase.name = article.name;
		// The stockable flag also decides the article type. A non-stockable service position gets
		// no intake line, as purchaseWithIntake asserts.
		article.articleBase.type = stockable ? ArticleBase.ArticleType.article : ArticleBase.ArticleType.service;
		article.articleBase.stockable = stockable;
		return Backend.read(Article.class, Backend.insert(article));
	}

	private Person supplier() {
		Person person = new Person();
		person.isCompany = true;
		person.isSupplier = true;
		person.name = "Holz AG";
		return Backend.execute(new PersonEditor.SavePersonTransaction(person));
	}

	private Purchase purchase(Purchase.PurchaseStatus status, Object... articlesAndQtys) {
		Purchase purchase = new Purchase();
		purchase.init();
		// Each call saves a new supplier, so every purchase has its own person.
		purchase.setPerson(supplier());
		purchase.status = status;
		purchase.toStock = ViewUtils.view(Backend.find(Stock.class, By.ALL).get(0), new Stock.StockRef());
		// The varargs alternate Article and Integer. With no further arguments the purchase has no
		// positions, and an odd count fails on the cast or the index.
		for (int i = 0; i < articlesAndQtys.length; i += 2) {
			purchase.positions.add(position(purchase, (Article) articlesAndQtys[i], (Integer) articlesAndQtys[i + 1]));
		}
		return purchase;
	}

	private static PurchasePosition position(Purchase purchase, Article article, int qty) {
		PurchasePosition position = new PurchasePosition();
		position.setOrder(purchase);
		position.setArticle(article, BigDecimal.valueOf(qty));
		return position;
	}

	private static List<Intake> intakes(Purchase purchase) {
		return Backend.find(Intake.class, By.field(Intake.$.purchase, purchase));
	}

	private static String intakeLines(Intake intake) {
		// Renders "text:qty" per position in list order, with trailing zeros stripped so 10.00
		// shows as 10.
		return intake.positions.stream().map(p -> p.text + ":" + p.qty.stripTrailingZeros().toPlainString()).collect(Collectors.joining(","));
	}

	/** "type soll/haben amount" of each booking of the bill. */
	private static List<String> bookings(Bill bill) {
		// Finds the bookings whose order field holds the bill's id and prints each amount as
		// stored.
		return Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, bill.id)).stream()
				.map(t -> t.type + " " + t.sollAccount.number + "/" + t.habenAccount.number + " " + t.amount).toList();
	}

	@SuppressWarnings("unchecked")
	private static <T> T objectOf(Page.Dialog dialog) throws Exception {
		// getObject is looked up as a declared method and made accessible, so the test can read
		// the object a dialog edits without going through the form.
		Method getObject = Editor.class.getDeclaredMethod("getObject");
		getObject.setAccessible(true);
		return (T) getObject.invoke(dialog);
	}

	@Test
	public void supplierFirstStartOfAPurchase() throws Exception {
		List<String> messages = new ArrayList<>();
		List<Page.Dialog> dialogs = new ArrayList<>();
		// A JsonFrontend is installed only when no frontend is available yet, so an existing one
		// is kept.
		if (!Frontend.isAvailable()) {
			Frontend.setInstance(new JsonFrontend());
		}
		JsonFrontend.setUseInputTypes(false);
		// The session records messages and dialogs instead of showing them. closeDialog does
		// nothing, so each opened dialog keeps its index in the list.
		JsonFrontend.setSession(new JsonPageManager() {
			@Override
			public void showMessage(String text) {
				messages.add(text);
			}

			@Override
			public void showDialog(Page.Dialog dialog) {
				dialogs.add(dialog);
			}

			@Override
			public void closeDialog(Page.Dialog dialog) {
			}
		});
		article("A1", true);
		try {
			startPurchaseWithoutSupplier(messages, dialogs);
		} finally {
			// The session is cleared even when an assertion fails, so the recording manager does
			// not outlive this test.
			JsonFrontend.setSession(null);
		}
	}

	private void startPurchaseWithoutSupplier(List<String> messages, List<Page.Dialog> dialogs) throws Exception {
		new PurchaseEditor().run();
		// With no supplier stored, the editor shows the noSupplier message and opens a dialog for
		// a new supplier.
		assertEquals(List.of(Resources.getString("PurchaseEditor.noSupplier")), messages);
		Person newSupplier = objectOf(dialogs.get(0));
		assertTrue(newSupplier.isSupplier() && newSupplier.isCompany());
		// The new supplier is proposed as a company and supplier with number 1, the first person,
		// and the settings' country.
		assertEquals("1", newSupplier.number);
		assertEquals(Settings.get().country, newSupplier.address.country);

		newSupplier.name = "Holz AG";
		((Editor<?, ?>) dialogs.get(0)).getSaveAction().run();
		Purchase purchase = objectOf(dialogs.get(1));
		Person saved = Backend.find(Person.class, By.ALL).get(0);
		assertEquals(saved.id, purchase.getPerson().id);
		assertEquals(Purchase.PurchaseStatus.open, purchase.status);

		// only inactive suppliers: a message, and nothing opens
		saved.active = false;
		Backend.update(saved);
		new PurchaseEditor().run();
		assertEquals(Resources.getString("PurchaseEditor.noActiveSupplier"), messages.get(1));
		// Once the only supplier is inactive, the editor shows noActiveSupplier, and the dialog
		// count stays at 2.
		assertEquals(2, dialogs.size());
	}

	@Test
	public void purchaseWithIntake() {
		Article a = article("A", true), b = article("B", true), c = article("C", true), d = article("D", true), service = article("S", false);
		Purchases editor = new Purchases();

		// A draft of A 10, B 20 and one service is stored without any intake.
		Purchase purchase = editor.store(purchase(Purchase.PurchaseStatus.draft, a, 10, b, 20, service, 1));
		assertTrue("a draft has no intake", intakes(purchase).isEmpty());

		// opened with one more position: one intake of the stockable positions
		Purchase open = editor.edit(purchase);
		open.status = Purchase.PurchaseStatus.open;
		open.positions.add(position(open, c, 5));
		purchase = editor.store(open);
		assertEquals(1, intakes(purchase).size());
		// Opening the purchase, with C added, creates one intake of the stockable lines A, B and
		// C; the service is left out.
		assertEquals("Artikel A:10,Artikel B:20,Artikel C:5", intakeLines(intakes(purchase).get(0)));

		// the single intake line follows the quantity, a removed position leaves the intake and
		// a new stockable one joins it
		Purchase edited = editor.edit(purchase);
		// the editor validates on opening: the loaded intakes must not lead into endless read copies
		Validator.validate(edited);
		edited.positions.get(0).qty = new BigDecimal("12");
		edited.positions.remove(1);
		edited.positions.add(position(edited, d, 7));
		// A goes to 12, B's position is removed and D is added, all in one save.
		purchase = editor.store(edited);

		List<Intake> intakes = intakes(purchase);
		assertEquals(1, intakes.size());
		assertEquals("Artikel A:12,Artikel C:5,Artikel D:7", intakeLines(intakes.get(0)));
		// The intake now holds 3 lines (A, C, D). Four purchase positions remain: A, C, D and the
		// service, while B's is gone.
		assertEquals(3, Backend.find(IntakePosition.class, By.ALL).size());
		assertEquals(4, Backend.find(PurchasePosition.class, By.ALL).size());
	}

	@Test
	public void billFromPurchasePaid() {
		Purchase purchase = new Purchases().store(purchase(Purchase.PurchaseStatus.open, article("A", true), 10));
		Bills creator = new Bills();
		creator.billOf(purchase(Purchase.PurchaseStatus.draft));
		// A bill of an unsaved draft purchase is refused: the creator is disabled.
		assertFalse("no bill of a draft", creator.isEnabled());

		Bill bill = creator.billOf(purchase);
		assertTrue(creator.isEnabled());
		assertEquals(purchase.getPerson().id, bill.getPerson().id);
		bill.status = Invoice.InvoiceStatus.paid;
		bill.account = Account.get(1020);
		bill = creator.store(bill);

		assertEquals(Invoice.InvoiceStatus.paid, bill.status);
		assertEquals(0, bill.getValueOpen().signum());
		// 10 pieces at 10 give 100.00, booked as 92.51 + 7.49 on the creditor account 2000 and
		// then paid in full, so nothing stays open.
		assertEquals(bill.id, Backend.read(Purchase.class, purchase.id).bill.id);
		// booked on the creditors (expense and input tax), then paid from the bank
		assertEquals(List.of("bill 4200/2000 92.51", "bill 1170/2000 7.49", "billPayment 2000/1020 100.00"), bookings(bill));
	}

	@Test
	public void directPurchase() {
		Article a = article("A", true), b = article("B", true);
		// With false, the direct purchase is closed at once and books one purchase transaction per
		// position into the purchase's stock. Its bill stays open for 3 × 10 + 4 × 10 = 70, booked
		// as 64.75 + 5.25.
		Purchase purchase = Backend.execute(new DirectPurchaseTransaction(purchase(Purchase.PurchaseStatus.open, a, 3, b, 4), false));

		assertEquals(Purchase.PurchaseStatus.closed, purchase.status);
		List<StockTrx> stockTrxs = Backend.find(StockTrx.class, By.ALL);
		assertEquals(2, stockTrxs.size());
		for (StockTrx trx : stockTrxs) {
			assertEquals(StockTrxType.purchase, trx.type);
			assertEquals(purchase.toStock.id, trx.toStock.id);
		}
		Bill bill = Backend.read(Bill.class, Backend.read(Purchase.class, purchase.id).bill.id);
		assertEquals(Invoice.InvoiceStatus.open, bill.status);
		assertEquals(0, new BigDecimal("70").compareTo(bill.getValueOpen()));
		assertEquals(List.of("bill 4200/2000 64.75", "bill 1170/2000 5.25"), bookings(bill));

		// With true, the bill is paid. Its two bookings run against 1000 instead of 2000, and
		// there is no separate billPayment line.
		purchase = Backend.execute(new DirectPurchaseTransaction(purchase(Purchase.PurchaseStatus.open, a, 1), true));
		bill = Backend.read(Bill.class, Backend.read(Purchase.class, purchase.id).bill.id);
		assertEquals(Invoice.InvoiceStatus.paid, bill.status);
		assertEquals(0, bill.getValueOpen().signum());
		assertEquals(List.of("bill 4200/1000 9.25", "bill 1170/1000 0.75"), bookings(bill));
	}

	@Test
	public void purchaseAndFreeBillNeedAPerson() {
		List<ValidationMessage> messages = new ArrayList<>();
		Purchase purchase = purchase(Purchase.PurchaseStatus.open);
		// The anonymous subclasses call the protected validate from an instance initializer, and
		// both add to the same messages list. The valid purchase adds nothing, while the purchase
		// without a person and the empty free bill add one message each, both on supplier.
		new PurchaseEditor() {
			{
				validate(purchase, messages);
				assertTrue(messages.isEmpty());
				// The cast selects the setPerson overload that takes a Person.
				purchase.setPerson((Person) null);
				validate(purchase, messages);
			}
		};
		new BillCreator(false) {
			{
				validate(new Bill(), messages);
			}
		};
		assertEquals(List.of("supplier", "supplier"), messages.stream().map(m -> m.getProperty().getName()).toList());
	}
}
