package lish.frontend.order;

import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.element.AbstractFormElement;

/**
 * Shows the text of a purchase position (only in the first row of a group of rows of the same
 * position) together with actions on the row.
 */
public class PositionFormElement extends AbstractFormElement<PurchasePosition> {
	private final boolean first;
	private final Input<String> text;
	private final IComponent component;
	private PurchasePosition value;

	public PositionFormElement(PurchasePosition key, boolean first, ActionGroup actions) {
		super(key);
		this.first = first;
		this.text = Frontend.getInstance().createReadOnlyTextField();
		this.component = actions != null ? Frontend.getInstance().createLookup(text, actions) : text;
	}

	@Override
	public IComponent getComponent() {
		return component;
	}

	@Override
	public PurchasePosition getValue() {
		return value;
	}

	@Override
	public void setValue(PurchasePosition value) {
		this.value = value;
		text.setValue(first && value != null ? value.getPositionText() : "");
	}
}
