/*
 * Records a sale that closes at once. The constructor captures whether the sale is paid at
 * checkout, the stock chosen for each position, the target account and the booking text. After the
 * superclass postProcess, postProcess takes stock out for positions that have a chosen stock. It
 * then creates and saves an invoice, runs an AccountInvoiceTransaction on it and links it to the
 * sale. A checkout sale is then paid through a PaymentTransaction. The returned sale comes from
 * SaleInvoiceValuesUpdateTransaction.
 */
package lish.backend.order;

import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.PaymentTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.finance.Account;
import lish.model.order.OrderRef;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

public class DirectSaleTransaction extends SaveOrderTransaction<Sale, SalePosition> {
	private static final long serialVersionUID = 1L;

	private final boolean paid;
	private final List<Stock.StockRef> stockForPosition;
	private final Account account;
	private final String accountTrxDescription;
	
	public DirectSaleTransaction(Sale sale, Account account) {
		super(sale);
		
		// Only the checkout payment type counts as paid; every other type leaves the invoice
		// unpaid.
		this.paid = sale.paymentType == Person.PaymentType.checkout;
		// A position whose selection or selected value is null gets a null entry here and later no
		// stock transaction; the list stays index-aligned with positions.
		this.stockForPosition = sale.positions.stream().map(p -> p.stockQtySelection != null && p.stockQtySelection.selectedValue != null ? p.stockQtySelection.selectedValue.stock : null).toList();
		this.account = account;
		this.accountTrxDescription = sale.accountTrxDescription;
	}
	
	@Override
	protected Collection<Sale.SaleStatus> getPostconditionStatus() {
		return List.of(Sale.SaleStatus.closed);
	}
	
	@Override
	protected Sale postProcess(Sale sale, Object id) {
		sale = super.postProcess(sale, id);
		
		createStockTrxs(sale, stockForPosition);

		// Invoice
		Invoice invoice = createInvoice(sale);
		// The booked invoice replaces the local one, so the sale reference and the payment use its
		// stored state.
		invoice = new AccountInvoiceTransaction<>(invoice).execute();
		
		sale.invoice = OrderRef.InvoiceRef.of(invoice);
		// The invoice link is persisted before any payment is made.
		repository().update(sale);
		// Paid at checkout: the invoice is paid at once to the chosen account.
		if (paid) {
			new PaymentTransaction(account, accountTrxDescription, invoice).execute();
		}

		// The sale is returned as the values update stored it, with its invoiced values.
		return new SaleInvoiceValuesUpdateTransaction(sale.id).execute();
	}
	
	private void createStockTrxs(Sale sale, List<Stock.StockRef> stockForPosition) {
		for (int i = 0; i < sale.positions.size(); i++) {
			SalePosition salePosition = sale.positions.get(i);
			Stock.StockRef stock = stockForPosition.get(i);
			// Positions without a chosen stock, such as those with no stock selection, are skipped
			// instead of failing.
			if (stock != null) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.sale;
				stockTrxTransaction.fromArticle = salePosition.article;
				stockTrxTransaction.fromQty = salePosition.qty;
				stockTrxTransaction.fromStock = stock;
				if (salePosition.specificId != null) {
					stockTrxTransaction.articleCharge = new ArticleCharge();
					stockTrxTransaction.articleCharge.id = salePosition.specificId;
				}
				stockTrxTransaction.salePosition = salePosition;
				stockTrxTransaction.execute();
			}
		}
	}

	/**
	 * Builds one InvoicePosition per sale position, each pointing back to the invoice. Saving
	 * through SaveOrderTransaction sets the invoice value and each position's value before
	 * storing.
	 */
	private Invoice createInvoice(Sale sale) {
		Invoice invoice = new Invoice();
		invoice.init();
		invoice.date = sale.date;
		invoice.from(sale);
		
		for (SalePosition salePosition : sale.positions) {
			InvoicePosition invoicePosition = new InvoicePosition();
			invoicePosition.invoice = invoice;
			invoicePosition.copy(salePosition);
			
			invoice.positions.add(invoicePosition);
		}
		
		return new SaveOrderTransaction<>(invoice).execute();
	}
	
}
