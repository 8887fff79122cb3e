/*
 * A business year runs from start to lastDay. lastDay is the end date if set, else the date of the
 * closing booking, else there is none and the year is open-ended. contains, criteria and openAt
 * all use that same bound. A year with neither end nor closeTrx therefore covers every date from
 * its start on.
 */
package lish.model.finance;

import java.time.LocalDate;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;

public class BusinessYear implements Rendering {
	public static final BusinessYear $ = Keys.of(BusinessYear.class);

	public Integer id;

	@Size(50)
	@NotEmpty
	public String name;

	@NotEmpty
	public LocalDate start;

	@Comment("Letzter Tag des Geschäftsjahres, leer solange offen")
	public LocalDate end;

	@Comment("Abschlussbuchung. Gesetzt: das Geschäftsjahr ist abgeschlossen")
	public AccountTrx.AccountTrxRef closeTrx;

	public LocalDate lastDay() {
		return end != null ? end : (closeTrx != null ? closeTrx.date : null);
	}

	public boolean contains(LocalDate date) {
		// Both bounds are inclusive. The date and start must not be null, or isBefore throws.
		return !date.isBefore(start) && (lastDay() == null || !date.isAfter(lastDay()));
	}

	/**
	 * @param dateKey a date key, for example AccountTrx.$.date
	 * @return the criteria for dates from start to end (inclusive)
	 */
	public Criteria criteria(LocalDate dateKey) {
		LocalDate end = lastDay();
		// Without a last day only the lower bound applies, which matches contains.
		return end != null ? By.range(dateKey, start, end) : By.field(dateKey, FieldOperator.greaterOrEqual, start);
	}

	/**
	 * @return true if no closed business year contains the date
	 */
	public static boolean openAt(LocalDate date) {
		// Loads every year that starts on or before the date, then filters in memory. The result
		// is false only when one of them has a closeTrx and contains the date.
		return Backend.find(BusinessYear.class, By.field($.start, FieldOperator.lessOrEqual, date)).stream()
				.noneMatch(y -> y.closeTrx != null && y.contains(date));
	}

	@Override
	public CharSequence render() {
		return name;
	}
}
