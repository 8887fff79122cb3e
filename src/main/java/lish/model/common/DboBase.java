package lish.model.common;

import lish.model.admin.User;

import org.minimalj.model.Rendering;
import org.minimalj.model.View;

public abstract class DboBase {

	/**
	 * Reference to the user for technical fields (CREATE_USER, EDIT_USER). Stored as id of the
	 * User.
	 */
	public static class UserRef implements View<User>, Rendering {
		public Integer id;
		public String name;

		@Override
		public CharSequence render() {
			return name;
		}
	}
}
