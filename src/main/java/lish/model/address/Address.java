package lish.model.address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Postal address, embedded in its owner (no id).
 */
public class Address implements Rendering {
	public static final Address $ = Keys.of(Address.class);

	@Size(255)
	@Comment("Namenszeilen, mehrere Zeilen möglich")
	public String names;

	@Size(100)
	public String street;

	@Size(10)
	public String zip;

	@Size(60)
	public String city;

	@Size(2)
	@Comment("Land (ISO Code), z.B. CH")
	public String country;

	public String getZipCity() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity", zip, city);
		}
		String zipCity = (StringUtils.isEmpty(zip) ? "" : zip + " ") + (StringUtils.isEmpty(city) ? "" : city);
		return zipCity.trim();
	}

	/**
	 * The address as text of several lines: names, street, zip and city.
	 */
	@Override
	public String render() {
		List<String> lines = new ArrayList<>();
		if (!StringUtils.isBlank(names)) {
			lines.add(names.trim());
		}
		if (!StringUtils.isBlank(street)) {
			lines.add(street.trim());
		}
		if (!StringUtils.isBlank(getZipCity())) {
			lines.add(getZipCity());
		}
		return String.join("\n", lines);
	}

	/**
	 * Parses an address text. The last line is "zip city" (the zip is the first word when it holds
	 * a digit), the line before it the street when there are at least three lines, the other lines
	 * are the names. A single line gives only names.
	 */
	public static Address of(String text) {
		Address address = new Address();
		if (StringUtils.isBlank(text)) {
			return address;
		}
		List<String> lines = new ArrayList<>(Arrays.stream(text.split("\\R")).map(String::trim).filter(l -> !l.isEmpty()).toList());
		if (lines.size() > 1) {
			String zipCity = lines.remove(lines.size() - 1);
			int space = zipCity.indexOf(' ');
			String firstWord = space > 0 ? zipCity.substring(0, space) : zipCity;
			if (firstWord.chars().anyMatch(Character::isDigit)) {
				address.zip = firstWord;
				address.city = space > 0 ? zipCity.substring(space + 1).trim() : null;
			} else {
				address.city = zipCity;
			}
			if (lines.size() > 1) {
				address.street = lines.remove(lines.size() - 1);
			}
		}
		address.names = String.join("\n", lines);
		return address;
	}
}
