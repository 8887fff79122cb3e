/*
 * Builds the editable header of a purchase in three lines: supplier with a new-person action,
 * status, number and date; delivery address, references and email; target stock and the supplier
 * dates. The isNew flag and the status given to the constructor decide whether the status can be
 * chosen and whether the number shows. Position options and editable total lines are switched on
 * for the parts OrderForm adds.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.model.admin.Settings;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.element.ComboBoxFormElement;

/**
 * Form of a purchase: supplier, references, dates, stock, status, positions and total lines.
 */
public class PurchaseForm extends OrderForm<Purchase, PurchasePosition> {

	private final boolean isNew;
	private final Purchase.PurchaseStatus status;

	public PurchaseForm(boolean isNew, Purchase.PurchaseStatus status) {
		super(Purchase.$, true);
		this.isNew = isNew;
		this.status = status;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), (PersonView person) -> personChanged(person));
		// The supplier must be given; choosing one calls personChanged, and the dependency below
		// copies the person's email into the purchase email, or clears it when the person is
		// removed.
		b.add(notEmpty(personFormElement), 3);
		b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));
		addDependency($.getPerson(), (PersonView person, Purchase purchase) -> person != null ? person.getEmail() : null, $.email);
		b.add("", 2);
		b.add(statusElement(), 2);
		// A new purchase has no number yet, so an empty cell of width 2 keeps the later cells in
		// their columns.
		b.add(isNew ? "" : readonly($.number), 2);
		b.add($.date, 2);
		line(b.toArray());

		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		b.add(addressFormElement, 4);
		b.add($.yourReference, 2);
		b.add($.ourReference, 2);
		b.add($.purchaseReference, 2);
		b.add($.email, 2);
		line(b.toArray());

		b = new FormElementList();
		// Only active stocks of type stock are offered as target, read once when the header is
		// built.
		List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock);
		b.add(new ComboBoxFormElement<>($.toStock, stocks), 3);
		b.add("", 5);
		b.add($.dateSentSupplier, 2);
		b.add($.dateProposedDelivery, 2);
		line(b.toArray());
	}

	@Override
	protected Object statusElement() {
		// a new purchase may take the proposed status or the other one, unless it must start as draft
		boolean choosable = isNew ? Settings.get().purchaseCreateStatus != Settings.CreateStatus.startDraft : status == Purchase.PurchaseStatus.draft;
		// Example: a new purchase with purchaseCreateStatus startDraft gets a read-only status,
		// while an existing purchase in draft may switch between draft and open, with no empty
		// entry.
		if (choosable) {
			return new ComboBoxFormElement<>($.status, List.of(Purchase.PurchaseStatus.draft, Purchase.PurchaseStatus.open), ComboBoxFormElement.NO_NULL_STRING);
		}
		return readonly($.status);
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
