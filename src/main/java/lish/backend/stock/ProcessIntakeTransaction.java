package lish.backend.stock;

import java.util.HashSet;
import java.util.Set;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.order.UpdatePurchaseIntakeStatusTransaction;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;

import org.minimalj.transaction.Transaction;

/**
 * Closes a post-processed intake: saves it closed, books each position into the intake's stock
 * and updates the purchase's intake status.
 */
public record ProcessIntakeTransaction(Intake intake) implements Transaction<Intake> {
	private static final long serialVersionUID = 1L;

	@Override
	public Intake execute() {
		intake.status = Intake.IntakeStatus.closed;
		// Rows split by serial number share the id of their origin; only the first keeps it, the
		// others (like rows added in the editor) are stored as new positions.
		Set<Object> ids = new HashSet<>();
		intake.positions.stream().filter(p -> p.id != null && !ids.add(p.id)).forEach(p -> p.id = null);

		Intake savedIntake = new SaveOrderTransaction<>(intake).execute();

		for (IntakePosition intakePosition : savedIntake.positions) {
			intakePosition.createStockTrxTransaction(savedIntake.toStock).execute();
		}

		new UpdatePurchaseIntakeStatusTransaction(savedIntake.purchase).execute();
		return savedIntake;
	}
}
