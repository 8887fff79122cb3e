package lish.frontend.order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.backend.order.OrderLoader.OrderFilter;
import lish.backend.order.OrderLoader.PersonOrderFilter;
import lish.model.admin.Department;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

/**
 * List of the orders of one class (optionally of one person), loaded by OrderLoader with a filter
 * the user can change. A row opens the page of its order.
 */
public abstract class OrderTablePage<O extends OrderBase<O, P>, P extends PositionBase<P, O>> extends TablePage<OrderView> {

	protected final O $;
	protected final OrderFilter filter;

	public OrderTablePage(O key) {
		this.$ = key;
		this.filter = new OrderFilter(orderClass(key), null);
	}

	public OrderTablePage(O key, Person person) {
		this.$ = key;
		this.filter = new PersonOrderFilter(person);
		this.filter.orderType = OrderView.OrderType.valueOf(orderClass(key));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends OrderBase<?, ?>> orderClass(OrderBase<?, ?> key) {
		return (Class<? extends OrderBase<?, ?>>) key.getClass();
	}

	@Override
	public String getTitle() {
		// plural titles (e.g. SaleTablePage = Verkäufe), the navigation groups carry the singular names
		return Resources.getString(orderClass($).getSimpleName() + "TablePage");
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();
		columns.add(OrderView.$.number);
		columns.add(OrderView.$.date);
		columns.add(OrderView.$.status);
		columns.addAll(createPersonColumns());
		columns.addAll(getAdditionalColumns());
		return columns.toArray();
	}

	// OrderLoader loads the person and the value of an Order, the customer of a Reminder
	protected Collection<Object> createPersonColumns() {
		return $ instanceof Order || $ instanceof Reminder ? List.of(OrderView.$.getPerson()) : List.of();
	}

	protected Collection<Object> getAdditionalColumns() {
		return $ instanceof Order ? List.of(OrderView.$.value) : List.of();
	}

	@Override
	protected List<OrderView> load() {
		return Backend.execute(new OrderLoader(filter));
	}

	@Override
	public void action(OrderView view) {
		OrderBase<?, ?> order = (OrderBase<?, ?>) Backend.read(view.orderType.getClazz(), view.id);
		if (order != null) {
			Frontend.show(order.createPage(load()));
		}
	}

	@Override
	public List<Action> getTableActions() {
		ActionGroup actions = new ActionGroup(null);
		addNewOrderAction(actions);
		actions.add(new OrderFilterEditor());
		List<Action> result = new ArrayList<>(actions.getItems());
		result.addAll(super.getTableActions());
		return result;
	}

	/**
	 * Adds the actions that create a new order of this list.
	 */
	public abstract void addNewOrderAction(ActionGroup actions);

	/**
	 * The values of the filter the user can change: year, status (empty = all), department and,
	 * for sales, the sale type.
	 */
	public static class OrderFilterModel {
		public static final OrderFilterModel $ = Keys.of(OrderFilterModel.class);

		public Integer year;
		public OrderStatus status;
		public Department department;
		public Sale.SaleType saleType;
	}

	public class OrderFilterEditor extends Editor<OrderFilterModel, OrderFilterModel> {

		@Override
		protected OrderFilterModel createObject() {
			OrderFilterModel model = new OrderFilterModel();
			model.year = filter.year;
			model.status = filter.status;
			model.department = filter.department;
			model.saleType = filter.saleType;
			return model;
		}

		@Override
		protected Form<OrderFilterModel> createForm() {
			Form<OrderFilterModel> form = new Form<>(2);
			form.line(OrderFilterModel.$.year);
			// only the statuses of the class's own status enum (H2 refuses others), plus not done
			List<OrderStatus> statuses = new ArrayList<>(OrderStatus.MAPS.get(OrderStatus.getStatusClass(orderClass($))).values());
			statuses.add(OrderStatus.notDone);
			form.line(new ComboBoxFormElement<>(OrderFilterModel.$.status, statuses, Resources.getString("OrderFilterModel.status.all")));
			form.line(OrderFilterModel.$.department);
			if (filter.orderType != null && filter.orderType.getClazz() == Sale.class) {
				form.line(OrderFilterModel.$.saleType);
			}
			return form;
		}

		@Override
		protected OrderFilterModel save(OrderFilterModel model) {
			return model;
		}

		@Override
		protected void finished(OrderFilterModel model) {
			filter.year = model.year;
			filter.status = model.status;
			filter.department = model.department;
			filter.saleType = model.saleType;
			refresh();
		}
	}
}
