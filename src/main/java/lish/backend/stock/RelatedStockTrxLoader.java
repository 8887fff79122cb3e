package lish.backend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.EnumUtils;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * The stock movements of a delivery's positions (picking, delivery, return and their
 * reversals) as OrderView rows for the related orders of the delivery's page.
 */
public record RelatedStockTrxLoader(Delivery delivery) implements Transaction<List<OrderView>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<OrderView> execute() {
		List<OrderView> orderViews = new ArrayList<>();
		for (StockTrx stockTrx : findStockTrxs(this, delivery)) {
			OrderView orderView = new OrderView();
			orderView.id = stockTrx.id != null ? stockTrx.id.intValue() : null;
			orderView.orderType = OrderView.OrderType.stockTrx;
			// e.g. "12 Rüsten A1 Schraube", as the row shows no type and article otherwise
			Position.PositionArticle article = stockTrx.toArticle != null ? stockTrx.toArticle : stockTrx.fromArticle;
			orderView.number = stockTrx.id + " " + EnumUtils.getText(stockTrx.type) + (article != null ? " " + article.render() : "");
			orderView.date = stockTrx.date;
			// Goods going out count negative, goods coming in positive.
			orderView.value = stockTrx.toQty != null ? stockTrx.toQty : stockTrx.fromQty != null ? stockTrx.fromQty.negate() : null;
			orderViews.add(orderView);
		}
		return orderViews;
	}

	/**
	 * The movements booked for the delivery's positions (orderPosition = delivery position id).
	 */
	public static List<StockTrx> findStockTrxs(Transaction<?> transaction, Delivery delivery) {
		List<StockTrx> stockTrxs = new ArrayList<>();
		for (DeliveryPosition position : delivery.positions) {
			for (StockTrx stockTrx : transaction.find(StockTrx.class, By.field(StockTrx.$.orderPosition, position.id))) {
				if (stockTrx.type == StockTrxType.delivery || stockTrx.type == StockTrxType.picking || stockTrx.type == StockTrxType.returned) {
					stockTrxs.add(stockTrx);
				}
			}
		}
		return stockTrxs;
	}
}
