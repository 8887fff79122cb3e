package lish.model.common;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

/**
 * Additional value of a person. The value is stored as text.
 */
public class Attribute {

	@NotEmpty
	public AttributeType attributeType;

	@Size(255)
	public String value;

	public BigDecimal getBigDecimal() {
		try {
			return !StringUtils.isBlank(value) ? new BigDecimal(value.trim()) : null;
		} catch (NumberFormatException x) {
			return InvalidValues.createInvalidBigDecimal(value);
		}
	}

	public Integer getInteger() {
		try {
			return !StringUtils.isBlank(value) ? Integer.valueOf(value.trim()) : null;
		} catch (NumberFormatException x) {
			return InvalidValues.createInvalidInteger(value);
		}
	}

	/**
	 * Sets the value of the first attribute of the type (adds one if missing). A null value removes
	 * the attributes of that type.
	 */
	public static void set(List<Attribute> attributes, AttributeType attributeType, Object value) {
		if (value == null) {
			attributes.removeIf(a -> a.attributeType == attributeType);
			return;
		}
		Optional<Attribute> existing = attributes.stream().filter(a -> a.attributeType == attributeType).findFirst();
		Attribute attribute = existing.orElseGet(() -> {
			Attribute a = new Attribute();
			a.attributeType = attributeType;
			attributes.add(a);
			return a;
		});
		// text typed into a number field stays text, so the getters report it invalid
		attribute.value = InvalidValues.isInvalid(value) ? InvalidValues.getInvalidValue(value) : value instanceof BigDecimal b ? b.toPlainString() : value.toString();
	}
}
