/*
 * Runs the delivery editors end to end against the backend. Each test opens an editor on a stored
 * delivery of the setup sale through its non-public createObject, changes the returned object as a
 * user would, and saves through the editor's non-public save. It then reads deliveries, stock
 * quantities, invoices and the sale back to check them. The helpers open, ok, messages and process
 * all go through call, which reaches editor methods by reflection. Each expected stock number is
 * traced from the setup's purchase bookings by way of qty.
 */
package lish.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestBase;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.sale.DeliveryEditor;
import lish.frontend.sale.SaleCreator;
import lish.frontend.stock.DeliveryDeleteEditor;
import lish.frontend.stock.DeliveryStornoCreator;
import lish.frontend.stock.PickingEditor;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.ClosingAction;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.DeliveryCondition;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrxType;

import org.junit.Before;
import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Selection;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

/**
 * The delivery actions as their editors run them: editor object (createObject), the user's
 * entries, save. A delivery sale of 5 x A1 and 4 x A2, with 20 x A1 and 30 x A2 in stock "Lager"
 * and a picking stock "Rüsten".
 */
public class DeliveryJobsTest extends LisheaneTestBase {
	/**
	 * Read back from the backend after insert, so they carry the ids that stock bookings and sale
	 * positions refer to.
	 */
	private Article a1, a2;
	/**
	 * Each is the first active stock of its type; ruesten is expected to be the picking stock the
	 * setup inserts.
	 */
	private Stock.StockRef lager, ruesten;
	/**
	 * Replaced by the SaleCreatorTransaction result, so tests use its stored id and value.
	 */
	private Sale sale;

	@Before
	public void deliverySale() {
		// Whatever stock comes first among the active stocks of type stock; every expected
		// quantity below assumes the purchases land there.
		lager = Stock.StockRef.getActives(Stock.StockType.stock).get(0);
		Stock picking = new Stock();
		picking.name = "Rüsten";
		picking.type = Stock.StockType.picking;
		Backend.insert(picking);
		ruesten = Stock.StockRef.getActives(Stock.StockType.picking).get(0);
		a1 = article("A1", "20");
		a2 = article("A2", "30");

		Person person = new Person();
		person.name = person.address.names = "Muster";
		person.address.zip = "3000";
		person.address.city = "Bern";
		person.number = "1";
		sale = new Sale();
		sale.init();
		sale.saleType = Sale.SaleType.delivery;
		sale.status = Sale.SaleStatus.open;
		sale.paymentType = Person.PaymentType.batch;
		// The person is inserted, read back and narrowed to a PersonView before it is set on the
		// sale.
		sale.setPerson(ViewUtils.view(Backend.read(Person.class, Backend.insert(person)), new PersonView()));
		for (Article article : List.of(a1, a2)) {
			SalePosition position = new SalePosition();
			position.sale = sale;
			// 5 for A1 and 4 for A2; tests index the delivery positions in this order, A1 at 0 and
			// A2 at 1.
			position.setArticle(article, new BigDecimal(article == a1 ? 5 : 4));
			sale.positions.add(position);
		}
		// Creating the sale this way also yields a delivery, which tests fetch with
		// deliveries().get(0) without making one themselves.
		sale = Backend.execute(new SaleCreator.SaleCreatorTransaction(sale));
	}

	private Article article(String number, String inStock) {
		Article article = new Article();
		article.number = number;
		article.name = "Artikel " + number;
		article.price = BigDecimal.TEN;
		article.articleBase = new ArticleBase();
		article.articleBase.number = number;
		article.articleBase.name = article.name;
		article = Backend.read(Article.class, Backend.insert(article));
		// A purchase booking brings the initial quantity into lager; it needs the article's id,
		// hence the read after insert.
		StockTrxTransaction stockIn = new StockTrxTransaction();
		stockIn.type = StockTrxType.purchase;
		stockIn.toArticle = ViewUtils.view(article, new Position.PositionArticle());
		stockIn.toQty = new BigDecimal(inStock);
		stockIn.toStock = lager;
		Backend.execute(stockIn);
		return article;
	}

	private List<Delivery> deliveries() {
		// Ordered by id, so index 0 is the oldest delivery of the sale.
		return Backend.find(Delivery.class, By.field(Delivery.$.sale, sale).order(Delivery.$.id));
	}

	private static int qty(Article article, Stock.StockRef stock) {
		// Sums the rows of that stock and gives 0 if there are none; intValue drops any fraction,
		// which whole-number bookings never have.
		return StockQty.load(article).stream().filter(q -> q.stock.id.equals(stock.id)).mapToInt(q -> q.qty.intValue()).sum();
	}

	// the editor as the delivery's page starts it, with its object for the stored delivery
	private static Delivery open(AbstractOrderEditor<?, ?> editor, Delivery delivery) throws Exception {
		// The delivery is read fresh, so the editor starts from the stored state rather than from
		// a test's earlier object.
		editor.setSelectedOrder(Backend.read(Delivery.class, delivery.id));
		return (Delivery) call(editor, "createObject");
	}

	private static Delivery ok(AbstractOrderEditor<?, ?> editor, Delivery object) throws Exception {
		// save returns the delivery as stored, which the tests use for its status and for the next
		// step.
		return (Delivery) call(editor, "save", object);
	}

	private static Object call(Object editor, String name, Object... args) throws Exception {
		// Walks from the concrete editor class up through its superclasses, because createObject,
		// save and validate may be declared on any level and need not be public.
		for (Class<?> c = editor.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Matches by name and argument count only, not by parameter types; the first hit
				// from getDeclaredMethods of the nearest class is invoked.
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					// Exceptions thrown inside the editor arrive wrapped in
					// InvocationTargetException.
					return method.invoke(editor, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Delivery process(Delivery delivery, ClosingAction closingAction, int... selected) throws Exception {
		ProcessDeliveryEditor editor = new ProcessDeliveryEditor();
		Delivery object = open(editor, delivery);
		// Quantities are set by position index; positions beyond the given values keep what the
		// editor proposed, so process(d, close) with no numbers closes with the proposals.
		for (int i = 0; i < selected.length; i++) {
			object.positions.get(i).selectedQty = new BigDecimal(selected[i]);
		}
		object.closingAction = closingAction;
		// An invoice is requested on every call, though only one test reads it.
		object.createInvoice = true;
		return ok(editor, object);
	}

	@Test
	public void editHeader() throws Exception {
		DeliveryEditor editor = new DeliveryEditor();
		Delivery object = open(editor, deliveries().get(0));
		// the editor's object has no endless back references (position - delivery - positions ...)
		assertTrue(Validator.validate(object).isEmpty());
		object.deliveryCondition = DeliveryCondition.shipping;
		object.orderTexts.subject = "Teil 1";
		ok(editor, object);

		Delivery delivery = deliveries().get(0);
		assertEquals(DeliveryCondition.shipping, delivery.deliveryCondition);
		assertEquals("Teil 1", delivery.orderTexts.subject);
		assertEquals(2, delivery.positions.size());
	}

	@Test
	public void pickThenDeliverPartThenCloseWithInvoice() throws Exception {
		PickingEditor picking = new PickingEditor();
		Delivery object = open(picking, deliveries().get(0));
		assertEquals(ruesten.id, object.pickingStock.id);
		// Position 1 (A2) is held back, so only A1 moves: lager goes from 20 to 15 and ruesten
		// from 0 to 5.
		object.positions.get(1).selectedQty = BigDecimal.ZERO;
		Delivery picked = ok(picking, object);
		assertEquals(DeliveryStatus.processing, picked.status);
		assertNotNull(picked.user);
		assertEquals(15, qty(a1, lager));
		assertEquals(5, qty(a1, ruesten));

		// 3 of the 5 picked go out as a part, from the picking stock, which the editor proposes
		Delivery part = process(picked, ClosingAction.closeAsPart, 3, 2);
		assertEquals(DeliveryStatus.closed, part.status);
		// A1 went out of ruesten, 5 - 3 = 2; A2 was never picked, so its 2 came from lager, 30 - 2
		// = 28.
		assertEquals(2, qty(a1, ruesten));
		assertEquals(28, qty(a2, lager));
		Delivery rest = deliveries().get(0);
		assertEquals(DeliveryStatus.processing, rest.status);
		// pickedQty and remainingQty are read after this call: A1 still has 5 picked - 3 delivered
		// = 2, and A2 has 4 ordered - 2 delivered = 2.
		rest.findStockTrxs();
		assertEquals(0, new BigDecimal(2).compareTo(rest.positions.get(0).pickedQty));
		assertEquals(0, new BigDecimal(2).compareTo(rest.positions.get(1).remainingQty));

		// the rest is closed and invoiced (a sale paid by invoice, not yet invoiced)
		sale = Backend.read(Sale.class, sale.id);
		sale.paymentType = Person.PaymentType.invoice;
		Backend.update(sale);
		// Closing takes the last 2 of A1 from ruesten (2 to 0) and 2 of A2 from lager (28 to 26);
		// the invoice's first position carries this delivery's 2 of A1.
		Delivery closed = process(rest, ClosingAction.close, 2, 2);
		assertEquals(DeliveryStatus.closed, closed.status);
		assertEquals(0, qty(a1, ruesten));
		assertEquals(26, qty(a2, lager));
		Invoice invoice = Backend.read(Invoice.class, closed.invoice.id);
		assertEquals(0, new BigDecimal(2).compareTo(invoice.positions.get(0).qty));
	}

	@Test
	public void returnGoesBackIntoStock() throws Exception {
		Delivery object = open(new PickingEditor(), deliveries().get(0));
		// No quantities are passed, so the editor's proposals close the picked delivery in full;
		// the 16 asserted later shows that 5 of A1 had left lager.
		Delivery closed = process(ok(new PickingEditor(), object), ClosingAction.close);

		ReturnCreator editor = new ReturnCreator();
		object = open(editor, closed);
		// delivered from the picking stock, the goods come back into the stock
		assertEquals(lager.id, object.positions.get(0).stock.id);
		object.positions.get(0).selectedQty = BigDecimal.ONE;
		ok(editor, object);

		// 15 after the delivery plus the 1 returned.
		assertEquals(16, qty(a1, lager));
		assertEquals(0, qty(a1, ruesten));
		// The return adds a third sale position after the two ordered ones, holding the negated
		// quantity.
		SalePosition returned = Backend.read(Sale.class, sale.id).positions.get(2);
		assertEquals(Position.PositionType.articleReturned, returned.type);
		assertEquals(0, BigDecimal.ONE.negate().compareTo(returned.qty));
	}

	@Test
	public void pickingDeliveryAndReturnNeedAStock() throws Exception {
		Stock b = new Stock();
		b.name = "Lager B";
		b.type = Stock.StockType.stock;
		Backend.insert(b);
		StockTrxTransaction stockIn = new StockTrxTransaction();
		stockIn.type = StockTrxType.purchase;
		stockIn.toArticle = ViewUtils.view(a1, new Position.PositionArticle());
		stockIn.toQty = BigDecimal.ONE;
		// Found by name, since the new stock is not necessarily first among the active stocks.
		stockIn.toStock = Stock.StockRef.getActives(Stock.StockType.stock).stream().filter(s -> s.name.equals("Lager B")).findFirst().get();
		Backend.execute(stockIn);

		// A1 lies in two stocks: none is chosen for its 5 to pick
		PickingEditor picking = new PickingEditor();
		assertEquals("[positions.[0].stockQtySelection]", messages(picking, open(picking, deliveries().get(0))));

		ProcessDeliveryEditor editor = new ProcessDeliveryEditor();
		Delivery object = open(editor, deliveries().get(0));
		DeliveryPosition position = object.positions.get(0);
		position.selectedQty = new BigDecimal(5);
		object.closingAction = ClosingAction.close;
		assertEquals("[positions.[0].stockQtySelection]", messages(editor, object));
		// Chooses the first offered stock and keeps the offered list; the 15 asserted in lager
		// afterwards shows the 5 came from there.
		position.stockQtySelection = new Selection<>(position.stockQtySelection.values.get(0), position.stockQtySelection.values);
		assertEquals("[]", messages(editor, object));
		Delivery closed = ok(editor, object);
		assertEquals(15, qty(a1, lager));

		ReturnCreator returnCreator = new ReturnCreator();
		object = open(returnCreator, closed);
		object.positions.get(0).selectedQty = BigDecimal.ONE;
		// With no stock to return the goods into, validation reports the stock property.
		object.positions.get(0).stock = null;
		assertEquals("[positions.[0].stock]", messages(returnCreator, object));
	}

	private static String messages(AbstractOrderEditor<?, ?> editor, Delivery object) throws Exception {
		List<ValidationMessage> messages = new ArrayList<>();
		call(editor, "validate", object, messages);
		// Only property paths are kept, joined by List.toString, so no messages read [] and one
		// message reads [path].
		return messages.stream().map(m -> m.getProperty().getPath()).toList().toString();
	}

	@Test
	public void stornoRedoesOrReducesTheSale() throws Exception {
		// Delivers everything, so A1 in lager goes from 20 to 15.
		Delivery closed = process(deliveries().get(0), ClosingAction.close, 5, 4);
		assertEquals(15, qty(a1, lager));

		DeliveryStornoCreator editor = new DeliveryStornoCreator();
		Delivery object = open(editor, closed);
		// redoDelivery is the proposed default; saving it reopens the delivery and books the 5
		// back, 15 to 20.
		assertEquals(Delivery.DeliveryStornoAction.redoDelivery, object.stornoAction);
		Delivery redo = ok(editor, object);
		assertEquals(DeliveryStatus.open, redo.status);
		assertEquals(20, qty(a1, lager));

		closed = process(redo, ClosingAction.close, 5, 4);
		object = open(editor, closed);
		// reduceSale cancels the delivery, restores the stock again and sets the ordered A1 to 0.
		object.stornoAction = Delivery.DeliveryStornoAction.reduceSale;
		assertEquals(DeliveryStatus.cancelled, ok(editor, object).status);
		assertEquals(20, qty(a1, lager));
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Sale.class, sale.id).positions.get(0).qty));
	}

	@Test
	public void stornoAfterReturnUndoesTheReturn() throws Exception {
		// The value before any delivery, compared again after the redo storno.
		BigDecimal saleValue = sale.value;
		Delivery closed = process(deliveries().get(0), ClosingAction.close, 5, 4);
		returnOne(closed);
		assertEquals(16, qty(a1, lager));
		DeliveryStornoCreator editor = new DeliveryStornoCreator();
		// Redo also undoes the return: 16 - 1 returned + 5 delivered = 20, and the sale value
		// matches the value before delivery.
		Delivery redo = ok(editor, open(editor, closed));
		assertEquals(20, qty(a1, lager));
		assertEquals(0, saleValue.compareTo(Backend.read(Sale.class, sale.id).value));

		closed = process(redo, ClosingAction.close, 5, 4);
		returnOne(closed);
		Delivery object = open(editor, closed);
		object.stornoAction = Delivery.DeliveryStornoAction.reduceSale;
		ok(editor, object);
		assertEquals(20, qty(a1, lager));
		// After a return followed by reduceSale, the sale value drops to 0.
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Sale.class, sale.id).value));
	}

	private void returnOne(Delivery closed) throws Exception {
		ReturnCreator editor = new ReturnCreator();
		Delivery object = open(editor, closed);
		// Returns 1 of A1, the position at index 0.
		object.positions.get(0).selectedQty = BigDecimal.ONE;
		ok(editor, object);
	}

	@Test
	public void deleteIntoOtherDeliveryOrReduceSale() throws Exception {
		// a part delivery, opened again: two open deliveries of the sale
		Delivery part = process(deliveries().get(0), ClosingAction.closeAsPart, 2, 0);
		DeliveryStornoCreator storno = new DeliveryStornoCreator();
		// The storno, left at its default, turns the closed part back into an open delivery
		// holding 2 A1 and 0 A2, next to the rest with 3 A1 and 4 A2.
		ok(storno, open(storno, part));

		DeliveryDeleteEditor editor = new DeliveryDeleteEditor();
		Delivery object = open(editor, deliveries().get(0));
		// With another open delivery available, the editor proposes merging into it and preselects
		// the part.
		assertEquals(Delivery.DeliveryDeleteAction.addToOtherDelivery, object.deleteAction);
		assertEquals(part.id, object.otherDeliverySelection.selectedValue.id);
		ok(editor, object);

		List<Delivery> deliveries = deliveries();
		assertEquals(1, deliveries.size());
		// The remaining delivery holds the sums: 2 + 3 = 5 of A1 and 0 + 4 = 4 of A2.
		assertEquals(0, new BigDecimal(5).compareTo(deliveries.get(0).positions.get(0).qty));
		assertEquals(0, new BigDecimal(4).compareTo(deliveries.get(0).positions.get(1).qty));

		object = open(editor, deliveries.get(0));
		// With no other delivery left, the proposal becomes reduceSale; saving it removes the
		// delivery and brings A2's ordered quantity to 0.
		assertEquals(Delivery.DeliveryDeleteAction.reduceSale, object.deleteAction);
		ok(editor, object);
		assertTrue(deliveries().isEmpty());
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Sale.class, sale.id).positions.get(1).qty));
	}
}
