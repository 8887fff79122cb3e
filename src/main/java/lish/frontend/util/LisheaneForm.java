package lish.frontend.util;

import java.math.BigDecimal;

import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.FormElement;

/**
 * Form elements used by several forms.
 */
public class LisheaneForm {

	private LisheaneForm() {
	}

	/**
	 * A read-only display of a money value.
	 */
	public static FormElement<?> money(BigDecimal key) {
		return new BigDecimalFormElement(key, false);
	}

	/**
	 * A read-only display of a money value, right aligned (used in editable forms where the other
	 * cells of the column are inputs).
	 */
	public static FormElement<?> moneyRight(BigDecimal key) {
		BigDecimalFormElement element = new BigDecimalFormElement(key, false);
		LisheaneFrontend.setCssClass(element.getComponent(), "moneyRight");
		return element;
	}
}
