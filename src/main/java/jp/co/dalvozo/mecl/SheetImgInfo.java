package jp.co.dalvozo.mecl;

import android.graphics.Rect;

/**
 *	MECL シート画像情報
 */
public class SheetImgInfo
{
	// ----------------------------------------------------------------------
	// 定数定義
	// ----------------------------------------------------------------------
	/** 表示位置(MeCL情報) */
	/** 不定 */
	public static final int VIEW_POSITION_NONE = 0;
	/** 右側表示 */
	public static final int VIEW_POSITION_RIGHT = 1;
	/** 左側表示 */
	public static final int VIEW_POSITION_LEFT = 2;
	/** センター表示 */
	public static final int VIEW_POSITION_CENTER = 3;

	// 表示モード(MeCL情報)
	/** 見開き表示 */
	public static final int VIEW_MODE_INTEGRATION = 1;
	/** 1枚ごと表示 */
	public static final int VIEW_MODE_SEPARATION = 0;
	/** 本文インライン表示 */
	public static final int VIEW_MODE_INLINE = 2;

	// 長さ調整モード(MeCL情報)
	/** ページに合わせて大きくim作成 */
	public static final int FIT_MODE_PAGEIN = 5;
	/** ページに合わせてim作成 */
	public static final int FIT_MODE_PAGEFIT = 6;
	/** テキスト行長さに合わせる     　  */
	public static final int FIT_MODE_LINEFIT = 7;
	/** 画像合わせ無し */
	public static final int FIT_MODE_NONE = 0;
	/** 全体表示 */
	public static final int FIT_MODE_FULL = 1;
	/** エリアに内包 */
	public static final int FIT_MODE_FULLIN = 2;
	/** エリアに合わせる(拡大縮小) */
	public static final int FIT_MODE_FULLFIT = 3;
	/** ページに合わせて大きくim作成 */
	public static final int FIT_MODE_PAGE = 4;

	// グループモード(MeCL情報)
	/** 画像のグループ指定なし */
	public static final int GROUP_MODE_NONE = 0;
	/** アスペクト比選択 */
	public static final int GROUP_MODE_ASPECTRATIO = 1;
	/** 解像度選択 */
	public static final int GROUP_MODE_RESOLUTION = 2;
	/** 拡大動的変化 */
	public static final int GROUP_MODE_TRANSITION = 3;

	// アライン位置(MeCL情報)
	/** インいち(画面の中) */
	public static final int ALIGN_IN = 0;
	/** センター */
	public static final int ALIGN_CENTER = 1;
	/** アタマいち(LTOR:左 / RTOL:右) */
	public static final int ALIGN_HEAD = 2;
	/** シリいち(LTOR:右 / RTOL:左) */
	public static final int ALIGN_END = 3;

	// テキスト行フラグ(MeCL情報)
	/** テキスト行外 */
	public static final int LINETEXT_OUT = 0;
	/** テキスト行ナカ */
	public static final int LINETEXT_IN = 1;
	/** テキスト行 無視 */
	public static final int LINETEXT_OFF = 2;

	// サイズ
	/** 整数メンバ数 */
	public static final int INT_MEMBER_NUM = 16;
	/** 文字列メンバ数 */
	public static final int STRING_MEMBER_NUM = 1;

	// ----------------------------------------------------------------------
	// メンバ変数
	// ----------------------------------------------------------------------
	/** MeCLインスタンス */
	private MeCL mecl;

	/** テキスト番号 */
	private final int textNo;
	/** 画像座標X位置 */
	private final int imgPosX;
	/** 画像座標Y位置 */
	private final int imgPosY;
	/** 画像幅 */
	private final int width;
	/** 画像高さ */
	private final int height;
	/** 表示モード */
	private final int viewmode;
	/** 長さ調整モード */
	private final int fitmode;
	/** グループモード */
	private final int groupmode;
	/** アライン位置 */
	private final int align;
	/** 大きくできるフラグ */
	private final int bFitLarge;
	/** アンカー位置のテキスト番号 */
	private final int anchorID;
	/** テキスト行フラグ */
	private final int linetext;
	/** 見開きページ間スパンフラグ */
	private final int spreadPos;
	/** キャプション文字数 */
	private final int capHeight;
	/** キャプション文字列フォーマット X位置 */
	private final int capPosX;
	/** キャプション文字列フォーマット Y位置 */
	private final int capPosY;
	/** 画像ファイルURL */
	private final String pImgFile;
	/** 実描画位置矩形 */
	private Rect drawRect = null;
	/** imgタグ・clipインターフェース用 矩形 */
	private final Rect imgRect;

	/** キャプション文字列 */
	private String capString = null;
	/** キャプション　線配列 */
	private SheetLineInfo[] capLines = null;
	/** キャプション　矩形配列 */
	private SheetRectInfo[] capRects = null;
	/** キャプション　文字背景配列 */
	private SheetBgInfo[] capBgs = null;
	/** キャプション　外字配列 */
	private SheetGaijiInfo[] capGaijis = null;

	// ----------------------------------------------------------------------
	// コンストラクタ
	// ----------------------------------------------------------------------
	/**
	 * コンストラクタ
	 * @param mecl MeCL
	 * @param clip クリップフラグ
	 * @param index インデックス
	 * @param iInt 整数メンバ配列
	 * @param oInt 整数メンバオフセット
	 * @param iStr 文字列メンバ配列
	 * @param oStr 文字列メンバオフセット
	 */
	public SheetImgInfo(MeCL mecl, boolean clip, int index, int[] iInt, int oInt, String[] iStr, int oStr)
	{
		this.mecl = mecl;
		// Reads exactly INT_MEMBER_NUM (16) consecutive ints starting at oInt, in the fixed order
		// of the record; the caller passes oInt = index * 16, so reordering or adding a field here
		// must be matched by INT_MEMBER_NUM and by the producer of iInt.
		this.textNo = iInt[oInt++];
		this.imgPosX = iInt[oInt++];
		this.imgPosY = iInt[oInt++];
		this.width = iInt[oInt++];
		this.height = iInt[oInt++];
		this.viewmode = iInt[oInt++];
		this.fitmode = iInt[oInt++];
		this.groupmode = iInt[oInt++];
		this.align = iInt[oInt++];
		this.bFitLarge = iInt[oInt++];
		this.anchorID = iInt[oInt++];
		this.linetext = iInt[oInt++];
		this.spreadPos = iInt[oInt++];
		this.capHeight = iInt[oInt++];
		this.capPosX = iInt[oInt++];
		this.capPosY = iInt[oInt++];
		// One string per record, so oStr is index * STRING_MEMBER_NUM (1) and the file name is
		// taken without advancing oStr.
		this.pImgFile = iStr[oStr];
		// Captions must be loaded before imgRect is computed, and every field above must already
		// be set, because getSheetImageClipRect receives this partly built object.
		load(mecl, index);
		// The clip rectangle is computed once against the current area size; later changes to the
		// area size are not reflected because imgRect is final.
		this.imgRect = SheetDrawUtils.getSheetImageClipRect(this, this.mecl.getAreaWidth(), this.mecl.getAreaHeight(), clip);
	}

	/**
	 * ロード
	 * @param mecl
	 * @param index
	 */
	private void load(MeCL mecl, int index)
	{
		// 画像キャプション文字列
		this.capString = mecl.getCapString(index);

		// キャプション線
		int maxLine = mecl.getLineInfo(index, null);
		// The first call with a null buffer only asks for the count; a count of zero or less
		// leaves capLines null, which the count getters report as 0.
		if (maxLine > 0) {
			// Each caption line record is 9 ints, so 3 lines need a 27-int buffer and line 2
			// starts at offset 18.
			int[] iLine = new int[maxLine * 9];
			// If the second call fills nothing, capLines stays null even though a positive count
			// was reported.
			if (mecl.getLineInfo(index, iLine) > 0) {
				capLines = new SheetLineInfo[maxLine];
				for (int ii = 0; ii < maxLine; ii++) {
					capLines[ii] = new SheetLineInfo(iLine, ii * 9);
				}
			}
		}

		// キャプション矩形
		int maxRect = mecl.getRectInfo(index, null);
		// Same two-call pattern as lines: count first, then fill; zero or negative leaves capRects
		// null.
		if (maxRect > 0) {
			// Each rectangle record is 18 ints; 2 rectangles need 36 ints and the second starts at
			// 18.
			int[] iRect = new int[maxRect * 18];
			if (mecl.getRectInfo(index, iRect) > 0) {
				capRects = new SheetRectInfo[maxRect];
				for (int ii = 0; ii < maxRect; ii++) {
					capRects[ii] = new SheetRectInfo(iRect, ii * 18);
				}
			}
		}

		// 文字背景
		int maxBackGround = mecl.getCharBgInfo(index, null);
		if (maxBackGround > 0) {
			// Each character background record is 15 ints; record ii starts at ii * 15.
			int[] iCharBg = new int[maxBackGround * 15];
			if (mecl.getCharBgInfo(index, iCharBg) > 0) {
				capBgs = new SheetBgInfo[maxBackGround];
				for (int ii = 0; ii < maxBackGround; ii++) {
					capBgs[ii] = new SheetBgInfo(iCharBg, ii * 15);
				}
			}
		}

		// 外字
		int maxGaiji = mecl.getGaijiInfo(index, null, null);
		if (maxGaiji > 0) {
			// Each gaiji record is 8 ints plus 1 string, so record ii uses ints from ii * 8 and
			// the string at ii.
			int[] iGaiji = new int[maxGaiji * 8];
			String[] iGaijiStr = new String[maxGaiji * 1];
			if (mecl.getGaijiInfo(index, iGaiji, iGaijiStr) > 0) {
				capGaijis = new SheetGaijiInfo[maxGaiji];
				for (int ii = 0; ii < maxGaiji; ii++) {
					capGaijis[ii] = new SheetGaijiInfo(mecl, iGaiji, ii * 8, iGaijiStr, ii * 1);
				}
			}
		}
	}

	// ----------------------------------------------------------------------
	// メソッド
	// ----------------------------------------------------------------------
	/**
	 * 	getAlign
	 * 
	 * <p>
	 * アライン位置
	 * </p>
	 * 
	 */
	public int getAlign()
	{
		return align;
	}

	/**
	 * 	getAnchorID
	 * 
	 * <p>
	 * アンカー位置のテキスト番号
	 * </p>
	 * 
	 */
	public int getAnchorID()
	{
		return anchorID;
	}

	/**
	 * getCapCharBgCount
	 * 
	 * キャプション文字背景数を取得する
	 * 
	 * @return	キャプション文字背景数
	 * 
	 */
	public int getCapCharBgCount()
	{
		// Returns 0 when load found no caption backgrounds, so callers can loop without a null
		// check.
		return capBgs != null ? capBgs.length : 0;
	}

	/**
	 * getCapCharBgInfo
	 * 
	 * キャプション文字背景情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	キャプション文字背景情報
	 */
	public SheetBgInfo getCapCharBgInfo(int iIndex)
	{
		// Out-of-range or negative indexes return null instead of throwing.
		return (capBgs != null && iIndex >= 0 && iIndex < capBgs.length) ? capBgs[iIndex] : null;
	}

	/**
	 * getCapGaijiCount
	 * 
	 * キャプション外字数を取得する
	 * 
	 * @return	キャプション外字数
	 */
	public int getCapGaijiCount()
	{
		return capGaijis != null ? capGaijis.length : 0;
	}

	/**
	 * getCapGaijiInfo
	 * 
	 * キャプション外字情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	外字情報
	 */
	public SheetGaijiInfo getCapGaijiInfo(int iIndex)
	{
		return (capGaijis != null && iIndex >= 0 && iIndex < capGaijis.length) ? capGaijis[iIndex] : null;
	}

	/**
	 * 	getCapHeight
	 * 
	 * <p>
	 * キャプション文字数
	 * </p>
	 * 
	 */
	public int getCapHeight()
	{
		return capHeight;
	}
	/**
	 * getCapLineCount
	 * 
	 * キャプションの線数を取得する
	 * 
	 * @return	キャプション線数
	 */
	public int getCapLineCount()
	{
		return capLines != null ? capLines.length : 0;
	}

	/**
	 * getCapLineInfo
	 * 
	 * キャプション線情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	キャプション線情報
	 */
	public SheetLineInfo getCapLineInfo(int iIndex)
	{
		return (capLines != null && iIndex >= 0 && iIndex < capLines.length) ? capLines[iIndex] : null;
	}

	/**
	 * 	getCapPosX
	 * 
	 * <p>
	 * キャプション文字列フォーマット X位置
	 * </p>
	 * 
	 */
	public int getCapPosX()
	{
		return capPosX;
	}

	/**
	 * 	getCapPosY
	 * 
	 * <p>
	 * キャプション文字列フォーマット Y位置
	 * </p>
	 * 
	 */
	public int getCapPosY()
	{
		return capPosY;
	}

	/**
	 * getCapRectCount
	 * 
	 * キャプション矩形数を取得する
	 * 
	 * @return	キャプション矩形数
	 */
	public int getCapRectCount()
	{
		return capRects != null ? capRects.length : 0;
	}

	/**
	 * getCapRectInfo
	 * 
	 * キャプション矩形情報を取得する
	 * 
	 * @param iIndex	インデックス
	 * 
	 * @return	キャプション矩形情報
	 */
	public SheetRectInfo getCapRectInfo(int iIndex)
	{
		return (capRects != null && iIndex >= 0 && iIndex < capRects.length) ? capRects[iIndex] : null;
	}

	/**
	 * 	getCapString
	 * 
	 * <p>
	 * キャプション文字列
	 * </p>
	 * 
	 */
	public String getCapString()
	{
		return capString;
	}

	/**
	 * getDrawRect
	 * 
	 * 実描画領域矩形を取得する
	 * 
	 * @return	実描画領域矩形
	 */
	public Rect getDrawRect()
	{
		return drawRect;
	}

	/**
	 * 	getFitmode
	 * 
	 * <p>
	 * 長さ調整モード
	 * </p>
	 * 
	 */
	public int getFitmode()
	{
		return fitmode;
	}

	/**
	 * 	getGroupmode
	 * 
	 * <p>
	 * グループモード
	 * </p>
	 * 
	 */
	public int getGroupmode()
	{
		return groupmode;
	}

	/**
	 * 	getHeight
	 * 
	 * <p>
	 * 画像高さ
	 * </p>
	 * 
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * getImgFile
	 * 
	 * 画像バイト列を取得する
	 * 
	 * @return	画像バイト列
	 */
	public byte[] getImgFile()
	{
		// The plain image is frame 0 of the group lookup, using this image's own group mode.
		return getTransitionImgFile(0);
	}

	/**
	 * 	getImgPosX
	 * 
	 * <p>
	 * 画像座標X位置
	 * </p>
	 * 
	 */
	public int getImgPosX()
	{
		return imgPosX;
	}

	/**
	 * 	getImgPosY
	 * 
	 * <p>
	 * 画像座標Y位置
	 * </p>
	 * 
	 */
	public int getImgPosY()
	{
		return imgPosY;
	}

	/**
	 * getImgRect
	 * 
	 * imgタグのclip矩形を取得する
	 * 
	 * @return	矩形
	 */
	public Rect getImgRect()
	{
		return imgRect;
	}

	/**
	 * 	getLinetext
	 * 
	 * <p>
	 * テキスト行フラグ
	 * </p>
	 * 
	 */
	public int getLinetext()
	{
		return linetext;
	}

	/**
	 * 	getSpreadPos
	 * 
	 * <p>
	 * 見開きページ間スパンフラグ
	 * </p>
	 * 
	 */
	public int getSpreadPos()
	{
		return spreadPos;
	}

	/**
	 * getTextNo
	 * 
	 * テキスト番号を取得する
	 * 
	 * @return	テキスト番号
	 */
	public int getTextNo()
	{
		return textNo;
	}

	/**
	 * getTransitionImgFile
	 * 
	 * 画像バイト列を取得する
	 * 
	 * @param index	インデックス
	 * 
	 * @return	画像バイト列
	 */
	public byte[] getTransitionImgFile(int index)
	{
		// Delegates to MeCL with the stored file name and group mode; index selects the frame when
		// the group mode is transition.
		return mecl.getGroupImage(mecl.getDataSource(), pImgFile, index, groupmode);
	}

	/**
	 * getTransitionNum
	 * 
	 * 動的変化画像数を取得する
	 * 
	 * @return	動的変化画像数
	 */
	public int getTransitionNum()
	{
		// Only transition groups report a frame count; every other group mode reports 0 even if
		// the file has several images.
		if (groupmode != GROUP_MODE_TRANSITION) {
			return 0;
		}
		return mecl.getGroupImageCount(mecl.getDataSource(), pImgFile);
	}

	/**
	 * getViewPosition
	 * 
	 * 表示位置を取得する
	 * 
	 * @return	表示位置
	 */
	public int getViewPosition()
	{
		// Position applies only to spread display; single-page and inline images always report
		// none.
		if (viewmode != VIEW_MODE_INTEGRATION) return VIEW_POSITION_NONE;

		// 見開きの場合
		if (spreadPos == 1)
			return VIEW_POSITION_CENTER;

		// Compares the image's horizontal centre with half the area width using integer division;
		// for area width 1000, an image at x 300 with width 300 has centre 450 < 500 and is placed
		// left. A centre exactly on the midpoint goes right.
		return ((imgPosX + width / 2) < mecl.getAreaWidth() / 2) ? VIEW_POSITION_LEFT : VIEW_POSITION_RIGHT;
	}

	/**
	 * 	getViewmode
	 * 
	 * <p>
	 * 表示モード
	 * </p>
	 * 
	 */
	public int getViewmode()
	{
		return viewmode;
	}

	/**
	 * 	getWidth
	 * 
	 * <p>
	 * 画像幅
	 * </p>
	 * 
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * 	getbFitLarge
	 * 
	 * <p>
	 * 大きくできるフラグ
	 * </p>
	 * 
	 */
	public int getbFitLarge()
	{
		return bFitLarge;
	}

	/**
	 * 	getpImgFile
	 * 
	 * <p>
	 * 画像ファイルURL
	 * </p>
	 * 
	 */
	public String getpImgFile()
	{
		return pImgFile;
	}

	/**
	 * setDrawRect
	 * 
	 * 実描画領域矩形を設定する
	 * 
	 * @param pRect	実描画領域矩形
	 */
	public void setDrawRect(Rect pRect)
	{
		// The draw rectangle is stored by reference and stays null until a caller sets it.
		drawRect = pRect;
	}

	/**
	 * toString
	 * 
	 * 文字列化
	 * 
	 * @return	文字列
	 */
	@Override
	public String toString()
	{
		return super.toString();
	}
}
