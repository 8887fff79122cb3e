package lish.frontend.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the elements of one form line. Form.line gives each element the same width and joins
 * consecutive identical elements to one wider element, so a span of n adds the element n times.
 */
public class FormElementList {
	private final List<Object> elements = new ArrayList<>();

	public FormElementList add(Object element, int span) {
		for (int i = 0; i < span; i++) {
			elements.add(element);
		}
		return this;
	}

	public FormElementList add(Object... elements) {
		this.elements.addAll(Arrays.asList(elements));
		return this;
	}

	public Object[] toArray() {
		return elements.toArray();
	}
}
