package jp.co.dalvozo.library;

/**
 * Holds fixed resource id values.
 */
public final class ThemeResourceIds
{
	public static final int themeStyle = 2130772006;
	public static final int themeAccent = 2130772009;
}
