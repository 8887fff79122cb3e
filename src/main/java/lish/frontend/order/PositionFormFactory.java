/*
 * Builds the table row form of each order position: a total modification gets an empty form, any
 * other position one line of article, text, quantity, price, VAT, reduction and display value,
 * editable or read-only. In edit mode, choosing an article fills number, text, price and VAT
 * through one dependency per field. When showPositionOptions is set, each row carries a remove
 * action and the footer an add action; both change the order held by the OrderForm and then ask it
 * to redraw. The active articles are loaded once per factory and shared by all rows.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.util.LisheaneForm;
import lish.model.article.Article;
import lish.model.order.Order;
import lish.model.order.Position;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.util.CloneHelper;

/**
 * One form row per position: article (or free text), text, quantity, price, VAT percent,
 * reduction and value. Total modifications are shown in the total lines, not here.
 */
public class PositionFormFactory<O extends Order<O, P>, P extends Position<P, O>> implements TableFormElement.TableRowFormFactory<P> {

	protected final OrderForm<O, P> orderForm;
	protected final P $;
	private final boolean showPositionOptions;
	/**
	 * Filled by getArticles on the first editable row and kept for the factory's lifetime, so an
	 * article created later is offered only by a new factory.
	 */
	private List<Position.PositionArticle> articles;

	public PositionFormFactory(OrderForm<O, P> orderForm, P positionKeys, boolean showPositionOptions) {
		this.orderForm = orderForm;
		this.$ = positionKeys;
		this.showPositionOptions = showPositionOptions;
	}

	private List<Position.PositionArticle> getArticles() {
		if (articles == null) {
			articles = Backend.find(Article.class, Article.$.active().order(Article.$.number)).stream().map(a -> ViewUtils.view(a, new Position.PositionArticle())).toList();
		}
		return articles;
	}

	@Override
	public Form<P> create(P position, int row, boolean editable) {
		Form<P> form = new Form<>(editable, OrderBaseForm.COLUMNS, OrderBaseForm.COLUMN_WIDTH);
		// Only the first row shows captions; the rows below line up under them.
		form.setIgnoreCaption(row > 0);
		if (position.type != null && position.type.isTotalModification()) {
			return form;
		}
		Object value = LisheaneForm.money($.getDisplayValue());
		if (editable) {
			Object article = new ComboBoxFormElement<>($.article, getArticles());
			Object action = showPositionOptions ? new ActionFormElement(new RemovePositionAction(position), "", false) : "";
			// An element named more than once spans that many columns: article two, text three,
			// value two.
			form.line(article, article, $.text, $.text, $.text, $.qty, $.price, $.vatPercent, $.reduction, value, value, action);
			// an updater gets a copy of the position: each field the article sets is returned by one
			for (Object key : new Object[] { $.number, $.text, $.price, $.vatPercent }) {
				// Each dependency calls setArticle on the copy and returns only its own field, so
				// the four dependencies together carry over what the article sets; key is a fresh
				// variable in each iteration, so each lambda keeps its own field.
				form.addDependency($.article, (Position.PositionArticle a, P p) -> {
					p.setArticle(a, null);
					return Keys.getProperty(key).getValue(p);
				}, key);
			}
		} else {
			form.line($.article, $.article, $.text, $.text, $.text, $.qty, $.price, $.vatPercent, $.reduction, value, value, "");
		}
		addAdditionalLines(form, position, editable);
		return form;
	}

	/**
	 * Hook for subclasses to add lines below a position (e.g. the stock to take it from).
	 */
	protected void addAdditionalLines(Form<P> form, P position, boolean editable) {
	}

	@Override
	public IComponent createFooter() {
		if (showPositionOptions) {
			return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddPositionAction()), OrderBaseForm.COLUMNS, OrderBaseForm.COLUMN_WIDTH);
		}
		return null;
	}

	public class AddPositionAction extends Action {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			O order = orderForm.getOrder();
			P position = CloneHelper.newInstance((Class<P>) $.getClass());
			position.type = Position.PositionType.article;
			position.setOrder(order);
			P totalModification = order.getTotalReductionPosition();
			if (totalModification != null) {
				// the total modification stays the last position
				order.positions.add(order.positions.size() - 1, position);
				// Example: with three positions, the last a total reduction, the new one goes to
				// index 2 and pos becomes 3.
				position.pos = order.positions.size() - 1;
			} else {
				Position.addPosition(order.positions, position);
			}
			orderForm.updatePositions();
		}
	}

	public class RemovePositionAction extends Action {
		private final P position;

		public RemovePositionAction(P position) {
			this.position = position;
		}

		@Override
		public void run() {
			O order = orderForm.getOrder();
			order.positions.remove(position);
			orderForm.updatePositions();
			// A removed position changes the sums, so the total lines are refreshed too; adding an
			// empty position leaves them as they are.
			orderForm.updateTotals();
		}
	}

	/**
	 * An amount input with actions beside it.
	 */
	public static class PriceFormElement extends BigDecimalFormElement {
		private final ActionGroup actions;
		private IComponent component;

		public PriceFormElement(BigDecimal key, ActionGroup actions) {
			super(key, true);
			this.actions = actions;
		}

		@SuppressWarnings("unchecked")
		@Override
		public IComponent getComponent() {
			if (component == null) {
				IComponent input = super.getComponent();
				// The lookup wraps the input only when there is at least one action, otherwise the
				// plain input is shown; either is built once and cached.
				component = actions != null && !actions.getItems().isEmpty() ? Frontend.getInstance().createLookup((Input<String>) input, actions) : input;
			}
			return component;
		}
	}
}
