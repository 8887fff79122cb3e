/*
 * Models one line of a purchase, pointing back to its Purchase through setOrder and getOrder. On
 * real instances getPosition returns the position itself, while on the $ key object it returns a
 * property key. Serial number entry is gated by the entered quantity and the article's serial
 * number handling.
 */
package lish.model.purchase;

import java.util.List;

import lish.model.article.ArticleBase;
import lish.model.order.Position;
import lish.model.stock.Stock;

import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.sql.EmptyObjects;

public final class PurchasePosition extends Position<PurchasePosition, Purchase> {
	public final static PurchasePosition $ = Keys.of(PurchasePosition.class);

    @NotEmpty
    public Purchase purchase;
	public Boolean optional = false;
	@Comment("Je nach Typ des Artikels könnte das eine Charge oder etwas anderes sein")
	public Long specificId;

	public transient Selection<Stock.StockRef> stockSelection;
	public transient List<IntakePosition> intakePositions;
	
	@Override
	public PurchasePosition getKeys() {
		return $;
	}

	@Override
	public PurchasePosition getPosition() {
		if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "position");
		}
		return this;
	}
	
	@Override
	public Purchase getOrder() {
		return purchase;
	}

	@Override
	public void setOrder(Purchase order) {
		purchase = order;
	}
	
	@Override
	public boolean serialNumbersVisible() {
		// The check short-circuits, so with an empty quantity the result is false before the
		// serial number handling is read. Serial numbers show only when the handling is inStock.
		return !EmptyObjects.isEmpty(qty)	&& getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock;
	}
}
