/*
 * Computes the current quantity of an article per stock and charge by replaying its stock
 * transactions. Incoming quantities are added and outgoing ones subtracted into one StockQty per
 * stock/charge key, and entries that net to zero are dropped. When nothing remains, one zero entry
 * per active stock of type stock is returned instead. Equality and hash use only the stock id and
 * the charge id, the same pair that forms the grouping key.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.common.LisheaneConstants;
import lish.model.stock.Stock.StockRef;

import org.minimalj.backend.Backend;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.repository.query.By;

/**
 * Quantity of an article in a stock (and charge). Not persisted, calculated from the StockTrx.
 */
public class StockQty implements Rendering {

	public StockRef stock;

	public ArticleCharge articleCharge;

	@Decimal(3)
	public BigDecimal qty = BigDecimal.ZERO;

	/**
	 * @return the current quantities of the article per stock and charge, only those not zero.
	 *         When there are none, every active stock of type stock with quantity zero.
	 */
	public static List<StockQty> load(Article article) {
		// LinkedHashMap keeps the order in which each stock/charge pair first appears, so pairs
		// that receive quantities come before pairs that only lose them.
		Map<String, StockQty> stockQtys = new LinkedHashMap<>();
		if (article != null && article.id != null) {
			for (StockTrx trx : Backend.find(StockTrx.class, By.field(StockTrx.$.toArticle, article).order(StockTrx.$.id))) {
				add(stockQtys, trx.toStock, trx.articleCharge, trx.toQty);
			}
			for (StockTrx trx : Backend.find(StockTrx.class, By.field(StockTrx.$.fromArticle, article).order(StockTrx.$.id))) {
				// An outgoing quantity is negated before adding; a null fromQty stays null and add
				// skips it.
				add(stockQtys, trx.fromStock, trx.articleCharge, trx.fromQty != null ? trx.fromQty.negate() : null);
			}
		}
		// For example, +10 in and -10 out for the same key sum to 0 and are filtered out. The
		// result is copied into an ArrayList because Stream.toList is unmodifiable and the
		// fallback below adds to it.
		List<StockQty> result = new ArrayList<>(stockQtys.values().stream().filter(s -> s.qty.signum() != 0).toList());
		if (result.isEmpty()) {
			for (StockRef stock : StockRef.getActives(Stock.StockType.stock)) {
				StockQty stockQty = new StockQty();
				stockQty.stock = stock;
				result.add(stockQty);
			}
		}
		return result;
	}

	private static void add(Map<String, StockQty> stockQtys, StockRef stock, ArticleCharge articleCharge, BigDecimal qty) {
		// A movement side without a stock or a quantity changes nothing.
		if (stock == null || qty == null) {
			return;
		}
		// Stock 3 without a charge gives the key "3/null" and with charge 7 gives "3/7", so
		// quantities with and without a charge are kept apart.
		String key = stock.id + "/" + (articleCharge != null ? articleCharge.id : null);
		StockQty stockQty = stockQtys.computeIfAbsent(key, k -> {
			StockQty s = new StockQty();
			s.stock = stock;
			s.articleCharge = articleCharge;
			return s;
		});
		stockQty.qty = stockQty.qty.add(qty);
	}

	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		s.append(stock != null ? stock.name : "");
		// The charge text is appended only when it renders non-null, because render of an
		// ArticleCharge with neither charge nor serial number returns null.
		if (articleCharge != null && articleCharge.render() != null) {
			s.append(" ").append(articleCharge.render());
		}
		s.append(": ").append(LisheaneConstants.vatFormat(qty));
		return s.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// The quantity takes no part in equality: two entries for the same stock and charge are
		// equal whatever their qty.
		return obj instanceof StockQty other && Objects.equals(stockId(), other.stockId()) && Objects.equals(chargeId(), other.chargeId());
	}

	@Override
	public int hashCode() {
		return Objects.hash(stockId(), chargeId());
	}

	private Object stockId() {
		return stock != null ? stock.id : null;
	}

	private Object chargeId() {
		return articleCharge != null ? articleCharge.id : null;
	}
}
