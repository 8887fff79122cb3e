/*
 * Tests a direct counter sale executed through DirectSaleTransaction, end to end. directSale
 * builds the setup each test needs: it creates two articles, books 10 pieces of A1 into the first
 * active stock, and then executes a closed direct sale with the chosen payment type and stock
 * choice. The tests then read back the stored stock movements, the invoice and the account
 * balances, and check what the transaction booked for checkout and for payment by invoice. A
 * further test renders the invoice as a PDF and checks its text.
 */
package lish.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestBase;
import lish.backend.order.DirectSaleTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import lish.report.OrderPdfPage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

/**
 * Direct sale over the counter through DirectSaleTransaction: 3 x A1 (10.00, in stock 10) and 1 x
 * the service A2 (5.00), VAT 8.1 % included.
 */
public class DirectSaleTest extends LisheaneTestBase {

	/**
	 * BigDecimal.setScale(2) without a rounding mode throws ArithmeticException when rounding
	 * would be needed, so an amount with more than two significant decimals fails here rather than
	 * being rounded; a null actual is compared as null.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(expected, actual != null ? actual.setScale(2).toPlainString() : null);
	}

	private static BigDecimal saldo(Account account) {
		// the accounts of the configuration are cached, their saldo is read anew
		return Backend.read(Account.class, account.id).saldo;
	}

	/**
	 * The article is inserted together with a new ArticleBase of the same number and then read
	 * back, so callers get the stored state. The VAT rate is matched with compareTo, so 8.1 and
	 * 8.10 both count; get() throws NoSuchElementException when no 8.1 % rate is configured.
	 */
	private static Article article(String number, String price, ArticleBase.ArticleType type) {
		Article article = new Article();
		article.number = number;
		article.name = "Artikel " + number;
		article.price = new BigDecimal(price);
		article.vat = Backend.find(Vat.class, By.ALL).stream().filter(v -> v.percent.compareTo(new BigDecimal("8.1")) == 0).findFirst().get();
		article.articleBase = new ArticleBase();
		article.articleBase.number = number;
		article.articleBase.name = article.name;
		article.articleBase.type = type;
		return Backend.read(Article.class, Backend.insert(article));
	}

	/**
	 * @param fromStock whether the stock offered for A1 is chosen (as the form preselects it)
	 */
	private static Sale directSale(Person.PaymentType paymentType, boolean fromStock) {
		Article a1 = article("A1", "10.00", ArticleBase.ArticleType.article);
		Article a2 = article("A2", "5.00", ArticleBase.ArticleType.service);
		// A purchase of 10 pieces of A1 into the first active stock, so the sale starts from a
		// stock of 10.
		StockTrxTransaction stockIn = new StockTrxTransaction();
		stockIn.type = StockTrxType.purchase;
		stockIn.toArticle = ViewUtils.view(a1, new Position.PositionArticle());
		stockIn.toQty = new BigDecimal("10");
		stockIn.toStock = Stock.StockRef.getActives(Stock.StockType.stock).get(0);
		Backend.execute(stockIn);

		Sale sale = new Sale();
		sale.init();
		sale.saleType = Sale.SaleType.direct;
		sale.status = Sale.SaleStatus.closed;
		sale.paymentType = paymentType;
		// The account selection depends on the payment type, and its selected value is handed to
		// the transaction.
		sale.account = Sale.getAccountSelection(paymentType);
		sale.positions.add(position(sale, a1, "3"));
		sale.positions.add(position(sale, a2, "1"));
		List<StockQty> stockQtys = StockQty.load(a1);
		// The stock quantities of A1 are offered as the choices; a null selected value means no
		// stock is chosen although stock exists.
		sale.positions.get(0).stockQtySelection = new Selection<>(fromStock ? stockQtys.get(0) : null, stockQtys);
		return Backend.execute(new DirectSaleTransaction(sale, sale.account.selectedValue));
	}

	private static SalePosition position(Sale sale, Article article, String qty) {
		SalePosition position = new SalePosition();
		position.sale = sale;
		// Positions are numbered from 1 by the list size, so they must be added in order.
		position.pos = sale.positions.size() + 1;
		position.setArticle(article, new BigDecimal(qty));
		return position;
	}

	private static BigDecimal stockOfA1() {
		// The first StockQty row is read; with the single stock filled in directSale, this is that
		// stock.
		return StockQty.load(Backend.findOne(Article.class, By.field(Article.$.number, "A1"))).get(0).qty;
	}

	@Test
	public void checkoutTakesStockAndBooksInvoiceAndPayment() {
		Sale sale = directSale(Person.PaymentType.checkout, true);

		// one sale movement out of the stock for the stock article, none for the service
		List<StockTrx> out = Backend.find(StockTrx.class, By.field(StockTrx.$.type, StockTrxType.sale));
		assertEquals(1, out.size());
		assertEquals(sale.positions.get(0).id, out.get(0).orderPosition);
		// 10 in stock minus 3 sold leaves 7.
		assertEquals(0, new BigDecimal("7").compareTo(stockOfA1()));

		Invoice invoice = Backend.read(Invoice.class, sale.invoice.id);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		assertEquals(2, invoice.positions.size());
		// 3 x 10.00 + 1 x 5.00 = 35.00.
		assertAmount("35.00", invoice.value);
		assertAmount("35.00", invoice.valuePaid);
		// invoice and payment are booked, the money is in the cash account
		assertAmount("35.00", saldo(Account.get().cashAccounts().get(0)));
		assertAmount("0.00", saldo(Account.get().debitoren));
		// The VAT is included in the prices: 35.00 x 8.1 / 108.1 = 2.6226, which rounds to 2.62
		// and is booked as a negative balance.
		assertAmount("-2.62", saldo(Account.get().vatGeschuldet));

		assertEquals(Sale.SaleStatus.closed, sale.status);
		assertAmount("35.00", sale.value);
		assertAmount("35.00", sale.valueInvoiced);
		assertAmount("35.00", sale.valuePaid);
	}

	@Test
	public void onInvoiceLeavesInvoiceOpenAndNeedsCustomer() {
		Sale sale = directSale(Person.PaymentType.invoice, false);

		assertEquals(Invoice.InvoiceStatus.open, Backend.read(Invoice.class, sale.invoice.id).status);
		assertAmount("35.00", saldo(Account.get().debitoren));
		assertAmount("0.00", saldo(Account.get().cashAccounts().get(0)));
		assertAmount("35.00", sale.valueInvoiced);
		assertAmount("0.00", sale.valuePaid);
		// no stock chosen: nothing is taken from the stock
		assertEquals(0, Backend.count(StockTrx.class, By.field(StockTrx.$.type, StockTrxType.sale)));
		// The stock keeps the 10 booked in directSale.
		assertEquals(0, new BigDecimal("10").compareTo(stockOfA1()));

		// paid by invoice, customer and invoice address are required; at checkout they are not
		List<ValidationMessage> messages = new ArrayList<>();
		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		model.newSaleType = Sale.SaleType.direct;
		// An anonymous subclass whose instance initializer calls validateOrder and validate from
		// inside the creator; the assertions run while it is constructed.
		new DirectSaleCreator(model) {
			{
				Sale s = new Sale();
				s.paymentType = Person.PaymentType.invoice;
				validateOrder(s, messages);
				// An empty sale paid by invoice yields two messages.
				assertEquals(2, messages.size());
				s.paymentType = Person.PaymentType.checkout;
				messages.clear();
				validateOrder(s, messages);
				assertTrue(messages.isEmpty());
				// an article without quantity is refused as in the other order editors
				s.positions.add(position(s, Backend.findOne(Article.class, By.field(Article.$.number, "A1")), "1"));
				s.positions.get(0).qty = null;
				validate(s, messages);
				assertEquals("positions.[0].qty", messages.get(0).getProperty().getPath());
			}
		};
	}

	@Test
	public void pdfHoldsNumberAndTotal() throws IOException {
		Invoice invoice = Backend.read(Invoice.class, directSale(Person.PaymentType.checkout, true).invoice.id);
		// The PDF produced for the invoice is loaded and its text extracted; try-with-resources
		// closes the PDDocument even when an assertion fails.
		try (PDDocument pdf = Loader.loadPDF(OrderPdfPage.createPdf(invoice))) {
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text, text.contains("Rechnung " + invoice.number));
			// The total 35.00 must appear in the rendered text.
			assertTrue(text, text.contains("35.00"));
		}
	}
}
