/*
 * Discount terms with the text printed on invoices. The preset flag marks the terms proposed for
 * new sales and invoices.
 */
package lish.model.finance;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;

/**
 * Skonto, with the text printed on the invoice.
 */
public class Discount implements Rendering {
	public static final Discount $ = Keys.of(Discount.class);

	public Integer id;

	@Size(255)
	@NotEmpty
	@Comment("Text auf der Rechnung, z.B. 2% Skonto bei Zahlung innert 10 Tagen")
	public String text;

	@Comment("Wird bei neuen Verkäufen und Rechnungen vorgeschlagen")
	public Boolean preset = Boolean.FALSE;

	public static Discount getPresetDiscount() {
		// Returns null when no discount is flagged. When several are flagged, the first one the
		// backend finds is used.
		return Backend.findFirst(Discount.class, By.field($.preset, Boolean.TRUE));
	}

	@Override
	public CharSequence render() {
		// Renders as the full invoice text, for example in selection lists.
		return text;
	}
}
