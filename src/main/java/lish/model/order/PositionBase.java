package lish.model.order;

import java.math.BigDecimal;

import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

/**
 * Common part of all order positions. Each position is an entity of its own with a back
 * reference to its order.
 */
public abstract class PositionBase<P extends PositionBase<P, O>, O extends OrderBase<O, P>> {

	public Integer id;

	@Size(1023)
	public String text;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	// Only filled while a position is shown or copied (Sale.loadProgress, invoice creation)
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyDelivered;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyInvoiced;

	public abstract void setOrder(O order);
}
