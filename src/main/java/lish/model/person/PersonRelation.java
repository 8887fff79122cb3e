package lish.model.person;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Relation from personView1 to personView2, for example from a company to its contact person.
 */
public class PersonRelation {
	public static final PersonRelation $ = Keys.of(PersonRelation.class);

	public Integer id;

	@NotEmpty
	public PersonView personView1;

	@NotEmpty
	public PersonView personView2;

	@Size(255)
	@NotEmpty
	public String description;
}
