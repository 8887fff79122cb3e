package lish.model.person;

import java.util.Arrays;
import java.util.Optional;

/**
 * Known relation descriptions. fromCompany / toCompany: whether the from person (personView1)
 * and the to person (personView2) must be a company (true), a natural person (false) or either
 * (null). Forbidden types cannot be given to a new person.
 */
public enum PersonRelationType {
	contact("Kontaktperson", true, false, false),
	employee("Mitarbeiter", true, false, false),
	subsidiary("Tochterfirma", true, true, false),
	partner("Partner", false, false, false),
	invoiceRecipient("Rechnungsempfänger", null, null, false),
	duplicate("Duplikat", null, null, true);

	public final String description;
	public final Boolean fromCompany;
	public final Boolean toCompany;
	public final boolean forbidden;

	private PersonRelationType(String description, Boolean fromCompany, Boolean toCompany, boolean forbidden) {
		this.description = description;
		this.fromCompany = fromCompany;
		this.toCompany = toCompany;
		this.forbidden = forbidden;
	}

	public static Optional<PersonRelationType> getPersonRelationType(String description) {
		if (description == null) {
			return Optional.empty();
		}
		String d = description.trim();
		return Arrays.stream(values()).filter(t -> t.description.equalsIgnoreCase(d) || t.name().equalsIgnoreCase(d)).findFirst();
	}

	/**
	 * @param isFrom        true if the other person is the from person (personView1) and this
	 *                      person the to person
	 * @param isCompany     whether this person is a company
	 * @param fromIsCompany whether the other person is a company (null if unknown)
	 */
	public boolean validWith(Boolean isFrom, Boolean isCompany, Boolean fromIsCompany) {
		Boolean thisRequired = Boolean.TRUE.equals(isFrom) ? toCompany : fromCompany;
		Boolean otherRequired = Boolean.TRUE.equals(isFrom) ? fromCompany : toCompany;
		return fits(thisRequired, isCompany) && fits(otherRequired, fromIsCompany);
	}

	private static boolean fits(Boolean required, Boolean actual) {
		return required == null || actual == null || required.equals(actual);
	}

	@Override
	public String toString() {
		return description;
	}
}
