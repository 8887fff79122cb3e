/*
 * Lets the user take goods of a closed delivery back. createObject clones the selected delivery,
 * sets every position's return quantity to zero and proposes a stock from the active stocks. The
 * row form offers quantity and stock, and validate checks both. save hands the edited copy to
 * ReturnTransaction on the backend. That transaction adds one negative returned sale position per
 * non-zero quantity, books a returned stock movement where a stock is set, and saves the sale once
 * at the end.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

/**
 * Goods of a closed delivery come back: per position the returned quantity and the stock it goes
 * back to. The sale gets a returned position (articleReturned, negative quantity) and the goods
 * are booked back into the stock.
 */
public class ReturnCreator extends AbstractOrderEditor<Delivery, DeliveryPosition> {

	/**
	 * Filled by createObject and used as the combo box choices in createForm, so it is null until
	 * createObject has run.
	 */
	private List<Stock.StockRef> stocks;


	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("ReturnCreator.title"), getObject().number);
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Only a closed delivery has goods out that can come back.
		return clazz == Delivery.class && status == OrderStatus.closed;
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = CloneHelper.clone(getSelectedOrder());
		stocks = Stock.StockRef.getActives(Stock.StockType.stock);
		for (DeliveryPosition position : delivery.positions) {
			// Starting at zero means untouched rows are skipped by ReturnTransaction.
			position.selectedQty = BigDecimal.ZERO;
			// Goods go back where they came from, or into the only stock (not into a picking stock).
			if (stocks.stream().noneMatch(stock -> EqualsHelper.equalsById(stock, position.stock))) {
				// With no stock or several stocks the field is left empty, and validate then asks
				// for one. Example: with only stock A active, a position delivered from a picking
				// stock P gets A.
				position.stock = stocks.size() == 1 ? stocks.get(0) : null;
			}
		}
		return delivery;
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(Form.EDITABLE, 8);
		form.line(Form.readonly(Delivery.$.sale.customer), Form.readonly(Delivery.$.date));
		form.line(new TableFormElement<DeliveryPosition>(Delivery.$.positions, (position, row, editable) -> {
			Form<DeliveryPosition> rowForm = new Form<>(editable, 8);
			rowForm.setIgnoreCaption(row > 0);
			rowForm.line(new TextFormElement(DeliveryPosition.$.salePosition.getPositionText(), 4), Form.readonly(DeliveryPosition.$.qty), DeliveryPosition.$.selectedQty,
					new ComboBoxFormElement<>(DeliveryPosition.$.stock, stocks), "");
			return rowForm;
		}, true));
		return form;
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		for (int index = 0; index < delivery.positions.size(); index++) {
			DeliveryPosition p = delivery.positions.get(index);
			// Allows 0 ≤ selectedQty ≤ qty. With qty 3, selected 4 or −1 fails, and any selected
			// quantity fails when qty is null; a null selectedQty passes.
			if (p.selectedQty != null && (p.selectedQty.signum() < 0 || p.qty == null || p.selectedQty.compareTo(p.qty) > 0)) {
				validationMessages.add(new ValidationMessage(positionProperty(index, DeliveryPosition.$.selectedQty), "Rücknahme höchstens der gelieferten Menge"));
			}
			// A stock is required only for a non-zero return of a stockable article; other
			// positions may stay without stock and then get no stock booking.
			if (p.selectedQty != null && p.selectedQty.signum() != 0 && p.stock == null && p.salePosition.article != null && p.salePosition.article.getArticle().articleBase.stockable()) {
				validationMessages.add(new ValidationMessage(positionProperty(index, DeliveryPosition.$.stock), Validation.createEmptyValidationMessage(DeliveryPosition.$.stock).getFormattedText()));
			}
		}
	}

	/**
	 * Builds the path positions[index].key, so the message is shown at that row's cell;
	 * ProcessDeliveryEditor.validateStock uses it too.
	 */
	static ChainedProperty positionProperty(int index, Object key) {
		return new ChainedProperty(Keys.getProperty(Delivery.$.positions), new ChainedProperty(new Validator.IndexProperty(index), Keys.getProperty(key)));
	}

	@Override
	protected Delivery save(Delivery delivery) {
		return Backend.execute(new ReturnTransaction(delivery));
	}

	public record ReturnTransaction(Delivery delivery) implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;

		@Override
		public Delivery execute() {
			// The sale is read fresh on the backend, not taken from the delivery's copy.
			Sale sale = read(Sale.class, delivery.sale.id);
			sale.positions = new ArrayList<>(sale.positions);
			boolean returned = false;
			for (DeliveryPosition position : delivery.positions) {
				if (position.selectedQty == null || position.selectedQty.signum() == 0) {
					continue;
				}
				SalePosition returnedPosition = new SalePosition();
				returnedPosition.copy(position.salePosition);
				returnedPosition.type = Position.PositionType.articleReturned;
				// Returning 2 of 5 delivered adds a copy of the sale position with qty −2 and type
				// articleReturned.
				returnedPosition.qty = position.selectedQty.negate();
				returnedPosition.sale = sale;
				sale.positions.add(returnedPosition);
				returned = true;

				// The movement goes into the stock (toStock, positive toQty), tied to the delivery
				// position's id.
				if (position.stock != null) {
					StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
					stockTrxTransaction.type = StockTrxType.returned;
					stockTrxTransaction.toStock = position.stock;
					stockTrxTransaction.toArticle = position.salePosition.article;
					stockTrxTransaction.toQty = position.selectedQty;
					stockTrxTransaction.articleCharge = position.articleCharge;
					stockTrxTransaction.orderPosition = position.id;
					stockTrxTransaction.execute();
				}
			}
			// The sale is saved once after all positions, and not at all when nothing was
			// returned.
			if (returned) {
				// Saving computes the sale's value again, now reduced by the returned positions.
				new SaveOrderTransaction<>(sale).execute();
			}
			// The delivery itself is not changed; it is read again and returned.
			return read(Delivery.class, delivery.id);
		}
	}
}
