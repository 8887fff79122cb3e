/*
 * Models a customer offer as an order whose own status enum is translated to and from the common
 * OrderStatus through the offer map. The customer is the order's person, and the person criteria
 * restrict it to customers. Related orders are loaded only for the links that are set: the sale
 * the offer led to and the offer that replaced it.
 */
package lish.model.sale;

import java.util.ArrayList;

import lish.backend.order.OrderLoader;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.Criteria;

/**
 * An offer to a customer. When accepted it leads to a sale, or it is replaced by another offer.
 */
public class Offer extends OrderBase<Offer, OfferPosition> {
	public static final Offer $ = Keys.of(Offer.class);

	public static enum OfferStatus { draft, open, rejected, closed, cancelled }

	/**
	 * New offers start as open, not as draft.
	 */
	public OfferStatus status = OfferStatus.open;

	public PersonView customer;

	@Comment("Der Verkauf, zu dem das Angebot geführt hat")
	public Sale sale;

	@Comment("Das Angebot, welches dieses ersetzt")
	public OfferRef replacedBy;

	public static class OfferRef implements View<Offer>, Rendering {
		public Integer id;
		@Size(32)
		public String number;

		@Override
		public CharSequence render() {
			return number;
		}
	}

	@Override
	public Offer getKeys() {
		return $;
	}

	@Override
	public OfferPosition getPositionKeys() {
		return OfferPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this)) {
			// On the key object the derived order status depends only on the status field. On a
			// real offer, a null status gives a null OrderStatus.
			return Keys.methodOf(this, "orderStatus", status);
		}
		return OrderStatus.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus orderStatus) {
		// A common status with no offer constant, such as partly or paid, sets status to null.
		this.status = OrderStatus.set(orderStatus, OrderStatus.MAP_OFFER_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public AbstractOrderEditor<?, ?> createEditor() {
		return null;
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		if (sale != null) {
			// Both loads pass this offer, and differ only in the order class given to OrderLoader.
			// When both links are set, both result lists are appended to relatedOrders.
			relatedOrders.addAll(Backend.execute(new OrderLoader(Sale.class, this)));
		}
		if (replacedBy != null) {
			relatedOrders.addAll(Backend.execute(new OrderLoader(Offer.class, this)));
		}
	}
}
