package lish.frontend.order;

import java.util.List;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.model.finance.AccountTrx;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.util.resources.Resources;

/**
 * Form of any order: header, subject, positions and totals. The lines are built on first use
 * (not in the constructor), so subclasses can set their own fields before.
 */
public class OrderBaseForm<O extends OrderBase<O, P>, P extends PositionBase<P, O>> extends Form<O> {
	public static final int COLUMNS = 12;
	public static final int COLUMN_WIDTH = 40;

	/**
	 * The form whose lines are being built, so that elements created meanwhile (like
	 * NewPersonAction) find their form.
	 */
	private static final ThreadLocal<OrderBaseForm<?, ?>> BUILDING = new ThreadLocal<>();

	protected final O $;
	private boolean built;
	private O order;

	public OrderBaseForm(O key, boolean editable) {
		super(editable, COLUMNS, COLUMN_WIDTH);
		this.$ = key;
	}

	@Override
	public Frontend.FormContent getContent() {
		build();
		return super.getContent();
	}

	@Override
	public void setObject(O object) {
		this.order = object;
		build();
		super.setObject(object);
	}

	/**
	 * The edited (or shown) order, null until setObject.
	 */
	public O getOrder() {
		return order;
	}

	private void build() {
		if (built) {
			return;
		}
		built = true;
		OrderBaseForm<?, ?> outer = BUILDING.get();
		BUILDING.set(this);
		try {
			if (editable) {
				buildGroupBaseEditable();
			} else {
				buildGroupBaseReadOnly();
			}
			buildGroupSubject();
			buildGroupPositions();
			buildTotals();
			buildRelatedOrders();
		} finally {
			BUILDING.set(outer);
		}
	}

	public void buildGroupBaseEditable() {
		line(readonly($.number), readonly($.getPerson()), $.date);
		line(new OrderAddressFormElement($.address), "", $.note);
	}

	protected void buildGroupBaseReadOnly() {
		line($.number, $.getPerson(), $.getOrderStatus(), $.date);
		line(new TextFormElement($.address, OrderAddressFormElement.LINES), "", $.email);
	}

	protected void buildGroupSubject() {
		if ($ instanceof OrderBase.OrderWithTexts orderWithTexts) {
			group("subject");
			line(orderWithTexts.getOrderTexts().subject, $.note);
		}
	}

	/**
	 * Read-only forms show text and quantity of the positions. Subclasses add the editable
	 * positions.
	 */
	protected void buildGroupPositions() {
		group("positions");
		if (!editable) {
			P positionKeys = $.getPositionKeys();
			line(new TableFormElement<P>($.positions, (P position, int row, boolean rowEditable) -> {
				Form<P> form = new Form<>(false, COLUMNS, COLUMN_WIDTH);
				form.setIgnoreCaption(row > 0);
				form.line(positionKeys.text, positionKeys.text, positionKeys.text, positionKeys.text, positionKeys.text, positionKeys.text, positionKeys.qty, "", "", "", "", "");
				return form;
			}, false));
		}
	}

	protected void buildTotals() {
	}

	/**
	 * Read-only forms list the related orders (as loaded into order.relatedOrders), each opening
	 * the page of that order.
	 */
	protected void buildRelatedOrders() {
		if (!editable) {
			group("relatedOrders");
			line(new TableFormElement<OrderView>($.relatedOrders, (OrderView view, int row, boolean rowEditable) -> {
				Form<OrderView> form = new Form<>(false, COLUMNS, COLUMN_WIDTH);
				form.setIgnoreCaption(row > 0);
				Object open = new ActionFormElement(new OpenOrderAction(view), "", false);
				form.line(open, open, open, open, OrderView.$.date, OrderView.$.date, OrderView.$.status, OrderView.$.status, OrderView.$.value, OrderView.$.value, "", "");
				return form;
			}, false));
			// an invoice or bill lists its bookings (as loaded into accountTrxs)
			if ($ instanceof AbstractInvoiceOrBill<?, ?> invoiceOrBill) {
				group("accountTrxs");
				line(new TableFormElement<AccountTrx>(invoiceOrBill.accountTrxs, (AccountTrx trx, int row, boolean rowEditable) -> {
					Form<AccountTrx> form = new Form<>(false, COLUMNS, COLUMN_WIDTH);
					form.setIgnoreCaption(row > 0);
					form.line(AccountTrx.$.date, AccountTrx.$.type, AccountTrx.$.type, AccountTrx.$.amount, AccountTrx.$.sollAccount, AccountTrx.$.sollAccount,
							AccountTrx.$.sollAccount, AccountTrx.$.habenAccount, AccountTrx.$.habenAccount, AccountTrx.$.habenAccount, "", "");
					return form;
				}, false));
			}
		}
	}

	/**
	 * Opens the page of a related order. Rows that are no order (e.g. stock movements) only show
	 * their name.
	 */
	public static class OpenOrderAction extends Action {
		private final OrderView view;

		public OpenOrderAction(OrderView view) {
			super(name(view));
			this.view = view;
		}

		private static String name(OrderView view) {
			Class<?> clazz = view.orderType != null ? view.orderType.getClazz() : null;
			String type = clazz != null ? Resources.getString(clazz) : "";
			return type + " " + (view.number != null ? view.number : "");
		}

		@Override
		public void run() {
			Class<?> clazz = view.orderType != null ? view.orderType.getClazz() : null;
			if (clazz != null && OrderBase.class.isAssignableFrom(clazz)) {
				OrderBase<?, ?> order = (OrderBase<?, ?>) Backend.read(clazz, view.id);
				if (order != null) {
					Frontend.show(order.createPage(List.of()));
				}
			}
		}
	}

	/**
	 * Opens the PersonEditor for a new customer or supplier (as the person criteria of the order
	 * tell) and puts the saved person into the person element of the form.
	 */
	public static class NewPersonAction extends Action {
		private final OrderBaseForm<?, ?> form;

		/**
		 * To be created while the form builds its lines.
		 */
		public NewPersonAction() {
			this.form = BUILDING.get();
		}

		@Override
		public void run() {
			boolean supplier = form != null && form.$.getPersonCriteria() == Person.SUPPLIER;
			Person person = new Person();
			if (supplier) {
				person.isSupplier = true;
				person.isCompany = true;
			} else {
				person.isCustomer = true;
			}
			PersonForm.PersonFormType type = supplier ? PersonForm.PersonFormType.NEW_SUPPLIER : PersonForm.PersonFormType.NEW_CUSTOMER;
			new PersonEditor(person, type).run((Person saved) -> {
				if (form instanceof OrderForm<?, ?> orderForm && saved != null) {
					orderForm.newPerson(ViewUtils.view(saved, new PersonView()));
				}
			});
		}
	}
}
