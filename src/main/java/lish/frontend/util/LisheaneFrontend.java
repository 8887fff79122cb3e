package lish.frontend.util;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonComponent;

/**
 * Frontend helpers that only the web frontend supports.
 */
public class LisheaneFrontend {

	private LisheaneFrontend() {
	}

	/**
	 * Sets a css class on a component of the web (json) frontend. Other frontends have no css, so
	 * there it does nothing.
	 */
	public static void setCssClass(Frontend.IComponent component, String cssClass) {
		if (component instanceof JsonComponent jsonComponent) {
			jsonComponent.setCssClass(cssClass);
		}
	}
}
