package lish.model.finance;

import java.math.BigDecimal;

import lish.model.common.LisheaneConstants;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * A VAT rate (for example normal, reduced, none). When the rate changed, the previous percent
 * applies to the years before the change.
 */
public class Vat implements Code, Rendering {
	public static final Vat $ = Keys.of(Vat.class);

	public Integer id;

	@Size(50)
	@NotEmpty
	public String name;

	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal percent;

	@Decimal(2)
	@Comment("Satz vor der letzten Änderung")
	public BigDecimal previousPercent;

	@Comment("Jahr, ab dem percent gilt")
	public Integer changeYear;

	/**
	 * @param year year of the order; null gives the current percent
	 */
	public BigDecimal getVatPercent(Integer year) {
		if (year != null && changeYear != null && year < changeYear && previousPercent != null) {
			return previousPercent;
		}
		return percent;
	}

	@Override
	public CharSequence render() {
		return name + (percent != null ? " (" + LisheaneConstants.vatFormat(percent) + "%)" : "");
	}
}
