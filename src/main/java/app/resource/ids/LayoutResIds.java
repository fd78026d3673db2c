/*
 * Holds four generated layout resource ids as constants, each assigned once in the static
 * initializer.
 */
package app.resource.ids;

// Generated layout resource ids.
public final class LayoutResIds {
	public static final int layoutPrimary;
	public static final int layoutQuaternary;
	public static final int layoutSecondary;
	public static final int layoutTertiary;
	static {
		// The four ids are consecutive, rising by one from primary to quaternary.
		layoutPrimary = 2131492909;
		layoutSecondary = 2131492910;
		layoutTertiary = 2131492911;
		layoutQuaternary = 2131492912;
	}
}
