/*
 * Stores the rate per foreign currency, as the amount in main currency for one unit. get returns 1
 * for the main currency taken from Settings, without any lookup. Otherwise it uses the first
 * stored row for the currency, and it fails when there is no row or the rate is empty.
 */
package lish.model.common;

import java.math.BigDecimal;

import lish.model.admin.Settings;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;

public class ExchangeRate {
	public static final ExchangeRate $ = Keys.of(ExchangeRate.class);

	public Integer id;

	@Size(3)
	@NotEmpty
	public String currency;

	@Decimal(6)
	@NotEmpty
	@Comment("Betrag in Hauptwährung für eine Einheit der Währung")
	public BigDecimal rate;

	/**
	 * The rate of the currency (1 for the main currency).
	 * 
	 * @throws IllegalArgumentException if no rate is stored for the currency
	 */
	public static BigDecimal get(String currency) {
		// Settings.get reads the settings row on every call, so a changed main currency applies at
		// once.
		if (StringUtils.equals(currency, Settings.get().currency)) {
			return BigDecimal.ONE;
		}
		// Example: with rate 0.95 stored for EUR, 100 EUR equal 95 in the main currency.
		ExchangeRate exchangeRate = Backend.findFirst(ExchangeRate.class, By.field($.currency, currency));
		if (exchangeRate == null || exchangeRate.rate == null) {
			throw new IllegalArgumentException("Kein Wechselkurs für Währung " + currency + " erfasst");
		}
		return exchangeRate.rate;
	}
}
