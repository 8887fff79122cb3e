/*
 * Tenant-wide settings: main currency, rounding, VAT defaults, country and how new sales and
 * purchases start. Settings.get reads the one stored row on every call, and falls back to a fresh
 * object whose field initializers supply the defaults. getActiveCurrencies always puts the main
 * currency first. It then adds either the configured list or EUR, USD and GBP, and skips
 * duplicates.
 */
package lish.model.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lish.model.finance.Vat;
import lish.model.finance.VatType;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * The settings of the tenant. There is exactly one row, with id 1.
 */
public class Settings {
	public static final Settings $ = Keys.of(Settings.class);

	public static final Integer ID = 1;

	/**
	 * The id is not generated, so every saved settings object lands on id 1, the row that get
	 * reads.
	 */
	@AutoIncrement(false)
	public Integer id = ID;

	@Size(3)
	@NotEmpty
	@Comment("Hauptwährung")
	public String currency = "CHF";

	@Size(255)
	@Comment("Aktive Währungen, durch Komma getrennt. Leer: Hauptwährung, EUR, USD, GBP")
	public String activeCurrencies;

	@NotEmpty
	public CentRounding centRounding = CentRounding.cent5;

	@NotEmpty
	public Rounding rounding = Rounding.mathematical;

	@NotEmpty
	public VatType defaultVatType = VatType.included;

	public Vat defaultVat;

	@Size(2)
	@Comment("Land (ISO Code), z.B. CH")
	public String country = "CH";

	public Boolean saleCustomerAddressNotEmpty = Boolean.FALSE;

	public Boolean saleCreateInvoice = Boolean.TRUE;

	@NotEmpty
	public CreateStatus saleCreateStatus = CreateStatus.proposeOpen;

	@NotEmpty
	public CreateStatus purchaseCreateStatus = CreateStatus.proposeOpen;

	@Comment("Buchhaltung wird extern geführt, keine Zahlungen erfassen")
	public Boolean externalAccounting = Boolean.FALSE;

	public enum CentRounding { cent1, cent5, cent10, cent50, cent100 }

	public enum Rounding { mathematical, up, down }

	@Comment("Status neuer Verkäufe und Einkäufe: als Entwurf beginnen, Entwurf vorschlagen oder offen vorschlagen")
	public enum CreateStatus { startDraft, proposeDraft, proposeOpen }

	/**
	 * A null field counts as false, so callers need no null check.
	 */
	public boolean externalAccounting() {
		return Boolean.TRUE.equals(externalAccounting);
	}

	public Collection<String> getActiveCurrencies() {
		// A configured list is used as typed, after the main currency, and is not merged with the
		// EUR/USD/GBP defaults.
		if (!StringUtils.isBlank(activeCurrencies)) {
			List<String> currencies = new ArrayList<>();
			currencies.add(currency);
			// Example: currency CHF and activeCurrencies " EUR,,CHF, USD" give [CHF, EUR, USD].
			// The empty part and the repeated main currency are dropped.
			Arrays.stream(activeCurrencies.split(",")).map(String::trim).filter(c -> !c.isEmpty() && !currencies.contains(c)).forEach(currencies::add);
			return currencies;
		}
		// Blank setting: main currency CHF gives [CHF, EUR, USD, GBP], and main currency EUR gives
		// [EUR, USD, GBP].
		List<String> currencies = new ArrayList<>(List.of(currency));
		List.of("EUR", "USD", "GBP").stream().filter(c -> !currencies.contains(c)).forEach(currencies::add);
		return currencies;
	}

	/**
	 * Reads the stored settings (id 1) each time, so a change is seen at once. Without stored
	 * settings the defaults are returned.
	 */
	public static Settings get() {
		Settings settings = Backend.read(Settings.class, ID);
		return settings != null ? settings : new Settings();
	}
}
