package lish.frontend.order;

import java.util.function.Consumer;

import lish.frontend.util.ObjectGraph;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;

/**
 * An editor started as an action on an order (from the order's page or a row of an order list).
 * The page or list hands over the selected order with setSelectedOrder; accept and updateEnabled
 * decide whether the action is enabled for it.
 */
public abstract class AbstractOrderEditor<O extends OrderBase<O, P>, P extends PositionBase<P, O>> extends Editor<O, O> {

	/**
	 * An OrderBase or an OrderView, as handed over by the page or list.
	 */
	private Object selectedOrder;
	private OrderBase<?, ?> selectedOrderRead;

	/**
	 * Wide enough for the order header and the position rows (the dialog would take the width of
	 * its header).
	 */
	@Override
	public int getWidth() {
		return 1200;
	}

	/**
	 * @param selected an OrderBase or an OrderView
	 */
	@SuppressWarnings("unchecked")
	public void setSelectedOrder(Object selected) {
		this.selectedOrder = selected;
		this.selectedOrderRead = null;
		Class<? extends OrderBase<?, ?>> orderClass = null;
		OrderStatus orderStatus = null;
		if (selected instanceof OrderBase<?, ?> order) {
			orderClass = (Class<? extends OrderBase<?, ?>>) order.getClass();
			orderStatus = order.getOrderStatus();
		} else if (selected instanceof OrderView view) {
			orderClass = view.orderType != null ? (Class<? extends OrderBase<?, ?>>) view.orderType.getClazz() : null;
			orderStatus = view.status;
		}
		updateEnabled(selected, orderClass, orderStatus);
	}

	/**
	 * Enables the action when accept allows the class and status of the selected order.
	 */
	protected void updateEnabled(Object selectedObject, Class<? extends OrderBase<?, ?>> orderClass, OrderStatus orderStatus) {
		setEnabled(accept(orderClass, orderStatus));
	}

	/**
	 * By default an order editor works on orders of its own class that are not cancelled.
	 */
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz != null && clazz == getOrderClass() && status != OrderStatus.cancelled;
	}

	/**
	 * The class of the edited orders.
	 */
	protected Class<?> getOrderClass() {
		return getEditedClass();
	}

	/**
	 * The selected order, read from the database when only its OrderView was handed over. Null
	 * when the editor was not started on an order. A read order reaches new copies of itself through
	 * the back references of its positions (lazy lists that copies cannot change either), so it is
	 * detached first: plain lists, each entity once.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends OrderBase<?, ?>> T getSelectedOrder() {
		if (selectedOrder instanceof OrderBase<?, ?> order) {
			return (T) ObjectGraph.detach(order);
		} else if (selectedOrder instanceof OrderView view) {
			if (selectedOrderRead == null) {
				selectedOrderRead = (OrderBase<?, ?>) Backend.read(view.orderType.getClazz(), view.id);
			}
			return (T) ObjectGraph.detach(selectedOrderRead);
		} else {
			return null;
		}
	}

	/**
	 * Raw override so that callers holding an editor of unknown order type (e.g.
	 * OrderEditor&lt;?, ?&gt;) can pass a listener of a general order type.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void run(Consumer finishedListener) {
		super.run(finishedListener);
	}
}
