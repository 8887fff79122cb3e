package lish.frontend.person;

import lish.model.person.Person;

import org.minimalj.frontend.form.Form;

/**
 * Form of a person. Which fields show depends on company or natural person and on the customer
 * flag (the @Visible rules of Person). The contact person can only be entered for a new company.
 */
public class PersonForm extends Form<Person> {

	public static enum PersonFormType {
		NEW_CUSTOMER, NEW_SUPPLIER, EDIT;

		public boolean isNew() {
			return this != EDIT;
		}
	}

	public PersonForm(PersonFormType type) {
		super(Form.EDITABLE, 2);
		line(Person.$.isCompany, Person.$.number);
		line(Person.$.isCustomer, Person.$.isSupplier);
		line(Person.$.getCompanyName(), Person.$.companyAddOn);
		line(Person.$.getLastName(), Person.$.firstName);
		line(Person.$.salutation, Person.$.title);
		if (type.isNew()) {
			line(Person.$.contactName, Person.$.contactFirstName);
		}
		group("address");
		line(Person.$.address.names);
		line(Person.$.address.street);
		line(Person.$.address.zip, Person.$.address.city);
		line(Person.$.address.country, Person.$.language);
		group("contact");
		line(Person.$.phone, Person.$.email);
		group("customer");
		line(Person.$.tariff, Person.$.paymentType);
		line(Person.$.getCreditLimit(), Person.$.getPaymentInDays());
		line(Person.$.currency, Person.$.mwst);
		line(Person.$.note);
		// the company name is the first line of the address names, as long as the user does not
		// enter other names
		addDependency(Person.$.getCompanyName(), (String name, Person person) -> names(person, name, person.firstName), Person.$.address.names);
		addDependency(Person.$.getLastName(), (String name, Person person) -> names(person, name, person.firstName), Person.$.address.names);
		// the person passed still holds the first name before this change
		addDependency(Person.$.firstName, (String firstName, Person person) -> names(person, person.name, firstName), Person.$.address.names);
	}

	private static String names(Person person, String name, String firstName) {
		if (person.isCompany()) {
			return name;
		} else {
			firstName = firstName != null ? firstName.trim() + " " : "";
			return name != null ? firstName + name : firstName.trim();
		}
	}
}
