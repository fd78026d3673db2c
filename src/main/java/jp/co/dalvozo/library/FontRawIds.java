package jp.co.dalvozo.library;

/**
 * Raw resource ids of the fonts bundled for the MeCL engine (MrswFontManager hands them to the
 * engine as the default font of each language). The fonts themselves can't be had; every id
 * points at one placeholder file.
 */
public final class FontRawIds {
	/**
	 * Every id, whatever its language or kind, names the same raw resource engine_font, so the
	 * engine gets one file for each default font it is handed. These ids cannot tell fonts apart.
	 */
	public static final int ZH_HANS_DAT = R.raw.engine_font;
	public static final int ZH_HANS_PIT = R.raw.engine_font;
	public static final int ZH_HANT_DAT = R.raw.engine_font;
	public static final int ZH_HANT_PIT = R.raw.engine_font;
	public static final int JA_DAT = R.raw.engine_font;
	public static final int JA_TMH = R.raw.engine_font;
	public static final int JA_PIT = R.raw.engine_font;
	public static final int JA_TMV = R.raw.engine_font;
	public static final int KO_DAT = R.raw.engine_font;
	public static final int KO_PIT = R.raw.engine_font;
	public static final int TH_DAT = R.raw.engine_font;
	public static final int TH_PIT = R.raw.engine_font;
	public static final int VI_DAT = R.raw.engine_font;
	public static final int VI_PIT = R.raw.engine_font;
	public static final int DEFAULT_DAT = R.raw.engine_font;
	public static final int DEFAULT_TMH = R.raw.engine_font;
	public static final int DEFAULT_PIT = R.raw.engine_font;
	public static final int DEFAULT_TMV = R.raw.engine_font;
}
