package lish.frontend.purchase;

import java.util.List;

import lish.frontend.order.OrderPage;
import lish.model.order.OrderView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;

/**
 * The page of an intake with its related orders (bill, purchase, other intakes of the purchase).
 */
public class IntakePage extends OrderPage<Intake, IntakePosition> {

	public IntakePage(Intake intake, List<OrderView> allOrders) {
		super(intake, allOrders);
	}
}
