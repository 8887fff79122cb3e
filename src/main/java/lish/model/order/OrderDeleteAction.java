package lish.model.order;

import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.AbstractOrderEditor;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Deletes a draft order with its positions after a confirmation. The dialog shows the order and
 * offers 'delete' and 'cancel'.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class OrderDeleteAction extends AbstractOrderEditor {

	@Override
	protected boolean accept(Class clazz, OrderStatus status) {
		return clazz != null && status == OrderStatus.draft;
	}

	@Override
	protected Object createObject() {
		return getSelectedOrder();
	}

	@Override
	protected Form createForm() {
		OrderBase<?, ?> keys = ((OrderBase<?, ?>) getObject()).getKeys();
		Form form = new Form<>(Form.READ_ONLY);
		form.line(keys.number);
		form.line(keys.date);
		return form;
	}

	@Override
	public List<Action> getActions() {
		return List.of(getCancelAction(), new ConfirmDeleteAction());
	}

	@Override
	protected Object save(Object order) {
		OrderBase<?, ?> o = (OrderBase<?, ?>) order;
		Backend.execute(new OrderDeleteTransaction(o.getClass(), o.id));
		return order;
	}

	private class ConfirmDeleteAction extends Action {
		@Override
		public void run() {
			save(getObject());
			Frontend.closeDialog(OrderDeleteAction.this);
			Frontend.show(Application.getInstance().createDefaultPage());
		}
	}

	public record OrderDeleteTransaction(Class<?> clazz, Object id) implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			OrderBase<?, ?> order = (OrderBase<?, ?>) read(clazz, id);
			if (order.getOrderStatus() != OrderStatus.draft) {
				throw new IllegalStateException("Nur Entwürfe können gelöscht werden");
			}
			if (order instanceof Sale sale) {
				// the deliveries of a draft sale are drafts too and refer to its positions
				for (Delivery delivery : find(Delivery.class, By.field(Delivery.$.sale, sale))) {
					delete(delivery);
				}
			}
			delete(order);
			return null;
		}

		/**
		 * First the links to the positions, then the positions (they refer to the order), then
		 * the order.
		 */
		private void delete(OrderBase order) {
			List<Object> positions = new ArrayList<>(order.positions);
			order.positions.clear();
			repository().update(order);
			positions.forEach(p -> repository().delete(p));
			repository().delete(order);
		}
	}
}
