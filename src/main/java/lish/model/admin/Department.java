/*
 * Department master data with an id and a required name of up to 100 characters. It is a code, can
 * be deactivated through the active flag from Dbo, and renders as its name.
 */
package lish.model.admin;

import lish.model.common.Dbo;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class Department extends Dbo implements Code, Rendering {
	public static final Department $ = Keys.of(Department.class);

	public Integer id;

	@Size(100)
	@NotEmpty
	public String name;

	@Override
	public CharSequence render() {
		return name;
	}
}
