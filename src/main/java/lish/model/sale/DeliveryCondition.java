package lish.model.sale;

/**
 * How a delivery gets to the customer.
 */
public enum DeliveryCondition {
	pickup, shipping;
}
