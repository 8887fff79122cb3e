/*
 * Defines a named stock of one of three types and StockRef, a read-only view of it used to list
 * the active stocks filtered by type and sorted by name.
 */
package lish.model.stock;

import java.util.Arrays;
import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;

public class Stock extends Dbo implements Rendering {
	public static final Stock $ = Keys.of(Stock.class);

	public Integer id;

	@Size(60)
	@NotEmpty
	public String name;

	/**
	 * New stocks default to the plain stock type.
	 */
	@NotEmpty
	public StockType type = StockType.stock;

	public enum StockType {
		stock, intake, picking;
	}

	/**
	 * @return true if an active stock for picking exists
	 */
	public static boolean stocksAvailable() {
		// Picking counts as available as soon as one active stock of type picking exists.
		return !StockRef.getActives(StockType.picking).isEmpty();
	}

	@Override
	public CharSequence render() {
		return name;
	}

	public static class StockRef implements View<Stock>, Rendering {
		public static final StockRef $ = Keys.of(StockRef.class);

		public Integer id;
		public String name;
		public StockType type;

		/**
		 * @return the active stocks of the given types (all types when none given), ordered by name
		 */
		public static List<StockRef> getActives(StockType... types) {
			// Called with no arguments, typeList is empty and every active stock passes the
			// filter.
			List<StockType> typeList = Arrays.asList(types);
			// The query filters on the inherited active flag and sorts by name; the type filter
			// then runs in memory, and each match is copied into a fresh StockRef.
			return Backend.find(Stock.class, By.field(Stock.$.active, Boolean.TRUE).order(Stock.$.name)).stream()
					.filter(s -> typeList.isEmpty() || typeList.contains(s.type)).map(s -> ViewUtils.view(s, new StockRef())).toList();
		}

		@Override
		public CharSequence render() {
			return name;
		}
	}
}
