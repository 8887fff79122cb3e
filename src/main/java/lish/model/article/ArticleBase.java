/*
 * Product master data: number, name, type, and the stock, batch and serial-number handling, with
 * the active flag from Dbo. stockable() combines the type and the flag, so a service is never
 * stocked. ArticleBaseRef is a View that carries the same fields without the active flag. Code
 * that holds only a reference can ask the same questions through it, and its getters treat null
 * flags as false.
 */
package lish.model.article;

import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * The product. Its sale and purchase units are the Articles that point to it.
 */
public class ArticleBase extends Dbo implements Rendering {
	public static final ArticleBase $ = Keys.of(ArticleBase.class);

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
	public ArticleType type = ArticleType.article;

	/**
	 * This flag counts only for the article type. stockable() ignores it for services.
	 */
	@Comment("Wird an Lager geführt")
	public Boolean stockable = Boolean.TRUE;

	@Comment("Wird in Chargen geführt")
	public Boolean charges = Boolean.FALSE;

	@NotEmpty
	public SerialNumberHandling serialNumberHandling = SerialNumberHandling.none;

	public enum ArticleType { article, service }

	public enum SerialNumberHandling {
		none,
		@Comment("Seriennummern werden beim Eingang erfasst und am Lager geführt")
		inStock;
	}

	public boolean stockable() {
		// Boolean.TRUE.equals makes a null flag count as not stockable, just as FALSE does.
		return type == ArticleType.article && Boolean.TRUE.equals(stockable);
	}

	@Override
	public CharSequence render() {
		return number + " " + name;
	}

	public static class ArticleBaseRef implements View<ArticleBase>, Rendering {
		public Integer id;
		public String number;
		public String name;
		public ArticleType type;
		public Boolean stockable;
		public Boolean charges;
		public SerialNumberHandling serialNumberHandling;

		/**
		 * Same test as in stockable() of ArticleBase, so a reference and the full object agree.
		 */
		public boolean isArticle() {
			return type == ArticleType.article;
		}

		public boolean stockable() {
			return isArticle() && Boolean.TRUE.equals(stockable);
		}

		public boolean hasCharges() {
			return Boolean.TRUE.equals(charges);
		}

		public SerialNumberHandling getSerialNumberHandling() {
			// Null is read as none, so callers can compare or switch on the result without a null
			// check.
			return serialNumberHandling != null ? serialNumberHandling : SerialNumberHandling.none;
		}

		@Override
		public CharSequence render() {
			return number + " " + name;
		}
	}
}
