/*
 * Shows invoices in the order table with the due date ahead of the person columns and the open
 * value after the other additional columns, and offers two creation actions followed by a
 * separator.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.Collection;

import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.action.ActionGroup;

public class InvoiceTablePage extends OrderTablePage<Invoice, InvoicePosition> {

	public InvoiceTablePage() {
		super(Invoice.$);
	}

	@Override
	protected Collection<Object> createPersonColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.add(OrderView.$.dueDate);
		columns.addAll(super.createPersonColumns());		
		return columns;
	}
	
	@Override
	protected Collection<Object> getAdditionalColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.addAll(super.getAdditionalColumns());		
		columns.add(OrderView.$.getValueOpen());
		return columns;
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		// Without a selected sale or delivery the sale InvoiceCreator makes a free invoice; the
		// receipt creator comes from the finance package.
		actions.add(new InvoiceCreator());
		actions.add(new lish.frontend.finance.InvoiceCreator.ReceiptCreator());
		// The separator sets these two actions apart from whatever is added to the group
		// afterwards.
		actions.addSeparator();
	}
}
