/*
 * Stores one invoice line with a back reference to its invoice, the sale position it bills when
 * there is one, and a stored value. Copying from a sale position links that position. Copying from
 * any other kind of position leaves salePosition unchanged.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;

public class InvoicePosition extends Position<InvoicePosition, Invoice> {
	public static final InvoicePosition $ = Keys.of(InvoicePosition.class);

	public Invoice invoice;

	@Comment("Die verrechnete Verkaufsposition, leer bei Rechnungen ohne Verkauf")
	public SalePosition salePosition;

	@Decimal(2)
	@Comment("Der berechnete Wert der Position wird gespeichert, damit spätere Preisänderungen vergangene Rechnungen nicht ändern")
	public BigDecimal value;

	/**
	 * A copied sale position is the one this invoice position bills.
	 */
	@Override
	public void copy(Position<?, ?> from) {
		super.copy(from);
		if (from instanceof SalePosition salePosition) {
			this.salePosition = salePosition;
		}
	}

	@Override
	public InvoicePosition getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPosition() {
		// On the key object this returns a key with no dependencies. On a real position the
		// position is itself.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		}
		return this;
	}

	@Override
	public Invoice getOrder() {
		return invoice;
	}

	@Override
	public void setOrder(Invoice order) {
		this.invoice = order;
	}
}
