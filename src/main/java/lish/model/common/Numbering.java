package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Number range, one row per NumberType.
 */
public class Numbering {
	public static final Numbering $ = Keys.of(Numbering.class);

	public Integer id;

	@NotEmpty
	public NumberType type;

	@NotEmpty
	public Integer nextNumber = 1;

	public enum NumberType {
		offer, sale, delivery, invoice, reminder, purchase, intake, bill, person;

		/**
		 * The number type of an order class, by its simple name (Sale.class gives sale).
		 */
		public static NumberType valueOf(Class<?> clazz) {
			for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
				for (NumberType numberType : values()) {
					if (numberType.name().equalsIgnoreCase(c.getSimpleName())) {
						return numberType;
					}
				}
			}
			throw new IllegalArgumentException("Kein Nummernkreis für " + clazz.getSimpleName());
		}
	}
}
