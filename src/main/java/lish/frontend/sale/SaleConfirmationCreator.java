package lish.frontend.sale;

import java.lang.annotation.Annotation;
import java.util.function.Function;

import lish.frontend.util.MailUtil;
import lish.model.order.OrderBase;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.properties.Property;

/**
 * Holder of the form that shows what is sent to the customer before an order is mailed.
 */
public class SaleConfirmationCreator {

	/**
	 * The recipient and the note can be edited; subject and text of the mail are shown read-only
	 * as MailUtil builds them.
	 */
	public static class SendPreviewOrderForm<T> extends Form<T> {

		public SendPreviewOrderForm(T key) {
			super(Form.EDITABLE, 2);
			OrderBase<?, ?> $ = (OrderBase<?, ?>) key;
			line($.email);
			line($.note);
			line(new TextFormElement(new PreviewProperty(key.getClass(), "previewSubject", order -> MailUtil.getSubject(order))));
			PreviewProperty previewText = new PreviewProperty(key.getClass(), "previewText", order -> MailUtil.getText(order));
			line(new TextFormElement(previewText, 8));
			// the text shows the note, so it follows the note as typed
			addDependency($.note, previewText);
		}
	}

	/**
	 * A read-only property computed from the whole order.
	 */
	private static class PreviewProperty implements Property {
		private final Class<?> declaringClass;
		private final String name;
		private final Function<OrderBase<?, ?>, String> value;

		PreviewProperty(Class<?> declaringClass, String name, Function<OrderBase<?, ?>, String> value) {
			this.declaringClass = declaringClass;
			this.name = name;
			this.value = value;
		}

		@Override
		public Class<?> getDeclaringClass() {
			return declaringClass;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getPath() {
			return name;
		}

		@Override
		public Class<?> getClazz() {
			return String.class;
		}

		@Override
		public Class<?> getGenericClass() {
			return null;
		}

		@Override
		public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
			return null;
		}

		@Override
		public Object getValue(Object object) {
			return object instanceof OrderBase<?, ?> order ? value.apply(order) : null;
		}

		@Override
		public void setValue(Object object, Object value) {
			// read only
		}

		@Override
		public boolean isFinal() {
			return true;
		}
	}
}
