/*
 * Formats numbers with a period as decimal separator and an apostrophe between thousands, rounding
 * half up. A null value gives an empty string.
 */
package lish.model.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class LisheaneConstants {

	private static DecimalFormat format(String pattern) {
		// Fixed symbols keep the output the same whatever the default locale is.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator('\'');
		DecimalFormat format = new DecimalFormat(pattern, symbols);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format;
	}

	/**
	 * 8.1 gives "8.1", 7.70 gives "7.7", 0 gives "0".
	 */
	public static String vatFormat(BigDecimal value) {
		// Pattern 0.0## keeps up to three decimals, so 8.1255 rounds to 8.126. The regex then
		// strips a lone trailing ".0", as in 8.0 to 8.
		return value != null ? format("0.0##").format(value).replaceAll("\\.0$", "") : "";
	}

	/**
	 * 1234.5 gives "1'234.50".
	 */
	public static String moneyFormat(BigDecimal value) {
		return value != null ? format("#,##0.00").format(value) : "";
	}
}
