/*
 * Recomputes a purchase's status from its intakes. Only the quantities of closed intakes count as
 * received, and intakes that are still open only keep the status from becoming closed.
 */
package lish.backend.order;

import java.math.BigDecimal;
import java.util.List;

import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Sets the purchase's status from its intakes: closed when all intakes are closed and every
 * purchase position that goes through an intake is received completely, partly when some intake
 * is closed. Returns the updated purchase.
 */
public record UpdatePurchaseIntakeStatusTransaction(Purchase purchase) implements Transaction<Purchase> {
	private static final long serialVersionUID = 1L;

	@Override
	public Purchase execute() {
		// Works on the stored purchase, so positions and status are current and the passed object
		// stays untouched.
		Purchase purchase = read(Purchase.class, this.purchase.id);
		List<Intake> intakes = find(Intake.class, By.field(Intake.$.purchase, purchase));
		List<Intake> closedIntakes = intakes.stream().filter(i -> i.status == Intake.IntakeStatus.closed).toList();
		// Without a closed intake, or for a cancelled purchase, nothing is changed and the stored
		// purchase is returned.
		if (closedIntakes.isEmpty() || purchase.status == Purchase.PurchaseStatus.cancelled) {
			return purchase;
		}
		// Any intake that is not closed already rules out the status closed.
		boolean allReceived = closedIntakes.size() == intakes.size();
		for (PurchasePosition purchasePosition : purchase.positions) {
			boolean inIntake = false;
			BigDecimal received = BigDecimal.ZERO;
			for (Intake intake : intakes) {
				for (IntakePosition intakePosition : intake.positions) {
					// Intake positions are matched to purchase positions by id; positions with no
					// purchase position are ignored.
					if (intakePosition.purchasePosition != null && purchasePosition.id.equals(intakePosition.purchasePosition.id)) {
						inIntake = true;
						if (intake.status == Intake.IntakeStatus.closed && intakePosition.qty != null) {
							received = received.add(intakePosition.qty);
						}
					}
				}
			}
			// A position that appears in no intake does not block closing. Example: ordered 10,
			// closed intakes with 4 and 6 give 10, not less, so it counts as received; 4 and 5
			// give 9 and the status becomes partly.
			if (inIntake && purchasePosition.qty != null && received.compareTo(purchasePosition.qty) < 0) {
				allReceived = false;
			}
		}
		purchase.status = allReceived ? Purchase.PurchaseStatus.closed : Purchase.PurchaseStatus.partly;
		update(purchase);
		// Read again so the caller gets the stored state after the update.
		return read(Purchase.class, purchase.id);
	}
}
