package lish.model.person;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Size;

/**
 * A relation as seen from one of its persons: the other person and the description.
 */
public class PersonRelationView implements Rendering {

	public Integer id;

	@Size(255)
	public String description;

	@Size(255)
	public String personName;

	public PersonView person;

	public Boolean isFrom;

	/**
	 * @param isFrom true if the viewing person is personView1 of the relation
	 */
	public static PersonRelationView from(PersonRelation relation, boolean isFrom) {
		PersonRelationView view = new PersonRelationView();
		view.id = relation.id;
		view.description = relation.description;
		view.isFrom = isFrom;
		view.person = isFrom ? relation.personView2 : relation.personView1;
		view.personName = view.person != null ? String.valueOf(view.person.render()) : null;
		return view;
	}

	/**
	 * For example "Muster, Hans ist Kontaktperson von Muster AG". isFrom true: fromName is the
	 * from person (personView1) of the relation, name the to person.
	 */
	public static String render(String fromName, Boolean isFrom, String description, String name) {
		if (isFrom == null || description == null) {
			return null;
		}
		return Boolean.TRUE.equals(isFrom) ? name + " ist " + description + " von " + fromName : fromName + " ist " + description + " von " + name;
	}

	@Override
	public CharSequence render() {
		return Boolean.TRUE.equals(isFrom) ? personName + " ist " + description : description + " von " + personName;
	}
}
