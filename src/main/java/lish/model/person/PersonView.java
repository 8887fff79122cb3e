/*
 * Gives orders and relations a reference to a person with its id, number, names, company flag,
 * email list and address, and renders it as a display name.
 */
package lish.model.person;

import lish.model.address.Address;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.util.StringUtils;

/**
 * The person as referenced by orders and relations.
 */
public class PersonView implements View<Person>, Rendering {
	public static final PersonView $ = Keys.of(PersonView.class);

	public Integer id;

	public String number;

	public String name;

	public String firstName;

	public Boolean isCompany;

	public String email;

	public final Address address = new Address();

	public boolean isCompany() {
		return Boolean.TRUE.equals(isCompany);
	}

	/**
	 * The first address of the comma separated list.
	 */
	public String getEmail() {
		// Only the text before the first comma is kept, trimmed. Null or empty text gives null.
		return !StringUtils.isEmpty(email) ? email.split(",")[0].trim() : null;
	}

	@Override
	public CharSequence render() {
		// A company, or a person without a first name, shows only the name. Everyone else shows
		// "name, firstName".
		if (isCompany() || StringUtils.isEmpty(firstName)) {
			return name;
		}
		return name + ", " + firstName;
	}
}
