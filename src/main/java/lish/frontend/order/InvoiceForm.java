package lish.frontend.order;

import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

/**
 * Form of a new invoice. Based on a sale or a delivery the customer is fixed and positions can
 * only be changed, not added; a free invoice (type null) chooses its customer and positions.
 */
public class InvoiceForm extends OrderForm<Invoice, InvoicePosition> {

	public static enum NewInvoiceType {
		sale, delivery;
	}

	private final NewInvoiceType newInvoiceType;

	/**
	 * @param newInvoiceType null for a free invoice
	 */
	public InvoiceForm(NewInvoiceType newInvoiceType) {
		super(Invoice.$, true);
		this.newInvoiceType = newInvoiceType;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		if (newInvoiceType == null) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), (PersonView person) -> personChanged(person));
			b.add(notEmpty(personFormElement), 3);
			b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));
			addDependency($.getPerson(), (PersonView person, Invoice invoice) -> person != null ? person.getEmail() : null, $.email);
		} else {
			b.add(readonly($.getPerson()), 4);
		}
		b.add("", 2);
		b.add(readonly($.getOrderStatus()), 2);
		b.add($.dueDate, 2);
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

	@Override
	protected boolean showPositionOptions() {
		return newInvoiceType == null;
	}

	@Override
	protected boolean totalLinesEditable() {
		return true;
	}
}
