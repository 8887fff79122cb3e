package lish.model.order;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lish.LisheaneAuthentication;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderPage;
import lish.model.admin.Department;
import lish.model.common.DboBase;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.report.OrderPdfPage;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.TechnicalField.TechnicalFieldType;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.IdUtils;

/**
 * Base of every kind of order (offers, sales, deliveries, invoices, purchases, intakes, bills,
 * reminders). The positions are entities of their own with a back reference to their order.
 */
public abstract class OrderBase<O extends OrderBase<O, P>, P extends PositionBase<P, O>> {

	public Integer id;

	@Size(32)
	public String number;

	@NotEmpty
	public LocalDate date;

	@Size(255)
	public String email;

	@Size(1023)
	public String address;

	@Size(4000)
	public String note;

	public Department department;

	@TechnicalField(TechnicalFieldType.EDIT_DATE)
	public LocalDateTime lastUpdate;

	@TechnicalField(TechnicalFieldType.EDIT_USER)
	public DboBase.UserRef lastChangeUser;

	public List<P> positions = new ArrayList<>();

	public transient List<OrderView> relatedOrders;

	/**
	 * Implemented by orders that have texts (subject) printed on the document.
	 */
	public static interface OrderWithTexts {
		public OrderTexts getOrderTexts();
	}

	public static class OrderTexts {
		@Size(255)
		public String subject;
	}

	public abstract O getKeys();

	public abstract P getPositionKeys();

	public abstract Object getStatusKey();

	public abstract OrderStatus getOrderStatus();

	public abstract void setOrderStatus(OrderStatus orderStatus);

	public abstract PersonView getPerson();

	public abstract void setPerson(PersonView person);

	public void setPerson(Person person) {
		setPerson(person != null ? ViewUtils.view(person, new PersonView()) : null);
	}

	public abstract Criteria getPersonCriteria();

	public String getAddressDisplay() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "addressDisplay", address);
		}
		return address;
	}

	/**
	 * Values of a new order: today and the first department of the user.
	 */
	public void init() {
		date = LocalDate.now();
		department = LisheaneAuthentication.getUser().departments.get(0);
	}

	/**
	 * Takes over the header of another order (person, address, email, note, department). The date
	 * is only taken if this order has none yet.
	 */
	public void from(OrderBase<?, ?> from) {
		setPerson(from.getPerson());
		this.address = from.address;
		this.email = from.email;
		this.note = from.note;
		if (from.department != null) {
			this.department = from.department;
		}
		if (this.date == null) {
			this.date = from.date;
		}
	}

	public void getActions(ActionGroup actions) {
		AbstractOrderEditor<?, ?> editor = createEditor();
		if (editor != null) {
			actions.add(editor);
		}
	}

	public void getDetailActions(ActionGroup actions) {
		// no detail actions by default
	}

	/**
	 * All orders are visible; Order restricts them to the departments of the user.
	 */
	public Criteria visible() {
		return By.ALL;
	}

	public abstract AbstractOrderEditor<?, ?> createEditor();

	public OrderPage<O, P> createPage(List<OrderView> allOrders) {
		return new OrderPage<>(this, allOrders);
	}

	public abstract void loadRelatedOrders(ArrayList<OrderView> relatedOrders);

	/**
	 * Positions belong to the same group when the function gives the same object (or objects with
	 * the same id) for them.
	 */
	public boolean isFirstPositionOfGroup(P position, Function<P, Object> group) {
		int index = positions.indexOf(position);
		return index <= 0 || !sameGroup(group.apply(positions.get(index - 1)), group.apply(position));
	}

	public boolean isLastPositionOfGroup(P position, Function<P, Object> group) {
		int index = positions.indexOf(position);
		return index < 0 || index == positions.size() - 1 || !sameGroup(group.apply(positions.get(index + 1)), group.apply(position));
	}

	private static boolean sameGroup(Object a, Object b) {
		if (a == b) {
			return true;
		} else if (a == null || b == null || !IdUtils.hasId(a.getClass())) {
			return false;
		} else {
			Object id = IdUtils.getId(a);
			return id != null && id.equals(IdUtils.getId(b));
		}
	}

	/**
	 * Shows the PDF of the given order or (if null) of the selected order.
	 */
	@SuppressWarnings("rawtypes")
	public static class OrderPdfAction extends AbstractOrderEditor {

		public OrderPdfAction(Object order) {
			if (order != null) {
				setSelectedOrder(order);
			}
		}

		@Override
		protected boolean accept(Class clazz, OrderStatus status) {
			return clazz != null;
		}

		@Override
		public void run() {
			Frontend.show(new OrderPdfPage(getSelectedOrder()));
		}

		@Override
		protected Object createObject() {
			return getSelectedOrder();
		}

		@Override
		protected Form createForm() {
			return new Form<>(Form.READ_ONLY);
		}

		@Override
		protected Object save(Object order) {
			return order;
		}
	}
}
