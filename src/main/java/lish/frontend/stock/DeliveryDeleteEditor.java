/*
 * Offered only for open deliveries. createObject clones the selected delivery and reads the other
 * open deliveries of its sale; the form then offers to move the positions into one of them or to
 * reduce the sale. Validate checks that choice, and save hands only ids to
 * DeliveryDeleteTransaction, which moves or reduces, saves the changed order through
 * SaveOrderTransaction and removes the delivery with its positions.
 */
package lish.frontend.stock;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.util.ObjectGraph;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Selection;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

/**
 * Deletes an open delivery. Its positions are added to another open delivery of the same sale
 * or taken off the sale (DeliveryDeleteAction).
 */
public class DeliveryDeleteEditor extends AbstractOrderEditor<Delivery, DeliveryPosition> {

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("DeliveryDeleteEditor.title"), getObject().number);
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz == Delivery.class && status == OrderStatus.open;
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = CloneHelper.clone(getSelectedOrder());
		// The query also finds this delivery itself; copying into an ArrayList allows removing it
		// below.
		delivery.otherOpenDeliveries = new ArrayList<>(Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open))));
		// Integer ids are compared with equals, not ==.
		delivery.otherOpenDeliveries.removeIf(d -> d.id.equals(delivery.id));
		delivery.hasOtherOpenDeliveries = !delivery.otherOpenDeliveries.isEmpty();
		// Example: a sale with open deliveries 5 (this one) and 7 leaves the list [7]; the action
		// is preset to addToOtherDelivery with 7 selected. With no others the action is
		// reduceSale.
		if (delivery.hasOtherOpenDeliveries) {
			delivery.deleteAction = Delivery.DeliveryDeleteAction.addToOtherDelivery;
			delivery.otherDeliverySelection = new Selection<>(delivery.otherOpenDeliveries.get(0), delivery.otherOpenDeliveries);
		} else {
			delivery.deleteAction = Delivery.DeliveryDeleteAction.reduceSale;
		}
		// The other deliveries are read here, so their back references are cut too.
		return ObjectGraph.detach(delivery);
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(Form.EDITABLE, 2);
		// Without another open delivery the positions can only be taken off the sale.
		List<Delivery.DeliveryDeleteAction> actions = getObject().hasOtherOpenDeliveries ? Arrays.asList(Delivery.DeliveryDeleteAction.values()) : List.of(Delivery.DeliveryDeleteAction.reduceSale);
		// Required choice without an empty entry.
		form.line(Form.notEmpty(new ComboBoxFormElement<>(Delivery.$.deleteAction, actions, ComboBoxFormElement.NO_NULL_STRING)));
		if (getObject().hasOtherOpenDeliveries) {
			form.line(Delivery.$.otherDeliverySelection);
			// The form reevaluates the delivery selection whenever the action changes.
			form.addDependency(Delivery.$.deleteAction, Delivery.$.otherDeliverySelection);
		}
		return form;
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.deleteAction);
		// A target delivery is needed only when the positions are added to another delivery.
		if (delivery.deleteActionAddToOtherDelivery() && (delivery.otherDeliverySelection == null || delivery.otherDeliverySelection.selectedValue == null)) {
			validationMessages.add(Validation.createEmptyValidationMessage(Delivery.$.otherDeliverySelection));
		}
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// For reduceSale no other id is passed, which makes the transaction reduce the sale
		// instead.
		Integer otherDeliveryId = delivery.deleteActionAddToOtherDelivery() ? delivery.otherDeliverySelection.selectedValue.id : null;
		return Backend.execute(new DeliveryDeleteTransaction(delivery.id, otherDeliveryId));
	}

	/**
	 * With otherDeliveryId the positions are added to that delivery (to the position of the same
	 * sale position if there is one), otherwise the sale positions are reduced. Returns the other
	 * delivery, or the deleted one.
	 */
	public record DeliveryDeleteTransaction(Integer deliveryId, Integer otherDeliveryId) implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;

		@Override
		public Delivery execute() {
			// The delivery is read fresh by id; the edited copy only supplied the ids.
			Delivery delivery = read(Delivery.class, deliveryId);
			Delivery result = delivery;
			if (otherDeliveryId != null) {
				Delivery other = read(Delivery.class, otherDeliveryId);
				// A new list lets positions be appended to the other delivery.
				other.positions = new ArrayList<>(other.positions);
				for (DeliveryPosition position : delivery.positions) {
					// Positions match by sale position id. Example: this delivery has 3 of sale
					// position 11 and the other 2, so the other gets 5; a position for sale
					// position 12 it lacks is cloned over.
					DeliveryPosition target = other.positions.stream().filter(p -> p.salePosition.id.equals(position.salePosition.id)).findFirst().orElse(null);
					if (target != null) {
						target.qty = target.qty.add(position.qty);
					} else {
						DeliveryPosition added = CloneHelper.clone(position);
						// Without an id the clone is stored as a new position, now belonging to
						// the other delivery.
						added.id = null;
						added.delivery = other;
						other.positions.add(added);
					}
				}
				// The saved other delivery is what the transaction returns.
				result = new SaveOrderTransaction<>(other).execute();
			} else {
				Sale sale = read(Sale.class, delivery.sale.id);
				for (DeliveryPosition position : delivery.positions) {
					// Every sale position with a matching id loses the delivered quantity, e.g. 10
					// ordered minus 4 leaves 6.
					for (SalePosition salePosition : sale.positions) {
						if (salePosition.id.equals(position.salePosition.id)) {
							salePosition.qty = salePosition.qty.subtract(position.qty);
						}
					}
				}
				new SaveOrderTransaction<>(sale).execute();
			}
			// The position list is emptied first, then the positions go, then the delivery.
			delivery.positions = new ArrayList<>();
			update(delivery);
			delete(DeliveryPosition.class, By.field(DeliveryPosition.$.delivery, delivery));
			// The delivery row itself goes last; result is the other delivery, or the deleted one
			// as read at the start.
			repository().delete(delivery);
			return result;
		}
	}
}
