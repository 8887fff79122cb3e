package lish.frontend.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.minimalj.application.Application;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;

/**
 * An entity read from the database reaches its back references (a position's order, whose
 * positions list is loaded lazily and reads new positions with new orders again ...). An editor
 * validates everything its object reaches, which never ends on such a graph. Here the lists
 * become plain lists and every entity is kept only once (per class and id): a second instance
 * of a stored entity is replaced by the first.
 */
public class ObjectGraph {

	private final Set<Class<?>> entityClasses = Set.of(Application.getInstance().getEntityClasses());
	private final Map<String, Object> entities = new HashMap<>();
	private final Map<Object, Object> visited = new IdentityHashMap<>();

	public static <T> T detach(T root) {
		new ObjectGraph().canonical(root);
		return root;
	}

	private Object canonical(Object object) {
		if (object == null || FieldUtils.isAllowedPrimitive(object.getClass()) || object instanceof Enum || object instanceof View || object instanceof Selection || object.getClass().isArray()) {
			return object;
		}
		// only stored entities: rows like OrderView have ids of different tables
		if (entityClasses.contains(object.getClass()) && IdUtils.getId(object) != null) {
			String key = object.getClass().getName() + "#" + IdUtils.getId(object);
			Object first = entities.putIfAbsent(key, object);
			if (first != null) {
				return first;
			}
		}
		if (visited.put(object, object) == null) {
			visit(object);
		}
		return object;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void visit(Object object) {
		for (Field field : object.getClass().getFields()) {
			if (FieldUtils.isStatic(field)) {
				continue;
			}
			try {
				Object value = field.get(object);
				if (value instanceof List list) {
					List<Object> detached = new ArrayList<>();
					boolean replaced = false;
					for (Object element : list) {
						Object canonical = canonical(element);
						replaced |= canonical != element;
						detached.add(canonical);
					}
					if (FieldUtils.isFinal(field)) {
						if (replaced) {
							list.clear();
							list.addAll(detached);
						}
					} else {
						field.set(object, detached);
					}
				} else {
					Object canonical = canonical(value);
					if (canonical != value && !FieldUtils.isFinal(field)) {
						field.set(object, canonical);
					}
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
