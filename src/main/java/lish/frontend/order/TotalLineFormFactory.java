/*
 * Builds the small row form for each total line of an order's totals table, and picks the layout
 * from the line's type. The plain total rows can carry a menu with actions that add a total
 * modification: a percent reduction, an amount reduction or a fixed total amount. Modification
 * rows carry an action that removes the modification again. Adding appends a new position to the
 * order's position list, and removing drops the last position. Both then ask the order form to
 * update reductions and then totals. Editing a modification's price or percent also refreshes the
 * totals through a form dependency.
 */
package lish.frontend.order;

import static lish.frontend.util.LisheaneForm.money;
import static lish.frontend.util.LisheaneForm.moneyRight;

import java.math.BigDecimal;
import java.util.Objects;

import lish.frontend.order.PositionFormFactory.PriceFormElement;
import lish.frontend.util.FormElementList;
import lish.model.order.Order;
import lish.model.order.Order.OrderTotalLine;
import lish.model.order.Position;
import lish.model.order.Position.PositionType;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.CloneHelper;

/**
 * Row factory for the totals table. The same instance serves every row, so its fields are shared
 * by all row forms and by their actions.
 */
public class TotalLineFormFactory<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> implements TableFormElement.TableRowFormFactory<OrderTotalLine> {
	/**
	 * May be null; the dependencies below are then left out, but the add and remove actions call
	 * it without a check.
	 */
	private final OrderForm<ORDER, P> orderForm;
	private final ORDER order;
	/**
	 * Template position whose runtime class decides the class of the positions that
	 * AddTotalModificationAction creates.
	 */
	private final P $;

	public TotalLineFormFactory(OrderForm<ORDER, P> orderForm, ORDER order, P $) {
		this.orderForm = orderForm;
		this.order = order;
		this.$ = $;
	}

	@Override
	public Form<OrderTotalLine> create(OrderTotalLine line, int row, boolean editable) {
		// In each case below, the leading empty span plus the elements add up to 12. For example,
		// 9 plus text, price and display value makes 12, so the values sit at the right end of the
		// row.
		Form<OrderTotalLine> form = new Form<>(editable, 12, 40);
		FormElementList elements = new FormElementList();

		switch (line.type) {
		case totalInclVatWithVatText: {
			Object totalInclVatElement = createTotalFormElement(editable, OrderTotalLine.$.totalInclVat);
			// A vatText longer than 16 characters is placed twice in the row; a shorter or null
			// text gets an empty cell in front of it instead.
			Object vatTextElement = line.vatText != null && line.vatText.length() > 16 ? OrderTotalLine.$.vatText : "";
			// A non-zero rounding needs an extra cell, so the empty span shrinks from 9 to 8 to
			// keep the row at 12.
			if (line.rounding != null && line.rounding.signum() != 0) {
				elements.add("", 8).add(vatTextElement, OrderTotalLine.$.vatText, OrderTotalLine.$.rounding, totalInclVatElement);
			} else {
				elements.add("", 9).add(vatTextElement, OrderTotalLine.$.vatText, totalInclVatElement);
			}
			break;
		}
		case totalInclVat: {
			// A null or zero rounding shows as an empty cell, so the total keeps its column either
			// way.
			Object roundFormElement = line.rounding != null && line.rounding.signum() != 0 ? OrderTotalLine.$.rounding : "";
			elements.add("", 10).add(roundFormElement, OrderTotalLine.$.totalInclVat);
			break;
		}
		case totalExclVat: {
			Object totalExclVatElement = createTotalFormElement(editable, OrderTotalLine.$.totalExclVat);
			elements.add("", 11).add(totalExclVatElement);
			break;
		}
		case vatPosition: {
			// Rows 0 and 1 keep their captions; from row 2 on, the VAT rows repeat without them.
			form.setIgnoreCaption(row > 1);
			elements.add("", 10)
					.add(OrderTotalLine.$.vatText, OrderTotalLine.$.value);
			break;
		}
		case modification: {
			form.setIgnoreCaption(true);
			// The modification text can be typed only in an editable form; otherwise it is shown
			// as read-only text.
			FormElement<?> textFormElement = editable
					? new StringFormElement(OrderTotalLine.$.getPositionText(), 1)
					: new TextFormElement(OrderTotalLine.$.getPositionText(), 1);
			FormElement<?> displayPriceFormElement = createTotalModificationPriceFormElement(editable, OrderTotalLine.$.getPositionDisplayValue());
			// The percent variant edits the reduction percent, while the other two edit the price;
			// any other position type on a modification line is rejected.
			switch (line.getPositionType()) {
			case totalReductionAmount:
				elements.add("", 9).add(textFormElement, OrderTotalLine.$.getPositionPrice(), displayPriceFormElement);
				// Without an order form there is nothing to recalculate, so no dependency is
				// added. Editing the price then refreshes the totals; the display value ignores the
				// returned zero and shows again what it computes.
				if (orderForm != null) {
					form.addDependency(OrderTotalLine.$.getPositionPrice(), (BigDecimal price, OrderTotalLine l) -> {
						orderForm.updateTotals();
						return BigDecimal.ZERO;
					}, OrderTotalLine.$.getPositionDisplayValue());
				}
				break;
			case totalReductionPercent:
				elements.add("", 9).add(textFormElement, OrderTotalLine.$.getPositionReductionPercent(), displayPriceFormElement);
				if (orderForm != null) {
					// Same pattern as above, keyed on the percent: the totals are recomputed and
					// the returned zero is not what stays displayed.
					form.addDependency(OrderTotalLine.$.getPositionReductionPercent(), (BigDecimal reductionPercent, OrderTotalLine l) -> {
						orderForm.updateTotals();
						return BigDecimal.ZERO;
					}, OrderTotalLine.$.getPositionDisplayValue());
				}
				break;
			case totalAmount:
				elements.add("", 9).add(textFormElement, OrderTotalLine.$.getPositionPrice(), displayPriceFormElement);
				if (orderForm != null) {
					// Same refresh as for the amount reduction, because a fixed total amount also
					// changes the totals.
					form.addDependency(OrderTotalLine.$.getPositionPrice(), (BigDecimal price, OrderTotalLine l) -> {
						orderForm.updateTotals();
						return BigDecimal.ZERO;
					}, OrderTotalLine.$.getPositionDisplayValue());
				}
				break;
			default:
				throw new IllegalArgumentException(line.getPositionType() + "");
			}
			break;
		}
		// Any other line type gets a row with no elements.
		default:
			break;
		}

		form.line(elements.toArray());
		return form;
	}
	
	/**
	 * In an editable form, the modification's value gets a menu whose only action removes the
	 * modification; read-only forms show plain money.
	 */
	private FormElement<?> createTotalModificationPriceFormElement(boolean editable, BigDecimal key) {
		if (editable) {
			ActionGroup actionGroup = new ActionGroup("");
			actionGroup.add(new RemoveTotalModificationAction());
			return new PriceFormElement(key, actionGroup);
		} else {
			return money(key);
		}
	}

	/**
	 * The add menu is offered only while editable and while the order has no total reduction
	 * position. Otherwise an editable form shows the value right-aligned and a read-only form
	 * shows plain money.
	 */
	private Object createTotalFormElement(boolean editable, BigDecimal key) {
		Object totalFormElement;
		if (editable && order.getTotalReductionPosition() == null) {
			ActionGroup actionGroup = new ActionGroup("");
			actionGroup.add(new AddTotalModificationAction(PositionType.totalReductionPercent));
			actionGroup.add(new AddTotalModificationAction(PositionType.totalReductionAmount));
			actionGroup.add(new AddTotalModificationAction(PositionType.totalAmount));
			totalFormElement = new PriceFormElement(key, actionGroup);
		} else {
			totalFormElement = editable ? moneyRight(key) : money(key);
		}
		return totalFormElement;
	}
	
	/**
	 * Removes the last entry of the position list, which is where AddTotalModificationAction
	 * appends a new modification. The reductions are updated before the totals.
	 */
	private class RemoveTotalModificationAction extends Action {
		@Override
		public void run() {
			order.positions.remove(order.positions.size() - 1);
			orderForm.updateReductions();
			orderForm.updateTotals();
		}
	}
	
	/**
	 * One instance per offered type; the type picks both the caption resource and the starting
	 * values of the new position.
	 */
	private class AddTotalModificationAction extends Action {
		private final PositionType type;

		public AddTotalModificationAction(PositionType type) {
			// Null and any type that is not a total modification are rejected at construction, so
			// run never sees them.
			this.type = Objects.requireNonNull(type);
			if (!type.isTotalModification()) {
				throw new IllegalArgumentException(type.toString());
			}
		}

		/**
		 * Maps the type to the resource name used for the action's caption.
		 */
		protected String getResourceName() {
			return switch (type) {
			case totalReductionAmount: {
				yield "AddTotalReductionAmountAction";
			}
			case totalReductionPercent: {
				yield "AddTotalReductionPercentAction";
			}
			case totalAmount: {
				yield "AddTotalAmountAction";
			}
			default:
				throw new IllegalArgumentException("Unexpected value: " + type);
			};
		}

		@Override
		public void run() {
			@SuppressWarnings("unchecked")
			P newPosition = CloneHelper.newInstance((Class<P>) $.getClass());
			newPosition.pos = -1;
			newPosition.type = type;
			newPosition.setOrder(order);
			// The starting values: an amount reduction starts at 0 and a percent reduction at 0
			// percent. A fixed total starts at the current sum, so positions summing to 250 give a
			// total amount of 250.
			if (type == PositionType.totalReductionAmount) {
				newPosition.price = BigDecimal.ZERO;
			} else if (type == PositionType.totalAmount) {
				newPosition.price = order.sumPositionValues();
			} else if (type == PositionType.totalReductionPercent) {
				newPosition.reduction = BigDecimal.ZERO;
			}
			newPosition.text = switch (newPosition.type) {
			case totalReductionAmount:
				yield "Rabatt";
			case totalReductionPercent:
				yield "Rabatt %";
			case totalAmount:
				yield "Aktionspreis";
			default:
				throw new IllegalArgumentException("Unexpected value: " + newPosition.type);
			};
			// Appended at the end, which is the spot RemoveTotalModificationAction removes from.
			order.positions.add(newPosition);
			orderForm.updateReductions();
			orderForm.updateTotals();
		}
	}

}
