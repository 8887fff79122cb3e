/*
 * Records one stock movement as a row with a from side and a to side. Each side holds a stock, an
 * article and a quantity, and the row also carries the charge and the id of the originating order
 * position. StockQty.load adds to-quantities and subtracts from-quantities per stock and charge,
 * so a row with only one side set counts as a pure intake or a pure removal.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.common.DboBase;
import lish.model.order.Position;
import lish.model.stock.Stock.StockRef;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.TechnicalField.TechnicalFieldType;

/**
 * A stock movement: the from quantity leaves the from stock, the to quantity enters the to stock.
 * Insert it through StockTrxTransaction.
 */
public class StockTrx {
	public static final StockTrx $ = Keys.of(StockTrx.class);

	public Long id;

	@NotEmpty
	public StockTrxType type;

	@NotEmpty
	public LocalDate date;

	public StockRef fromStock;
	public Position.PositionArticle fromArticle;
	@Decimal(3)
	public BigDecimal fromQty;

	public StockRef toStock;
	public Position.PositionArticle toArticle;
	@Decimal(3)
	public BigDecimal toQty;

	public ArticleCharge articleCharge;

	@Comment("Id der Verkaufs-, Liefer-, Einkaufs- oder Eingangsposition")
	public Integer orderPosition;

	/**
	 * The creation date and the creating user are technical fields that the framework fills in on
	 * insert.
	 */
	@TechnicalField(TechnicalFieldType.CREATE_DATE)
	public LocalDateTime createDate;

	@TechnicalField(TechnicalFieldType.CREATE_USER)
	public DboBase.UserRef createUser;
}
