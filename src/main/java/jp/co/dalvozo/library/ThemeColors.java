package jp.co.dalvozo.library;

/**
 * Colour resource ids of the content background, per viewer color mode.
 */
public final class ThemeColors
{
	/**
	 * These are colour resource ids, not colour values; resolve them through Resources before
	 * drawing.
	 */
	public static final int highlightDefault = R.color.highlight_default;
	public static final int highlightTheme1 = R.color.highlight_theme1;
	public static final int highlightTheme3 = R.color.highlight_theme3;
}
