package lish.frontend.order;

import java.util.List;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

/**
 * Editor of an Order. When the selected order is of the edited class, a copy of it is edited;
 * otherwise a new order is created (possibly filled from the selected order in
 * initializeObject).
 */
public abstract class OrderEditor<O extends Order<O, P>, P extends Position<P, O>> extends AbstractOrderEditor<O, P> {

	protected final O $;
	protected final P $position;

	public OrderEditor(O key, P positionKey) {
		this.$ = Objects.requireNonNull(key);
		this.$position = Objects.requireNonNull(positionKey);
	}

	@Override
	protected Class<?> getOrderClass() {
		return $.getClass();
	}

	@Override
	protected Class<?> getEditedClass() {
		return $.getClass();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected O createObject() {
		OrderBase<?, ?> selectedOrder = getSelectedOrder();
		O object;
		boolean isNew;
		if (selectedOrder != null && selectedOrder.getClass() == $.getClass()) {
			object = CloneHelper.clone((O) selectedOrder);
			isNew = false;
		} else {
			object = CloneHelper.newInstance((Class<O>) $.getClass());
			object.init();
			isNew = true;
		}
		initializeObject(object, isNew);
		return object;
	}

	/**
	 * A new order starts with one empty article position.
	 */
	@SuppressWarnings("unchecked")
	protected void initializeObject(O order, boolean isNew) {
		if (isNew && order.positions.isEmpty()) {
			P position = CloneHelper.newInstance((Class<P>) $position.getClass());
			position.type = Position.PositionType.article;
			position.setOrder(order);
			Position.addPosition(order.positions, position);
		}
	}

	@Override
	protected void validate(O order, List<ValidationMessage> validationMessages) {
		super.validate(order, validationMessages);
		validatePositions(order, validationMessages);
		validateOrder(order, validationMessages);
	}

	/**
	 * Positions with an article or a text need a quantity, also where validateOrder is overridden.
	 */
	private void validatePositions(O order, List<ValidationMessage> validationMessages) {
		for (P position : order.positions) {
			if (position.type != null && position.type.isTotalModification()) {
				continue;
			}
			boolean used = position.article != null || !StringUtils.isBlank(position.text);
			if (used && position.qty == null) {
				// the message goes to the quantity of the position's row, as the table expects
				Validator.IndexProperty row = new Validator.IndexProperty(order.positions.indexOf(position));
				validationMessages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty($.positions), new ChainedProperty(row, Keys.getProperty($position.qty))),
						Validation.createEmptyValidationMessage($position.qty).getFormattedText()));
				return;
			}
		}
	}

	protected void validateOrder(O order, List<ValidationMessage> validationMessages) {
		// nothing by default
	}

	protected void validatePersonNotEmpty(O order, List<ValidationMessage> validationMessages) {
		if (order.getPerson() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage($.getPerson()));
		}
	}

	/**
	 * @param key the key of the address field, e.g. Sale.$.invAddress
	 */
	protected void validateAddressNotEmpty(O order, Object key, List<ValidationMessage> validationMessages) {
		Object value = Keys.getProperty(key).getValue(order);
		if (value == null || value instanceof String s && StringUtils.isBlank(s)) {
			validationMessages.add(Validation.createEmptyValidationMessage(key));
		}
	}

	/**
	 * For a sale every position with a stockable article gets the quantities in stock of that
	 * article to choose from. A choice made before is kept when it is still offered.
	 */
	protected void updateQtyAvailable() {
		if (!(getObject() instanceof Sale sale)) {
			return;
		}
		sale.positions.forEach(OrderEditor::updateQtyAvailable);
	}

	/**
	 * The stock quantities offered for the article of one sale position.
	 */
	public static void updateQtyAvailable(SalePosition position) {
		if (position.article == null || position.article.articleBase == null || !position.article.articleBase.stockable()) {
			position.stockQtySelection = null;
			return;
		}
		Article article = position.article.getArticle();
		List<StockQty> stockQtys = article != null ? StockQty.load(article) : List.of();
		StockQty selected = null;
		if (position.stockQtySelection != null && position.stockQtySelection.selectedValue != null) {
			StockQty before = position.stockQtySelection.selectedValue;
			selected = stockQtys.stream().filter(before::equals).findFirst().orElse(null);
		}
		if (selected == null && stockQtys.size() == 1) {
			selected = stockQtys.get(0);
		}
		position.stockQtySelection = new Selection<>(selected, stockQtys);
	}

	/**
	 * Orders need articles. Without any article a message is shown and false returned.
	 */
	protected boolean assertArticleAvailable() {
		if (Backend.count(Article.class, By.ALL) == 0) {
			Frontend.showMessage("Es sind noch keine Artikel erfasst. Bitte zuerst einen Artikel erfassen.");
			return false;
		}
		return true;
	}
}
