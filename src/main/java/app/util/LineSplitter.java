package app.util;

import java.util.regex.Pattern;

/**
 * Splits lines of command output.
 */
public final class LineSplitter {

	public static final Pattern WHITESPACE = Pattern.compile("\\s+");

	public static final Pattern FIELD_SEPARATOR = Pattern.compile(":");

	private LineSplitter() {
	}

	/**
	 * @return the number in {@code text}, or {@code otherwise} if it is none
	 */
	public static int parseIntOrDefault(String text, int otherwise) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
