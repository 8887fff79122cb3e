package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.model.order.PositionBase;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Position of an intake: what comes in of a purchase position.
 */
public class IntakePosition extends PositionBase<IntakePosition, Intake> {
	public static final IntakePosition $ = Keys.of(IntakePosition.class);

	public Intake intake;

	public PurchasePosition purchasePosition;

	public ArticleCharge articleCharge;

	// only while processing the intake, one per piece
	public transient List<String> serialNumbers;

	@Override
	public void setOrder(Intake order) {
		this.intake = order;
	}

	public static IntakePosition from(PurchasePosition purchasePosition) {
		IntakePosition intakePosition = new IntakePosition();
		intakePosition.purchasePosition = purchasePosition;
		intakePosition.text = purchasePosition.text;
		intakePosition.qty = purchasePosition.qty;
		return intakePosition;
	}

	/**
	 * @return a list with one (maybe empty) entry per piece, keeping the entered serial numbers
	 */
	public List<String> updateSerialNumberList(BigDecimal qty) {
		int size = qty != null && qty.signum() > 0 ? qty.intValue() : 0;
		List<String> list = new ArrayList<>();
		if (serialNumbers != null) {
			list.addAll(serialNumbers.subList(0, Math.min(size, serialNumbers.size())));
		}
		while (list.size() < size) {
			list.add(null);
		}
		return list;
	}

	/**
	 * The movement that brings this position into the stock.
	 */
	public StockTrxTransaction createStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.purchase;
		stockTrxTransaction.toArticle = purchasePosition.article;
		stockTrxTransaction.toQty = qty;
		stockTrxTransaction.toStock = stock;
		stockTrxTransaction.articleCharge = articleCharge;
		stockTrxTransaction.purchasePosition = purchasePosition;
		return stockTrxTransaction;
	}

	/**
	 * The ordered quantity with its unit, e.g. "10 Stk"
	 */
	@Size(40)
	public String getPurchaseQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "purchaseQtyUnit", purchasePosition);
		}
		if (purchasePosition == null || purchasePosition.qty == null) {
			return null;
		}
		String qtyText = purchasePosition.qty.stripTrailingZeros().toPlainString();
		String unit = purchasePosition.article != null ? purchasePosition.article.unit : null;
		return StringUtils.isEmpty(unit) ? qtyText : qtyText + " " + unit;
	}
}
