package lish.repository;

import java.math.BigDecimal;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.Criteria;

public class LisheaneRepository {

	/**
	 * Sum of a BigDecimal field over the objects matching the criteria.
	 * 
	 * @param key a BigDecimal key, for example Account.$.saldo
	 * @return the sum, zero when nothing matches (never null)
	 */
	public static BigDecimal sum(BigDecimal key, Criteria criteria) {
		Property property = Keys.getProperty(key);
		return Backend.getInstance().getRepository().find(property.getDeclaringClass(), criteria).stream() //
				.map(o -> (BigDecimal) property.getValue(o)) //
				.filter(v -> v != null) //
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}
}
