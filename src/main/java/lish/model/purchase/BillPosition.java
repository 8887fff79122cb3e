/*
 * One line of a Bill, linked back through the bill field and storing its computed value alongside
 * the inherited position data.
 */
package lish.model.purchase;

import java.math.BigDecimal;

import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class BillPosition extends Position<BillPosition, Bill> {
    public static final BillPosition $ = Keys.of(BillPosition.class);

	@Override
	public BillPosition getKeys() {
		return $;
	}
    
    @NotEmpty
    public Bill bill;

	@Override
	public BillPosition getPosition() {
		// Returns itself, or a method key when called on $.
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "position") : this;
	}

	@Override
	public Bill getOrder() {
		return bill;
	}
	
	@Override
	public void setOrder(Bill order) {
		this.bill = order;
	}

	
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	@Comment("Bei der Rechnungsposition wird der Wert der sich aus qty, price etc ergibt auch noch in berechneter Form gespeichert. Damit wird sichergestellt dass Preisänderungen nicht vergangene Rechnungen ändern")
	public BigDecimal value = BigDecimal.ZERO;
}
