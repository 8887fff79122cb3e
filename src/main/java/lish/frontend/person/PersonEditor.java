/*
 * Prepares, shows and saves a person. createObject copies the given person or starts a new one,
 * sets the supplier or customer flags for the new-person types, and for a new person fills an
 * empty number from the person numbering and an empty country from the settings. Saving runs
 * SavePersonTransaction on the backend, which inserts or updates and returns the stored person as
 * read back. Inserting a company with a contact name also inserts that contact as a person, plus a
 * contact relation between the two.
 */
package lish.frontend.person;

import java.util.Objects;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationType;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

/**
 * Edits a person, new or existing. A new company with a contact name gets that contact as a
 * natural person of its own, related to the company as its contact person.
 */
public class PersonEditor extends Editor<Person, Person> {

	private final Person person;
	private final PersonForm.PersonFormType type;

	public PersonEditor(Person person, PersonForm.PersonFormType type) {
		this.person = person;
		this.type = Objects.requireNonNull(type);
	}

	@Override
	protected Person createObject() {
		// The form edits a clone, not the person passed in.
		Person object = person != null ? CloneHelper.clone(person) : new Person();
		if (type == PersonForm.PersonFormType.NEW_SUPPLIER) {
			object.isSupplier = true;
			object.isCompany = true;
		} else if (type == PersonForm.PersonFormType.NEW_CUSTOMER) {
			object.isCustomer = true;
		}
		if (type.isNew() && StringUtils.isEmpty(object.number)) {
			object.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		}
		if (type.isNew() && StringUtils.isEmpty(object.address.country)) {
			object.address.country = Settings.get().country;
		}
		return object;
	}

	@Override
	protected Form<Person> createForm() {
		return new PersonForm(type);
	}

	@Override
	protected Person save(Person object) {
		return Backend.execute(new SavePersonTransaction(object));
	}

	public record SavePersonTransaction(Person person) implements Transaction<Person> {
		private static final long serialVersionUID = 1L;

		@Override
		public Person execute() {
			// A number is drawn here as well, for a person reaching the save without one, e.g. an
			// existing person whose number is empty.
			if (StringUtils.isEmpty(person.number)) {
				person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
			}
			Object id;
			if (person.id == null) {
				id = insert(person);
				if (person.isCompany() && !StringUtils.isBlank(person.contactName)) {
					// The company is read back after the insert so that the relation views it with
					// its stored id.
					insertContact(read(Person.class, id));
				}
			} else {
				update(person);
				id = person.id;
			}
			return read(Person.class, id);
		}

		private void insertContact(Person company) {
			Person contact = new Person();
			contact.isCompany = false;
			contact.name = person.contactName.trim();
			contact.firstName = StringUtils.isBlank(person.contactFirstName) ? null : person.contactFirstName.trim();
			contact.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
			contact.isCustomer = company.isCustomer;
			contact.isSupplier = company.isSupplier;
			CloneHelper.deepCopy(company.address, contact.address);
			String contactNames = (contact.firstName != null ? contact.firstName + " " : "") + contact.name;
			// Example: company names X and a contact with first name F and name N give the two
			// lines "X" and "F N"; with blank company names only "F N" remains.
			contact.address.names = (StringUtils.isBlank(company.address.names) ? "" : company.address.names + "\n") + contactNames;
			Object contactId = insert(contact);

			PersonRelation relation = new PersonRelation();
			relation.personView1 = ViewUtils.view(company, new PersonView());
			relation.personView2 = ViewUtils.view(read(Person.class, contactId), new PersonView());
			relation.description = PersonRelationType.contact.description;
			insert(relation);
		}
	}
}
