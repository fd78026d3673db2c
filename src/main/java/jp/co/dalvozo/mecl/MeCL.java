/*
 * Wraps a native document-layout library behind one Java object per document: a constructor
 * obtains a native handle, and most instance methods pass that handle and their arguments to a
 * private native method. The state field keeps a call order. initializeDoc moves IDLE to
 * INITIALIZED, a setDataSource variant moves on to SET_DATA, and composing a sheet moves on to
 * COMPOSITED, while release drops back to IDLE. Many calls are serialized on one static lock
 * shared by every instance. Cached display and area sizes let resize calls skip unchanged values.
 * Sheets are composed into a reused int buffer that is handed to SheetInfo, and static helpers
 * offer text conversion and file decoding without a handle.
 */
package jp.co.dalvozo.mecl;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.util.Locale;

/**
 * Holds one native handle plus the Java-side copies of display size, area size, dpi and state;
 * every instance method passes handle, so it must stay the value returned by
 * nativeInitializeRootPath until release zeroes it.
 */
public class MeCL {
	/**
	 * 定義済みのエリアサイズ
	 */
	/**
	 * SmallサイズのDisplay
	 */
	public static final int DISPLAY_SIZE_TYPE_SMALL = 0;
	/**
	 * MiddleサイズのDisplay
	 */
	public static final int DISPLAY_SIZE_TYPE_MIDIUM = 1;
	/**
	 * LargeサイズのDisplay
	 */
	public static final int DISPLAY_SIZE_TYPE_LARGE = 2;

	/**
	 * 画面サイズ(インチ)の判定に使用する閾値
	 */
	public static final int DISPLAY_SIZE_THRESHOLD_SMALL = 5;
	/**
	 * Together with the small threshold this splits whole-inch diagonals as the first constructor
	 * tests them: up to 5 is small, 6 and 7 are medium, anything above 7 is large.
	 */
	public static final int DISPLAY_SIZE_THRESHOLD_MIDIUM = 7;
	
	/**
	 * One match from findAllAlttext, unpacked from five consecutive ints of the native result in
	 * the same order as the constructor parameters.
	 */
	public static class FindAlttextResult {
		// 抽出された文字列を表すテキスト番号の範囲
		// @{
		public int alttextBeginTextNo;
		public int alttextEndTextNo;
		// @}
		
		// alttext(代替テキスト)に対応するコマンドの種類
		// @{
		public int targetCommandType;
		/**
		 * targetCommandType holds one of these three codes; findAllAlttext copies the third int of
		 * each group into it unchanged, so any other native value passes through as is.
		 */
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_UNKNOWN = 0;
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_IMG     = 1;
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI   = 2;
		// @}
		
		// alttext(代替テキスト)に対応するコマンドを表すテキスト番号の範囲
		// @{
		public int targetCommandBeginTextNo;
		public int targetCommandEndTextNo;
		// @}
		
		public FindAlttextResult(int alttextBeginTextNo, int alttextEndTextNo, int targetCommandType, int targetCommandBeginTextNo, int targetCommandEndTextNo) {
			super();
			this.alttextBeginTextNo       = alttextBeginTextNo      ;
			this.alttextEndTextNo         = alttextEndTextNo        ;
			this.targetCommandType        = targetCommandType       ;
			this.targetCommandBeginTextNo = targetCommandBeginTextNo;
			this.targetCommandEndTextNo   = targetCommandEndTextNo  ;
		}
		
		/**
		 * Prints all five fields in declaration order, for logging.
		 */
		@Override
		public String toString() {
			return "["
				+
				"alttextBeginTextNo=" + this.alttextBeginTextNo + ", " +
				"alttextEndTextNo=" + this.alttextEndTextNo + ", " +
				"targetCommandType=" + this.targetCommandType + ", " +
				"targetCommandBeginTextNo=" + this.targetCommandBeginTextNo + ", " +
				"targetCommandEndTextNo=" + this.targetCommandEndTextNo +
				"]"
			;
		}
	}
	/**
	 * Host-supplied file access set through setContentFileManager; existsContentFile and
	 * prepareContentFile forward to it and return false or -1 when none is set.
	 */
	public interface IContentFileManager {
		public int  prepareContentFile(String fileName);
		public boolean existsContentFile(String fileName);
	};
	/**
	 * Null until setContentFileManager is called, and passing null there clears it again.
	 */
	private IContentFileManager contentFileManager = null;

	/**
	 * 状態遷移
	 */
	public static final int STATE_IDLE				= 0;
	/**
	 * States are ordered integers and several methods test them with <, so a later state passes
	 * every earlier requirement: COMPOSITED passes a "state < STATE_SET_DATA" check.
	 */
	public static final int STATE_INITIALIZED 		= 1;
	public static final int STATE_SET_DATA			= 2;
	public static final int STATE_COMPOSITED		= 3;

    /**
     * Static, so every instance and the static helpers share one monitor, and native calls wrapped
     * in synchronized(MeCL.lock) never overlap across documents. Java monitors are reentrant,
     * which lets compositeByTextNo call compositeBySheetNo and initializeDoc call
     * updateDisplaySize while already holding it.
     */
    private static final Object lock = new Object();
	/**
	 * MeCLのネイティブコードのポインタを保持する変数
	 */
	private long handle = 0;
	/**
	 * MecLに渡ったデータソースの名前を保存しておくための変数
	 */
	private String dataSource = null;

	/**
	 * -1 until compositeBySheetNo first runs; afterwards the sheet number it last attempted,
	 * stored even when that composition then fails.
	 */
	private int	sheetNo = -1;
	/**
	 * The same array is filled by every composition and passed to each new SheetInfo; its length
	 * comes from SheetInfo.DATA_NUM_INFO_NUM.
	 */
	private int[] compositionBuffer = new int[SheetInfo.DATA_NUM_INFO_NUM];	// 合成に必要なデータが入るバッファ

	/**
	 * MecL内部の状態を保持するための変数
	 */
	private int		state = STATE_IDLE;

	/**
	 * 画面のサイズ、DPI、モードを保持するための変数
	 */
	private int		displayWidth;
	/**
	 * displayWidth and displayHeight are the full screen size; areaWidth and areaHeight are the
	 * drawing area, reset to the display size by initializeDoc(w,h,dpi) and updateDisplaySize but
	 * changed alone by updateAreaSize.
	 */
	private int		displayHeight;
	private int		areaWidth;
	private int		areaHeight;
	private int		dpi;
	/**
	 * 0 selects the plain gaiji lookup in getGaijiImage and any other value the directory-based
	 * one; only the second constructor sets it.
	 */
	private int		magMode = 0;
	/**
	 * -1 until a constructor classifies the screen; the second constructor always picks SMALL.
	 */
	private int		displaySizeType = -1;

	/*********************************************************************************
	 * 				native functions
	 ********************************************************************************/

	private native int nativeGetRefImageInfo(long handle, String path, int no, String[] info);

	private native int nativeExpandPaperSize(long handle);

	/**
	 * Fills argb and returns a positive value on success; compositeBySheetNo reads -2 as an
	 * out-of-range sheet number and any other value of 0 or below as failure.
	 */
	private native int nativeCompositionBySheetNo(long handle, int sheetNo, int[] argb);

	private native void nativeUpdateAreaSize(long handle, int width, int height);

	private static native void nativeSetResources(Resources res);

	/**
	 * Both constructors call this: the first passes assets, a size type, zero mode flags and null
	 * setting strings; the second passes null assets and the six strings from MeCLTables. Its
	 * result becomes handle.
	 */
	private native long nativeInitializeRootPath(String rootPath, AssetManager assets, int displaySize, int magMode, int inMemorySetting, String viewerSetting, String formSetting, String compSetting, String paragStyle, String charStyle, String font);

	private native int nativeInitializeDoc(long handle, int displayWidth, int displayHeight, int dpi);

	private native void nativeUpdateDisplaySize(long handle, int width, int height);

	/**
	 * 文字を描画するための関数。
	 * @param uniBuff   開始位置 / 終了位置 / 色 の順に並べた範囲色の配列
	 */
	 private native int nativeRasterizeChar(long handle, int[] buf, int baseX, int baseY, int width, int height, float fontSize, int[] uniBuff, int drawMode);

	/**
	 * 文字位置を読み取るための関数。
	 */
	private native int nativeGetCharPos(long handle, int baseX, int baseY);
	private native int nativeGetCharPosForHontoSpeech(long handle, int baseX, int baseY);
	private native int nativeGetMihiraki(long handle);
	private native int nativeTextNoFromPos(long  handle,int x,int y);
	private native String nativeGetReadableText(long handle, int textNo,int size,int textMode, int[] readInfoArray);
	private native String nativeGetReadableTextForHontoSpeech(long handle, int textNo, int size, int textMode, int[] readInfoArray);
	private native int nativeGetUserId(long handle);
	private native int nativeGetContentNum(long handle);
	private native int nativeGetSheetCount(long handle);
	private native int nativeGetSheetCharCID(long handle, int index);
	private native String nativeGetContentName(long handle, int index);
	private native String nativeGetContentDir(long handle, int index);
	private native int nativeGetContentSize(long handle, int index);

	private native int nativeSetTargetContent(long handle, String path, int x, int y);
	private native int nativeSetTargetContentMag(long handle, String path);
	private native int nativeSetTargetContentText(long handle, String text);

	private native String nativeGetMccVersion(long handle);
	private native int nativeSetBookform(long handle,int[] bookForm);
	private native int[] nativeLoadBookform(long handle);

	private static native int nativeConvertMCC(String src, int len, int lenPos);

	private static native String nativeEncodeMCMagazineUID(String str);

	private static native void nativeClassInit();
	private static native void nativeSetCallback(MeCL mecl);

	private native void	nativeRelease(long handle);

	private native int nativeRasterizeCaptionChar(long handle, int[] buf, int cid);

	private native int nativeGetStripCommandLength(long handle, int cmdType, int cmdId);

	private native int nativeGetLastTextNoFromSheetNo(long handle, int sheetNo);
	private native int nativeGetTopTextNoFromSheetNo(long handle, int sheetNo);
	private native int nativeGetSheetNoFromTextNo(long handle, int textNo);

	private native void nativeSetDisableMihiraki(long handle, int flag);

	private native int nativeCheckShopId(long handle, String shopId);

	private native void nativeSetDisableLinkColor(long handle, int flag);
	private native void nativeSetInheritCharColor(long handle, int flag);
	private native void nativeSetDisableModifyCharColor(long handle, int flag);
	private native void nativeSetLinkColors(long handle, int linkColor, int internalLinkColor, int mailColor);

	private native void nativeSetViewerType(long handle, int type);
	private native void nativeSetPlatformMedia(long handle, int type);

	private native int[] nativeGetViewerDefaultValue(long handle);
	private static native int[] nativeGetViewerDefaultValueOnMemory(byte[] viewerSettings, byte[] formSettings);
	private native int[] nativeGetViewerOverrideValue(long handle, String key, String val);
	private native void nativeSetAvailableFontFlag(long handle, int flag);
	private native int[] nativeGetViewerValidity(long handle);
	private static native int[] nativeGetViewerValidityOnMemory(byte[] viewerSettings);

	/**
	 * text の無変換文字列を取得する
	 */
	private native String nativeGetContentOriginalText(long handle, String text);

	/**
	 * text のUTF16文字列を取得する
	 */
	private native String nativeGetUtf16Text(long handle, String text);

	private native int nativeGetImage(long handle, String path, byte[] buff);

	private native int nativeGetGaijiImage(long handle, String path, String name, byte[] buff);
	private native int nativeGetGaijiImageMag(long handle, String path, String name, byte[] buff);

	private native int nativeGetGroupImageCount(long handle, String path, String name);

	/**
	 * Takes the same null-buffer size query, then fill, as the image call; getGroupImage uses it
	 * in that order.
	 */
	private native int nativeGetGroupImage(long handle, String path, String name, int index, byte[] buff, int alttext);

	private native String nativeGetAnchorInfo(long handle, int textNo, int textPos, int bodyMode, int[] info);
	private native void nativeSetCalcSpaceMultiplyingFactor(long handle, double factor);

	private native int nativeGetColorByAnchorID(long handle, int id, int idType);

	private native int nativeGetCharInfo(long handle, int index, int[] info);
	private native int nativeGetCharBgInfo(long handle, int index, int[] info);
	private native int nativeGetRectInfo(long handle, int index, int[] info);
	private native int nativeGetLineInfo(long handle, int index, int[] info);
	private native int nativeGetFrameBgInfo(long handle, int[] info);
	private native int nativeGetFrameLineInfo(long handle, int[] info);

	private native int nativeGetImgInfo(long handle, int[] info, String[] path);
	private native int nativeGetVideoInfo(long handle, int[] info, String[] path);
	private native int nativeGetAudioInfo(long handle, int[] info, String[] path);
	private native int nativeGetWPageInfo(long handle, int[] info, String[] path);
	private native int nativeGetGaijiInfo(long handle, int no, int[] info, String[] label);
	private native int nativeRasterizeSingleChar(long handle, int[] bgColor, int sheetNo, int charPos, int size, int[] height, int width, int maxHeight);
	private native int nativeRasterizeSingleChar2(long handle, int[] buffer, int baseX, int baseY, int fontSize, int height, float sizeRate, int[] param, int reductionMode);
	private native String nativeGetBookInfo(long handle, int type);
	private native String nativeGetCapString(long handle, int index);
	/**
	 * throwStatusError reads the first five ints of this array: three printed in hex and two in
	 * decimal.
	 */
	private native int[] nativeGetDetailErrStatus(long handle);
	private native int[] nativeGetFontInfo(long handle, int[] buffer);

	private native int nativeAddRawFont(long handle,String label,int[] bytecode,int useF0,int useF1,int useF2,int useF3,int useF4,int useF5,int useF6,int useF7,int reverse);
	private native int nativeAddStorageFont(long handle, String label, String path, int useF0,int useF1,int useF2,int useF3,int useF4,int useF5,int useF6,int useF7,int reverse);
	private native int nativeAddStorageFont2(long handle, String label, String pathGothic, String pathMincho, String pathRounded, String pathCode, int useF5,int useF6,int useF7,int useF0,int useF1,int reverse);
	private native int nativeAddStorageSplitFonts(long handle, String label, String path, int useF0,int useF1,int useF2,int useF3,int useF4,int useF5,int useF6,int useF7,int reverse);
	private native String nativeGetFontLabel(long handle, int type);
	private native int nativeSearchFullText(long handle, String key, int[] result,int[] context, int mode);

	private static native void    nativeFreePointer    (long ptr);
	
	private static native String   nativeGetOrgFileName(String assetSubPath   , String group, String key, String prev);
	
	private static native byte[]  nativeUnicodeToSJIS(String src);
	private static native byte[]  nativeUnicodeToEUCJP(String src);
	private static native int     nativeDecodeMcryptStreamToStream(InputStream src, OutputStream dst);
	private static native byte[]  nativeReadMcryptInputStream(InputStream src, int length);
	private static native byte[]  nativeGetEncryptFileBytes(String filePath, int length);
	
	private static native int     nativeDecodeStreamToFile(InputStream src, String dstFileName, int length);
	private static native int     nativeDecodeFileToFile(String srcFilePath, String dstFilePath, int length);
	private native byte[]  nativeGetDecryptedBytesFromFile(long ptr, String filePath);
	private native int     nativeWriteDecryptedFileFromFile(long ptr, String srcFilePath, String dstFilePath);

	private native int[] nativeFindAllAlttext            (long ptr, int option); // 戻り値は FindAlttextResult 5要素ずつをフラットに並べたint型配列
	private native int   nativeFindAlttext               (long ptr, int targetTextNo, int isSearchOnlyAltTextInDestination, int isNarrowingToTableCell, int[] context);
	private native int   nativeFindText                  (long ptr, String key, int startTextNo, int[] tailPos, int ignoreCaseAndAccent, int ignoreKana, int ignoreCharWidth);
	private native int[] nativeGetLinkPos                (long ptr, String key, int[] pos);
	private native int   nativeGetLinkPosFromLabel       (long ptr, String label);
	private native String nativeGetLinkTitle              (long ptr, String label, int isUtf8);
	private native int   nativeSizeThatFits              (long ptr, int width, int height, int height_outer, int calc_limit_height, int isSheetParam, int[] info);

	private native String   nativeGetTextByTextPosition(long ptr, int textNo, int chunkIndex, int completesRuby, int correctsInternalLinkText);
	private native String   nativeGetTextByTextPosition2(long ptr, int textNo, int chunkIndex, int completesRuby, int correctsInternalLinkText,int isUtf8);

	/**
	 * Called with rect null to count rectangles, then with four ints per rectangle to receive
	 * left, top, right and bottom.
	 */
	private native int   nativeGetTextRangeRect       (long ptr, int startTextNo, int startPos, int endPos, int[] infoBuf, int[] rect);
	private native String   nativeGetTextRangeStr        (long ptr, int textNo, int pos, int isSJIS);
	
	private native int[]  nativeGetTableTextNoFromPos(long ptr,int x,int y,int repairText,int[] info);
	
	private native int[] nativeGetV2TextPositionArray (long ptr,int textNo[]);
	private native int     nativeGetSheetUsedFontNoList(long ptr,int[] fontNoList);
	private native int[] nativeGetCharInfoByTextNo    (long ptr,int textNo);
	private native int     nativeGetCaptionHeight(long ptr,int fontId);	
	private static native int nativeGetVersionCode();
	/*********************************************************************************
	 * 					native functions
	*********************************************************************************/


	/********************************************************************************
	 * 					method functions
	*********************************************************************************/
	static {
		// Loads the library and runs its class-level setup before any instance exists. An
		// UnsatisfiedLinkError is caught and ignored, so the class still loads; checkVersionCode
		// then returns false because its native call throws an Error that it catches.
		try {
			System.loadLibrary("mecl");
			nativeClassInit();
		} catch (UnsatisfiedLinkError e) {
		}
	}

	/**
	 * Runs the native class teardown under the shared lock, so it cannot overlap any locked native
	 * call.
	 */
	public static void finalizeClass() {
		synchronized(MeCL.lock) {
			nativeFinalizeClass();
		}
	}
	
	private static native void nativeFinalizeClass();

	/**
	 * @return ネイティブライブラリのバージョンコードが一致しない場合はfalse
	 */
	public static boolean	checkVersionCode() {
		// Accepts only the one version code built into this class and logs both codes on mismatch.
		// Catching Error also covers a library that did not load or lacks the symbol: the trace is
		// printed and false is returned.
		try {
			int version = nativeGetVersionCode();
			if (version == 14) return true;
			else Log.e("MeCL", String.format(Locale.ENGLISH, "version code mismatch(%d, %d)", 14, version));
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}

	public MeCL(String basePath, AssetManager assets, int displayWidth, int displayHeight, int dpi, String shopId) throws InvalidKeyException {
		this.displayWidth  	= displayWidth ;
		this.displayHeight 	= displayHeight;
		this.dpi         	= dpi;
		// 画面の対角サイズ(インチ)からディスプレイサイズの種類を決める
		double sqrt = Math.sqrt(Math.pow(displayWidth , 2.0) + Math.pow(this.displayHeight , 2.0));
		// The pixel diagonal over dpi gives inches. setScale rounds that half-up to one decimal,
		// and intValue then truncates it to a whole number. Example: 1080×1920 at 420 dpi gives
		// about 2202.9 px, then 5.245 in, then 5.2, then 5, so SMALL. A dpi of 0 makes the
		// quotient infinite or NaN, and new BigDecimal(double) then throws NumberFormatException.
		double div = sqrt / this.dpi;
		BigDecimal bd = new BigDecimal(div);
		bd = bd.setScale(1,BigDecimal.ROUND_HALF_UP);
		double diagonal = bd.intValue();
		// diagonal holds a whole number here, so the branches work out to 5 or less for small, 6–7
		// for medium and 8 or more for large.
		if (diagonal <= DISPLAY_SIZE_THRESHOLD_SMALL                                         ) displaySizeType = DISPLAY_SIZE_TYPE_SMALL		;
		else if(DISPLAY_SIZE_THRESHOLD_SMALL < diagonal && diagonal <= DISPLAY_SIZE_THRESHOLD_MIDIUM) displaySizeType = DISPLAY_SIZE_TYPE_MIDIUM	;
		else                                                                                     displaySizeType = DISPLAY_SIZE_TYPE_LARGE 	;
		// This constructor keeps magMode at 0 and passes 0 for the in-memory flag and null for all
		// six setting strings; the display size and dpi fields keep the values given.
		handle = nativeInitializeRootPath(basePath, assets, displaySizeType, 0, 0, null, null, null, null, null, null);
		// Any nonzero result from the native shop check rejects the shop id with
		// InvalidKeyException, after the handle has already been created.
		int result = nativeCheckShopId(handle, shopId);
		if (result != 0) {
        	throw new InvalidKeyException();
		}
	}
	/**
	 * MecL本体を作成するメソッド
	 * @param basePath MecLドキュメントが存在するベースパス
	 */
	public MeCL(String basePath, int localDpi, int magMode, int inMemorySetting, MeCLTables tables) {
		// Sets every field to its starting value before creating the handle; display and area
		// begin at 10×10 until initializeDoc(width, height, dpi) or updateDisplaySize replaces
		// them.
		sheetNo			= -1;
		compositionBuffer = new int[SheetInfo.DATA_NUM_INFO_NUM];
		state			= STATE_IDLE;
		contentFileManager = null;
		dpi          	= localDpi;
		this.magMode	= magMode;
		displayWidth  	= 10;
		areaWidth     	= 10;
		displayHeight 	= 10;
		areaHeight    	= 10;
		displaySizeType  = DISPLAY_SIZE_TYPE_SMALL	;
		// tables must not be null, because its six getters supply the native settings; displaySize
		// is passed as 0, the same number as DISPLAY_SIZE_TYPE_SMALL.
		handle = nativeInitializeRootPath(basePath, null, 0, magMode, inMemorySetting, tables.getViewerSetting(), tables.getFormSetting(), tables.getCompSetting(), tables.getParagStyle(), tables.getCharStyle(), tables.getFont());
		// Every document opened through this constructor starts with flag 1 sent to
		// setDisableMihiraki; callers can change it later.
		setDisableMihiraki(1);
	}
	
	/**
	 * ネイティブ側で確保されたポインタを解放する
	 */
	public static void freePointer(long param) { nativeFreePointer(param); }

    /**
     * Needs no handle but still takes the shared lock, so it never runs alongside a locked
     * instance call.
     */
    public static int convertMCC(String src, int len, int lenPos) {
        synchronized(MeCL.lock) {
            return nativeConvertMCC(src, len, lenPos);
        }
    }
	
	public static void setResources(Resources disk) {
		nativeSetResources(disk);
	}

	/**
	 * 無変換文字列の取得.
	 */
	public String getContentOriginalText(String text) {
		return nativeGetContentOriginalText(handle, text);
	}

	/**
	 * UTF-16文字列の取得.
	 */
	String getUtf16Text(String text) {
		return nativeGetUtf16Text(handle, text);
	}

	/**
	 * 画像データを取得する。bufにnullを渡すと必要なバイト数を返す。
	 */
	int loadImage(String path, byte[] buf) {
        synchronized(MeCL.lock) {
            return nativeGetImage(handle, path, buf);
        }
    }

	/**
	 * @return 画像データ。取得できない場合はnull
	 */
	public byte[] getImage(String path) {
		// A first call with null asks for the byte count, and zero or below means no data. The
		// second call fills a buffer of exactly that size; a non-positive result there also yields
		// null, never a partly filled array.
		int size = loadImage(path, null);
		if (size <= 0) {
			return null;
		}
		byte[] buf = new byte[size];
		if (loadImage(path, buf) <= 0) {
			return null;
		}
		return buf;
	}

	int getContentSize(int index) {
		return nativeGetContentSize(handle ,index);
	}

	int getContentNum() {
		return nativeGetContentNum(handle);
	}

	/**
	 * @return コンテントのディレクトリ名を返す
	 */
	String getContentDir(int index) {
		return nativeGetContentDir(handle, index);
	}

	/**
	 * @return コンテントのファイル名を返す
	 */
	String getContentName(int index) {
		return nativeGetContentName(handle, index);
	}

	/**
	 * @return MCCのバージョン
	 */
	public String getMccVersion() {
		return nativeGetMccVersion(handle);
	}

    public int getUserId() {
        return nativeGetUserId(handle);
    }

	int[] getViewerDefaultValue() {
		return nativeGetViewerDefaultValue(handle);
	}

	public int[] loadMccBookform() {
		return nativeLoadBookform(handle);
	}

	public void setContentFileManager(IContentFileManager manager) {
		contentFileManager = manager;
	}

	/**
	 * Reads the field once into a local, so the null check and the call see the same manager even
	 * if setContentFileManager runs meanwhile; with no manager the answer is false.
	 */
	public boolean existsContentFile(String fileName) {
		IContentFileManager manager = contentFileManager;
		if (manager != null) {
			return manager.existsContentFile(fileName);
		}
		return false;
	}

	/**
	 * Same pattern as existsContentFile: -1 without a manager, otherwise the manager's own result.
	 */
	public int prepareContentFile(String fileName) {
		IContentFileManager manager = contentFileManager;
		if (manager != null) {
			return manager.prepareContentFile(fileName);
		}
		return -1;
	}

	public void setDataSource(String src) throws FileNotFoundException {
		// Passes -1 for both dataNum and loadingRadio.
		setDataSource(src, -1, -1);
	}

	public void setDataSource(String src, int dataNum, int loadingRadio) throws FileNotFoundException
	{
        synchronized(MeCL.lock) {
            // Only IDLE is rejected, so a new source can be set from INITIALIZED, SET_DATA or
            // COMPOSITED; from COMPOSITED the state drops back to SET_DATA, and position queries
            // need a new composition.
            if(state == STATE_IDLE) throw new IllegalStateException(String.format("state = "  + state));
            // dataSource is recorded before the native call, so after a FileNotFoundException it
            // names the failed source while state keeps its old value.
            dataSource = src;

            // dataNum and loadingRadio go to the native parameters declared x and y; any nonzero
            // result counts as the content not being found.
            if (nativeSetTargetContent(handle, src, dataNum, loadingRadio) != 0) throw new FileNotFoundException();
            state = STATE_SET_DATA;
        }
	}

	public void setDataSourceMag(String src) throws FileNotFoundException {
        synchronized(MeCL.lock) {
            // Same state rules and ordering as setDataSource; this native loader takes only the
            // path.
            if (state == STATE_IDLE) throw new IllegalStateException(String.format("state = " + state));
            dataSource = src;

            if (nativeSetTargetContentMag(handle, src) != 0) throw new FileNotFoundException();
            state = STATE_SET_DATA;
        }
	}


	/**
	 * setDataSourceのテキスト版.渡したテキストがそのままデータとなる
	 */
	public void setDataSourceText(String name, String src) throws FileNotFoundException
	{
        synchronized(MeCL.lock) {
            if (state == STATE_IDLE) throw new IllegalStateException(String.format("state = "  + state));
            // name only labels the source for getDataSource, while src is handed to the native
            // side as the content itself.
            dataSource = name;

            if (nativeSetTargetContentText(handle, src) != 0) throw new FileNotFoundException();
            state = STATE_SET_DATA;
        }
	}

	public int[] getViewerOverrideValue(String name, String src) {
		return nativeGetViewerOverrideValue(handle, name, src);
	}

	public void setViewerType(int operationMode) {
		nativeSetViewerType(handle, operationMode);
	}

	public void setPlatformMedia(int type) {
		nativeSetPlatformMedia(handle, type);
	}

	int[] getViewerValidity() {
		return nativeGetViewerValidity(handle);
	}

	public static int[] getViewerDefaultValueOnMemory(byte[] buf0, byte[] buf1) {
		return nativeGetViewerDefaultValueOnMemory(buf0, buf1);
	}

	public static int[] getViewerValidityOnMemory(byte[] viewerSettings) {
		return nativeGetViewerValidityOnMemory(viewerSettings);
	}

	public void setAvailableFontFlag(int availableFontFlag) {
		nativeSetAvailableFontFlag(handle, availableFontFlag);
	}

	/**
	 * エリアサイズを変更したい場合に呼び出す関数。
	 * @param width
	 * @param height
	 */
	public void updateAreaSize(int width, int height) {
        // An unchanged size returns before the lock and before the state check, so it never throws
        // even in IDLE; a different size throws until initializeDoc has run.
        if((width == areaWidth) && (height == areaHeight)) return;
        synchronized(MeCL.lock) {
            if(state < STATE_INITIALIZED) throw new IllegalStateException(String.format("state = " + state));
            // Only the area changes here; the display size and the native display setting keep
            // their values.
            areaWidth = width;
            areaHeight = height;
            nativeUpdateAreaSize(handle, width, height);
        }
	}

	/**
	 * Any nonzero native value counts as true.
	 */
	public boolean isMihiraki() {
		return (nativeGetMihiraki(handle) != 0);
	}

	public void setDisableMihiraki(int no) {
        nativeSetDisableMihiraki(handle, no);
	}

	public void setInheritCharColor(boolean enable) {
        nativeSetInheritCharColor(handle, (enable) ? 1 : 0);
	}

	public void setDisableModifyCharColor(boolean enable) {
        nativeSetDisableModifyCharColor(handle, (enable) ? 1 : 0);
	}

	public void setDisableLinkColor(boolean enable) {
		// Link coloring is held in two places, the static SheetDrawUtils used by Java-side drawing
		// and the native handle, and both are set together so they agree.
		SheetDrawUtils.setDisableLinkColor(enable);
        nativeSetDisableLinkColor(handle, (enable) ? 1 : 0);
	}

	public void setLinkColors(int linkColor, int internalLinkColor, int mailColor) {
		// Same two-place update as setDisableLinkColor, for the three link colors.
		SheetDrawUtils.setLinkColor(linkColor, internalLinkColor, mailColor);
        nativeSetLinkColors(handle, linkColor, internalLinkColor, mailColor);
	}

	public void setCalcSpaceMultiplyingFactor(double rate) {
        nativeSetCalcSpaceMultiplyingFactor(handle, rate);
	}

	/**
	 * Enables CJK handling in SheetDrawUtils and then registers this instance as the native
	 * callback target, after which getPitchCallback starts receiving calls.
	 */
	public void enableCJK() {
		SheetDrawUtils.enableCJK();
		nativeSetCallback(this);
	}

	/**
	 * ネイティブ側から呼び出される文字ピッチ取得用のコールバック
	 */
	public int getPitchCallback(long ptr, long context, int code, int size, int kind, int flag0, int flag1, int flag2, int option) {
		// ptr and context are not used on the Java side; the three flags become booleans by a
		// nonzero test, and the other values pass straight to SheetDrawUtils.getPitch.
		return SheetDrawUtils.getPitch(code, size, kind, flag0 != 0, flag1 != 0, flag2 != 0, option);
	}

	/*
	 * 描画に使う関数
	 */
	/**
	 * @param buf 描画先の配列
	 * @param uniFrame 範囲ごとの文字色。nullの場合は指定なし
	 */
    int rasterizeChar(int[] buf, int baseX, int baseY, int width, int height, float fontSize, RangeColor[] uniFrame, boolean flipImageRtoL) {
        synchronized(MeCL.lock) {
            // Flattens each RangeColor into start, end and color. Example: two ranges become six
            // ints [s0, e0, c0, s1, e1, c1]. With uniFrame null the native call receives null for
            // the range colors.
            int[] param = null;
            if (uniFrame != null) {
                param = new int[uniFrame.length * 3];
                for (int i = 0; i < uniFrame.length; ++i)
                {
                    final int offset = i * 3;
                    RangeColor rc = uniFrame[i];
                    param[offset + 0] = rc.mStart;
                    param[offset + 1] = rc.mEnd;
                    param[offset + 2] = rc.mColor;
                }
            }
            // flipImageRtoL is passed as drawMode 1 or 0.
            return  nativeRasterizeChar(handle, buf, baseX, baseY, width, height, fontSize, param, (flipImageRtoL) ? 1 : 0);
        }
	}

	int rasterizeCaptionChar(int[] buf, int cid) {
        synchronized(MeCL.lock) {
            return nativeRasterizeCaptionChar(handle, buf, cid);
        }
	}

	int getSheetCharCid(int offset) {
        synchronized(MeCL.lock) {
            return nativeGetSheetCharCID(handle,offset);
        }
	}
	public int getCharPos(int x,int y) {
        // Checked without the lock; any state from SET_DATA upward is accepted.
        if(state < STATE_SET_DATA) throw new IllegalStateException(String.format("state = "  + state));
        return nativeGetCharPos(handle,x,y);
	}

	public int getCharPosForHontoSpeech(int x, int y) {
        if(state < STATE_SET_DATA) throw new IllegalStateException(String.format("state = "  + state));
        return nativeGetCharPosForHontoSpeech(handle,x,y);
	}

	/**
	 * textMode is passed as 1 or 0, and readInfoArray goes to the native call unchanged.
	 */
	public String getReadableText(int textNo,int size,boolean textMode,int[] readInfoArray) {
		return nativeGetReadableText(handle, textNo,size,(textMode) ? 1 : 0, readInfoArray);
	}

	public String getReadableTextForHontoSpeech(int textNo,int size,boolean textMode,int[] readInfoArray) {
		return nativeGetReadableTextForHontoSpeech(handle, textNo,size,(textMode) ? 1 : 0, readInfoArray);
	}

	/**
	 * The cached number from the last compositeBySheetNo, or -1 before any.
	 */
	public int	getSheetNo() {
        return sheetNo;
	}

	public int getSheetCount() {
        synchronized(MeCL.lock) {
            return nativeGetSheetCount(handle);
        }
	}

	/**
	 * ネイティブ側のエラー詳細を含む例外を送出する
	 */
	private void throwStatusError() {
		// Always throws. The message shows the first three status ints in hex and the next two in
		// decimal, so the native array must hold at least five ints.
		int[] status = nativeGetDetailErrStatus(handle);
		throw new IllegalStateException(String.format("error status: 0x%X,0x%X,0x%X,%d,%d", status[0], status[1], status[2], status[3], status[4]));
	}

    /**
     * @return テキスト番号を含むシートを合成した結果。合成できない場合はnull
     */
    public SheetInfo compositeByTextNo(int textNo) {
        synchronized(MeCL.lock) {
            if (state < STATE_SET_DATA) throw new IllegalStateException(String.format("state = " + state));
            // A negative text number is clamped to 0, the first text position.
            if (textNo < 0) {
                textNo = 0;
            }
            int sheetNo = nativeGetSheetNoFromTextNo(handle, textNo);
            // A sheet number below 1 means no sheet was found for the text; throwStatusError
            // raises it with the native detail.
            if (sheetNo < 1) throwStatusError();
            // compositeBySheetNo re-enters the same lock, which Java allows, and sets COMPOSITED
            // itself.
            SheetInfo si = compositeBySheetNo(sheetNo);
            state = STATE_COMPOSITED;
            return si;
        }
    }
	// 描画系
	/**
	 * @param startSheetNo	シートナンバー。１始まり。1未満の場合は最終シート
	 */
    public SheetInfo compositeBySheetNo(int startSheetNo) {
        synchronized(MeCL.lock) {
            if(state < STATE_SET_DATA)throw new IllegalStateException(String.format("state = " + state));
            int newSheetNo = startSheetNo;
            // Sheet numbers start at 1, and 0 or below selects the last sheet: with 12 sheets, 0
            // composes sheet 12. A document that reports no sheets returns null.
            if (newSheetNo < 1) {
                newSheetNo = nativeGetSheetCount(handle);
                if (newSheetNo < 1) {
                    return null;
                }
            }
            int ret = nativeCompositionBySheetNo(handle, newSheetNo, compositionBuffer);
            // Example: with 12 sheets, asking for 20 returns -2 and sheet 12 is composed instead.
            if (ret == -2) {
                // シート番号が範囲外の場合は最終シートで合成し直す
                newSheetNo = nativeGetSheetCount(handle);
                if (newSheetNo < 1) {
                    return null;
                }
                ret = nativeCompositionBySheetNo(handle, newSheetNo, compositionBuffer);
            }
            // Stored before the result check, so even a failed composition changes what getSheetNo
            // returns.
            sheetNo = newSheetNo;
            // After any fallback, a result of 0 or below throws through throwStatusError; a
            // positive result goes to SheetInfo along with the shared buffer.
            if (ret <= 0) throwStatusError();
            SheetInfo si = new SheetInfo(this, compositionBuffer, ret);
            state = STATE_COMPOSITED;
            return si;
        }
    }
	public int initializeDoc() {
        synchronized(MeCL.lock) {
            int result = 0;
            // Only a call made in IDLE initializes the native document, using the sizes held since
            // construction; later calls do nothing and return 0. A nonzero native result throws
            // and leaves the state at IDLE.
            if (state == STATE_IDLE) {
                result = nativeInitializeDoc(handle, displayWidth, displayHeight, dpi);
                if (result != 0) throw new IllegalStateException(String.format("state = " + state));
                state = STATE_INITIALIZED;
            }
            return result;
        }
	}
	public int initializeDoc(int localDisplayWidth ,int localDisplayHeight,int dpi) {
        synchronized(MeCL.lock) {
            // Outside IDLE this acts as a resize: dpi is ignored, updateDisplaySize applies the
            // new size and 0 is returned.
            if (state != STATE_IDLE) {
                updateDisplaySize(localDisplayWidth, localDisplayHeight);
                return 0;
            }

            // The four size fields and dpi take the new values before the native call, so after a
            // failure they hold the requested sizes while the state stays IDLE.
            displayWidth   = localDisplayWidth ;
            areaWidth      = localDisplayWidth ;
            displayHeight  = localDisplayHeight;
            areaHeight     = localDisplayHeight;
            this.dpi       = dpi;
            int result = nativeInitializeDoc(handle, localDisplayWidth , localDisplayHeight, dpi);
            if (result != 0) throw new IllegalStateException(String.format("state = " + state));
            state = STATE_INITIALIZED;
            return result;
        }
	}

	/**
	 * 表示サイズを変更したい場合に呼び出す関数。エリアサイズも同じ値になる。
	 * @param localDisplayWidth
	 * @param localDisplayHeight
	 */
	public void updateDisplaySize(int localDisplayWidth ,int localDisplayHeight) {
		// As in updateAreaSize, an unchanged display size returns before the lock and the state
		// check.
		if((localDisplayWidth  == displayWidth ) && (localDisplayHeight == displayHeight)) return;
        synchronized(MeCL.lock) {
            if(state < STATE_INITIALIZED) throw new IllegalStateException(String.format("state = " + state));
            // Area follows display here, replacing any separate size set earlier by
            // updateAreaSize.
            displayWidth   = localDisplayWidth ;
            areaWidth      = localDisplayWidth ;
            displayHeight  = localDisplayHeight;
            areaHeight     = localDisplayHeight;
            nativeUpdateDisplaySize(handle, localDisplayWidth , localDisplayHeight);
        }
	}

	public void updateBookform(Bookform form) {
        synchronized(MeCL.lock) {
            if(state < STATE_INITIALIZED) throw new IllegalStateException(String.format("state = " + state));

            // form must not be null; its array form goes to the native side.
            nativeSetBookform(handle, form.toArray());
        }
	}

	String getDataSource() {
		return	dataSource;
	}

	int getDisplaySizeType() {
		return displaySizeType;
	}

	int getAreaWidth() {
		return areaWidth;
	}

	int getAreaHeight() {
		return areaHeight;
	}

	public int getStripCommandLength(int type,int charPos) {
		return nativeGetStripCommandLength(handle,type,charPos);
	}

	/**
	 * Frees the native document under the lock and zeroes the handle; state returns to IDLE, so
	 * the state-checked methods throw or return -1 until the state moves forward again.
	 */
	public void release() {
        synchronized(MeCL.lock) {
            nativeRelease(handle);
            handle = 0;
            state = STATE_IDLE;
        }
	}

	/**
	 * Read without the lock.
	 */
	public int getState() {
		return state;
	}
	
	public String getTextByTextPosition(int startTextNo,int startPos,int endPos,boolean correctTextPos) {
		// startPos and endPos land in the native slots declared chunkIndex and completesRuby, and
		// correctTextPos is passed as 1 or 0.
		return nativeGetTextByTextPosition(handle,startTextNo,startPos,endPos,(correctTextPos) ? 1 : 0);
	}

	public String getTextByTextPosition(int startTextNo,int startPos,int endPos,boolean correctTextPos,boolean flag) {
		// Same as the four-argument form, plus flag passed as the native isUtf8 value 1 or 0.
		return nativeGetTextByTextPosition2(handle,startTextNo,startPos,endPos,(correctTextPos) ? 1 : 0,(flag) ? 1 : 0);
	}

	public String getTextRangeStr (int textNo, int option, boolean isSJIS) {
		return nativeGetTextRangeStr(handle, textNo, option, (isSJIS) ? 1 : 0);
	}

	public int getTextNoFromPos(int x, int y) {
        synchronized(MeCL.lock) {
            // Positions only map to text after a composition, so any state below COMPOSITED
            // throws.
            if (state < STATE_COMPOSITED) throw new IllegalStateException(String.format("state = " + state));
            return nativeTextNoFromPos(handle, x, y);
        }
	}

	/**
	 * テキスト範囲の矩形を取得する
	 * @param info 範囲情報の格納先。nullの場合は内部で確保する
	 * @param text nullでなければ先頭要素に範囲の文字列が入る
	 * @return 矩形の配列。範囲が無い場合はnull
	 */
	public Rect[] getTextRangeArea(int startTextNo, int startPos, int endPos, int[] info, String[] text) {
        synchronized(MeCL.lock) {
            if (state < STATE_COMPOSITED) throw new IllegalStateException(String.format("state = " + state));
            // When info is null a two-int buffer is allocated. The native call writes a text
            // number and a position into it, and those are used later to fetch the range text.
            int[] infoBuf = (info == null) ? new int[2] : info;
            // This first pass, with a null rect array, only counts rectangles; a count below 1
            // ends in null.
            int count = nativeGetTextRangeRect(handle, startTextNo, startPos, endPos, infoBuf, null);
            if (count >= 1) {
                // The second pass fills four ints per rectangle: with count 2 the array holds 8
                // ints and rectangle 1 starts at offset 4.
                int[] rectBuf = new int[count * 4];
                nativeGetTextRangeRect(handle, startTextNo, startPos, endPos, infoBuf, rectBuf);
                Rect[] rects = new Rect[count];
                for (int i = 0; i < count; ++i) {
                    final int offset = i * 4;
                    rects[i] = new Rect(rectBuf[offset + 0], rectBuf[offset + 1], rectBuf[offset + 2], rectBuf[offset + 3]);
                }
                if (text != null) {
                    // Fetched with isSJIS 0; a null native result becomes an empty string, so
                    // text[0] is never null once rectangles were found.
                    text[0] = nativeGetTextRangeStr(handle, infoBuf[0], infoBuf[1], 0);
                    if (text[0] == null) {
                        text[0] = new String("");
                    }
                }
                return rects;
            }
        }
        // Reached only when the count was below 1, after the lock has been released.
        return null;
	}

	public int	getLastTextNoFromSheetNo(int sheetNo) {
        synchronized(MeCL.lock) {
            return nativeGetLastTextNoFromSheetNo(handle,sheetNo);
        }
	}
	public int	getTopTextNoFromSheetNo(int sheetNo) {
        synchronized(MeCL.lock) {
            return nativeGetTopTextNoFromSheetNo(handle,sheetNo);
        }
	}

	public int	getSheetNoFromTextNo(int textNo) {
        synchronized(MeCL.lock) {
            return nativeGetSheetNoFromTextNo(handle,textNo);
        }
	}

	/**
	 * NO is forwarded as the native repairText argument and param as info.
	 */
	public int[] getTableTextNoFromPos(int pageX, int pageY, int NO, int[] param) {
        synchronized(MeCL.lock) {
            return nativeGetTableTextNoFromPos(handle,pageX,pageY,NO,param);
        }
	}

	public int[] getV2TextPositionArray(int[] textNo) {
        synchronized(MeCL.lock) {
            return nativeGetV2TextPositionArray(handle, textNo);
        }
	}
	
	int getSheetUsedFontNoList(int[] fno) {
        synchronized(MeCL.lock) {
            return nativeGetSheetUsedFontNoList(handle,fno);
        }
	}

	int[] getCharInfoByTextNo(int textNo) {
		return nativeGetCharInfoByTextNo(handle,textNo);
	}

	public static String getOriginalName(String projectName, String switchMode
				, String contentHash, String mtmPath) {
		String retPath = null;
		// If mtmPath contains ".dat" but does not end with it, everything after the last ".dat" is
		// cut: "x/book.dat.bak" becomes "x/book.dat". A path without ".dat" is unchanged, and
		// mtmPath must not be null.
		if (!mtmPath.endsWith(".dat")) {
			int index = mtmPath.lastIndexOf(".dat");
			if (index >= 0) {
				mtmPath = mtmPath.substring(0, index)
								+ ".dat";
			}
		}

		// projectName, switchMode and contentHash go to the native parameters declared
		// assetSubPath, group and key.
		retPath = nativeGetOrgFileName(projectName, switchMode, contentHash, mtmPath);

		return retPath;
	}

	int[] getLinkPos(String path, int[] pos) {
		return nativeGetLinkPos(handle, path, pos);
	}

	public int getLinkPosFromLabel(String label) {
        synchronized(MeCL.lock) {
            if(state < STATE_SET_DATA) throw new IllegalStateException(String.format("state = "  + state));
            return nativeGetLinkPosFromLabel(handle, label);
        }
	}

	String getLinkTitle(String label, int isUtf8) {
		return nativeGetLinkTitle(handle, label, isUtf8);
	}

	/**
	 * Uses false for changefontColor.
	 */
	public int	searchFullText(String str,int[] results,int[] context) { return searchFullText(str,results,context,false); }
	public int	searchFullText(String str,int[] results,int[] context , boolean changefontColor) {
		// Needs a data source; checked without the lock.
		if(state < STATE_SET_DATA) throw new IllegalStateException(String.format("state = " + state));
		return nativeSearchFullText(handle,str,results,context , (changefontColor) ? 1 : 0);
	}

	public FindAlttextResult[] findAllAlttext(boolean altRestricts) {
        FindAlttextResult[] retressults = null;
        // altRestricts is passed as option 1 or 0.
        int[] results = nativeFindAllAlttext(handle, (altRestricts) ? 1 : 0);
        if (null != results) {
            final int result_fs = 5; // result フィールド数

            // Integer division groups the flat array five ints at a time: 10 ints give 2 results,
            // and a final group shorter than five is dropped. A null native result returns null,
            // not an empty array.
            retressults = new FindAlttextResult[results.length / result_fs];
            for (int i = 0; i < retressults.length; ++i) {
                final int offset = i * result_fs;
                retressults[i] = new FindAlttextResult(results[offset + 0],
                                                       results[offset + 1],
                                                       results[offset + 2],
                                                       results[offset + 3],
                                                       results[offset + 4]);
            }
        }
        return retressults;
	}

	public int findAlttext(int targetTextNo, boolean isSearchOnlyAltTextInDestination, boolean isNarrowingToTableCell, int[] context) {
		// Both booleans are passed as 1 or 0; targetTextNo and context go through unchanged.
		return nativeFindAlttext(handle, targetTextNo, (isSearchOnlyAltTextInDestination) ? 1 : 0, (isNarrowingToTableCell) ? 1 : 0, context);
	}

	public int findText(String key, int startTextNo, int[] tailPos, boolean ignoreCaseAndAccent, boolean ignoreKana, boolean ignoreCharWidth) {
		// Needs a data source; the three ignore flags are passed as 1 or 0.
		if(state < STATE_SET_DATA) throw new IllegalStateException(String.format("state = " + state));
		return nativeFindText(handle, key, startTextNo, tailPos, (ignoreCaseAndAccent) ? 1 : 0, (ignoreKana) ? 1 : 0, (ignoreCharWidth) ? 1 : 0);
	}

	/*
	 * アンカーの情報を得る
	 */
	public AnchorInfo getAnchorInfo (int textNo, int textPos, int bodyMode){
        synchronized(MeCL.lock) {
            if (state < STATE_COMPOSITED) throw new IllegalStateException(String.format("state = " + state));

            // The native call fills retInfo, and only its first two ints reach AnchorInfo; a null
            // html means no anchor and returns null.
            int[] retInfo = new int[3];
            String html = nativeGetAnchorInfo(handle, textNo, textPos, bodyMode, retInfo);
            if (html == null) return null;
            return new AnchorInfo(html, retInfo[0], retInfo[1]);
        }
	}

	public int getColorByAnchorID(int id, int idType) {
		return nativeGetColorByAnchorID(handle, id, idType);
	}

	public String getContentSubstring(int start, int length) {
		return nativeGetContentSubstring(handle, start, length);
	}

	private native String nativeGetContentSubstring(long handle, int start, int length);

	/**
	 * Forwards all sizing arguments and info unchanged under the lock.
	 */
	public int SizeThatFits(int width, int height, int height_outer, int calc_limit_height, int isSheetParam, int[] info) {
        synchronized(MeCL.lock) {
            return nativeSizeThatFits(handle, width, height, height_outer, calc_limit_height, isSheetParam, info);
        }
	}
	
	/**
	 * keyNo goes to the native length parameter of the file-to-file decode.
	 */
	public static int WriteEncryptFile(String srcPath, String dstPath, int keyNo) {
        synchronized(MeCL.lock) {
            return nativeDecodeFileToFile(srcPath, dstPath, keyNo);
        }
	}
	/**
	 * keyNo goes to the native length parameter here as well.
	 */
	public static byte[] GetEncryptFileBytes(String srcPath, int keyNo) {
        synchronized(MeCL.lock) {
            return nativeGetEncryptFileBytes(srcPath, keyNo);
        }
	}
	public static byte[] readMcryptInputStream(InputStream stream, int byteSize) {
        synchronized(MeCL.lock) {
            return nativeReadMcryptInputStream(stream, byteSize);
        }
	}

	public static byte[] unicodeToSJIS(String string) {
		return nativeUnicodeToSJIS(string);
	}

	public static byte[] unicodeToEUCJP(String string) {
		return nativeUnicodeToEUCJP(string);
	}

	/**
	 * keyNo is forwarded as the native length argument; the stream and path are passed unchanged.
	 */
	public static int decodeStreamToFile(InputStream stream, String destPath, int keyNo) {
        synchronized(MeCL.lock) {
            return nativeDecodeStreamToFile(stream, destPath, keyNo);
        }
	}

	public static int decodeMcryptStreamToStream(InputStream inStream, OutputStream outStream) {
        synchronized(MeCL.lock) {
            return nativeDecodeMcryptStreamToStream(inStream, outStream);
        }
	}

	/**
	 * Uses the instance handle, unlike the static file helpers above.
	 */
	public byte[] getDecryptedBytesFromFile(String filePath) {
        synchronized(MeCL.lock) {
            return nativeGetDecryptedBytesFromFile(handle, filePath);
        }
	}

	public int writeDecryptedFileFromFile(String srcFilePath, String destFilePath) {
        synchronized(MeCL.lock) {
            return nativeWriteDecryptedFileFromFile(handle, srcFilePath, destFilePath);
        }
	}

	/**
	 * Static, with no handle, but run under the shared lock.
	 */
	public static String encodeUID(String source) {
        synchronized(MeCL.lock) {
            return nativeEncodeMCMagazineUID(source);
        }
	}

	/**
	 * Static, with no handle, but run under the shared lock like the other key and UID helpers.
	 */
	public static String decodeTimedProductKey(String key) {
        synchronized(MeCL.lock) {
            return nativeDecodeTimedProductKey(key);
        }
	}

	private static native String nativeDecodeTimedProductKey(String key);

	/**
	 * @return ネイティブ側の処理結果
	 */
	public int expandPaperSize() {
        synchronized(MeCL.lock) {
            return nativeExpandPaperSize(handle);
        }
	}

	/**
	 * sheetNo is forwarded as the native index parameter.
	 */
	int getCharInfo(int sheetNo, int[] buffer) {
		return nativeGetCharInfo(handle,sheetNo,buffer);
	}

	/**
	 * 単文字描画。データソース設定前は-1を返す
	 */
	public int rasterizeSingleChar(int[] buffer, int offset, int outputIndex,int grayColor, int[] header, int headerBeginOffset,int pitch) {
        // Unlike getCharPos, a missing data source returns -1 instead of throwing; checked without
        // the lock.
        if(state < STATE_SET_DATA) return -1;
        // Arguments go over by position, so buffer through pitch fill the native slots declared
        // bgColor, sheetNo, charPos, size, height, width and maxHeight.
        return nativeRasterizeSingleChar(handle,buffer, offset, outputIndex,grayColor, header, headerBeginOffset,pitch);
	}


	/**
	 * 単文字描画。データソース設定前は-1を返す
	 */
	public int rasterizeSingleChar2(int[] buffer, int baseX, int baseY,int width, int height, float sizeRate, SheetCharInfo info, int reductionMode) {
        if(state < STATE_SET_DATA) return -1;
        // info must not be null, because its array form becomes the native param; width goes to
        // the native fontSize slot.
        return nativeRasterizeSingleChar2(handle, buffer, baseX, baseY,width, height, sizeRate , info.toArray(), reductionMode);
	}

	/**
	 * Each font-adding method takes the lock and returns the native result unchanged.
	 */
	public int	addRawFont(String label,int[] bytecode,int useF0,int useF1,int useF2,int useF3,int useF4,int useF5,int useF6,int useF7,int reverse) {
        synchronized(MeCL.lock) {
            return nativeAddRawFont(handle, label, bytecode, useF0, useF1, useF2, useF3, useF4, useF5, useF6, useF7, reverse);
        }
	}
	public int addStorageFont(String label, String path, int useF0,int useF1,int useF2,int useF3,int useF4,int useF5,int useF6,int useF7,int reverse) {
        synchronized(MeCL.lock) {
            return nativeAddStorageFont(handle, label, path, useF0, useF1, useF2, useF3, useF4, useF5, useF6, useF7, reverse);
        }
	}
	/**
	 * The flags arrive in the order useF5, useF6, useF7, useF0, useF1, matching the native
	 * declaration rather than the useF0-first order of the other add methods.
	 */
	public int addStorageFont(
        String label,
        String gothicPath,
        String minchoPath,
        String roundedPath,
        String codePath,
        int useF5,
        int useF6,
        int useF7,
        int useF0,
        int useF1,
        int reverse
    ) {
        synchronized(MeCL.lock) {
            return nativeAddStorageFont2(handle, label, gothicPath, minchoPath, roundedPath, codePath, useF5, useF6, useF7, useF0, useF1, reverse);
        }
	}
	/**
	 * 分割フォント機能用.
	 */
	public int addStorageSplitFonts(
        String fontInfo,
        String filePath,
        int  useF0,
        int  useF1,
        int  useF2,
        int  useF3,
        int  useF4,
        int  useF5,
        int  useF6,
        int  useF7,
        int  reverse
    ) {
        // fontInfo goes to the native label parameter and filePath to path.
        synchronized(MeCL.lock) {
            return nativeAddStorageSplitFonts(handle, fontInfo, filePath, useF0, useF1, useF2, useF3, useF4, useF5, useF6, useF7, reverse);
        }
	}

	String getFontLabel(int groupNo) {
		return nativeGetFontLabel(handle , groupNo);
	}
	int[] getFontInfo(int[] buffer) {
		return nativeGetFontInfo(handle, buffer);
	}
	int getGaijiInfo(int type, int[] buffer, String[] Label) {
		return nativeGetGaijiInfo(handle,type,buffer,Label);
	}
	int getGaijiImage(String path, String name, byte[] buff) {
		int result;
		// With magMode nonzero the file name is dropped: "a/b/c.png" becomes "a/b". The path must
		// contain '/', because otherwise lastIndexOf gives -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		if (magMode == 0) {
			result = nativeGetGaijiImage(handle, path, name, buff);
		} else {
			// マガジン形式ではファイル名を除いたディレクトリを渡す
			String dir = path.substring(0, path.lastIndexOf("/"));
			result = nativeGetGaijiImageMag(handle, dir, name, buff);
		}
		return result;
	}
	int getImgInfo(int[] buffer, String[] path) {
		return nativeGetImgInfo(handle,buffer,path);
	}
	int getVideoInfo(int[] buffer, String[] path) {
		return nativeGetVideoInfo(handle,buffer,path);
	}
	int getAudioInfo(int[] buffer, String[] audios) {
		return nativeGetAudioInfo(handle,buffer,audios);
	}
	String getBookInfo(int type) {
		return nativeGetBookInfo(handle,type);
	}
	String getCapString(int index) {
		return nativeGetCapString(handle,index);
	}
	/**
	 * Takes the lock, unlike the info getters around it.
	 */
	int getCaptionHeight(int fontId) {
        synchronized(MeCL.lock) {
            return nativeGetCaptionHeight(handle,fontId);
        }
	}
	int getCharBgInfo(int no, int[] buffer) {
		return nativeGetCharBgInfo(handle,no,buffer);
	}
	int getLineInfo(int sheetNo,int[] buffer) {
		return nativeGetLineInfo(handle,sheetNo,buffer);
	}
	int getFrameBgInfo(int[] buffer) {
		return nativeGetFrameBgInfo(handle,buffer);
	}
	int getFrameLineInfo(int[] param) {
		return nativeGetFrameLineInfo(handle,param);
	}
	int getGroupImageCount(String path, String name) {
		return nativeGetGroupImageCount(handle,path,name);
	}
	/**
	 * @return グループ画像のデータ。取得できない場合はnull
	 */
	byte[] getGroupImage(String path, String name, int index, int alttext) {
		// Same two-pass pattern as getImage: a null buffer asks for the size, and a non-positive
		// result at either step gives null.
		int size = nativeGetGroupImage(handle, path, name, index, null, alttext);
		if (size <= 0) {
			return null;
		}
		byte[] buf = new byte[size];
		if (nativeGetGroupImage(handle, path, name, index, buf, alttext) <= 0) {
			return null;
		}
		return buf;
	}
	int getRectInfo(int no, int[] buffer) {
		return nativeGetRectInfo(handle,no,buffer);
	}
	int getWPageInfo(int[] buffer, String[] str) {
		return nativeGetWPageInfo(handle,buffer,str);
	}
	/**
	 * header is the String array passed as the native info argument.
	 */
	int getRefImageInfo(String fileName, int no, String[] header){
		return nativeGetRefImageInfo(handle, fileName, no, header);
	}
}
