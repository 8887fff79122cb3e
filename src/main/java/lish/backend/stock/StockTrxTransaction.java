/*
 * Builds and inserts one StockTrx from the public fields the caller sets beforehand. It moves
 * quantities of an article from one stock to another and links the movement to an order position
 * and to an article charge. The charge is looked up first, and only inserted when no stored charge
 * of the article has the same charge and serial number.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;

/**
 * Books one stock movement (StockTrx) dated today. Set the public fields, then execute. The article
 * charge is the first one stored with its article, charge and serial number, or inserted.
 */
public class StockTrxTransaction implements Transaction<StockTrx> {
	private static final long serialVersionUID = 1L;

	public StockTrxType type;

	public Position.PositionArticle fromArticle;
	public BigDecimal fromQty;
	public Stock.StockRef fromStock;

	public Position.PositionArticle toArticle;
	public BigDecimal toQty;
	public Stock.StockRef toStock;

	public ArticleCharge articleCharge;

	public PurchasePosition purchasePosition;
	public SalePosition salePosition;

	/**
	 * Id of another position (delivery or intake position). Wins over salePosition and
	 * purchasePosition.
	 */
	public Integer orderPosition;

	@Override
	public StockTrx execute() {
		StockTrx trx = new StockTrx();
		trx.type = type;
		// The movement is dated the day it is booked, not the date of any document.
		trx.date = LocalDate.now();
		trx.fromArticle = fromArticle;
		trx.fromQty = fromQty;
		trx.fromStock = fromStock;
		trx.toArticle = toArticle;
		trx.toQty = toQty;
		trx.toStock = toStock;
		// Only one position id is stored: orderPosition first, then the sale position, then the
		// purchase position; with none set, orderPosition stays empty.
		if (orderPosition != null) {
			trx.orderPosition = orderPosition;
		} else if (salePosition != null) {
			trx.orderPosition = salePosition.id;
		} else if (purchasePosition != null) {
			trx.orderPosition = purchasePosition.id;
		}
		trx.articleCharge = articleCharge();
		// The repository returns the generated id, which is cast to Long for StockTrx.
		trx.id = (Long) insert(trx);
		return trx;
	}

	private ArticleCharge articleCharge() {
		if (articleCharge == null) {
			return null;
		}
		if (articleCharge.article == null) {
			// A charge without an article takes the target article, or the source article if there
			// is no target.
			Position.PositionArticle article = toArticle != null ? toArticle : fromArticle;
			articleCharge.article = read(Article.class, IdUtils.getId(article));
		}
		// Candidates are the article's charges in id order. Charge and serial number must both
		// match, and two nulls count as equal, so the oldest match wins.
		ArticleCharge existing = find(ArticleCharge.class, By.field(ArticleCharge.$.article, articleCharge.article).order(ArticleCharge.$.id)).stream()
				.filter(c -> Objects.equals(c.charge, articleCharge.charge) && Objects.equals(c.serialNumber, articleCharge.serialNumber)).findFirst().orElse(null);
		if (existing != null) {
			// Reusing the stored id on the passed object makes the movement refer to the existing
			// charge row instead of creating a duplicate.
			articleCharge.id = existing.id;
		} else {
			articleCharge.id = (Long) insert(articleCharge);
		}
		return articleCharge;
	}
}
