/*
 * Code entity with a required name of up to 60 characters. It renders as that name.
 */
package lish.model.article;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Price list for a group of customers.
 */
public class Tariff implements Code, Rendering {
	public static final Tariff $ = Keys.of(Tariff.class);

	public Integer id;

	@Size(60)
	@NotEmpty
	public String name;

	@Override
	public CharSequence render() {
		return name;
	}
}
