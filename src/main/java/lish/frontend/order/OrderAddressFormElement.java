package lish.frontend.order;

import org.minimalj.frontend.form.element.StringFormElement;

/**
 * The address of an order as text of several lines (names, street, zip and city).
 */
public class OrderAddressFormElement extends StringFormElement {
	public static final int LINES = 4;

	public OrderAddressFormElement(String key) {
		super(key, LINES);
	}

	/**
	 * Sets the address text as if the user had entered it, so the form writes it into the order.
	 */
	public void setValueAndFireChange(String address) {
		setValue(address);
		fireChange();
	}
}
