/*
 * Table page of bills, either for all persons or for one person. The person columns start with the
 * due date, the open value is appended to the inherited columns, and the new action opens
 * BillCreator for a bill without a purchase.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.action.ActionGroup;

public class BillTablePage extends OrderTablePage<Bill, BillPosition> {
	
	public BillTablePage() {
		super(Bill.$);
	}

	public BillTablePage(Person person) {
		super(Bill.$, person);
	}

	@Override
	protected Collection<Object> createPersonColumns() {
		return List.of(OrderView.$.dueDate, OrderView.$.getNames(), OrderView.$.getZipCity());
	}
	
	@Override
	protected Collection<Object> getAdditionalColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.addAll(super.getAdditionalColumns());
		// Appended after the inherited columns, so the open amount is the last column.
		columns.add(OrderView.$.getValueOpen());
		return columns;
	}
	
	@Override
	public void addNewOrderAction(ActionGroup actions) {
		actions.add(new BillCreator(false));
	}

}
