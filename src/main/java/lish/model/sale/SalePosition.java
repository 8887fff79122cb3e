/*
 * Links a position to its sale and adds a stored value with two decimals. It also carries two
 * transient helpers for the editor: the stock choice for a direct sale and the delivery positions
 * of this sale position.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.model.order.Position;
import lish.model.stock.StockQty;

import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;

public class SalePosition extends Position<SalePosition, Sale> {
	public static final SalePosition $ = Keys.of(SalePosition.class);

	public Sale sale;

	@Comment("Je nach Typ des Artikels könnte das eine Charge oder etwas anderes sein")
	public Long specificId;

	@Decimal(2)
	public BigDecimal value;

	// stock to take the article from (direct sale)
	public transient Selection<StockQty> stockQtySelection;

	// the positions of the deliveries of this sale position (sale editor)
	public transient List<DeliveryPosition> deliveryPositions;

	@Override
	public SalePosition getKeys() {
		return $;
	}

	@Override
	public SalePosition getPosition() {
		// On the Keys key object this returns a method key named position instead of the object;
		// on real instances the position is its own position.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		}
		return this;
	}

	@Override
	public Sale getOrder() {
		return sale;
	}

	@Override
	public void setOrder(Sale order) {
		this.sale = order;
	}
}
