package lish.frontend.order;

import java.util.ArrayList;
import java.util.List;

import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.resources.Resources;

/**
 * Shows an order read-only with its related orders. Its actions are those of the order
 * (getActions and getDetailActions), each order editor enabled by the class and status of the
 * order. After an editor finished, the page shows the order again as stored.
 */
public class OrderPage<O extends OrderBase<O, P>, P extends PositionBase<P, O>> implements Page {

	protected final OrderBase<O, P> order;
	protected final List<OrderView> allOrders;
	private List<Action> actions;

	public OrderPage(OrderBase<O, P> order, List<OrderView> allOrders) {
		this.order = order;
		this.allOrders = allOrders != null ? allOrders : List.of();
	}

	@Override
	public String getTitle() {
		return Resources.getString(order.getClass()) + " " + (order.number != null ? order.number : "");
	}

	@Override
	public IContent getContent() {
		ArrayList<OrderView> relatedOrders = new ArrayList<>();
		order.loadRelatedOrders(relatedOrders);
		order.relatedOrders = relatedOrders;
		@SuppressWarnings("unchecked")
		Form<OrderBase<O, P>> form = (Form<OrderBase<O, P>>) (Form<?>) createForm();
		form.setObject(order);
		return form.getContent();
	}

	/**
	 * A read-only form of the order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Form<O> createForm() {
		if (order instanceof Order) {
			return new OrderForm((Order) order.getKeys(), Form.READ_ONLY);
		} else {
			return new OrderBaseForm<>(order.getKeys(), Form.READ_ONLY);
		}
	}

	@Override
	public List<Action> getActions() {
		if (actions == null) {
			ActionGroup group = new ActionGroup(null);
			order.getActions(group);
			order.getDetailActions(group);
			prepare(group.getItems());
			actions = group.getItems();
		}
		return actions;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void prepare(List<Action> items) {
		for (Action action : items) {
			if (action instanceof AbstractOrderEditor editor) {
				editor.setSelectedOrder(order);
				editor.setFinishedListener(this::refresh);
			} else if (action instanceof ActionGroup group) {
				prepare(group.getItems());
			}
		}
	}

	/**
	 * Shows the order again as it is stored now (nothing when it was deleted).
	 */
	public void refresh() {
		refresh(null);
	}

	/**
	 * When the order was deleted, the order the editor returned (e.g. the delivery that took over
	 * the positions) is shown instead.
	 */
	private void refresh(Object result) {
		OrderBase<?, ?> updated = order.id != null ? Backend.read(order.getClass(), order.id) : null;
		if (updated == null && result instanceof OrderBase<?, ?> other && other.id != null) {
			updated = Backend.read(other.getClass(), other.id);
		}
		if (updated != null) {
			Frontend.show(updated.createPage(allOrders));
		}
	}
}
