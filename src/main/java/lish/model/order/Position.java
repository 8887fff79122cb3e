package lish.model.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Year;
import java.util.List;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.article.ArticleBase;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Position of an Order (with prices). The order itself is held by the subclass (e.g.
 * SalePosition.sale).
 */
public abstract class Position<P extends Position<P, O>, O extends Order<O, P>> extends PositionBase<P, O> implements Comparable<P> {

	public static enum PositionType {
		article, articleReturned, articlePart, text, totalReductionAmount, totalReductionPercent, totalAmount;

		public boolean isTotalModification() {
			return this == totalReductionAmount || this == totalReductionPercent || this == totalAmount;
		}
	}

	/**
	 * The article of a position, stored as the id of the Article.
	 */
	public static class PositionArticle implements View<Article>, Rendering {
		public Integer id;
		@Size(32)
		public String number;
		@Size(255)
		public String name;
		public ArticleBase.ArticleBaseRef articleBase;
		@Size(20)
		public String unit;

		public Article getArticle() {
			return ViewUtils.viewed(this);
		}

		/**
		 * Articles are not packed into each other in this model, so the unpacked article is the
		 * article itself.
		 */
		public Article getUnpackedArticle() {
			return getArticle();
		}

		@Override
		public CharSequence render() {
			return number + " " + name;
		}
	}

	public Integer pos;

	public Integer posInGroup = 0;

	@Size(32)
	public String number;

	@NotEmpty
	public PositionType type = PositionType.article;

	public PositionArticle article;

	@Decimal(2)
	public BigDecimal price;

	@Decimal(value = 1, minDecimals = 0)
	@Size(4)
	public BigDecimal reduction;

	@Decimal(value = 2, minDecimals = 1)
	@Size(5)
	public BigDecimal vatPercent;

	public abstract P getKeys();

	public abstract P getPosition();

	public abstract O getOrder();

	@SuppressWarnings("unchecked")
	public void setOrder(Order<O, P> order) {
		setOrder((O) order);
	}

	public void copy(Position<?, ?> from) {
		this.article = from.article;
		this.text = from.text;
		this.qty = from.qty;
		this.price = from.price;
		this.reduction = from.reduction;
		this.vatPercent = from.vatPercent;
		this.type = from.type;
		this.pos = from.pos;
		this.posInGroup = from.posInGroup;
		this.number = from.number;
	}

	public void setArticle(PositionArticle positionArticle, BigDecimal qty) {
		setArticle(positionArticle != null && positionArticle.id != null ? positionArticle.getArticle() : null, qty);
	}

	/**
	 * Takes number, text, price and VAT of the article. A null qty leaves the quantity as it is.
	 */
	public void setArticle(Article article, BigDecimal qty) {
		if (article == null) {
			this.article = null;
			return;
		}
		this.article = ViewUtils.view(article, new PositionArticle());
		if (type == null || type == PositionType.text) {
			this.type = PositionType.article;
		}
		this.number = article.number;
		this.text = article.name;
		this.price = article.price;
		if (article.vat != null) {
			this.vatPercent = getOrder() != null ? getOrder().getVatPercent(article.vat) : article.vat.getVatPercent(Year.now().getValue());
		}
		if (qty != null) {
			this.qty = qty;
		}
	}

	/**
	 * qty * price reduced by the reduction percent, rounded to cents. Null if qty or price is
	 * missing.
	 */
	public BigDecimal calculateValue() {
		if (qty == null || price == null) {
			return null;
		}
		BigDecimal value = qty.multiply(price);
		if (reduction != null && reduction.signum() != 0) {
			value = value.multiply(BigDecimal.valueOf(100).subtract(reduction)).divide(BigDecimal.valueOf(100));
		}
		return value.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * The VAT percent of the order overrides the one of the position.
	 */
	public BigDecimal getVatPercent() {
		O order = getOrder();
		if (order != null && order.vatPercent != null) {
			return order.vatPercent;
		}
		return vatPercent != null ? vatPercent : BigDecimal.ZERO;
	}

	/**
	 * For a total modification the change it makes on the sum of the positions (negative for a
	 * reduction), otherwise the value of the position.
	 */
	@Decimal(2)
	public BigDecimal getDisplayValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "displayValue", qty, price, reduction, type);
		}
		if (type != null && type.isTotalModification()) {
			O order = getOrder();
			if (order == null) {
				return null;
			}
			BigDecimal sum = order.sumPositionValues();
			return calcReducedSum(sum).subtract(sum);
		}
		return calculateValue();
	}

	public BigDecimal calcReducedSum(BigDecimal sum) {
		BigDecimal result;
		switch (type) {
		case totalReductionPercent:
			BigDecimal percent = reduction != null ? reduction : BigDecimal.ZERO;
			result = sum.multiply(BigDecimal.valueOf(100).subtract(percent)).divide(BigDecimal.valueOf(100));
			break;
		case totalReductionAmount:
			result = price != null ? sum.subtract(price) : sum;
			break;
		case totalAmount:
			result = price != null ? price : sum;
			break;
		default:
			result = sum;
		}
		return result.setScale(2, RoundingMode.HALF_UP);
	}

	public ArticleBase.SerialNumberHandling getSerialNumberHandling() {
		if (article != null && article.articleBase != null && article.articleBase.getSerialNumberHandling() != null) {
			return article.articleBase.getSerialNumberHandling();
		}
		return ArticleBase.SerialNumberHandling.none;
	}

	public boolean serialNumbersVisible() {
		return false;
	}

	@Size(1023)
	public String getPositionText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "positionText", number, text);
		}
		if (StringUtils.isEmpty(number)) {
			return text;
		} else {
			return StringUtils.isEmpty(text) ? number : number + " " + text;
		}
	}

	/**
	 * Appends the position with the next free pos.
	 */
	public static <P extends Position<P, ?>> void addPosition(List<P> positions, P position) {
		position.pos = positions.stream().map(p -> p.pos).filter(Objects::nonNull).max(Integer::compare).orElse(0) + 1;
		positions.add(position);
	}

	@Override
	public int compareTo(P other) {
		int p1 = pos != null ? pos : Integer.MAX_VALUE;
		int p2 = other.pos != null ? other.pos : Integer.MAX_VALUE;
		return Integer.compare(p1, p2);
	}
}
