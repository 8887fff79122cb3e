package lish.model.common;

import java.util.List;

import org.minimalj.util.Codes;

public class Code {

	/**
	 * The single (first) instance of a code class, for example the AccountConfiguration.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T getInstance(Class<T> clazz) {
		List list = Codes.get((Class) clazz);
		return list.isEmpty() ? null : (T) list.get(0);
	}
}
