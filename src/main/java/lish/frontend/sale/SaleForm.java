/*
 * Builds the editable header of a sale: customer with a new-person action, status, number and
 * date; delivery and invoice address, email and reference; and, for every sale type but project,
 * payment type with an account choice. Choosing a customer sets the email and renders the
 * customer's address into the invoice address. For direct sales setObject first runs the given
 * callback, and each editable position gets an extra line to choose the stock, recomputed when its
 * article changes.
 */
package lish.frontend.sale;

import java.util.List;

import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.model.ViewUtils;

/**
 * Form of a sale: customer, addresses, dates, status, payment, positions and total lines. Direct
 * sales choose per position the stock (and charge) the article is taken from.
 */
public class SaleForm extends OrderForm<Sale, SalePosition> {

	private final boolean isNew;
	private final Sale.SaleType saleType;
	private final Sale.SaleStatus status;
	/**
	 * May be null; then setObject runs nothing before showing the sale.
	 */
	private final Runnable updateQtyAvailable;
	private OrderAddressFormElement invAddressFormElement;

	public SaleForm(boolean isNew, Sale.SaleType saleType, Sale.SaleStatus status, Runnable updateQtyAvailable) {
		super(Sale.$, true);
		this.isNew = isNew;
		this.saleType = saleType;
		this.status = status;
		this.updateQtyAvailable = updateQtyAvailable;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), (PersonView person) -> personChanged(person));
		// The customer is not wrapped in notEmpty here, unlike in PurchaseForm.
		b.add(personFormElement, 3);
		b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));
		// Email follows the chosen customer and is cleared when the customer is removed.
		addDependency($.getPerson(), (PersonView person, Sale sale) -> person != null ? person.getEmail() : null, $.email);
		b.add("", 2);
		b.add(statusElement(), 2);
		b.add(isNew ? "" : readonly($.number), 2);
		b.add($.date, 2);
		line(b.toArray());

		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		b.add(addressFormElement, 4);
		invAddressFormElement = new OrderAddressFormElement($.invAddress);
		b.add(invAddressFormElement, 4);
		b.add($.email, 2);
		b.add($.yourReference, 2);
		line(b.toArray());

		// Project sales get no payment line, so paymentType and account are not shown for them.
		if (saleType != Sale.SaleType.project) {
			b = new FormElementList();
			b.add($.paymentType, 3);
			b.add(new SelectionFormElement<>($.account), 3);
			b.add("", 6);
			line(b.toArray());
			// A new payment type replaces the account selection with Sale.getAccountSelection for
			// that type.
			addDependency($.paymentType, (Person.PaymentType paymentType, Sale sale) -> Sale.getAccountSelection(paymentType), $.account);
		}
	}

	@Override
	public void setObject(Sale sale) {
		// The callback runs before super.setObject, so whatever it updates is in place when the
		// form receives the sale; other sale types skip it.
		if (saleType == Sale.SaleType.direct && updateQtyAvailable != null) {
			updateQtyAvailable.run();
		}
		super.setObject(sale);
	}

	@Override
	protected Object statusElement() {
		// Closed or cancelled sales show their status read only; any other status can be set to
		// draft or open, with no empty entry.
		if (status == Sale.SaleStatus.closed || status == Sale.SaleStatus.cancelled) {
			return readonly($.status);
		}
		return new ComboBoxFormElement<>($.status, List.of(Sale.SaleStatus.draft, Sale.SaleStatus.open), ComboBoxFormElement.NO_NULL_STRING);
	}

	@Override
	protected void personChanged(PersonView personView) {
		super.personChanged(personView);
		// A null person leaves the invoice address as it is; otherwise the full Person behind the
		// view is rendered into the invoice address and the change is fired so dependents update.
		if (personView != null) {
			Person person = ViewUtils.viewed(personView);
			if (person != null) {
				invAddressFormElement.setValueAndFireChange(person.address.render());
			}
		}
	}

	@Override
	protected PositionFormFactory<Sale, SalePosition> createPositionFormFactory() {
		return new PositionFormFactory<>(this, SalePosition.$, showPositionOptions()) {
			@Override
			protected void addAdditionalLines(Form<SalePosition> form, SalePosition position, boolean editable) {
				if (editable && saleType == Sale.SaleType.direct) {
					SelectionFormElement<?> stock = new SelectionFormElement<>(SalePosition.$.stockQtySelection);
					// The same stock element fills three consecutive cells, with empty cells
					// before and after it.
					form.line("", "", stock, stock, stock, "", "", "", "", "", "", "");
					// the updater gets a copy of the position as it was before the article changed
					form.addDependency(SalePosition.$.article, (Position.PositionArticle article, SalePosition p) -> {
						// The new article is set on the copy so updateQtyAvailable works on it;
						// the selection it leaves on the copy becomes the field's new value.
						p.article = article;
						OrderEditor.updateQtyAvailable(p);
						return p.stockQtySelection;
					}, SalePosition.$.stockQtySelection);
				}
			}
		};
	}

	@Override
	protected boolean showPositionOptions() {
		return true;
	}

	@Override
	protected boolean totalLinesEditable() {
		return true;
	}
}
