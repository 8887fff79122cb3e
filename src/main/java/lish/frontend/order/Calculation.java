package lish.frontend.order;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import lish.model.admin.Settings;

/**
 * Money and quantity arithmetic. add and subtract count null as 0.
 */
public class Calculation {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
	private static final MathContext MATH_CONTEXT = new MathContext(16);

	public static BigDecimal add(BigDecimal a, BigDecimal b) {
		return zeroIfNull(a).add(zeroIfNull(b));
	}

	public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
		return zeroIfNull(a).subtract(zeroIfNull(b));
	}

	/**
	 * The result keeps the scale of the dividend but at least 2 decimals (amounts stay amounts,
	 * quantities with 3 decimals keep them). Null if a value is missing or the divisor is 0.
	 */
	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		if (a == null || b == null || b.signum() == 0) {
			return null;
		}
		return a.divide(b, Math.max(2, a.scale()), RoundingMode.HALF_UP);
	}

	/**
	 * Rounds to the cent step (1, 5, 10, 50 or 100 cents) in the rounding direction. Without
	 * settings it rounds mathematically to 1 cent.
	 */
	public static BigDecimal rounding(BigDecimal value, Settings.CentRounding centRounding, Settings.Rounding rounding) {
		if (value == null) {
			return null;
		}
		BigDecimal step = switch (centRounding != null ? centRounding : Settings.CentRounding.cent1) {
		case cent1 -> new BigDecimal("0.01");
		case cent5 -> new BigDecimal("0.05");
		case cent10 -> new BigDecimal("0.10");
		case cent50 -> new BigDecimal("0.50");
		case cent100 -> new BigDecimal("1.00");
		};
		RoundingMode mode = switch (rounding != null ? rounding : Settings.Rounding.mathematical) {
		case mathematical -> RoundingMode.HALF_UP;
		case up -> RoundingMode.UP;
		case down -> RoundingMode.DOWN;
		};
		return value.divide(step, 0, mode).multiply(step).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * The VAT contained in a value with VAT: value * percent / (100 + percent)
	 */
	public static BigDecimal calcIncludedVat(BigDecimal value, BigDecimal vatPercent) {
		if (vatPercent == null) {
			return BigDecimal.ZERO;
		}
		return value.multiply(vatPercent).divide(HUNDRED.add(vatPercent), MATH_CONTEXT);
	}

	/**
	 * The VAT to add to a value without VAT: value * percent / 100
	 */
	public static BigDecimal calcAdditionalVat(BigDecimal value, BigDecimal vatPercent) {
		if (vatPercent == null) {
			return BigDecimal.ZERO;
		}
		return value.multiply(vatPercent).divide(HUNDRED, MATH_CONTEXT);
	}

	public static BigDecimal calcPriceExcl(BigDecimal priceIncl, BigDecimal vatPercent) {
		return priceIncl.subtract(calcIncludedVat(priceIncl, vatPercent));
	}

	public static BigDecimal calcPriceIncl(BigDecimal priceExcl, BigDecimal vatPercent) {
		return priceExcl.add(calcAdditionalVat(priceExcl, vatPercent));
	}

	private static BigDecimal zeroIfNull(BigDecimal value) {
		return value != null ? value : BigDecimal.ZERO;
	}
}
