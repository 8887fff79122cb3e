package lish.model.common;

import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Base of the master data objects that can be deactivated instead of deleted.
 */
public abstract class Dbo {

	@NotEmpty
	public Boolean active = Boolean.TRUE;

	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}

	/**
	 * To be called on the key object (for example Person.$.active()).
	 */
	public Criteria active() {
		return By.field(active, Boolean.TRUE);
	}
}
