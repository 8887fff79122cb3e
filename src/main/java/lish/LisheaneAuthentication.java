package lish;

import java.util.List;

import lish.model.admin.Department;
import lish.model.admin.User;

import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * Stand-in for the sign-in: there is no login page, every request works as the first user of the
 * database, with that user's departments.
 */
public class LisheaneAuthentication {

	public static User getUser() {
		return Backend.findFirst(User.class, By.ALL);
	}

	public static List<Department> getDepartments() {
		return getUser().departments;
	}
}
