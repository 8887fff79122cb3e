package lish.model.finance;

/**
 * Whether prices are given without (excluded) or with (included) VAT.
 */
public enum VatType {
	excluded, included;
}
