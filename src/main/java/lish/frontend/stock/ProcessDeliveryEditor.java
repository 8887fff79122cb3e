package lish.frontend.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.sale.InvoiceCreator;
import lish.model.article.ArticleBase;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.PositionBase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

/**
 * Delivers the selected quantities of an open or processing delivery: each position goes out of
 * the chosen stock (and charge), then the delivery stays open, is closed, or the delivered
 * quantities become a closed part delivery while the rest stays open.
 */
public class ProcessDeliveryEditor extends AbstractOrderEditor<Delivery, DeliveryPosition> {


	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("ProcessDeliveryEditor.title"), getObject().number);
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz == Delivery.class && (status == OrderStatus.open || status == OrderStatus.processing);
	}

	@Override
	protected Delivery createObject() {
		// Works on a clone, so the selected order is not changed before saving.
		Delivery delivery = CloneHelper.clone(getSelectedOrder());
		delivery.findStockTrxs();
		delivery.updateBundleAndParts();
		for (DeliveryPosition position : delivery.positions) {
			// Picked goods wait in the picking stock, so they are proposed from there.
			boolean picked = position.pickedQty != null && position.pickedQty.signum() > 0;
			prepareStockSelection(position, picked ? delivery.pickingStock : position.stock != null ? position.stock : delivery.fromStock);
			if (picked) {
				position.selectedQty = position.pickedQty;
			}
			if (position.salePosition.article != null && position.salePosition.article.articleBase.getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock) {
				position.serialNumbers = new ArrayList<>();
			}
		}
		if (delivery.createInvoiceVisible()) {
			delivery.createInvoice = Boolean.FALSE;
		}
		return delivery;
	}

	/**
	 * The stock quantities of the position's article, the preferred stock (and the position's
	 * charge) preselected, else the only one offered.
	 */
	static void prepareStockSelection(DeliveryPosition position, Stock.StockRef preferred) {
		if (position.salePosition.article == null || !position.salePosition.article.getArticle().articleBase.stockable()) {
			return;
		}
		List<StockQty> stockQtys = StockQty.load(position.salePosition.article.getArticle());
		StockQty selected = stockQtys.size() == 1 ? stockQtys.get(0) : null;
		for (StockQty stockQty : stockQtys) {
			if (preferred != null && EqualsHelper.equalsById(stockQty.stock, preferred)
					&& (position.articleCharge == null || EqualsHelper.equalsById(stockQty.articleCharge, position.articleCharge))) {
				selected = stockQty;
			}
		}
		position.stockQtySelection = new Selection<>(selected, stockQtys);
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(Form.EDITABLE, 8);
		form.line(Form.readonly(Delivery.$.sale.customer), Form.readonly(Delivery.$.date));
		form.line(new TableFormElement<>(Delivery.$.positions, new ProcessDeliveryPositionFormFactory(), true));
		form.group("closing");
		List<Delivery.ClosingAction> closingActions = Arrays.asList(Delivery.ClosingAction.values());
		form.line(Form.notEmpty(new ComboBoxFormElement<>(Delivery.$.closingAction, closingActions)), Delivery.$.createInvoice);
		return form;
	}

	private static class ProcessDeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition position, int row, boolean editable) {
			Form<DeliveryPosition> form = new Form<>(editable, 8);
			// Only the first row shows captions.
			form.setIgnoreCaption(row > 0);
			boolean bundle = Boolean.TRUE.equals(position.isBundle);
			form.line(new TextFormElement(DeliveryPosition.$.salePosition.getPositionText(), 3), Form.readonly(DeliveryPosition.$.qty), Form.readonly(DeliveryPosition.$.pickedQty),
					// A bundle follows its parts (postProcess), so its quantity is not entered.
					bundle ? Form.readonly(DeliveryPosition.$.selectedQty) : DeliveryPosition.$.selectedQty, //
					position.stockQtySelection != null ? DeliveryPosition.$.stockQtySelection : "", "");
			if (position.serialNumbers != null) {
				form.setIgnoreCaption(false);
				SerialNumbersFormElement serialNumbersFormElement = new SerialNumbersFormElement(position, DeliveryPosition.$.serialNumbers);
				form.line("", serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, "", "", "");
			}
			return form;
		}
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.closingAction);
		for (int index = 0; index < delivery.positions.size(); index++) {
			DeliveryPosition p = delivery.positions.get(index);
			// One serial number per piece, as postProcess makes one position per serial number.
			if (p.serialNumbers != null && p.selectedQty != null && BigDecimal.valueOf(p.serialNumbers.size()).compareTo(p.selectedQty) != 0) {
				Validator.IndexProperty indexProperty = new Validator.IndexProperty(index);
				validationMessages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty(Delivery.$.positions), new ChainedProperty(indexProperty, Keys.getProperty(DeliveryPosition.$.selectedQty))), "Anzahl Seriennummern entspricht nicht der Menge"));
			}
			validateStock(p, index, validationMessages);
		}
	}

	// a position with a quantity to move needs the stock it is taken from (also picking)
	static void validateStock(DeliveryPosition p, int index, List<ValidationMessage> validationMessages) {
		if (p.stockQtySelection != null && p.stockQtySelection.selectedValue == null && p.selectedQty != null && p.selectedQty.signum() != 0) {
			validationMessages.add(new ValidationMessage(ReturnCreator.positionProperty(index, DeliveryPosition.$.stockQtySelection), Validation.createEmptyValidationMessage(DeliveryPosition.$.stock).getFormattedText()));
		}
	}

	@Override
	protected Delivery save(Delivery delivery) {
		boolean createInvoice = delivery.closingAction != Delivery.ClosingAction.stayOpen && delivery.createInvoiceVisible() && Boolean.TRUE.equals(delivery.createInvoice);
		if (delivery.closingAction == Delivery.ClosingAction.stayOpen) {
			return Backend.execute(new ProcessDeliveryTransaction(delivery, delivery.closingAction, false));
		}
		// The post-processed object holds only the positions delivered now.
		return Backend.execute(new ProcessDeliveryTransaction(delivery.postProcess(), delivery.closingAction, createInvoice));
	}

	/**
	 * stayOpen stores the chosen stock and charge on the positions and books nothing. close closes
	 * the delivery with the delivered positions, closeAsPart saves them as a new closed delivery
	 * and deducts them from the original one, which stays open. Both then book one stock movement
	 * per delivered position and may invoice the closed delivery.
	 */
	public record ProcessDeliveryTransaction(Delivery delivery, Delivery.ClosingAction closingAction, boolean createInvoice) implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;

		@Override
		public Delivery execute() {
			if (closingAction == Delivery.ClosingAction.stayOpen) {
				for (DeliveryPosition position : delivery.positions) {
					if (position.id != null && position.stockQtySelection != null && position.stockQtySelection.selectedValue != null) {
						DeliveryPosition stored = read(DeliveryPosition.class, position.id);
						stored.stock = position.stockQtySelection.selectedValue.stock;
						stored.articleCharge = position.stockQtySelection.selectedValue.articleCharge;
						update(stored);
					}
				}
				return read(Delivery.class, delivery.id);
			}

			Delivery closed = CloneHelper.clone(delivery);
			closed.status = Delivery.DeliveryStatus.closed;
			List<Integer> originalIds = closed.positions.stream().map(p -> p.id).toList();
			if (closingAction == Delivery.ClosingAction.closeAsPart) {
				// Without id and number the clone is saved as a new delivery under a fresh number.
				closed.id = null;
				closed.number = null;
				closed.invoice = null;
				for (DeliveryPosition position : closed.positions) {
					DeliveryPosition original = read(DeliveryPosition.class, position.id);
					original.qty = original.qty.subtract(position.qty);
					update(original);
					position.id = null;
				}
			} else {
				// Positions split by serial number share the id of their origin; only the first
				// keeps it, the others are stored as new positions.
				Set<Object> ids = new HashSet<>();
				closed.positions.stream().filter(p -> p.id != null && !ids.add(p.id)).forEach(p -> p.id = null);
			}
			closed = new SaveOrderTransaction<>(closed).execute();

			if (closingAction == Delivery.ClosingAction.closeAsPart) {
				// Goods delivered from the picking stock are no longer picked for the original.
				for (int i = 0; i < closed.positions.size(); i++) {
					DeliveryPosition position = closed.positions.get(i);
					if (delivery.pickingStock != null && position.stock != null && delivery.pickingStock.id.equals(position.stock.id)) {
						movePickingStockTrxs(originalIds.get(i), position.id, position.qty);
					}
				}
				// The rest stays open, or processing while goods picked for it wait in the picking stock.
				Delivery original = read(Delivery.class, delivery.id);
				boolean picked = original.positions.stream().anyMatch(p -> pickingStockTrxs(p.id).stream().map(t -> t.toQty).reduce(BigDecimal.ZERO, BigDecimal::add).signum() > 0);
				original.status = picked ? Delivery.DeliveryStatus.processing : Delivery.DeliveryStatus.open;
				update(original);
			}

			for (DeliveryPosition position : closed.positions) {
				if (position.stock != null && position.qty != null && position.qty.signum() != 0) {
					StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
					stockTrxTransaction.type = StockTrxType.delivery;
					stockTrxTransaction.fromStock = position.stock;
					stockTrxTransaction.fromArticle = position.salePosition.article;
					stockTrxTransaction.fromQty = position.qty;
					stockTrxTransaction.articleCharge = position.articleCharge;
					stockTrxTransaction.orderPosition = position.id;
					stockTrxTransaction.execute();
				}
			}

			if (createInvoice) {
				new InvoiceCreator.InvoiceCreatorTransaction(closed).execute();
				closed = read(Delivery.class, closed.id);
			}
			return closed;
		}

		/**
		 * As much of the original position's picking movements as the part delivers belongs to the
		 * part delivery's position from now on.
		 */
		private void movePickingStockTrxs(Integer originalPositionId, Integer partPositionId, BigDecimal qty) {
			BigDecimal rest = qty;
			for (StockTrx stockTrx : pickingStockTrxs(originalPositionId)) {
				if (rest.signum() <= 0) {
					break;
				} else if (stockTrx.toQty.compareTo(rest) <= 0) {
					rest = rest.subtract(stockTrx.toQty);
					stockTrx.orderPosition = partPositionId;
					update(stockTrx);
				} else {
					// A movement that picked more than the part delivers is split.
					StockTrx share = CloneHelper.clone(stockTrx);
					stockTrx.fromQty = stockTrx.fromQty.subtract(rest);
					stockTrx.toQty = stockTrx.toQty.subtract(rest);
					update(stockTrx);
					share.id = null;
					share.fromQty = share.toQty = rest;
					share.orderPosition = partPositionId;
					insert(share);
					rest = BigDecimal.ZERO;
				}
			}
		}

		private List<StockTrx> pickingStockTrxs(Integer positionId) {
			return find(StockTrx.class, By.field(StockTrx.$.orderPosition, positionId).and(By.field(StockTrx.$.type, StockTrxType.picking)).order(StockTrx.$.id));
		}
	}

	/**
	 * Edits the serial numbers of a position as text, one number per line (commas separate too).
	 * The field is as high as the position has pieces, up to five lines.
	 */
	public static class SerialNumbersFormElement extends AbstractFormElement<List<String>> {
		private final Frontend.Input<String> textField;

		public SerialNumbersFormElement(PositionBase<?, ?> position, List<String> key) {
			super(key);
			textField = Frontend.getInstance().createAreaField(4000, null, listener());
			int lines = position.qty != null ? position.qty.intValue() : 1;
			height(Math.max(1, Math.min(lines, 5)));
		}

		@Override
		public Frontend.IComponent getComponent() {
			return textField;
		}

		@Override
		public List<String> getValue() {
			List<String> serialNumbers = new ArrayList<>();
			String text = textField.getValue();
			if (text != null) {
				for (String serialNumber : text.split("[,;\\n\\r]+")) {
					if (!serialNumber.isBlank()) {
						serialNumbers.add(serialNumber.trim());
					}
				}
			}
			return serialNumbers;
		}

		@Override
		public void setValue(List<String> serialNumbers) {
			textField.setValue(serialNumbers != null ? String.join("\n", serialNumbers.stream().filter(s -> s != null && !s.isBlank()).toList()) : null);
		}
	}
}
