/*
 * Checks Person.validate rule by rule, then the saving of a new company together with a contact
 * person. messages reduces the validation result to a comma-joined list of property names, so each
 * assertion pins both which rules fire and their order. The second test saves a company through
 * SavePersonTransaction and expects a second person to be created from the contact fields. That
 * person must be linked to the company by a contact relation that is visible from both sides.
 */
package lish.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import lish.LisheaneTestBase;
import lish.frontend.person.PersonEditor;
import lish.model.person.Person;
import lish.model.person.PersonRelationType;
import lish.model.person.PersonRelationView;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class PersonTest extends LisheaneTestBase {

	private static Person person(boolean company, String name) {
		Person person = new Person();
		person.isCompany = company;
		person.isCustomer = true;
		person.name = name;
		// The name is also copied into address names, so a null name leaves both fields empty.
		person.address.names = name;
		return person;
	}

	/**
	 * The names of the fields Person.validate reports.
	 */
	private static String messages(Person person) {
		return person.validate().stream().map(m -> m.getProperty().getName()).collect(Collectors.joining(","));
	}

	@Test
	public void validateRules() {
		// A valid person yields an empty string.
		assertEquals("", messages(person(false, "Muster")));

		// the missing name is reported where the form shows it
		assertEquals("companyName,names", messages(person(true, null)));
		assertEquals("lastName,names", messages(person(false, null)));

		Person person = person(false, "Muster");
		// One valid address and one invalid address in a comma-separated value are enough for an
		// email message.
		person.email = "hans@muster.ch, kein-mail";
		assertEquals("email", messages(person));
		person.email = null;

		Person company = person(true, "Muster AG");
		// A contact first name without a contact name is reported on contactName, and setting that
		// name clears the message.
		company.contactFirstName = "Eva";
		assertEquals("contactName", messages(company));
		company.contactName = "Meier";
		assertEquals("", messages(company));

		// a relation needs a direction, a direction needs a relation
		person.relationDescription = PersonRelationType.contact.description;
		assertEquals("relationIsFrom", messages(person));
		person.relationDescription = null;
		person.relationIsFrom = true;
		assertEquals("relationDescription", messages(person));

		// the contact of a company is a natural person
		person.relationDescription = PersonRelationType.contact.description;
		// A natural person may take the contact relation when the other side, the relation's
		// "from" person, is a company.
		person.relationPersonFromIsCompany = true;
		assertEquals("", messages(person));
		company.relationDescription = PersonRelationType.contact.description;
		company.relationIsFrom = true;
		company.relationPersonFromIsCompany = true;
		// The same relation on a company is rejected on relationDescription, because a contact
		// must be a natural person.
		assertEquals("relationDescription", messages(company));
		// a duplicate is never given to a new person
		person.relationDescription = PersonRelationType.duplicate.description;
		assertEquals("relationDescription", messages(person));
	}

	@Test
	public void newCompanyWithContact() {
		Person company = person(true, "Muster AG");
		company.contactName = "Meier";
		company.contactFirstName = "Eva";
		company = Backend.execute(new PersonEditor.SavePersonTransaction(company));

		// The company takes number 1 and the contact created in the same save takes number 2.
		assertEquals("1", company.number);
		Person contact = Backend.find(Person.class, By.field(Person.$.name, "Meier")).get(0);
		assertEquals("2", contact.number);
		assertEquals("Eva", contact.firstName);
		assertTrue(contact.isPerson() && contact.isCustomer());

		company.loadRelatedPersons();
		List<PersonRelationView> relations = company.relations;
		assertEquals(1, relations.size());
		assertEquals(contact.id, relations.get(0).person.id);
		assertEquals(PersonRelationType.contact.description, relations.get(0).description);

		contact.loadRelatedPersons();
		assertEquals(company.id, contact.relations.get(0).person.id);
		// Seen from the contact, isFrom is FALSE: the relation points from the company to the
		// contact.
		assertEquals(Boolean.FALSE, contact.relations.get(0).isFrom);
	}
}
