/*
 * Identifies a lot, or a single piece with a serial number, of an article and renders it by
 * whichever of charge and serial number is set.
 */
package lish.model.stock;

import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * A charge (lot) or a single piece with serial number of an article.
 */
public class ArticleCharge implements Rendering {
	public static final ArticleCharge $ = Keys.of(ArticleCharge.class);

	public Long id;

	@NotEmpty
	public Article article;

	@Size(60)
	public String charge;

	@Size(60)
	public String serialNumber;

	@Override
	public CharSequence render() {
		// With no serial number the charge is returned, which is null when both are missing. With
		// both set the result reads e.g. "L12 / S7".
		if (StringUtils.isEmpty(serialNumber)) {
			return charge;
		} else if (StringUtils.isEmpty(charge)) {
			return serialNumber;
		} else {
			return charge + " / " + serialNumber;
		}
	}
}
