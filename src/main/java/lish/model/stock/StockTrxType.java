package lish.model.stock;

public enum StockTrxType {
	purchase, intake, sale, delivery, picking, returned, storno, correction;
}
