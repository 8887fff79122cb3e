package lish.model.address;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Size;

/**
 * An additional address of a person, for example a delivery address.
 */
public class NamedAddress implements Rendering {
	public static final NamedAddress $ = Keys.of(NamedAddress.class);

	@Size(60)
	public String name;

	public final Address address = new Address();

	@Override
	public CharSequence render() {
		return name != null ? name : address.render();
	}
}
