package lish.frontend.sale;

import lish.frontend.util.LisheaneFrontend;

import org.minimalj.frontend.action.Action;

/**
 * An action shown as a button-like link inside a form line (e.g. create a new person beside the
 * person choice).
 */
public class ActionFormElement extends org.minimalj.frontend.form.element.ActionFormElement {

	public ActionFormElement(Action action) {
		super(action);
		LisheaneFrontend.setCssClass(getComponent(), "actionFormElement");
	}
}
