/*
 * Sale or purchase unit of a product, with the active flag from Dbo. Whether it is kept in stock
 * is decided only by its ArticleBase.
 */
package lish.model.article;

import java.math.BigDecimal;

import lish.model.common.Dbo;
import lish.model.finance.Vat;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * An article as it is sold or bought (number, name, price, VAT, unit) of an ArticleBase.
 */
public class Article extends Dbo implements Rendering {
	public static final Article $ = Keys.of(Article.class);

	public Integer id;

	@Size(32)
	@Searched
	@NotEmpty
	public String number;

	@Size(255)
	@Searched
	@NotEmpty
	public String name;

	@NotEmpty
	public ArticleBase articleBase;

	@Decimal(2)
	public BigDecimal price;

	public Vat vat;

	@Size(20)
	public String unit;

	/**
	 * Returns false while no ArticleBase is set. Otherwise the base's rule applies, which needs
	 * the article type and stockable TRUE.
	 */
	public boolean stockable() {
		return articleBase != null && articleBase.stockable();
	}

	@Override
	public CharSequence render() {
		// Example: number "A-10" and name "Screw" render as "A-10 Screw".
		return number + " " + name;
	}
}
