package app.util;

public final class StringUtils {

	/**
	 * @param charSequence text to be tested
	 * @return true if null or empty
	 */
	public static boolean isEmpty(final CharSequence charSequence) {
		return charSequence == null || charSequence.length() == 0;
	}

	/**
	 * @param text text to be tested
	 * @return empty string if {@code text} is null or empty, else {@code text}
	 */
	public static String emptyIfBlank(final String text) {
		// Returns "" for null input, so callers never get null; whitespace-only text is returned
		// unchanged.
		return isEmpty(text) ? "" : text;
	}

	/**
	 * @param text text to be tested
	 * @param defaultText default string
	 * @return {@code defaultText} if {@code text} is null or empty, else {@code text}
	 */
	public static String defaultIfEmpty(final String text, final String defaultText) {
		// Whitespace-only text is not empty and is returned as it is.
		return isEmpty(text) ? defaultText : text;
	}
}
