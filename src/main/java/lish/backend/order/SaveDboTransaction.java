package lish.backend.order;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.model.order.OrderBase;
import lish.model.order.PositionBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;

/**
 * Inserts or updates an object. For an order its positions are inserted or updated one by one and
 * point back to the stored order. After saving, the passed dbo and its positions carry their ids.
 * 
 * Order of the steps: preProcess, (on update) stale check with checkQuery and check, write, reload,
 * postProcess.
 */
public class SaveDboTransaction<T> implements Transaction<T> {
	private static final long serialVersionUID = 1L;

	protected final T dbo;
	protected final T dbo$;
	private boolean reload = true;

	@SuppressWarnings("unchecked")
	public SaveDboTransaction(T dbo) {
		this.dbo = Objects.requireNonNull(dbo);
		this.dbo$ = (T) Keys.of(dbo.getClass());
	}

	/**
	 * @param reload true (default): execute returns the stored object read again, false: the passed
	 *               dbo
	 */
	public SaveDboTransaction<T> reload(boolean reload) {
		this.reload = reload;
		return this;
	}

	protected void preProcess(T dbo) {
		// nothing by default
	}

	/**
	 * A query with one parameter (the id) returning the stored row. Its EDIT_DATE column is
	 * compared with the one of the dbo. null: no stale check.
	 */
	protected String checkQuery() {
		return null;
	}

	/**
	 * Called before an update. Throws when the dbo must not be saved.
	 */
	protected void check(T dbo) {
		// nothing by default
	}

	/**
	 * @param result the saved object (read again when reload is true)
	 * @param id     the id of the saved object
	 * @return the result of the transaction
	 */
	protected T postProcess(T result, Object id) {
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T execute() {
		preProcess(dbo);

		List<Object> positions = dbo instanceof OrderBase<?, ?> order ? (List<Object>) (List<?>) order.positions : null;
		Object id = IdUtils.getId(dbo);
		if (id == null) {
			List<Object> savedPositions = null;
			if (positions != null) {
				// the positions point back to the order. They are inserted after the order has
				// its id, otherwise the order would be inserted a second time
				savedPositions = new ArrayList<>(positions);
				positions.clear();
			}
			id = insert(dbo);
			IdUtils.setId(dbo, id);
			if (positions != null) {
				positions.addAll(savedPositions);
				savePositions(positions);
				update(dbo);
			}
		} else {
			checkStale(id);
			check(dbo);
			// copied at once, the list of a read object may be loaded lazily
			List<Object> storedPositions = positions != null ? new ArrayList<>(((OrderBase<?, ?>) read(dbo.getClass(), id)).positions) : null;
			if (positions != null) {
				savePositions(positions);
			}
			update(dbo);
			if (storedPositions != null) {
				deleteRemovedPositions(storedPositions, positions);
			}
		}

		T result = read((Class<T>) dbo.getClass(), id);
		copyTechnicalFields(result, dbo);
		if (positions != null && result != null) {
			List<?> resultPositions = ((OrderBase<?, ?>) result).positions;
			for (int i = 0; i < positions.size() && i < resultPositions.size(); i++) {
				IdUtils.setId(positions.get(i), IdUtils.getId(resultPositions.get(i)));
			}
		}
		return postProcess(reload ? result : dbo, id);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void savePositions(List<Object> positions) {
		for (Object position : positions) {
			if (position instanceof PositionBase positionBase) {
				positionBase.setOrder((OrderBase) dbo);
			}
			if (IdUtils.getId(position) == null) {
				IdUtils.setId(position, insert(position));
			} else {
				update(position);
			}
		}
	}

	private void deleteRemovedPositions(List<?> storedPositions, List<Object> positions) {
		for (Object storedPosition : storedPositions) {
			Object storedId = IdUtils.getId(storedPosition);
			if (positions.stream().noneMatch(p -> Objects.equals(IdUtils.getId(p), storedId))) {
				repository().delete(storedPosition);
			}
		}
	}

	private void checkStale(Object id) {
		String query = checkQuery();
		if (query == null) {
			return;
		}
		Map<String, Property> columns = sqlRepository().findColumns(dbo.getClass());
		try (PreparedStatement statement = sqlRepository().getConnection().prepareStatement(query)) {
			statement.setObject(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					throw new IllegalStateException(dbo.getClass().getSimpleName() + " " + id + " existiert nicht mehr");
				}
				ResultSetMetaData metaData = resultSet.getMetaData();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					Property property = findProperty(columns, metaData.getColumnLabel(i));
					TechnicalField technicalField = property != null ? property.getAnnotation(TechnicalField.class) : null;
					if (technicalField != null && technicalField.value() == TechnicalField.TechnicalFieldType.EDIT_DATE) {
						LocalDateTime stored = resultSet.getObject(i, LocalDateTime.class);
						Object own = property.getValue(dbo);
						if (own != null && stored != null && !stored.equals(own)) {
							throw new IllegalStateException("Daten wurden inzwischen von einem anderen Benutzer geändert. Bitte neu laden und die Änderungen nochmals erfassen.");
						}
					}
				}
			}
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}

	private static Property findProperty(Map<String, Property> columns, String column) {
		return columns.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(column)).map(Map.Entry::getValue).findFirst().orElse(null);
	}

	private static void copyTechnicalFields(Object from, Object to) {
		if (from == null) {
			return;
		}
		for (Property property : FlatProperties.getProperties(from.getClass()).values()) {
			if (property.getAnnotation(TechnicalField.class) != null && !property.isFinal()) {
				property.setValue(to, property.getValue(from));
			}
		}
	}
}
