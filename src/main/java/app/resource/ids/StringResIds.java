/*
 * Holds two generated string resource ids, each set once in the static initializer.
 */
package app.resource.ids;

// Generated string resource ids.
public final class StringResIds {
	public static final int stringPrimary;
	public static final int stringSecondary;
	static {
		stringPrimary = 2131821134;
		stringSecondary = 2131821135;
	}
}
