/*
 * Offered for deliveries in processing or closed. The form shows customer and date read only and
 * asks for the storno action, preset to redoDelivery; save passes only the delivery id and the
 * action to DeliveryStornoTransaction. That transaction books the counter movements, resets
 * matching returned sale positions, sets the delivery status and changes and saves the sale where
 * the action or a reset return needs it.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.RelatedStockTrxLoader;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

/**
 * Reverses the stock movements of a processed (picked or closed) delivery, each by a movement
 * with negated quantities, and then does the chosen DeliveryStornoAction.
 */
public class DeliveryStornoCreator extends AbstractOrderEditor<Delivery, DeliveryPosition> {

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("DeliveryStornoCreator.title"), getObject().number);
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz == Delivery.class && (status == OrderStatus.processing || status == OrderStatus.closed);
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = CloneHelper.clone(getSelectedOrder());
		// Preset so the required action field starts filled.
		delivery.stornoAction = Delivery.DeliveryStornoAction.redoDelivery;
		return delivery;
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(Form.EDITABLE, 2);
		form.line(Form.readonly(Delivery.$.sale.customer), Form.readonly(Delivery.$.date));
		form.line(Form.notEmpty(Delivery.$.stornoAction));
		return form;
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.stornoAction);
	}

	@Override
	protected Delivery save(Delivery delivery) {
		return Backend.execute(new DeliveryStornoTransaction(delivery.id, delivery.stornoAction));
	}

	/**
	 * redoDelivery: the delivery is open again. closeSale and cancelSale: the delivery is cancelled
	 * and the sale closed or cancelled. reduceSale: the delivery is cancelled and the sale
	 * positions lose the delivered quantities.
	 */
	public record DeliveryStornoTransaction(Integer deliveryId, Delivery.DeliveryStornoAction stornoAction) implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;

		@Override
		public Delivery execute() {
			// Delivery and sale are read fresh; the sale is changed in memory and saved only at
			// the end.
			Delivery delivery = read(Delivery.class, deliveryId);
			Sale sale = read(Sale.class, delivery.sale.id);
			boolean returned = false;
			// Each movement linked to the delivery gets a new movement of the same type, stocks,
			// articles, charge and order position.
			for (StockTrx stockTrx : RelatedStockTrxLoader.findStockTrxs(this, delivery)) {
				StockTrxTransaction storno = new StockTrxTransaction();
				storno.type = stockTrx.type;
				storno.fromStock = stockTrx.fromStock;
				storno.fromArticle = stockTrx.fromArticle;
				// Null quantities stay null. Example: fromQty 3 and toQty 3 become -3, which
				// undoes the original movement's effect on both stocks.
				storno.fromQty = stockTrx.fromQty != null ? stockTrx.fromQty.negate() : null;
				storno.toStock = stockTrx.toStock;
				storno.toArticle = stockTrx.toArticle;
				storno.toQty = stockTrx.toQty != null ? stockTrx.toQty.negate() : null;
				storno.articleCharge = stockTrx.articleCharge;
				storno.orderPosition = stockTrx.orderPosition;
				storno.execute();
				// the return is undone on the sale too: its returned position (ReturnTransaction) loses the quantity
				if (stockTrx.type == StockTrxType.returned) {
					// Matches a returned-article position whose quantity is the negated toQty for
					// the same article, e.g. qty -2 for toQty 2; only the first match is zeroed,
					// and returned is set even when none matches.
					sale.positions.stream().filter(p -> p.type == Position.PositionType.articleReturned && p.qty.negate().compareTo(stockTrx.toQty) == 0 && EqualsHelper.equalsById(p.article, stockTrx.toArticle))
							.findFirst().ifPresent(p -> p.qty = BigDecimal.ZERO);
					returned = true;
				}
			}

			// Redo clears user and picking stock, the fields PickingTransaction sets, so the
			// delivery can be picked again.
			if (stornoAction == Delivery.DeliveryStornoAction.redoDelivery) {
				delivery.status = Delivery.DeliveryStatus.open;
				delivery.user = null;
				delivery.pickingStock = null;
			} else {
				delivery.status = Delivery.DeliveryStatus.cancelled;
			}
			// The delivery is stored before the sale is touched.
			update(delivery);

			if (stornoAction != Delivery.DeliveryStornoAction.redoDelivery) {
				if (stornoAction == Delivery.DeliveryStornoAction.closeSale) {
					sale.status = Sale.SaleStatus.closed;
				} else if (stornoAction == Delivery.DeliveryStornoAction.cancelSale) {
					sale.status = Sale.SaleStatus.cancelled;
				} else {
					// reduceSale: every sale position with a matching id loses the delivery
					// position's quantity.
					for (DeliveryPosition deliveryPosition : delivery.positions) {
						for (SalePosition salePosition : sale.positions) {
							if (salePosition.id.equals(deliveryPosition.salePosition.id)) {
								salePosition.qty = salePosition.qty.subtract(deliveryPosition.qty);
							}
						}
					}
				}
			}
			// The sale is saved for every action but redoDelivery, and for a redo only when a
			// returned position was reset.
			if (stornoAction != Delivery.DeliveryStornoAction.redoDelivery || returned) {
				new SaveOrderTransaction<>(sale).execute();
			}
			// The delivery is read again so the caller sees the stored state.
			return read(Delivery.class, deliveryId);
		}
	}
}
