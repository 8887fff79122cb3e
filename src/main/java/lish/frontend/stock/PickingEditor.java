/*
 * Offered for open or processing deliveries. createObject clones the delivery, sets its quantities
 * and parts from its stock movements, prepares a stock selection for each position and loads the
 * active picking stocks. The form lists each position with ordered, picked and selected quantity;
 * validate checks the picking stock and each position's stock choice; save passes the delivery and
 * the logged-in user to PickingTransaction.
 */
package lish.frontend.stock;

import java.text.MessageFormat;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.admin.User;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

/**
 * The user picks quantities of an open or processing delivery from a stock into a picking stock.
 * The delivery then is processing, with this user and picking stock. The picked quantities are
 * picking movements that Delivery.findStockTrxs counts.
 */
public class PickingEditor extends AbstractOrderEditor<Delivery, DeliveryPosition> {

	/**
	 * Filled in createObject and read by createForm, so createObject must run before the form is
	 * built.
	 */
	private List<Stock.StockRef> pickingStocks;


	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("PickingEditor.title"), getObject().number);
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz == Delivery.class && (status == OrderStatus.open || status == OrderStatus.processing);
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = CloneHelper.clone(getSelectedOrder());
		// selectedQty is what is still to pick.
		delivery.findStockTrxs();
		delivery.updateBundleAndParts();
		// A position's own stock is preferred; otherwise the delivery's fromStock is the default
		// for its selection.
		delivery.positions.forEach(p -> ProcessDeliveryEditor.prepareStockSelection(p, p.stock != null ? p.stock : delivery.fromStock));
		pickingStocks = Stock.StockRef.getActives(Stock.StockType.picking);
		// Exactly one picking stock is preset; with none or several the user chooses.
		if (delivery.pickingStock == null && pickingStocks.size() == 1) {
			delivery.pickingStock = pickingStocks.get(0);
		}
		return delivery;
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(Form.EDITABLE, 8);
		form.line(Form.readonly(Delivery.$.sale.customer), Form.readonly(Delivery.$.date));
		// With one stock there is no empty entry; otherwise an empty entry lets the field stay
		// empty, which validate then reports.
		form.line(new ComboBoxFormElement<>(Delivery.$.pickingStock, pickingStocks, pickingStocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : ""));
		form.line(new TableFormElement<DeliveryPosition>(Delivery.$.positions, (position, row, editable) -> {
			Form<DeliveryPosition> rowForm = new Form<>(editable, 8);
			// Only the first row shows captions, so the table reads as one header row.
			rowForm.setIgnoreCaption(row > 0);
			// Positions without a stock selection show selectedQty read only and no stock choice.
			boolean pickable = position.stockQtySelection != null;
			rowForm.line(new TextFormElement(DeliveryPosition.$.salePosition.getPositionText(), 3), Form.readonly(DeliveryPosition.$.qty), Form.readonly(DeliveryPosition.$.pickedQty),
					pickable ? DeliveryPosition.$.selectedQty : Form.readonly(DeliveryPosition.$.selectedQty), pickable ? DeliveryPosition.$.stockQtySelection : "", "");
			return rowForm;
		}, true));
		return form;
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.pickingStock);
		for (int index = 0; index < delivery.positions.size(); index++) {
			// The index lets each message point to its row.
			ProcessDeliveryEditor.validateStock(delivery.positions.get(index), index, validationMessages);
		}
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// The user is taken in the frontend and passed into the backend transaction.
		return Backend.execute(new PickingTransaction(delivery, LisheaneAuthentication.getUser()));
	}

	/**
	 * One picking movement per position with a picked quantity and a chosen stock, from that stock
	 * into the picking stock. The delivery becomes processing with the user and picking stock.
	 */
	public record PickingTransaction(Delivery delivery, User user) implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;

		@Override
		public Delivery execute() {
			for (DeliveryPosition position : delivery.positions) {
				// Positions with a null, zero or negative quantity or without a chosen stock are
				// skipped, e.g. selectedQty 0 books nothing.
				if (position.selectedQty != null && position.selectedQty.signum() > 0 && position.stockQtySelection != null && position.stockQtySelection.selectedValue != null) {
					StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
					stockTrxTransaction.type = StockTrxType.picking;
					// The chosen stock and its charge are the source; the sale position's article
					// goes out and comes in.
					stockTrxTransaction.fromStock = position.stockQtySelection.selectedValue.stock;
					stockTrxTransaction.fromArticle = position.salePosition.article;
					stockTrxTransaction.fromQty = position.selectedQty;
					stockTrxTransaction.toStock = delivery.pickingStock;
					stockTrxTransaction.toArticle = position.salePosition.article;
					stockTrxTransaction.toQty = position.selectedQty;
					stockTrxTransaction.articleCharge = position.stockQtySelection.selectedValue.articleCharge;
					// Links the movement to this delivery position.
					stockTrxTransaction.orderPosition = position.id;
					stockTrxTransaction.execute();
				}
			}
			// Only status, user and picking stock are taken from the form; the rest comes from the
			// stored delivery.
			Delivery stored = read(Delivery.class, delivery.id);
			stored.status = Delivery.DeliveryStatus.processing;
			stored.user = user;
			stored.pickingStock = delivery.pickingStock;
			update(stored);
			return read(Delivery.class, delivery.id);
		}
	}
}
