/*
 * Editing form for bills. Without a purchase, a required person chooser is shown, together with a
 * new-person action; choosing a person fills the email. With a purchase, the person is shown
 * read-only. The status offers only open and paid, with no empty choice. After the totals, an
 * account group lists the liquid accounts, and both the position options and the total lines are
 * editable.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.finance.Account;
import lish.model.order.OrderStatus;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class BillForm extends OrderForm<Bill, BillPosition> {
	/**
	 * Must match the editor's flag, because BillCreator requires a person only when it is false.
	 */
	private final boolean basedOnPurchase;

	public BillForm(boolean basedOnPurchase) {
		super(Bill.$, true);
		this.basedOnPurchase = basedOnPurchase;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		if (!basedOnPurchase) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), (PersonView person) -> personChanged(person));
			b.add(Form.notEmpty(personFormElement), 3);
			b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));
			// Copies the chosen person's email into the bill, and clears it when the person is
			// removed.
			addDependency($.getPerson(), (PersonView person, Bill bill) -> person != null ? person.getEmail() : null, $.email);
		} else {
			b.add(new TextFormElement($.getPerson()), 4);
		}
		ComboBoxFormElement<OrderStatus> status = new ComboBoxFormElement<>($.getOrderStatus(), List.of(OrderStatus.open, OrderStatus.paid), ComboBoxFormElement.NO_NULL_STRING);
		// Five empty cells push the due date, the date and the status to the right end of the
		// line.
		b.add("", "", "", "", "", $.dueDate, $.date, status);
		line(b.toArray());
		
		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		b.add(addressFormElement, 4);
		
		b.add("", 8);
		line(b.toArray());
	}
	
	@Override
	protected void buildGroupSubject() {
		group("subject");
		StringFormElement noteFormElement = new StringFormElement($.note, 2);
		LisheaneFrontend.setCssClass(noteFormElement.getComponent(), "smallTextarea");
		line($.ourReference, $.yourReference, "", "", noteFormElement, noteFormElement);
	}
	
	@Override
	protected void buildTotals() {
		super.buildTotals();
		group("account");
		// The same liquid account list from which BillCreator presets the bill's account; with no
		// empty choice, that preset fills the field.
		line("", "", new ComboBoxFormElement<>($.account, Account.get().liquide(), ComboBoxFormElement.NO_NULL_STRING));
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
