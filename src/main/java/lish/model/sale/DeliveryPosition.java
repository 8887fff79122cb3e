package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;

/**
 * Position of a delivery: what is delivered of a sale position.
 */
public class DeliveryPosition extends PositionBase<DeliveryPosition, Delivery> {
	public static final DeliveryPosition $ = Keys.of(DeliveryPosition.class);

	public Delivery delivery;

	public SalePosition salePosition;

	@Comment("Lager aus dem geliefert wurde")
	public Stock.StockRef stock;

	public ArticleCharge articleCharge;

	// values of the delivery editors, not persisted

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal pickedQty;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal remainingQty;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal selectedQty;

	public transient Boolean isBundle = false;

	public transient DeliveryPosition bundlePosition;

	public transient Selection<StockQty> stockQtySelection;

	public transient List<String> serialNumbers;

	@Override
	public void setOrder(Delivery order) {
		this.delivery = order;
	}

	/**
	 * One delivery position for a sale position. Total reductions deliver nothing. A part of a
	 * bundle is delivered as often as its bundle (part qty 2, bundle qty 3 gives 6).
	 */
	public static List<DeliveryPosition> from(Sale sale, SalePosition salePosition) {
		List<DeliveryPosition> result = new ArrayList<>();
		if (salePosition.type != null && salePosition.type.isTotalModification()) {
			return result;
		}
		DeliveryPosition deliveryPosition = new DeliveryPosition();
		deliveryPosition.salePosition = salePosition;
		deliveryPosition.text = salePosition.text;
		deliveryPosition.qty = salePosition.qty;
		int index = sale.positions.indexOf(salePosition);
		if (salePosition.type == Position.PositionType.articlePart && salePosition.qty != null && index > 0) {
			while (index > 0 && sale.positions.get(index).type == Position.PositionType.articlePart) {
				index--;
			}
			BigDecimal bundleQty = sale.positions.get(index).qty;
			if (bundleQty != null) {
				deliveryPosition.qty = salePosition.qty.multiply(bundleQty);
			}
		}
		result.add(deliveryPosition);
		return result;
	}
}
