/*
 * Hands out the next number of one range: it reads the counter row of the type, stores the counter
 * plus one and returns the old value as text. Serializable isolation keeps two concurrent callers
 * from getting the same number.
 */
package lish.backend.common;

import lish.model.common.Numbering;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

/**
 * Takes the next number of a number range and increments the stored counter.
 */
@Isolation(Isolation.Level.SERIALIZABLE)
public record NextNumberTransaction(Numbering.NumberType numberType) implements Transaction<String> {
	private static final long serialVersionUID = 1L;

	@Override
	public String execute() {
		Numbering numbering = find(Numbering.class, By.field(Numbering.$.type, numberType)).get(0);
		int number = numbering.nextNumber;
		numbering.nextNumber = number + 1;
		update(numbering);
		return String.valueOf(number);
	}
}
