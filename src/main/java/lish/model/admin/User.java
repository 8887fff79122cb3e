/*
 * User with a required name and the departments it belongs to. It renders as its name.
 */
package lish.model.admin;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class User implements Rendering {
	public static final User $ = Keys.of(User.class);

	public Integer id;

	@Size(100)
	@NotEmpty
	public String name;

	/**
	 * OrderBase.init takes the first entry as the department of a new order, so the order of this
	 * list matters.
	 */
	public List<Department> departments = new ArrayList<>();

	@Override
	public CharSequence render() {
		return name;
	}
}
