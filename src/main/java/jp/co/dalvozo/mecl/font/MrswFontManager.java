/*
 * Keeps one static list of downloadable fonts and brings up the MeCL text engine with a bundled
 * default font. initialize restarts the engine, reads a font table resource, builds a
 * MrswFontComponents for each row and schedules each download on a Handler; the listener passed in
 * receives their progress and results. The default font is picked from color mode and language,
 * and table rows naming it are skipped because it is loaded from raw resources. The other static
 * methods delete font data under the app's external files directory, retry one font, restart idle
 * downloads or report whether every listed font has all its files.
 */
package jp.co.dalvozo.mecl.font;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.bitmap.ResourceLoader;
import app.util2.FileUtils;

import jp.co.dalvozo.library.FontRawIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public class MrswFontManager {

	/**
	 * Raised by MrswFontComponents.executeDownload: onFinish carries the download result or -20999
	 * on a failed size check, and onProgressUpdate carries the count of completed files out of
	 * five.
	 */
	public interface DownloadListener {
		void onFinish(MrswFontComponents components, int result);
		void onProgressUpdate(MrswFontComponents components, int downloadedCount);
	}

	/**
	 * Filled by initialize, which only appends; read by the refresh, retry, restart and completion
	 * methods below.
	 */
	private static final ArrayList<MrswFontComponents> downloadComponents;

	static {
		downloadComponents = new ArrayList<MrswFontComponents>();
	}
	
	/**
	 * Each downloaded font lives in a subdirectory of this one, named by that font's hashName.
	 */
	private static String getDataDirectory(Context context) {
		return FileUtils.getExternalFilesDirPath(context, "mrsw_data");
	}

	private static String getFontFilePath(Context context, String fileName) {
		return FileUtils.joinPath(getDataDirectory(context), fileName);
	}

	/**
	 * For color mode 3 the font follows the language: the code is mapped to an int and that int to
	 * a bundled font. en, pt-BR, es, id and unknown codes reach the default branch and get the
	 * same font as ja. Any other color mode gets one fixed font. Several language fonts pass 0 for
	 * the tmh and tmv resource ids. A null language throws NullPointerException from the string
	 * switch, but only in color mode 3.
	 */
	private static MrswMeCLSupporter.DefaultFontComponents createDefaultFontComponents(int colorMode, String language) {
		MrswMeCLSupporter.DefaultFontComponents defaultFontComponents = null;
		int lang;
		switch (colorMode) {
		default:
			defaultFontComponents = new MrswMeCLSupporter.DefaultFontComponents(
					"\u30ea\u30e5\u30a6\u30df\u30f3 L", 1, 0, new int[] { FontRawIds.DEFAULT_DAT },
					FontRawIds.DEFAULT_TMH, FontRawIds.DEFAULT_TMV, FontRawIds.DEFAULT_PIT
				);
			break;
		case 3:
		{
			switch (language) {
			case "zh-Hant":
				lang = 2;
				break;
			case "zh-Hans":
				lang = 1;
				break;
			case "ko":
				lang = 0;
				break;
			case "ja":
				lang = 5;
				break;
			case "en":
				lang = 6;
				break;
			case "pt-BR":
				lang = 7;
				break;
			case "es":
				lang = 8;
				break;
			case "id":
				lang = 9;
				break;
			case "th":
				lang = 3;
				break;
			case "vi":
				lang = 4;
				break;
			default:
				lang = -1;
				break;
			}
			switch (lang) {
			case 1:
				defaultFontComponents = new MrswMeCLSupporter.DefaultFontComponents(
						"UD\u65b0\u30b4 \u7c21\u4f53\u5b57 R", 1, 0, new int[] { FontRawIds.ZH_HANS_DAT },
						0, 0, FontRawIds.ZH_HANS_PIT
					);
				break;
			case 2:
				defaultFontComponents = new MrswMeCLSupporter.DefaultFontComponents(
						"AR UD Shuyuanhei M", 1, 0, new int[] { FontRawIds.ZH_HANT_DAT },
						0, 0, FontRawIds.ZH_HANT_PIT
					);
				break;
			case 0:
				defaultFontComponents = new MrswMeCLSupporter.DefaultFontComponents(
						"UD\u65b0\u30b4\u30cf\u30f3\u30b0\u30eb L", 1, 0, new int[] { FontRawIds.KO_DAT },
						0, 0, FontRawIds.KO_PIT
					);
				break;
			case 5:
				defaultFontComponents = new MrswMeCLSupporter.DefaultFontComponents(
						"UD\u9ece\u30df\u30f3 L", 1, 0, new int[] { FontRawIds.JA_DAT },
						FontRawIds.JA_TMH, FontRawIds.JA_TMV, FontRawIds.JA_PIT
					);
				break;
			case 3:
				defaultFontComponents = new MrswMeCLSupporter.DefaultFontComponents(
						"AR Hebe Sans Th", 1, 0, new int[] { FontRawIds.TH_DAT },
						0, 0, FontRawIds.TH_PIT
					);
				break;
			case 4:
				defaultFontComponents = new MrswMeCLSupporter.DefaultFontComponents(
						"Clarimo UD PE Light", 1, 0, new int[] { FontRawIds.VI_DAT },
						0, 0, FontRawIds.VI_PIT
					);
				break;
			default:
				defaultFontComponents = new MrswMeCLSupporter.DefaultFontComponents(
						"UD\u9ece\u30df\u30f3 L", 1, 0, new int[] { FontRawIds.JA_DAT },
						FontRawIds.JA_TMH, FontRawIds.JA_TMV, FontRawIds.JA_PIT
					);
				break;
			}
		}
			break;
		}
		return defaultFontComponents;
	}

	/**
	 * Must return the same name that createDefaultFontComponents uses in each case, because
	 * initialize skips the table row with this name; e.g. color mode 3 with "ko" maps to lang 0 in
	 * both methods.
	 */
	private static String getDefaultFontName(int colorMode, String language) {
		String defaultFontName = null;
		int lang;
		switch (colorMode) {
		default:
			defaultFontName = "\u30ea\u30e5\u30a6\u30df\u30f3 L";
			break;
		case 3:
		{
			switch (language) {
			case "zh-Hant":
				lang = 2;
				break;
			case "zh-Hans":
				lang = 1;
				break;
			case "ko":
				lang = 0;
				break;
			case "ja":
				lang = 5;
				break;
			case "en":
				lang = 6;
				break;
			case "pt-BR":
				lang = 7;
				break;
			case "es":
				lang = 8;
				break;
			case "id":
				lang = 9;
				break;
			case "th":
				lang = 3;
				break;
			case "vi":
				lang = 4;
				break;
			default:
				lang = -1;
				break;
			}
			switch (lang) {
			case 1:
				defaultFontName = "UD\u65b0\u30b4 \u7c21\u4f53\u5b57 R";
				break;
			case 2:
				defaultFontName = "AR UD Shuyuanhei M";
				break;
			case 0:
				defaultFontName = "UD\u65b0\u30b4\u30cf\u30f3\u30b0\u30eb L";
				break;
			case 5:
				defaultFontName = "UD\u9ece\u30df\u30f3 L";
				break;
			case 3:
				defaultFontName = "AR Hebe Sans Th";
				break;
			case 4:
				defaultFontName = "Clarimo UD PE Light";
				break;
			default:
				defaultFontName = "UD\u9ece\u30df\u30f3 L";
				break;
			}
		}
			break;
		}
		return defaultFontName;
	}
	
	/**
	 * Deletes every downloaded font. With initialize set, each listed component is reset to zero
	 * files and status 0, and the engine is restarted with the bundled default font. Downloads are
	 * not restarted here; tryExecuteDownload does that.
	 */
	public static void deleteAllDownloadFontData(Context context, boolean initialize) {
		String dataDirectory;

		dataDirectory = getDataDirectory(context);
		if (!TextUtils.isEmpty(dataDirectory))
			FileUtils.deleteRecursively(new File(dataDirectory));

		if (initialize) {
			for (MrswFontComponents component : downloadComponents) {
				component.refresh();
			}

			initializeMeCL2(context);
		}
	}

	/**
	 * Removes one font's directory, named by its hashName, under the data directory.
	 */
	public static void deleteDownloadFontData(Context context, String hashName) {
		String filePath;

		filePath = getFontFilePath(context, hashName);
		if (!TextUtils.isEmpty(filePath))
			FileUtils.deleteRecursively(new File(filePath));
	}

	/**
	 * finalizeMeCL runs first so the engine is torn down before initializeMeCL and addDefaultFont
	 * build it again.
	 */
	private static void initializeMeCL2(Context context) {
		String fontPath;
		int colorMode;
		int orientation;
		String language;
		MrswMeCLSupporter.DefaultFontComponents defaultFontComponents;
		int densityDpi;
		int meclColorMode;
		MeCLTables table;
		
		MrswMeCLSupporter.getInstance().finalizeMeCL();

		fontPath = ReaderController.getInstance().getContentDir();
		colorMode = ReaderController.getInstance().getColorMode();
		orientation = ReaderController.getInstance().getOrientation();
		language = ReaderController.getInstance().getLanguage();
		defaultFontComponents = createDefaultFontComponents(colorMode, language);
		
		densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		// Color mode 3 picks language-specific fonts above but is passed to the engine as 1.
		meclColorMode = colorMode;
		if (meclColorMode == 3)
			meclColorMode = 1;
		
		table = ReaderController.getInstance().getReader().getFontTables();

		MrswMeCLSupporter.getInstance().initializeMeCL(fontPath, densityDpi, meclColorMode, orientation, table);

		MrswMeCLSupporter.getInstance().addDefaultFont(context.getResources(), defaultFontComponents);
	}

	/**
	 * Reads the table as UTF-16 tab-separated text with two header lines. Column 0 is the font
	 * name; columns 1 to 4 mark with any non-empty value whether dat, tmh, tmv and pit files
	 * exist; columns 5 and 6 are the type and number. Those two must be integers, or
	 * Integer.valueOf throws NumberFormatException. An IOException is swallowed, and the rows read
	 * so far stay in the list.
	 */
	public static void initialize(Context context, int colorMode, int fileId, String language,
			String nameSpace, DownloadListener listener) {
		BufferedReader reader = null;
		InputStream is = null;
		String line;
		Handler handler;
		String[] tokens;
		int i, k;
		String strVal;
		String defaultFontName;

		// The row skipped below is chosen from the colorMode and language arguments, while
		// initializeMeCL2 picks the bundled font from ReaderController's values; the two agree
		// only when these match.
		initializeMeCL2(context);
		defaultFontName = getDefaultFontName(colorMode, language);
		
		try {
			try {
				is = ResourceLoader.openStream(nameSpace, fileId);
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is, "UTF-16");
					reader = new BufferedReader(isr);
					
					// new Handler() binds to the calling thread's Looper, so initialize must run
					// on a thread that has one, such as the main thread.
					handler = new Handler();
				
					lineLoop:
					for (k = 0; (line = reader.readLine()) != null; k++) {
						// Created before the header check, so each header line also builds a
						// component that is then dropped.
						final MrswFontComponents component = new MrswFontComponents(listener);

						// the first two lines are headers
						if (k < 2)
							continue;
						
						tokens = line.split("\t");
						for (i = 0; i < tokens.length; i++) {
							switch (i) {
							case 0:
								strVal = tokens[i];
								
								// Two table names are replaced before the default-name comparison
								// and hashing, so the hash, and thus the file names, come from the
								// replaced name.
								if (strVal.equals("AR UD Jingxihei DB"))
									strVal = "UD\u65b0\u30b4 \u7c21\u4f53\u5b57 R";
								if (strVal.equals("AR Newhei U"))
									strVal = "UD\u65b0\u30b4 \u7c21\u4f53\u5b57 DB";
								
								// the default font is bundled and not downloaded
								if (strVal.equals(defaultFontName))
									continue lineLoop;
								
								component.setName(strVal);
								// Order matters: setName sets hashName, setDownloadFontPath uses
								// it, and the file-name setters join against that directory.
								component.setDownloadFontPath(getFontFilePath(context, component.getHashName()));
								component.setFileNameChk(component.getHashName() + ".chk");
								break;
							case 1:
								// Only whether the column is empty matters, since the file name is
								// always hash plus extension; a blank column means the setter for
								// that file is not called.
								if (!TextUtils.isEmpty(tokens[i]))
									component.setFileNameDat(component.getHashName() + ".dat");
								break;
							case 2:
								if (!TextUtils.isEmpty(tokens[i]))
									component.setFileNameTmh(component.getHashName() + ".tmh");
								break;
							case 3:
								if (!TextUtils.isEmpty(tokens[i]))
									component.setFileNameTmv(component.getHashName() + ".tmv");
								break;
							case 4:
								if (!TextUtils.isEmpty(tokens[i]))
									component.setFileNamePit(component.getHashName() + ".pit");
								break;
							case 5:
								component.setType(Integer.valueOf(tokens[i]));
								break;
							case 6:
								component.setNumber(Integer.valueOf(tokens[i]));
								break;
							}
						}
						
						downloadComponents.add(component);

						// Each download starts longAnimTime milliseconds later on the handler's
						// thread rather than during parsing.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								component.executeDownload();
							}

						}, ReaderController.getInstance().longAnimTime);
					}
				}
			} finally {
				FileUtils.closeQuietly(is);
				FileUtils.closeQuietly(reader);
			}
		} catch (IOException e) {}
	}
	
	/**
	 * Returns true when the list is empty, e.g. before initialize has run.
	 */
	public static boolean isAllDownloaded() {
		for (MrswFontComponents component : downloadComponents) {
			if (!component.isAllDownloaded())
				return false;
		}

		return true;
	}

	/**
	 * The font's files are deleted even when no retries remain. With retries left, the counter
	 * drops by one and a fresh cycle starts from zero counted files.
	 */
	public static void retryExecuteDownload(Context context, MrswFontComponents component) {
		deleteDownloadFontData(context, component.getHashName());

		if (component.shouldRetry()) {
			component.decreaseRetryCount();
			component.refresh();
			component.executeDownload();
		}
	}

	/**
	 * Restarts every font not marked busy (status 1 or 2); files that already exist are counted
	 * again without a network request.
	 */
	public static void tryExecuteDownload() {
		for (MrswFontComponents component : downloadComponents) {
			if (component.isProcessing())
				continue;
			
			component.executeDownload();
		}
	}

}
