/*
 * Lists the five kinds of movement a stock transaction can record.
 */
package lish.model.stock;

public enum StockTrxType {
	purchase, sale, delivery, picking, returned;
}
