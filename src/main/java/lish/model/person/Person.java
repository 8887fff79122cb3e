/*
 * Holds one natural person or company that may be a customer, a supplier, both or neither, and is
 * also the source of property keys through the key object $. Each computed getter first checks
 * Keys.isKeyObject, so calling it on $ returns a method key rather than a value. The single name
 * field backs both getCompanyName and getLastName, and isCompany decides which of them validate
 * checks and how render builds the display text. Phone numbers and emails are kept as comma-joined
 * strings, credit limit and payment days as entries in attributes, and the transient relation
 * fields are filled by callers such as loadRelatedPersons.
 */
package lish.model.person;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.frontend.util.EmailFormat;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.article.Tariff;
import lish.model.common.Attribute;
import lish.model.common.AttributeType;
import lish.model.common.Dbo;
import lish.model.order.OrderView;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

@Comment("Eine Person kann ein natürliche oder juristische Person sein. Auch kann eine Person Kunde oder Lieferant, beides oder anderes sein.")
public class Person extends Dbo implements Rendering, Validation {
	/**
	 * Key object whose fields and getters stand for properties, as used by the criteria below and
	 * by every validation message in validate.
	 */
	public static final Person $ = Keys.of(Person.class);

	public Integer id;

	@NotEmpty
	public Boolean isCompany = false;
	@NotEmpty
	public Boolean isMarketplace = false;
	@NotEmpty
	public Boolean isReseller = false;

	/**
	 * A null isCompany counts as false here.
	 */
	public boolean isCompany() {
		return isCompany != null && isCompany == true;
	}

	/**
	 * Not simply the negation of isCompany(): when the field isCompany is null, both this and
	 * isCompany() return false.
	 */
	public boolean isPerson() {
		return isCompany != null && isCompany == false;
	}

	@NotEmpty
	public Boolean isCustomer = false;
	@Visible("isCustomer")
	public Tariff tariff;
	@Visible("isCustomer")
	public PaymentType paymentType;

	public enum PaymentType { checkout, invoice, prepayment, batch }

	@NotEmpty
	public Boolean isSupplier = false;

	/**
	 * Shared person filters; Bill and Intake return SUPPLIER as their person criteria so only
	 * suppliers can be chosen.
	 */
	public static final Criteria SUPPLIER = By.field($.isSupplier, true);
	public static final Criteria CUSTOMER = By.field($.isCustomer, true);

	@Size(32)
	@Searched
	@Width(value = 50, maxWidth = 50)
	@NotEmpty
	public String number;

	@Size(100)
	@Searched
	@NotEmpty
	@Comment("Bei natürlicher Person: Nachname, bei Firma: Firmenname")
	public String name;

	@Visible("isCompany")
	@Size(100)
	public String getCompanyName() {
		if (Keys.isKeyObject(this)) {
			// On $ this returns a method key, passing name as the field the value is read from.
			return Keys.methodOf(this, "companyName", name);
		}
		return name;
	}
	
	public void setCompanyName(String name) {
		this.name = name;
	}

	@Visible("isPerson")
	@Size(100)
	public String getLastName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "lastName", name);
		}
		return name;
	}
	
	public void setLastName(String name) {
		this.name = name;
	}

	
	@Visible("isCompany")
	@Size(60)
	@Searched
	public String companyAddOn;

	
	@Visible("isPerson")
	@Size(255)
	public String salutation;

	@Visible("isPerson")
	@Size(50)
	public String title;

	
	
	@Visible("isPerson")
	@Size(60)
	@Searched
	public String firstName;

	/**
	 * Transient entry field; validate requires contactName whenever contactFirstName is filled.
	 */
	@Visible("isCompany")
	@Size(100)
	@Comment("Nur bei Neuerfassung")
	public transient String contactName;
	@Visible("isCompany")
	@Size(100)
	@Comment("Nur bei Neuerfassung")
	public transient String contactFirstName;



	@Size(1)
	public String sex;
	
	
	@Size(255)
	@Width(70)
	@Comment("Telefonnummern werden im internationalen Format gespeichert (+41 76 123 45 67) aber im Format des Settings Landes angezeigt. Mehrere Nummer könnten mit Komma separiert eingegeben werden.")
	public String phone;
	/**
	 * Splits on commas without trimming, so "+41 1,+41 2" gives two entries and a null or empty
	 * phone gives an empty array.
	 */
	public String[] getPhones() {
		return !StringUtils.isEmpty(phone) ? phone.split(",") : new String[0];
	}
	public void setPhones(String ... phones) {
		this.phone = concatNotEmpty(phones);
	}
	
	/**
	 * Joins the non-empty entries with commas, e.g. ("a", null, "", "b") gives "a,b"; if every
	 * entry is empty the result is "" rather than null.
	 */
	public String concatNotEmpty(String ... strings) {
		ArrayList<String> stringList = new ArrayList<>(strings.length);
		for (String string : strings) {
			if (!StringUtils.isEmpty(string)) {
				stringList.add(string);
			}
		}
		return String.join(",", stringList.toArray(new String[0]));
	}
	
	@Size(255)
	@Width(70)
	@Comment("Mehrere Email-Adressen können durch Komma getrennt eingegeben werden, mit oder ohne Leerschlag danach. Alle Adresses müssen gültig sein.")
	public String email;
	@Visible("isPerson")
	public LocalDate dateBirth;


	@Size(3)
	@Visible("!isPerson")
	public String currency;

	
	/**
	 * validate and hasAddress both require address.names to be set.
	 */
	@Comment("Zumindest der Name muss bei der Adresse gesetzt sein. Es muss nicht unbedingt der Personen- oder Firmennamen sein, aber er muss gesetzt sein.")
	public final Address address = new Address();
	
	public List<NamedAddress> addresses = new ArrayList<>();
	
	/**
	 * Holds typed values such as credit limit and payment days; each getter uses only the first
	 * entry of the requested AttributeType.
	 */
	public final List<Attribute> attributes = new ArrayList<>();

	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language;

	
	
	
	@Visible("isCompany")
	@Size(13)
	@Comment("Früher iln genannt, oder ean")
	public Long gln;
	@Visible("isCompany")
	@Size(60)
	public String mwst;
	@Visible("isCompany")
	@Size(60)
	public String handelsregister;

	@Size(1023)
	@Comment("Kurze Bemerkung. Wird in Tabellenübersichten angezeigt. Ohne Zeitangabe.")
	public String note;

	
	@Width(value = 50, maxWidth = 50)
	public String getSalutationOrCompany() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "salutationOrCompany");
		}
		if (isCompany()) {
			return "Firma";
		} else {
			return salutation;
		}
	}
	
	@Width(value = 100, maxWidth = 250)
	public String getName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "name");
		}
		// Same text as render, turned into a String.
		return String.valueOf(render());
	}
	

	
	@Size(255)
	public transient String relationDescription;
	
	public transient Boolean relationIsFrom;
	
	public transient Boolean relationPersonFromIsCompany;
	
	@Size(255)
	public transient String relationFromPersonName;
	
	
	@Visible("relationDefined")
	public String getRelationText() {
		if (Keys.isKeyObject(this)) {
			// On $ the key lists the direction, the description and the last-name and company-name
			// keys, since the rendered text uses all of them.
			return Keys.methodOf(this, "relationText", relationIsFrom, relationDescription, $.getLastName(), $.getCompanyName());
		}
		return PersonRelationView.render(relationFromPersonName, relationIsFrom, relationDescription, name);
	}

	public boolean relationDefined() {
		return relationIsFrom != null && !StringUtils.isBlank(relationDescription);
	}

	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// A null isCompany falls through to the last-name check.
		if (isCompany()) {
			Validation.validateNotEmpty(this, messages, $.getCompanyName());
		} else {
			Validation.validateNotEmpty(this, messages, $.getLastName());
		}
		if (StringUtils.isEmpty(address.names)) {
			messages.add(Validation.createEmptyValidationMessage($.address.names));
		}
		// Credit limit and payment days are validated only for customers.
		if (isCustomer()) {
			Validation.validateNotInvalid(this, $.getCreditLimit(), messages);
			Validation.validateNotInvalid(this, $.getPaymentInDays(), messages);
		}
		if (!EmailFormat.isValid(email, true)) {
			messages.add(Validation.createInvalidValidationMessage($.email));
		}
		// A relation description needs a direction; a description that PersonRelationType does not
		// recognise gives an empty Optional and adds no message here.
		if (!StringUtils.isEmpty(relationDescription)) {
			if (relationIsFrom == null) {
				messages.add(Validation.createInvalidValidationMessage($.relationIsFrom));
			}
			Optional<PersonRelationType> personRelationType = PersonRelationType.getPersonRelationType(relationDescription);
			personRelationType.ifPresent(t -> {
				// Forbidden relation types are rejected only while id is null; otherwise the type
				// checks the direction against the company flags of both sides.
				if (t.forbidden && id == null) {
					messages.add(Validation.createInvalidValidationMessage($.relationDescription));
				} else if (relationIsFrom != null) {
					boolean invalid = !t.validWith(relationIsFrom, isCompany, relationPersonFromIsCompany);
					if (invalid) {
						messages.add(Validation.createInvalidValidationMessage($.relationDescription));
					}
				}
			});
		}
		// The reverse rule: a direction without a description is invalid.
		if (relationIsFrom != null && StringUtils.isEmpty(relationDescription)) {
			messages.add(Validation.createInvalidValidationMessage($.relationDescription));
		}
		if (!StringUtils.isBlank(contactFirstName) && StringUtils.isBlank(contactName)) {
			messages.add(Validation.createEmptyValidationMessage($.contactName));
		}
		return messages;
	}

	@Override
	public CharSequence render() {
		if (isCompany()) {
			return name;
		}
		return name + (!StringUtils.isEmpty(firstName) ? (", " + firstName) : "");
	}
	
	public boolean hasAddress() {
		return !StringUtils.isEmpty(address.names);
	}
	
	/**
	 * Puts the main address first, filled by CloneHelper.deepCopy into a fresh NamedAddress,
	 * followed by the entries of addresses.
	 */
	public List<NamedAddress> getAllAddresses() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "allAddresses");
		}

		List<NamedAddress> namedAddresses = new ArrayList<>();
		NamedAddress mainAddress = new NamedAddress();
		CloneHelper.deepCopy(address, mainAddress.address);
		namedAddresses.add(mainAddress);
		namedAddresses.addAll(addresses);
		return namedAddresses;
	}
	
	
	public String getEmail() {
		return !StringUtils.isEmpty(email) ? email.split(",")[0] : null;
	}
	
	public String[] getEmails() {
		// No trimming, so a space after a comma stays at the start of the next entry.
		return !StringUtils.isEmpty(email) ? email.split(",") : new String[0];
	}
	
	public void setEmails(String ... email) {
		this.email = concatNotEmpty(email);
	}
	
	public transient List<PersonRelationView> relations;

	public void loadRelatedPersons() {
		// Replaces any earlier list: relations where this person is personView1 come first and are
		// marked true, then those where it is personView2, marked false.
		relations = new ArrayList<>();
		Backend.find(PersonRelation.class, By.field(PersonRelation.$.personView1, this)).forEach(r -> relations.add(PersonRelationView.from(r, true)));
		Backend.find(PersonRelation.class, By.field(PersonRelation.$.personView2, this)).forEach(r -> relations.add(PersonRelationView.from(r, false)));
	}

	@Decimal(2)
	public transient BigDecimal sumOrders;
	@Decimal(2)
	public transient BigDecimal sumOpenInvoices;

	public transient List<OrderView> relatedOrders;
	
	/**
	 * Null-safe: a null isCustomer gives false.
	 */
	public boolean isCustomer() {
		return Boolean.TRUE.equals(isCustomer);
	}
	
	public boolean isSupplier() {
		return Boolean.TRUE.equals(isSupplier);
	}

	
	@Decimal(2)
	@Visible("isCustomer")
	public BigDecimal getCreditLimit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "creditLimit");
		}
		// Null when no creditLimit attribute exists.
		Optional<BigDecimal> value = attributes.stream().filter(a -> a.attributeType == AttributeType.creditLimit).map(Attribute::getBigDecimal).findFirst();
		return value.isPresent() ? value.get() : null;
	}
	
	public void setCreditLimit(BigDecimal value) {
		Attribute.set(attributes, AttributeType.creditLimit, value);
	}

	@Visible("isCustomer")
	public Integer getPaymentInDays() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "paymentInDays");
		}
		// On a normal object this reads the first paymentInDays attribute, or null when there is
		// none.
		return getPaymentInDaysOptional().orElse(null);
	}
	
	public Optional<Integer> getPaymentInDaysOptional() {
		return attributes.stream().filter(a -> a.attributeType == AttributeType.paymentInDays).map(Attribute::getInteger).findFirst();
	}
	
	public void setPaymentInDays(Integer value) {
		Attribute.set(attributes, AttributeType.paymentInDays, value);
	}

	public Optional<Attribute> getAttribute(AttributeType attributeType) {
		return attributes.stream().filter(a -> a.attributeType == attributeType).findFirst();
	}
}
