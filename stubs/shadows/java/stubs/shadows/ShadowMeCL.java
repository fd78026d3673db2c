package stubs.shadows;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.dalvozo.mecl.MeCL;

/**
 * Stand-in for libmecl, the native composition engine behind MeCL (a renderer and decoder that
 * can't be had): a Robolectric shadow of the native methods the viewer reaches, doing plainly
 * what its callers need. It is not the engine. MeCL's other natives keep Robolectric's default
 * results (0, null, false).
 * <ul>
 * <li>Content is the article file read as UTF-8 text (setDataSourceMag/setDataSource) or the
 * text given (setDataSourceText); nothing is decrypted or parsed.</li>
 * <li>Text numbers are UTF-16 byte offsets: character i has text number 2i, ranges are
 * inclusive.</li>
 * <li>Layout: horizontal lines, left to right, from the bookform's character size (×10) and
 * pitches (×10 of the size); a newline starts a line; the sheets are as many as the text
 * fills.</li>
 * <li>There are no fonts: each character is rasterized as a solid box of its size in its colour
 * (whitespace as nothing). Sheets carry no lines, rectangles, backgrounds, images or gaiji.</li>
 * <li>Encrypted files are passed through unchanged; Unicode to Shift_JIS goes through the JDK;
 * the UID is not encoded.</li>
 * </ul>
 */
@Implements(value = MeCL.class, isInAndroidSdk = false)
public class ShadowMeCL {

	// bookform positions, as jp.co.dalvozo.mecl.Bookform reads them
	private static final int CHAR_SIZE_W = 2;
	private static final int CHAR_SIZE_H = 3;
	private static final int JI_OKURI = 4;
	private static final int GYO_OKURI = 5;
	private static final int CHAR_COLOR = 6;

	private static long nextHandle = 1;

	private String rootPath;
	private int areaWidth = 10;
	private int areaHeight = 10;
	/** direction 0, ruby on, 16 px characters, pitch 1.0 along and 1.5 across lines, black */
	private int[] bookform = { 0, 1, 160, 160, 10, 15, 0xff000000 };
	private String text = "";

	// layout of the whole text, built on demand: sheet (1-based) and position of each character
	private int[] charSheet;
	private int[] charX;
	private int[] charY;
	private int sheetCount;
	private int currentSheet = 0;

	@Implementation
	protected long nativeInitializeRootPath(String rootPath, AssetManager assets, int displaySize, int magMode, int inMemorySetting,
			String viewerSetting, String formSetting, String compSetting, String paragStyle, String charStyle, String font) {
		this.rootPath = rootPath;
		return nextHandle++;
	}

	/** Every viewer setting may be changed. */
	/** The licence check of a shop id: the stand-in holds no licence, so it refuses every id. */
	@Implementation
	protected int nativeCheckShopId(long handle, String shopId) {
		return -1;
	}

	@Implementation
	protected int[] nativeGetViewerValidity(long handle) {
		int[] validity = new int[14];
		java.util.Arrays.fill(validity, 1);
		return validity;
	}

	/** Ruby on, middle character sizes, blue links, one column; everything else 0. */
	@Implementation
	protected int[] nativeGetViewerDefaultValue(long handle) {
		int[] values = new int[22];
		values[1] = 1;
		values[9] = values[10] = values[11] = 2;
		values[16] = values[17] = values[18] = 0xff0000ff;
		values[20] = 1;
		return values;
	}

	@Implementation
	protected int nativeInitializeDoc(long handle, int displayWidth, int displayHeight, int dpi) {
		setArea(displayWidth, displayHeight);
		return 0;
	}

	@Implementation
	protected void nativeUpdateDisplaySize(long handle, int width, int height) {
		setArea(width, height);
	}

	@Implementation
	protected void nativeUpdateAreaSize(long handle, int width, int height) {
		setArea(width, height);
	}

	@Implementation
	protected int[] nativeLoadBookform(long handle) {
		return bookform.clone();
	}

	@Implementation
	protected int nativeSetBookform(long handle, int[] form) {
		bookform = form.clone();
		charSheet = null;
		return 0;
	}

	@Implementation
	protected int nativeSetTargetContent(long handle, String path, int x, int y) {
		return nativeSetTargetContentMag(handle, path);
	}

	@Implementation
	protected int nativeSetTargetContentMag(long handle, String path) {
		File file = new File(path);
		if (!file.isFile() && rootPath != null) {
			file = new File(rootPath, path);
		}
		try {
			setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected int nativeSetTargetContentText(long handle, String text) {
		setText(text);
		return 0;
	}

	@Implementation
	protected int nativeGetSheetCount(long handle) {
		layout();
		return sheetCount;
	}

	@Implementation
	protected int nativeGetSheetNoFromTextNo(long handle, int textNo) {
		layout();
		int index = textNo / 2;
		return (index < charSheet.length) ? charSheet[index] : sheetCount;
	}

	@Implementation
	protected int nativeGetTopTextNoFromSheetNo(long handle, int sheetNo) {
		layout();
		for (int i = 0; i < charSheet.length; i++) {
			if (charSheet[i] == sheetNo) return i * 2;
		}
		return -1;
	}

	@Implementation
	protected int nativeGetLastTextNoFromSheetNo(long handle, int sheetNo) {
		layout();
		for (int i = charSheet.length - 1; i >= 0; i--) {
			if (charSheet[i] == sheetNo) return i * 2;
		}
		return -1;
	}

	/**
	 * Fills the 15 composition values (SheetInfo.DATA_INFO_*) for the sheet; -2 for a sheet
	 * number out of range.
	 */
	@Implementation
	protected int nativeCompositionBySheetNo(long handle, int sheetNo, int[] info) {
		layout();
		if (sheetNo < 1 || sheetNo > sheetCount) {
			return -2;
		}
		currentSheet = sheetNo;
		java.util.Arrays.fill(info, 0);
		info[0] = sheetChars().size();
		info[9] = sheetNo;
		info[10] = Math.max(nativeGetTopTextNoFromSheetNo(handle, sheetNo), 0);
		info[11] = Math.max(nativeGetLastTextNoFromSheetNo(handle, sheetNo), 0);
		info[12] = -1;
		info[13] = (sheetNo == sheetCount) ? 1 : 0;
		return 1;
	}

	/**
	 * The characters of the composed sheet in SheetCharInfo's 21-int records (index -1; image
	 * captions have none). A null buffer asks for the count.
	 */
	@Implementation
	protected int nativeGetCharInfo(long handle, int index, int[] info) {
		if (index != -1 || currentSheet == 0) {
			return 0;
		}
		List<Integer> chars = sheetChars();
		if (info != null) {
			for (int k = 0; k < chars.size(); k++) {
				int i = chars.get(k);
				int o = k * 21;
				info[o] = text.charAt(i);
				info[o + 1] = i * 2;
				info[o + 2] = charX[i];
				info[o + 3] = charY[i];
				info[o + 4] = charSize(CHAR_SIZE_W);
				info[o + 5] = charSize(CHAR_SIZE_H);
				info[o + 6] = bookform[CHAR_COLOR];
			}
		}
		return chars.size();
	}

	/**
	 * Draws the composed sheet into buf (width x height): every character box, scaled and moved
	 * as asked, in its colour or in the colour of the range (start, end, colour triples) that
	 * holds it.
	 */
	@Implementation
	protected int nativeRasterizeChar(long handle, int[] buf, int width, int height, int offsetX, int offsetY, float scale,
			int[] ranges, int drawMode) {
		java.util.Arrays.fill(buf, 0, Math.min(buf.length, width * height), 0);
		if (currentSheet == 0) {
			return 0;
		}
		int w = Math.round(charSize(CHAR_SIZE_W) * scale);
		int h = Math.round(charSize(CHAR_SIZE_H) * scale);
		for (int i : sheetChars()) {
			if (Character.isWhitespace(text.charAt(i))) continue;
			int color = bookform[CHAR_COLOR];
			if (ranges != null) {
				for (int r = 0; r + 2 < ranges.length; r += 3) {
					if (ranges[r] <= i * 2 && i * 2 <= ranges[r + 1]) {
						color = ranges[r + 2];
						break;
					}
				}
			}
			int left = Math.round(charX[i] * scale) + offsetX;
			int top = Math.round(charY[i] * scale) + offsetY;
			for (int y = Math.max(top, 0); y < Math.min(top + h, height); y++) {
				for (int x = Math.max(left, 0); x < Math.min(left + w, width); x++) {
					buf[y * width + x] = color | 0xff000000;
				}
			}
		}
		return 0;
	}

	/** The character under a point of the composed sheet, or -1. */
	@Implementation
	protected int nativeTextNoFromPos(long handle, int x, int y) {
		for (int i : sheetChars()) {
			if (x >= charX[i] && x < charX[i] + charSize(CHAR_SIZE_W) && y >= charY[i] && y < charY[i] + charSize(CHAR_SIZE_H)) {
				return i * 2;
			}
		}
		return -1;
	}

	/**
	 * The text from textNo to endTextNo (both included), its length in readInfo[0]; null for an
	 * empty range.
	 */
	@Implementation
	protected String nativeGetReadableText(long handle, int textNo, int endTextNo, int textMode, int[] readInfo) {
		int begin = Math.max(textNo, 0) / 2;
		int end = Math.min(endTextNo / 2 + 1, text.length());
		if (textNo < 0 || begin >= end) {
			return null;
		}
		String result = text.substring(begin, end);
		if (readInfo != null) {
			readInfo[0] = result.length();
		}
		return result;
	}

	/**
	 * Finds key from startTextNo: returns where it starts and puts the match's first and last
	 * text numbers in tailPos. Not found gives -1 with tailPos ending at the last character.
	 */
	@Implementation
	protected int nativeFindText(long handle, String key, int startTextNo, int[] tailPos, int ignoreCase, int ignoreKana, int ignoreWidth) {
		int found = (key == null || key.isEmpty()) ? -1 : text.indexOf(key, Math.max(startTextNo, 0) / 2);
		if (found < 0) {
			if (tailPos != null && tailPos.length >= 2) {
				tailPos[0] = Math.max(startTextNo, 0);
				tailPos[1] = (text.length() - 1) * 2;
			}
			return -1;
		}
		if (tailPos != null && tailPos.length >= 2) {
			tailPos[0] = found * 2;
			tailPos[1] = (found + key.length() - 1) * 2;
		}
		return found * 2;
	}

	/** The text number a number of characters after textNo (SpeechEngine's use), or -1. */
	@Implementation
	protected int nativeGetCharPos(long handle, int textNo, int offset) {
		if (text.isEmpty() || textNo < 0) {
			return -1;
		}
		return Math.min(textNo + offset * 2, (text.length() - 1) * 2);
	}

	/**
	 * The size the text needs at the given width: info[0] the width, info[1] the height of its
	 * lines, kept between height and limitHeight.
	 */
	@Implementation
	protected int nativeSizeThatFits(long handle, int width, int height, int limitWidth, int limitHeight, int isSheetParam, int[] info) {
		int pitch = Math.max(charSize(CHAR_SIZE_W) * bookform[JI_OKURI] / 10, 1);
		int lineHeight = Math.max(charSize(CHAR_SIZE_H) * bookform[GYO_OKURI] / 10, 1);
		int columns = Math.max(width / pitch, 1);
		int lines = 0;
		for (String line : text.split("\n", -1)) {
			lines += Math.max((line.length() + columns - 1) / columns, 1);
		}
		info[0] = width;
		info[1] = Math.max(height, Math.min(lines * lineHeight, limitHeight));
		return 0;
	}

	@Implementation
	protected static byte[] nativeGetEncryptFileBytes(String filePath, int length) {
		try {
			return Files.readAllBytes(new File(filePath).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected static int nativeDecodeMcryptStreamToStream(InputStream src, OutputStream dst) {
		try {
			copy(src, dst);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected static int nativeDecodeFileToFile(String srcFilePath, String dstFilePath, int length) {
		try (InputStream in = Files.newInputStream(new File(srcFilePath).toPath());
				OutputStream out = new FileOutputStream(dstFilePath)) {
			copy(in, out);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected static byte[] nativeUnicodeToSJIS(String src) {
		return src.getBytes(java.nio.charset.Charset.forName("Shift_JIS"));
	}

	@Implementation
	protected static String nativeEncodeMCMagazineUID(String str) {
		return str;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	private void setArea(int width, int height) {
		areaWidth = width;
		areaHeight = height;
		charSheet = null;
	}

	private void setText(String text) {
		this.text = (text != null) ? text : "";
		charSheet = null;
		currentSheet = 0;
	}

	/** A bookform size (×10) in pixels, at least 1. */
	private int charSize(int position) {
		return Math.max(bookform[position] / 10, 1);
	}

	private List<Integer> sheetChars() {
		layout();
		List<Integer> chars = new ArrayList<Integer>();
		for (int i = 0; i < charSheet.length; i++) {
			if (charSheet[i] == currentSheet && text.charAt(i) != '\n') chars.add(i);
		}
		return chars;
	}

	private void layout() {
		if (charSheet != null) {
			return;
		}
		int pitch = Math.max(charSize(CHAR_SIZE_W) * bookform[JI_OKURI] / 10, 1);
		int lineHeight = Math.max(charSize(CHAR_SIZE_H) * bookform[GYO_OKURI] / 10, 1);
		int columns = Math.max(areaWidth / pitch, 1);
		int rows = Math.max(areaHeight / lineHeight, 1);
		int n = text.length();
		charSheet = new int[n];
		charX = new int[n];
		charY = new int[n];
		int sheet = 1;
		int row = 0;
		int column = 0;
		for (int i = 0; i < n; i++) {
			if (column >= columns) {
				column = 0;
				row++;
			}
			if (row >= rows) {
				row = 0;
				sheet++;
			}
			charSheet[i] = sheet;
			charX[i] = column * pitch;
			charY[i] = row * lineHeight;
			if (text.charAt(i) == '\n') {
				column = columns;
			} else {
				column++;
			}
		}
		sheetCount = sheet;
	}
}
