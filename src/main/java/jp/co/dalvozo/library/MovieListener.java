package jp.co.dalvozo.library;

/**
 * Raw resource ids of the fonts bundled for the MeCL engine (MrswFontManager hands them to the
 * engine as the default font of each language). The fonts themselves can't be had; every id
 * points at one placeholder file.
 */
public final class MovieListener {
	/**
	 * All eighteen constants hold the same id, so a lookup keyed by id sees one entry for all of
	 * them, and giving one its own font means changing only its line.
	 */
	public static final int a = R.raw.engine_font;
	public static final int b = R.raw.engine_font;
	public static final int c = R.raw.engine_font;
	public static final int d = R.raw.engine_font;
	public static final int e = R.raw.engine_font;
	public static final int f = R.raw.engine_font;
	public static final int g = R.raw.engine_font;
	public static final int h = R.raw.engine_font;
	public static final int i = R.raw.engine_font;
	public static final int j = R.raw.engine_font;
	public static final int k = R.raw.engine_font;
	public static final int l = R.raw.engine_font;
	public static final int m = R.raw.engine_font;
	public static final int n = R.raw.engine_font;
	public static final int o = R.raw.engine_font;
	public static final int p = R.raw.engine_font;
	public static final int q = R.raw.engine_font;
	public static final int r = R.raw.engine_font;
}
