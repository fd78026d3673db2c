/*
 * Builds a read-only snapshot of one laid-out sheet from a MeCL instance and serves it to drawing
 * code. The constructor reads the sheet's numbers from the info array. For each kind of element
 * (chars, images, lines, frame lines, rects, backgrounds, gaiji, wpages, audio, video) it calls
 * the matching MeCL getter twice: first with null to learn the count, then with a buffer of count
 * × stride to fill. It then cuts that buffer into one wrapper object per stride. Accessors hand
 * back a count or a bounds-checked element, and rendering and reference-image calls delegate to
 * MeCL, guarded by the stored error code.
 */
package jp.co.dalvozo.mecl;

/**
 *	MECL コンテンツ1シート情報
 */
public class SheetInfo
{
	// ----------------------------------------------------------------------
	// 定数定義
	// ----------------------------------------------------------------------
	/** MECL設定・実行エラー */
	/** ライブラリコンストラクトでスペースが無い */
	public static final int MECL_CERR_NO_SPACE = -100;
	/** コンテンツのファイルフォーマット不正 */
	public static final int MECL_CERR_INVALID_CONSTRUCTION = -101;
	/** コンテンツのルビ設定不正 */
	public static final int MECL_CERR_INVALID_RUBYFMT = -102;
	/** コンテンツの画像サイズ設定不正 */
	public static final int MECL_CERR_INVALID_IMGSIZE = -103;
	/** コンテンツの画像フォーマット設定不正 */
	public static final int MECL_CERR_INVALID_IMGFMT = -104;
	/** コンテンツ画像セット・動的画像切り替えエラー */
	public static final int MECL_CERR_INVALID_IMGPUT = -105;
	/** コンテンツ実行不正 */
	public static final int MECL_CERR_INVALID_EXCMAIN = -106;
	/** コンテンツコマンド実行エラー */
	public static final int MECL_CERR_COMMANDPROC = -107;
	/** 失敗 */
	public static final int MECL_CERR_FAILURE = -108;

	/** MECL実行 ステータス */
	/** NO MEMORY */
	public static final int MECL_ERR_NO_MEMORY = -1;
	/** データなし */
	public static final int MECL_ERR_NO_DATA = -2;
	/** 指定のページデータなし */
	public static final int MECL_ERR_NO_PAGE_DATA = -3;

	/** コンテンツ情報数 */
	/** コンテンツインフォ数 */
	public static final int DATA_NUM_INFO_NUM = 15;

	// コンテンツインフォ
	/** コンテンツインフォ：MeCL内文字情報数 */
	public static final int DATA_INFO_CHAR_NO = 0;
	/** コンテンツインフォ：MeCL内Line数(ルビなど) */
	public static final int DATA_INFO_LINE_NO = 1;
	/** コンテンツインフォ：MeCL内FrameLine数(囲み線) */
	public static final int DATA_INFO_FRAME_LINE_NO = 2;
	/** コンテンツインフォ：MeCL内矩形情報数 */
	public static final int DATA_INFO_RECT_NO = 3;
	/** コンテンツインフォ：MeCL内文字BG情報数 */
	public static final int DATA_INFO_CHAR_BG_NO = 4;
	/** コンテンツインフォ：MeCL内FrameBG(囲み背景)情報数 */
	public static final int DATA_INFO_FRAME_BG_NO = 5;
	/** コンテンツインフォ：MeCL内画像情報数 */
	public static final int DATA_INFO_IMG_NO = 6;
	/** コンテンツインフォ：MeCL内外字情報数 */
	public static final int DATA_INFO_GAIJI_NO = 7;
	/** コンテンツインフォ：MeCL内wpage情報数 */
	public static final int DATA_INFO_WPAGE_NO = 8;
	/** コンテンツインフォ：コンテンツ内SheetNO */
	public static final int DATA_INFO_SHEET_NO = 9;
	/** コンテンツインフォ：コンテンツ内先頭テキスト番号 */
	public static final int DATA_INFO_TOP_TEXT_NO = 10;
	/** コンテンツインフォ：コンテンツ内最終ページ最終テキスト番号 */
	public static final int DATA_INFO_LAST_TEXT_NO = 11;
	/** コンテンツインフォ：参照インデックス */
	public static final int DATA_INFO_REF_INDEX = 12;
	/** コンテンツインフォ：最終ページフラグ */
	public static final int DATA_INFO_LAST_PAGE_FLG_NO = 13;
	/** コンテンツインフォ：見開きフラグ */
	public static final int DATA_INFO_MIHIRAKI_FLG_NO = 14;

	// ----------------------------------------------------------------------
	// メンバ変数
	// ----------------------------------------------------------------------
	/** 実行ステータス */
	private int errorCode;
	/** シート番号 */
	private int sheetNo = -1;
	/** 先頭テキスト番号 */
	private int topTextNo = -1;
	/** 最終テキスト番号 */
	private int lastTextNo = -1;
	/** 参照インデックス */
	private int refIndex = -1;
	/** 最終ページ判定フラグ */
	private int lastPageFlg = -1;
	/** 見開きフラグ */
	private int mihirakiFlg = 0;

	/** MeCL */
	private MeCL mecl;

	/** 文字情報数 */
	private int charCount;
	/** シート内文字情報 */
	private SheetCharInfo[] charInfos = null;
	/** シート内線情報 */
	private SheetLineInfo[] lines = null;
	/** 囲み線情報 */
	private SheetLineInfo[] frameLines = null;
	/** シート内矩形 */
	private SheetRectInfo[] rects = null;
	/** シート内文字背景 */
	private SheetBgInfo[] charBgs = null;
	/** 囲み背景 */
	private SheetBgInfo[] frameBgs = null;
	/** 画像配列 */
	private SheetImgInfo[] imgs = null;
	/** 外字配列 */
	private SheetGaijiInfo[] gaijis = null;
	/** wpage配列 */
	private SheetWPageInfo[] wPages = null;
	/** 音声配列 */
	private SheetAudioInfo[] audios = null;
	/** 動画配列 */
	private SheetVideoInfo[] videos = null;

	/** 巻末静止画情報(ファイル、タイトル、キャプション) */
	private String[] refStrings = null;

	// ----------------------------------------------------------------------
	// コンストラクタ
	// ----------------------------------------------------------------------
	/**
	 * コンストラクタ
	 * 
	 * @param mecl	MeCL
	 * @param iInfo	コンテンツインフォ配列
	 * @param errCode	実行ステータス
	 */
	public SheetInfo(MeCL mecl, int[] iInfo, int errCode)
	{
		// Both fields are stored before the early return, so a failed sheet can still report its
		// error code and reach the methods that delegate to mecl.
		this.mecl = mecl;
		this.errorCode = errCode;

		// A non-positive status skips all loading and iInfo is never read: every array stays null,
		// so each count is 0 and each getter returns null, while the sheet numbers keep their -1
		// defaults and mihirakiFlg stays 0.
		if (errCode <= 0) {
			return;
		}

		// コンテンツ内情報
		charCount = iInfo[DATA_INFO_CHAR_NO];
		int lineNo = iInfo[DATA_INFO_LINE_NO];
		int frameLineNo = iInfo[DATA_INFO_FRAME_LINE_NO];
		int rectNo = iInfo[DATA_INFO_RECT_NO];
		int charBgNo = iInfo[DATA_INFO_CHAR_BG_NO];
		int frameBgNo = iInfo[DATA_INFO_FRAME_BG_NO];
		int imgNo = iInfo[DATA_INFO_IMG_NO];
		int gaijiNo = iInfo[DATA_INFO_GAIJI_NO];
		int wpageNo = iInfo[DATA_INFO_WPAGE_NO];

		// These five values keep the -1 defaults from their declarations only when the constructor
		// returns early.
		sheetNo = iInfo[DATA_INFO_SHEET_NO];
		topTextNo = iInfo[DATA_INFO_TOP_TEXT_NO];
		lastTextNo = iInfo[DATA_INFO_LAST_TEXT_NO];
		refIndex = iInfo[DATA_INFO_REF_INDEX];
		lastPageFlg = iInfo[DATA_INFO_LAST_PAGE_FLG_NO];

		// mihirakiFlg must be set before the image block below, because each SheetImgInfo receives
		// isMihiraki() as its clip flag; moving this assignment later would pass false to every
		// image.
		mihirakiFlg = iInfo[DATA_INFO_MIHIRAKI_FLG_NO];

		int maxLine = 0;
		int[] iLine = null;

		// -1 is passed where the caption loading in SheetImgInfo.load passes an image index; the
		// null buffer makes this first call return only the count.
		int maxChar = mecl.getCharInfo(-1, null);
		if (maxChar > 0) {
			// Each char takes 21 ints, so with maxChar 3 the buffer holds 63 ints and char 2
			// starts at offset 42.
			int[] iChar = new int[maxChar * 21];
			// If the filling call returns 0 or less, charInfos stays null even though a positive
			// count was reported, and getCharInfo then returns null for every index.
			if (mecl.getCharInfo(-1, iChar) > 0) {
				charInfos = new SheetCharInfo[maxChar];
				for (int ii = 0; ii < maxChar; ii++) {
					charInfos[ii] = new SheetCharInfo(iChar, ii * 21);
				}
			}
		}

		// 画像情報
		maxLine = mecl.getImgInfo(null, null);
		if (maxLine > 0) {
			// The stride of 16 ints and 1 string matches the 16 ints and the single string the
			// SheetImgInfo constructor consumes in order; changing one without the other shifts
			// every later image's fields.
			int[] iImg = new int[maxLine * SheetImgInfo.INT_MEMBER_NUM];
			String[] iImgStr = new String[maxLine * SheetImgInfo.STRING_MEMBER_NUM];
			if (mecl.getImgInfo(iImg, iImgStr) > 0) {
				imgs = new SheetImgInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					// Each image gets its position ii as its index, which SheetImgInfo uses to
					// load its own caption lines, rects, backgrounds and gaiji from mecl.
					imgs[ii] = new SheetImgInfo(mecl, isMihiraki(), ii, iImg, ii * SheetImgInfo.INT_MEMBER_NUM, iImgStr,
							ii * SheetImgInfo.STRING_MEMBER_NUM);
				}
			}
		}

		// テキスト(ルビ?）線情報
		maxLine = mecl.getLineInfo(-1, null);
		// With no lines reported, lines stays null and getLineCount returns 0.
		if (maxLine <= 0) {
		} else {
			// Each line takes 9 ints; entry k starts at k × 9, for example entry 4 at offset 36.
			iLine = new int[maxLine * 9];
			if (mecl.getLineInfo(-1, iLine) <= 0) {
			} else {
				lines = new SheetLineInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					lines[ii] = new SheetLineInfo(iLine, ii * 9);
				}
			}
		}

		// 枠囲み線情報
		maxLine = mecl.getFrameLineInfo(null);
		if (maxLine > 0) {
			// A new array is allocated for frame lines instead of writing into the previous iLine
			// buffer, so the buffer built for lines is left untouched.
			iLine = new int[maxLine * 9];
			if (mecl.getFrameLineInfo(iLine) > 0) {
				frameLines = new SheetLineInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					frameLines[ii] = new SheetLineInfo(iLine, ii * 9);
				}
			}
		}

		// 矩形情報
		maxLine = mecl.getRectInfo(-1, null);
		if (maxLine > 0) {
			// Rects use 18 ints each, the same stride SheetImgInfo uses for caption rects.
			int[] iRect = new int[maxLine * 18];
			if (mecl.getRectInfo(-1, iRect) > 0) {
				rects = new SheetRectInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					rects[ii] = new SheetRectInfo(iRect, ii * 18);
				}
			}
		}

		// 文字背景情報
		maxLine = mecl.getCharBgInfo(-1, null);
		if (maxLine > 0) {
			// Char backgrounds and frame backgrounds both use 15 ints per entry and both become
			// SheetBgInfo objects.
			int[] iCharBg = new int[maxLine * 15];
			if (mecl.getCharBgInfo(-1, iCharBg) > 0) {
				charBgs = new SheetBgInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					charBgs[ii] = new SheetBgInfo(iCharBg, ii * 15);
				}
			}
		}

		// 枠背景情報
		maxLine = mecl.getFrameBgInfo(null);
		if (maxLine > 0) {
			int[] iFrameBg = new int[maxLine * 15];
			if (mecl.getFrameBgInfo(iFrameBg) > 0) {
				frameBgs = new SheetBgInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					frameBgs[ii] = new SheetBgInfo(iFrameBg, ii * 15);
				}
			}
		}

		// 外字情報
		maxLine = mecl.getGaijiInfo(-1, null, null);
		if (maxLine > 0) {
			// The gaiji stride comes from the SheetGaijiInfo constants rather than literals, so
			// the int and string offsets follow those constants.
			int[] iGaiji = new int[maxLine * SheetGaijiInfo.INT_MEMBER_NUM];
			String[] iGaijiStr = new String[maxLine * SheetGaijiInfo.STRING_MEMBER_NUM];
			if (mecl.getGaijiInfo(-1, iGaiji, iGaijiStr) > 0) {
				gaijis = new SheetGaijiInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					gaijis[ii] = new SheetGaijiInfo(mecl, iGaiji, ii * SheetGaijiInfo.INT_MEMBER_NUM, iGaijiStr, ii * SheetGaijiInfo.STRING_MEMBER_NUM);
				}
			}
		}

		// wpage情報
		maxLine = mecl.getWPageInfo(null, null);
		if (maxLine > 0) {
			// Each wpage has 1 int and 2 strings: entry k reads int k and strings 2k and 2k+1.
			int[] iWPage = new int[maxLine * 1];
			String[] iWPageStr = new String[maxLine * 2];
			if (mecl.getWPageInfo(iWPage, iWPageStr) > 0) {
				wPages = new SheetWPageInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					wPages[ii] = new SheetWPageInfo(iWPage, ii * 1, iWPageStr, ii * 2);
				}
			}
		}

		// 音声情報
		maxLine = mecl.getAudioInfo(null, null);
		if (maxLine > 0) {
			// Each audio entry has 8 ints and 1 string, so entry 3 starts at int 24 and string 3.
			int[] iAudio = new int[maxLine * 8];
			String[] iAudioStr = new String[maxLine * 1];
			if (mecl.getAudioInfo(iAudio, iAudioStr) > 0) {
				audios = new SheetAudioInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					audios[ii] = new SheetAudioInfo(iAudio, ii * 8, iAudioStr, ii * 1);
				}
			}
		}

		// 動画情報
		maxLine = mecl.getVideoInfo(null, null);
		if (maxLine > 0) {
			// Each video has 11 ints and 2 strings; with 3 videos the buffers hold 33 ints and 6
			// strings, and video 1 starts at int 11 and string 2.
			int[] iVideo = new int[maxLine * 11];
			String[] iVideoStr = new String[maxLine * 2];
			if (mecl.getVideoInfo(iVideo, iVideoStr) > 0) {
				videos = new SheetVideoInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					videos[ii] = new SheetVideoInfo(iVideo, ii * 11, iVideoStr, ii * 2);
				}
			}
		}
	}

	/**
	 * Lazily fills the reference-image strings the first time any getRefImage method needs them;
	 * slot 0 is read as the image file, slot 1 as the title and slot 2 as the caption.
	 */
	private void loadRefStrings()
	{
		// The null check makes the lookup happen once; later calls reuse the array even if
		// getRefImageInfo left some slots null.
		if (refStrings == null) {
			refStrings = new String[3];
			mecl.getRefImageInfo(mecl.getDataSource(), refIndex, refStrings);
		}
	}
	
	// ----------------------------------------------------------------------
	// メソッド
	// ----------------------------------------------------------------------
	/**
	 * getAudioCount
	 * 
	 * 音声数を取得する
	 * 
	 * @return	音声数
	 */
	public int getAudioCount()
	{
		// Every count method returns 0 while its array is null, which happens on an error status,
		// on a zero count, or when the filling call failed.
		return audios != null ? audios.length : 0;
	}

	/**
	 * getAudioInfo
	 * 
	 * 音声情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	音声情報
	 */
	public SheetAudioInfo getAudioInfo(int iIndex)
	{
		// Every index getter returns null for a null array, a negative index or an index at or
		// past the length, rather than throwing.
		return (audios != null && iIndex >= 0 && iIndex < audios.length) ? audios[iIndex] : null;
	}

	/**
	 * getCaptionHeight
	 * 
	 * キャプション文字高さを取得する
	 * 
	 * @param iCharNum	キャプションの文字数
	 * 
	 * @return	文字高さ
	 */
	public int getCaptionHeight(int iCharNum)
	{
		// Unlike getPixels, the caption calls do not check errorCode before delegating to mecl.
		return mecl.getCaptionHeight(iCharNum);
	}

	/**
	 * getCaptionPixels
	 * 
	 * キャプション文字ピクセルデータを取得する
	 * 
	 * @param iPixels	キャプションピクセルデータ
	 * @param iCharNum	キャプションの文字数
	 */
	public void getCaptionPixels(int[] iPixels, int iCharNum)
	{
		mecl.rasterizeCaptionChar(iPixels, iCharNum);
	}

	/**
	 * getCharBgCount
	 * 
	 * 文字背景数を取得する
	 * 
	 * @return	文字背景数
	 */
	public int getCharBgCount()
	{
		return charBgs != null ? charBgs.length : 0;
	}

	/**
	 * getCharBgInfo
	 * 
	 * 文字背景情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	文字背景情報
	 */
	public SheetBgInfo getCharBgInfo(int iIndex)
	{
		return (charBgs != null && iIndex >= 0 && iIndex < charBgs.length) ? charBgs[iIndex] : null;
	}

	/**
	 * This count is read from the info array, not from the length of charInfos, so it is not tied
	 * to the range accepted by getCharInfo.
	 */
	public int getCharCount()
	{
		return charCount;
	}

	/**
	 * getCharInfo
	 * 
	 * 文字情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	インデックスの文字情報
	 */
	public SheetCharInfo getCharInfo(int iIndex)
	{
		return (charInfos != null && iIndex >= 0 && iIndex < charInfos.length) ? charInfos[iIndex] : null;
	}

	/**
	 * getCharInfoByTextNo
	 * 
	 * テキスト番号指定で文字情報を取得する
	 * 
	 * @param iTextNo	テキスト番号
	 * 
	 * @return	テキスト番号の文字情報
	 */
	public SheetCharInfo getCharInfoByTextNo(int iTextNo)
	{
		// Asks mecl on every call and wraps the returned ints at offset 0 in a new SheetCharInfo;
		// charInfos is not searched, and a null result from mecl gives null.
		int[] infoInt = mecl.getCharInfoByTextNo(iTextNo);
		return ((infoInt != null) ? (new SheetCharInfo(infoInt, 0)) : null);
	}

	/**
	 * getErrorCode
	 * 
	 * エラーコードを取得する
	 * 
	 * @return	エラーコード
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * getFrameBgCount
	 * 
	 * 枠背景数を取得する
	 * 
	 * @return	枠背景数
	 */
	public int getFrameBgCount()
	{
		return frameBgs != null ? frameBgs.length : 0;
	}

	/**
	 * getFrameBgInfo
	 * 
	 * 枠背景情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	枠背景情報
	 */
	public SheetBgInfo getFrameBgInfo(int iIndex)
	{
		return (frameBgs != null && iIndex >= 0 && iIndex < frameBgs.length) ? frameBgs[iIndex] : null;
	}

	/**
	 * getFrameLineCount
	 * 
	 * 枠線数を取得する
	 * 
	 * @return	枠線数
	 */
	public int getFrameLineCount()
	{
		return frameLines != null ? frameLines.length : 0;
	}

	/**
	 * getFrameLineInfo
	 * 
	 * 枠線情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	枠線情報
	 */
	public SheetLineInfo getFrameLineInfo(int iIndex)
	{
		return (frameLines != null && iIndex >= 0 && iIndex < frameLines.length) ? frameLines[iIndex] : null;
	}

	/**
	 * getGaijiCount
	 * 
	 * 外字数を取得する
	 * 
	 * @return	外字数
	 */
	public int getGaijiCount()
	{
		return gaijis != null ? gaijis.length : 0;
	}

	/**
	 * getGaijiInfo
	 * 
	 * 外字情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	外字情報
	 */
	public SheetGaijiInfo getGaijiInfo(int iIndex)
	{
		return (gaijis != null && iIndex >= 0 && iIndex < gaijis.length) ? gaijis[iIndex] : null;
	}

	/**
	 * getGaijiInfoByTextNo
	 * 
	 * テキスト番号指定で外字情報を取得する
	 * 
	 * @param iTextNo	テキスト番号
	 * @return	外字情報
	 */
	public SheetGaijiInfo getGaijiInfoByTextNo(int iTextNo)
	{
		// Linear scan that skips null entries and returns the first gaiji whose text number
		// matches; with no match or no gaiji array it returns null.
		SheetGaijiInfo ret = null;
		if (gaijis != null) {
			for (int ii = 0; ii < gaijis.length; ii++) {
				if (gaijis[ii] != null && gaijis[ii].getTextNo() == iTextNo) {
					ret = gaijis[ii];
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * getImgCount
	 * 
	 * Img(Fig)数を取得する
	 * 
	 * @return	Img数
	 */
	public int getImgCount()
	{
		return imgs != null ? imgs.length : 0;
	}

	/**
	 * getImgInfo
	 * 
	 * Img(Fig)情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	Img情報
	 */
	public SheetImgInfo getImgInfo(int iIndex)
	{
		return (imgs != null && iIndex >= 0 && iIndex < imgs.length) ? imgs[iIndex] : null;
	}

	public int getLastTextNo()
	{
		return lastTextNo;
	}

	/**
	 * getLineCount
	 * 
	 * 線数を取得する
	 * 
	 * @return	線数
	 */
	public int getLineCount()
	{
		return lines != null ? lines.length : 0;
	}

	/**
	 * getLineInfo
	 * 
	 * 線情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	線情報
	 */
	public SheetLineInfo getLineInfo(int iIndex)
	{
		return (lines != null && iIndex >= 0 && iIndex < lines.length) ? lines[iIndex] : null;
	}

	/**
	 * getPixels
	 * 
	 * ピクセルデータを取得する
	 * 
	 * @param iPixels	ピクセルデータ
	 */
	public void getPixels(int[] iPixels)
	{
		// Renders the whole area at origin 0,0 with scale 1.0, no range colors and head display
		// off.
		getPixels(iPixels, mecl.getAreaWidth(), mecl.getAreaHeight(), 0, 0, 1.0f, null, false);
	}

	/**
	 * getPixels
	 * 
	 * ピクセルデータを取得する
	 * 
	 * @param iPixels	ピクセルデータ
	 * @param iWidth	画像幅
	 * @param iHeight	画像高さ
	 * @param iPosX	描画開始位置
	 * @param iPosY	描画開始位置
	 * @param fDrawScale 拡大率
	 * @param colors	レンジ指定色配列
	 * @param bShowHead	頭見せフラグ(true:見せる("下線"や"網掛け")　false:見せない("下線"や"網掛け"は頭見せされない))
	 */
	public void getPixels(int[] iPixels, int iWidth, int iHeight, int iPosX, int iPosY, float fDrawScale, RangeColor[] colors, boolean bShowHead)
	{
		// Nothing is drawn for a failed sheet; the caller's buffer is left as it was.
		if (errorCode <= 0) {
			return;
		}
		// The buffer must hold at least iWidth × iHeight pixels, for example 480000 for 800 × 600;
		// a shorter buffer returns silently without drawing.
		if (iPixels.length < iWidth * iHeight) {
			return;
		}

		mecl.rasterizeChar(iPixels, iWidth, iHeight, iPosX, iPosY, fDrawScale, colors, bShowHead);
	}

	/**
	 * getPixels
	 * レイヤーごとのColorを指定する
	 * 
	 * ピクセルデータを取得する
	 * 
	 * @param colors	レイヤ色配列
	 * @param bShowHead	頭見せフラグ
	 */
	@Deprecated
	public int[] getPixels(RangeColor[] colors, boolean bShowHead)
	{
		if (errorCode <= 0) {
			return null;
		}
		// Allocates a fresh area-sized array on each call; the error check above makes this return
		// null for a failed sheet.
		int[] ret = new int[mecl.getAreaWidth() * mecl.getAreaHeight()];
		mecl.rasterizeChar(ret, 0, 0, 0, 0, 1.0f, colors, bShowHead);
		return ret;
	}

	/**
	 * getRectCount
	 * 
	 * 矩形数を取得する
	 * 
	 * @return	矩形数
	 */
	public int getRectCount()
	{
		return rects != null ? rects.length : 0;
	}

	/**
	 * getRectInfo
	 * 
	 * 矩形情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	インデックスの矩形情報
	 */
	public SheetRectInfo getRectInfo(int iIndex)
	{
		return (rects != null && iIndex >= 0 && iIndex < rects.length) ? rects[iIndex] : null;
	}

	/**
	 * getRefGroupImageBytes
	 * 
	 * 巻末の静止画画像バイトを取得する
	 * 
	 * @param dynamicIndex	動的画像インデックス
	 * 
	 * @return	画像バイト列
	 */
	public byte[] getRefGroupImageBytes(int dynamicIndex)
	{
		// Fetches frame dynamicIndex of the reference image in transition group mode, while
		// getRefImageBytes asks for frame 0 with no group mode.
		if (errorCode <= 0) {
			return null;
		}
		loadRefStrings();
		return mecl.getGroupImage(mecl.getDataSource(), refStrings[0], dynamicIndex, SheetImgInfo.GROUP_MODE_TRANSITION);
	}

	/**
	 * getRefGroupImageCount
	 * 
	 * 巻末の静止画画像フレーム数を取得する
	 * 
	 * @return	静止画画像フレーム数
	 */
	public int getRefGroupImageCount()
	{
		if (errorCode <= 0) {
			return 0;
		}
		loadRefStrings();
		// Unlike SheetImgInfo.getTransitionNum, there is no group-mode check here; the count comes
		// straight from mecl for the reference file.
		return mecl.getGroupImageCount(mecl.getDataSource(), refStrings[0]);
	}

	/**
	 * getRefImageBytes
	 * 
	 * 巻末の静止画画像バイトを取得する
	 * 
	 * @return	画像バイト列
	 */
	public byte[] getRefImageBytes()
	{
		if (errorCode <= 0) {
			return null;
		}
		loadRefStrings();
		// Frame 0 with GROUP_MODE_NONE, the same arguments SheetImgInfo.getImgFile uses through
		// getTransitionImgFile(0) when its group mode is none.
		return mecl.getGroupImage(mecl.getDataSource(), refStrings[0], 0, SheetImgInfo.GROUP_MODE_NONE);
	}

	/**
	 * getRefImageCaption
	 * 
	 * 巻末の静止画画像キャプションを取得する
	 * 
	 * @return	キャプション
	 */
	public String getRefImageCaption()
	{
		if (errorCode <= 0) {
			return null;
		}
		loadRefStrings();
		// Slot 2 of the lazily loaded strings holds the caption.
		return refStrings[2];
	}

	/**
	 * getRefImageTitle
	 * 
	 * 巻末の静止画画像タイトルを取得する
	 * 
	 * @return	タイトル
	 */
	public String getRefImageTitle()
	{
		if (errorCode <= 0) {
			return null;
		}
		loadRefStrings();
		// Slot 1 of the lazily loaded strings holds the title.
		return refStrings[1];
	}

	/**
	 * This is -1 when construction returned early; it is also the index loadRefStrings passes to
	 * getRefImageInfo.
	 */
	public int getRefIndex()
	{
		return refIndex;
	}

	/**
	 * getSheetCharCID
	 * 
	 * MeCL内テキストシート文字CIDを取得する
	 * 
	 * @param iTextNo	テキスト番号
	 * 
	 * @return	CID
	 */
	public int getSheetCharCID(int iTextNo)
	{
		// Looked up in mecl on each call; nothing from the cached char array is used.
		return mecl.getSheetCharCid(iTextNo);
	}

	public int getSheetNo()
	{
		return this.sheetNo;
	}

	public int getTopTextNo()
	{
		return this.topTextNo;
	}

	/**
	 * getUsedFontNoList
	 * 
	 * コンテンツ利用FontNo一覧を取得する
	 * 
	 * @param fontNumbers	FontNo一覧
	 * 
	 * @return	FontNo フォント数
	 */
	public int getUsedFontNoList(int[] fontNumbers)
	{
		// The caller supplies the array; the return value from mecl is passed through unchanged as
		// the font count.
		return mecl.getSheetUsedFontNoList(fontNumbers);
	}

	/**
	 * getVideoCount
	 * 
	 * 動画数を取得する
	 * 
	 * @return	動画数
	 */
	public int getVideoCount()
	{
		return videos != null ? videos.length : 0;
	}

	/**
	 * getVideoInfo
	 * 
	 * 動画情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	動画情報
	 */
	public SheetVideoInfo getVideoInfo(int iIndex)
	{
		return (videos != null && iIndex >= 0 && iIndex < videos.length) ? videos[iIndex] : null;
	}

	/**
	 * getWPageCount
	 * 
	 * wページ数を取得する
	 * 
	 * @return	wページ数
	 */
	public int getWPageCount()
	{
		return wPages != null ? wPages.length : 0;
	}

	/**
	 * getWPageInfo
	 * 
	 * wページ情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	wページ情報
	 */
	public SheetWPageInfo getWPageInfo(int iIndex)
	{
		return (wPages != null && iIndex >= 0 && iIndex < wPages.length) ? wPages[iIndex] : null;
	}

	/**
	 * isLastPage<br>
	 *
	 * 最終ページかどうかを取得する。<br>
	 *
	 * @return 最終ページの場合 true、そうでない場合 false
	 */
	public boolean isLastPage()
	{
		// Any nonzero flag counts as the last page, including the -1 default, so a sheet built
		// with an error status reports true.
		return (lastPageFlg != 0);
	}

	/**
	 * isMihiraki<br>
	 *
	 * 見開きかどうかを取得する。<br>
	 *
	 * @return 見開きの場合true、そうでない場合false
	 */
	public boolean isMihiraki()
	{
		// The flag defaults to 0, so a sheet built with an error status reports false; the
		// constructor also uses this result as the clip flag for every image.
		return (mihirakiFlg != 0);
	}
}
