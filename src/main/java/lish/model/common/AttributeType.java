/*
 * Kinds of values an Attribute can hold. Each is stored as text and read back through
 * getBigDecimal or getInteger.
 */
package lish.model.common;

public enum AttributeType {
	creditLimit, paymentInDays;
}
