package lish.frontend.order;

import java.util.List;

import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.model.order.Order;
import lish.model.order.Order.OrderTotalLine;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.ViewUtils;

/**
 * Form of an Order (sale, invoice, purchase, bill ...) with person, address, positions and total
 * lines.
 */
public class OrderForm<O extends Order<O, P>, P extends Position<P, O>> extends OrderBaseForm<O, P> {

	protected PersonFormElement personFormElement;
	protected OrderAddressFormElement addressFormElement;
	private TableFormElement<P> positionsFormElement;
	private TableFormElement<OrderTotalLine> reductionLinesFormElement;
	private TableFormElement<OrderTotalLine> totalLinesFormElement;
	private TotalLineFormFactory<O, P> totalLineFormFactory;

	public OrderForm(O key, boolean editable) {
		super(key, editable);
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), (PersonView person) -> personChanged(person));
		b.add(notEmpty(personFormElement), 3);
		b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));
		addDependency($.getPerson(), (PersonView person, O order) -> person != null ? person.getEmail() : null, $.email);
		b.add("", 3);
		b.add(statusElement(), 2);
		b.add(readonly($.number), 2);
		b.add($.date, 2);
		line(b.toArray());

		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		b.add(addressFormElement, 4);
		b.add("", 2);
		b.add($.email, 3);
		b.add($.yourReference, 3);
		line(b.toArray());
	}

	/**
	 * The status element of the header, read-only here. Subclasses offer the status values of
	 * their order class.
	 */
	protected Object statusElement() {
		return readonly($.getOrderStatus());
	}

	/**
	 * Takes address and email of the chosen person.
	 */
	protected void personChanged(PersonView personView) {
		if (personView == null || addressFormElement == null) {
			return;
		}
		Person person = ViewUtils.viewed(personView);
		if (person != null) {
			addressFormElement.setValueAndFireChange(person.address.render());
		}
	}

	/**
	 * Called by NewPersonAction with the newly saved person.
	 */
	void newPerson(PersonView personView) {
		if (personFormElement != null) {
			personFormElement.setValueAndFireChange(personView);
		}
	}

	@Override
	protected void buildGroupPositions() {
		group("positions");
		positionsFormElement = new TableFormElement<>($.positions, createPositionFormFactory(), editable);
		line(positionsFormElement);
	}

	protected PositionFormFactory<O, P> createPositionFormFactory() {
		return new PositionFormFactory<>(this, $.getPositionKeys(), showPositionOptions());
	}

	/**
	 * Shows the actions to add and remove positions.
	 */
	protected boolean showPositionOptions() {
		return false;
	}

	/**
	 * Offers the actions that add and remove a total reduction.
	 */
	protected boolean totalLinesEditable() {
		return false;
	}

	@Override
	protected void buildTotals() {
		group("totals");
		boolean totalsEditable = editable && totalLinesEditable();
		reductionLinesFormElement = new TableFormElement<>($.getReductionLines(), (OrderTotalLine line, int row, boolean rowEditable) -> getTotalLineFormFactory().create(line, row, rowEditable), totalsEditable);
		line(reductionLinesFormElement);
		totalLinesFormElement = new TableFormElement<>($.getTotalLines(), (OrderTotalLine line, int row, boolean rowEditable) -> getTotalLineFormFactory().create(line, row, rowEditable), totalsEditable);
		line(totalLinesFormElement);
	}

	private TotalLineFormFactory<O, P> getTotalLineFormFactory() {
		if (totalLineFormFactory == null) {
			totalLineFormFactory = new TotalLineFormFactory<>(this, getOrder(), $.getPositionKeys());
		}
		return totalLineFormFactory;
	}

	/**
	 * Shows the positions again, after positions were added or removed.
	 */
	public void updatePositions() {
		if (positionsFormElement != null && getOrder() != null) {
			positionsFormElement.clearFormCache();
			positionsFormElement.setValueAndFireChange(getOrder().positions);
		}
	}

	public void updateTotals() {
		if (totalLinesFormElement != null && getOrder() != null) {
			totalLinesFormElement.setValue(getOrder().getTotalLines());
		}
	}

	public void updateReductions() {
		if (reductionLinesFormElement != null && getOrder() != null) {
			// no clearFormCache: the table redraws only when it finds a row gone or new
			reductionLinesFormElement.setValue(getOrder().getReductionLines());
		}
	}
}
