/*
 * Records a purchase that is received and billed in one step. The constructor stores the paid flag
 * and a target stock for each position, and every entry is the purchase's toStock. After the
 * superclass postProcess returns the stored purchase, postProcess books one purchase stock
 * transaction per position. It then builds and saves a bill and runs an AccountInvoiceTransaction
 * on it. The public static createBill also links the saved bill back to the purchase and updates
 * the purchase in the repository.
 */
package lish.backend.order;

import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.finance.Account;
import lish.model.order.OrderRef;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;

public class DirectPurchaseTransaction extends SaveOrderTransaction<Purchase, PurchasePosition> {
	private static final long serialVersionUID = 1L;

	private final boolean paid;
	private final List<Stock.StockRef> stockForPosition;

	public DirectPurchaseTransaction(Purchase purchase, boolean paid) {
		super(purchase);
		
		this.paid = paid;
		// received and billed in one step, the purchase is saved closed (getPostconditionStatus)
		purchase.status = Purchase.PurchaseStatus.closed;
		// One entry per position, in position order, taken at construction time; createStockTrxs
		// looks entries up by index, so the positions list must not grow before postProcess runs.
		this.stockForPosition = purchase.positions.stream().map(p -> purchase.toStock).toList();
	}
	
	@Override
	protected Collection<Purchase.PurchaseStatus> getPostconditionStatus() {
		return List.of(Purchase.PurchaseStatus.closed);
	}
	
	@Override
	protected Purchase postProcess(Purchase dbo, Object id) {
		Purchase purchase = super.postProcess(dbo, id);
		
		// Stock is booked before the bill exists, so the stock transactions reference purchase
		// positions only.
		createStockTrxs(purchase, stockForPosition);

		// Bill
		Bill bill = createBill(purchase, paid);
		// a paid bill is booked against the cash account (AccountInvoiceTransaction needs it)
		bill.account = paid ? Account.get().cashAccounts().get(0) : null;
		new AccountInvoiceTransaction<>(bill).execute();
				
		return purchase;
	}

	/**
	 * For position i the stock is stockForPosition.get(i); each article and quantity goes into
	 * that stock as a purchase, and the position is attached to the transaction.
	 */
	private void createStockTrxs(Purchase purchase, List<Stock.StockRef> stockForPosition) {
		for (int i = 0; i < purchase.positions.size(); i++) {
			PurchasePosition purchasePosition = purchase.positions.get(i);
			Stock.StockRef stock = stockForPosition.get(i);
			
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.purchase;
			stockTrxTransaction.toArticle = purchasePosition.article;
			stockTrxTransaction.toQty = purchasePosition.qty;
			stockTrxTransaction.toStock = stock;
			// A specific id becomes a charge object that carries only that id.
			if (purchasePosition.specificId != null) {
				stockTrxTransaction.articleCharge = new ArticleCharge();
				stockTrxTransaction.articleCharge.id = purchasePosition.specificId;
			}
			stockTrxTransaction.purchasePosition = purchasePosition;
			stockTrxTransaction.execute();
		}
	}

	/**
	 * Bill status is paid or open by the flag. Each purchase position becomes one BillPosition, so
	 * a purchase with three positions yields a bill with three positions.
	 */
	public static Bill createBill(Purchase purchase, boolean paid) {
		Bill bill = new Bill();
		bill.init();
		bill.from(purchase);
		bill.date = purchase.date;
		bill.status = paid ? Invoice.InvoiceStatus.paid : Invoice.InvoiceStatus.open;
		
		for (PurchasePosition purchasePosition : purchase.positions) {
			BillPosition billPosition = new BillPosition();
			// The back reference is set before copy so each position belongs to this bill when it
			// is saved.
			billPosition.bill = bill;
			billPosition.copy(purchasePosition);
			
			bill.positions.add(billPosition);
		}
		
		// The saved bill returned by execute replaces the local one, so the reference built next
		// uses the stored id.
		bill = new SaveOrderTransaction<>(bill).execute();
		purchase.bill = ViewUtils.view(bill, new OrderRef.BillRef());
		// Without this update the bill reference set on the purchase would exist only in memory.
		Backend.getInstance().getRepository().update(purchase);
		return bill;
	}
	
}
