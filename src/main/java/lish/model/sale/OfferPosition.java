/*
 * Ties a position to an offer: setOrder stores the owning offer in the offer field.
 */
package lish.model.sale;

import lish.model.order.PositionBase;

import org.minimalj.model.Keys;

public class OfferPosition extends PositionBase<OfferPosition, Offer> {
	public static final OfferPosition $ = Keys.of(OfferPosition.class);

	public Offer offer;

	@Override
	public void setOrder(Offer order) {
		this.offer = order;
	}
}
