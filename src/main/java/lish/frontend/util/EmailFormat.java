package lish.frontend.util;

import java.util.regex.Pattern;

import org.minimalj.util.StringUtils;

/**
 * Plain check of email addresses as they are entered in persons and orders.
 */
public class EmailFormat {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;.]+");

	private EmailFormat() {
	}

	/**
	 * @param text        one address or, with listAllowed, several separated by commas (with or
	 *                    without a space after the comma). Empty text counts as valid.
	 * @param listAllowed true when a comma separated list is allowed
	 */
	public static boolean isValid(String text, boolean listAllowed) {
		if (StringUtils.isEmpty(text)) {
			return true;
		}
		String[] addresses = listAllowed ? text.split(",") : new String[] { text };
		for (String address : addresses) {
			if (!EMAIL.matcher(address.strip()).matches()) {
				return false;
			}
		}
		return true;
	}
}
