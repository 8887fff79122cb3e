package lish.backend.common;

import java.util.List;

import lish.model.common.Numbering;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

/**
 * Takes the next number of a number range and increments the stored counter. The row is created
 * when missing.
 */
@Isolation(Isolation.Level.SERIALIZABLE)
public class NextNumberTransaction implements Transaction<String> {
	private static final long serialVersionUID = 1L;

	private final Numbering.NumberType numberType;

	public NextNumberTransaction(Numbering.NumberType numberType) {
		this.numberType = numberType;
	}

	@Override
	public String execute() {
		List<Numbering> numberings = find(Numbering.class, By.field(Numbering.$.type, numberType));
		Numbering numbering;
		if (numberings.isEmpty()) {
			numbering = new Numbering();
			numbering.type = numberType;
			numbering.id = (Integer) insert(numbering);
			numbering = read(Numbering.class, numbering.id);
		} else {
			numbering = numberings.get(0);
		}
		int number = numbering.nextNumber != null ? numbering.nextNumber : 1;
		numbering.nextNumber = number + 1;
		update(numbering);
		return (numbering.prefix != null ? numbering.prefix : "") + number;
	}
}
