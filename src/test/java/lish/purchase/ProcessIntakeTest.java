/*
 * Drives ProcessIntakeEditor the way the intake page does, through the Processor subclass that
 * exposes the editor's protected createObject, validate and save. Each test creates an article and
 * saves an open purchase through PurchaseEditorTransaction, which yields one intake. It then
 * starts the editor on that intake, edits the returned object and saves it with a closing action.
 * The assertions read back intake status, purchase status, stock transactions and StockQty totals.
 * start sets the selected intake before createObject, because the created object is the one built
 * for that selection.
 */
package lish.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestBase;
import lish.frontend.purchase.ProcessIntakeEditor;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

public class ProcessIntakeTest extends LisheaneTestBase {

	/** The editor as the intake page starts it: its own createObject, validate and save. */
	private static class Processor extends ProcessIntakeEditor {
		Intake start(Intake selected) {
			setSelectedOrder(selected);
			return createObject();
		}

		List<ValidationMessage> validate(Intake intake) {
			List<ValidationMessage> messages = new ArrayList<>();
			validate(intake, messages);
			return messages;
		}

		/**
		 * The closing action is set before save because validation requires a closing choice, as
		 * the last test shows.
		 */
		Intake process(Intake intake, Delivery.ClosingAction closingAction) {
			intake.closingAction = closingAction;
			return save(intake);
		}
	}

	private final Processor processor = new Processor();

	private static Article article(ArticleBase.SerialNumberHandling serialNumberHandling) {
		Article article = new Article();
		article.number = article.name = "A1";
		article.price = BigDecimal.ONE;
		article.articleBase = new ArticleBase();
		article.articleBase.number = article.articleBase.name = "A1";
		article.articleBase.serialNumberHandling = serialNumberHandling;
		// Inserting the article stores its new base as well. The read returns the stored article
		// with ids set.
		return Backend.read(Article.class, Backend.insert(article));
	}

	/** An open purchase saved as the purchase editor does, which creates its intake. */
	private static Intake intakeOf(Article article, int qty) {
		Purchase purchase = new Purchase();
		purchase.init();
		purchase.status = Purchase.PurchaseStatus.open;
		PurchasePosition position = new PurchasePosition();
		position.setOrder(purchase);
		position.setArticle(article, BigDecimal.valueOf(qty));
		purchase.positions.add(position);
		purchase = Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));
		List<Intake> intakes = Backend.find(Intake.class, By.field(Intake.$.purchase, purchase));
		// Saving an open purchase must produce exactly one intake.
		assertEquals(1, intakes.size());
		return intakes.get(0);
	}

	private static void assertQty(long expected, BigDecimal qty) {
		// compareTo ignores scale, so 10 and 10.00 count as equal where equals would fail.
		assertEquals(0, BigDecimal.valueOf(expected).compareTo(qty));
	}

	private static BigDecimal stockQty(Article article) {
		// Sums the quantities of all StockQty entries of the article, giving zero when there are
		// none.
		return StockQty.load(article).stream().map(s -> s.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private static Purchase.PurchaseStatus purchaseStatus(Intake intake) {
		// Reads the stored purchase so the status reflects what processing wrote, not the intake's
		// possibly older reference.
		return Backend.read(Purchase.class, intake.purchase.id).status;
	}

	@Test
	public void fullIntake() {
		Article article = article(ArticleBase.SerialNumberHandling.none);
		Intake intake = intakeOf(article, 10);

		Intake object = processor.start(intake);
		// the only active stock is preselected
		assertEquals("Lager", object.toStock.name);
		// Closing the full quantity of 10 closes the same intake and the purchase, and books one
		// purchase transaction into the chosen stock.
		Intake closed = processor.process(object, Delivery.ClosingAction.close);

		assertEquals(intake.id, closed.id);
		assertEquals(Intake.IntakeStatus.closed, Backend.read(Intake.class, intake.id).status);
		assertEquals(Purchase.PurchaseStatus.closed, purchaseStatus(intake));
		List<StockTrx> trxs = Backend.find(StockTrx.class, By.ALL);
		assertEquals(1, trxs.size());
		assertEquals(StockTrxType.purchase, trxs.get(0).type);
		assertEquals(object.toStock.id, trxs.get(0).toStock.id);
		assertQty(10, stockQty(article));

		// a closed intake is processed no more
		processor.setSelectedOrder(Backend.read(Intake.class, intake.id));
		// The editor is disabled once the selected intake is closed.
		assertFalse(processor.isEnabled());
	}

	@Test
	public void partIntakeLeavesTheRestOpen() {
		Article article = article(ArticleBase.SerialNumberHandling.none);
		Intake intake = intakeOf(article, 10);

		Intake object = processor.start(intake);
		object.positions.get(0).qty = new BigDecimal(4);
		// Processing 4 of 10 as a part creates a new closed part intake with its own id and
		// number. The original stays open with 10 - 4 = 6, and the purchase becomes partly
		// delivered.
		Intake part = processor.process(object, Delivery.ClosingAction.closeAsPart);

		assertNotEquals(intake.id, part.id);
		assertNotEquals(intake.number, part.number);
		assertTrue(part.partIntake);
		assertEquals(Intake.IntakeStatus.closed, part.status);
		assertQty(4, part.positions.get(0).qty);
		Intake original = Backend.read(Intake.class, intake.id);
		assertEquals(Intake.IntakeStatus.open, original.status);
		assertQty(6, original.positions.get(0).qty);
		assertEquals(Purchase.PurchaseStatus.partly, purchaseStatus(intake));
		assertQty(4, stockQty(article));

		// the rest closes the purchase
		object = processor.start(original);
		// A new start on the re-read original proposes the remaining 6. Closing those brings the
		// stock to 4 + 6 = 10 and closes the purchase.
		assertQty(6, object.positions.get(0).qty);
		processor.process(object, Delivery.ClosingAction.close);
		assertEquals(Purchase.PurchaseStatus.closed, purchaseStatus(intake));
		assertQty(10, stockQty(article));
	}

	@Test
	public void splitRowOfAnEmptiedLineIsTakenFromThatLine() {
		Article article = article(ArticleBase.SerialNumberHandling.none);
		Intake intake = intakeOf(article, 10);

		// the read row is set to 0 and a row added for the same purchase position, as its add
		// action does, takes 4
		Intake object = processor.start(intake);
		IntakePosition split = new IntakePosition();
		split.intake = object.positions.get(0).intake;
		split.purchasePosition = object.positions.get(0).purchasePosition;
		split.qty = new BigDecimal(4);
		object.positions.get(0).qty = BigDecimal.ZERO;
		object.positions.add(split);
		// The emptied row is dropped, so the part intake holds only the split row of 4, and the
		// original line keeps 10 - 4 = 6.
		Intake part = processor.process(object, Delivery.ClosingAction.closeAsPart);

		assertEquals(1, part.positions.size());
		assertQty(4, part.positions.get(0).qty);
		assertQty(6, Backend.read(Intake.class, intake.id).positions.get(0).qty);
		assertQty(4, stockQty(article));
	}

	@Test
	public void serialNumbersSplitIntoOneMovementEach() {
		Article article = article(ArticleBase.SerialNumberHandling.inStock);
		Intake intake = intakeOf(article, 3);

		Intake object = processor.start(intake);
		assertNotNull(object.positions.get(0).serialNumbers);
		// Three serial numbers for a quantity of 3 become three positions of 1 each, one stock
		// transaction each and three StockQty entries.
		object.positions.get(0).serialNumbers = List.of("X1", "X2", "X3");
		Intake closed = processor.process(object, Delivery.ClosingAction.close);

		assertEquals(3, closed.positions.size());
		// Ordered by id, so the transactions come back in the order they were created and match
		// the serial number list.
		List<StockTrx> trxs = Backend.find(StockTrx.class, By.ALL.order(StockTrx.$.id));
		assertEquals(List.of("X1", "X2", "X3"), trxs.stream().map(t -> t.articleCharge.serialNumber).toList());
		trxs.forEach(t -> assertQty(1, t.toQty));
		assertEquals(3, StockQty.load(article).size());
		assertEquals(Purchase.PurchaseStatus.closed, purchaseStatus(intake));
	}

	@Test
	public void sameChargeAgainIsOneCharge() {
		Article article = article(ArticleBase.SerialNumberHandling.none);
		article.articleBase.charges = true;
		// Charge handling is stored on the base before the intakes are made, so the positions get
		// an articleCharge to fill.
		Backend.update(article.articleBase);
		for (int qty : new int[] { 3, 2 }) {
			Intake object = processor.start(intakeOf(article, qty));
			object.positions.get(0).articleCharge.charge = "CH-A";
			processor.process(object, Delivery.ClosingAction.close);
		}
		assertEquals(1, StockQty.load(article).size());
		// Two intakes of 3 and 2 with the same charge CH-A add up to one StockQty entry of 5.
		assertQty(5, stockQty(article));
	}

	@Test
	public void stockAndClosingChoiceAreRequired() {
		Stock intakeStock = new Stock();
		intakeStock.name = "Eingang";
		intakeStock.type = Stock.StockType.intake;
		// A second stock is added next to the one that fullIntake finds preselected.
		Backend.insert(intakeStock);
		Intake intake = intakeOf(article(ArticleBase.SerialNumberHandling.none), 1);

		Intake object = processor.start(intake);
		// two stocks to choose from: none is preselected
		assertNull(object.toStock);
		// The validation messages are reduced to property paths, so both missing fields can be
		// checked by path.
		List<Object> invalid = processor.validate(object).stream().map(m -> (Object) m.getProperty().getPath()).toList();
		assertTrue(invalid.contains(Keys.getProperty(Intake.$.toStock).getPath()));
		assertTrue(invalid.contains(Keys.getProperty(Intake.$.closingAction).getPath()));
	}
}
