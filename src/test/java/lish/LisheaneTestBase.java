package lish;

import java.io.Serializable;

import org.junit.Before;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * Each test starts on the in-memory H2 database the program runs on, emptied and filled with the
 * initial data again.
 */
public abstract class LisheaneTestBase {
	private static boolean applicationSet;

	@Before
	public void initDatabase() {
		if (!applicationSet) {
			Application.setInstance(new Lisheane());
			applicationSet = true;
		}
		Backend.execute((Transaction<Void> & Serializable) () -> {
			SqlRepository repository = (SqlRepository) Backend.getInstance().getRepository();
			repository.execute("SET REFERENTIAL_INTEGRITY FALSE");
			repository.clear();
			repository.execute("SET REFERENTIAL_INTEGRITY TRUE");
			return null;
		});
		for (Class<?> clazz : Application.getInstance().getEntityClasses()) {
			Codes.invalidateCodeCache(clazz);
		}
		Application.getInstance().initBackend();
	}
}
