/*
 * String building helper the code calls in place of an inline concatenation.
 */
package app.reader.util;

public final class StringFormat {
	private StringFormat() {
	}

	public static String concat(String prefix, int value) {
		return prefix + value;
	}
}
