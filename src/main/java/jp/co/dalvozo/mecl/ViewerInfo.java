/*
 * Holds viewer settings and book metadata for one MeCL instance. The constructor caches the
 * display size type, the content sizes and the font list, then decodes the validity and
 * default-value arrays through set. After that it pushes the decoded link colours back to the
 * MeCL. Book info, images, text and links are not cached: each such getter asks the MeCL when it
 * is called. If the MeCL is null, the constructor returns early and every field keeps its declared
 * initial value.
 */
package jp.co.dalvozo.mecl;

public class ViewerInfo
{
	/**
	 * Describes one font entry built by updateFontInfo: a type code, a font number and a label
	 * read from the MeCL by position.
	 */
	public static class ViewerFontInfo
	{
		/**
		 * Equals the number of ints updateFontInfo consumes from the flat font array for each
		 * font: a type and a number.
		 */
		public static final int FONT_INFO_MEMBER_NUM = 2;
		
		public static final int KANJI = 0;
		public static final int KANA = 1;
		
		private int fontType;
		private int fontNo;
		private String fontLabel;

		public ViewerFontInfo(int fontType, int fontNo, String fontLabel)
		{
			this.fontType  = fontType;
			this.fontNo    = fontNo;
			this.fontLabel = fontLabel;
		}

		public String getFontLabel()
		{
			return fontLabel;
		}

		public int getFontNo()
		{
			return fontNo;
		}

		public int getFontType()
		{
			return fontType;
		}
	}
	
	/**
	 * Equals the number of flags set reads from viewerValidity, at indices 0 to 13.
	 */
	public static final int VIEWER_INFO_VALIDITY_NUM = 14;
	public static final int VIEWER_DEFAULT_VALUE_NUM = 21;
	
	/**
	 * These fourteen flags stay false until set or their setters assign them, so a viewer built
	 * with a null MeCL reports all of them as false.
	 */
	private boolean directionValidity;
	private boolean rubyValidity;
	private boolean jiokuriValidity;
	private boolean orientationValidity;
	private boolean backgroundValidity;
	private boolean autoColumnValidity;
	private boolean bgPlainValidity;
	private boolean bgImage1Validity;
	private boolean bgImage2Validity;
	private boolean bgImage3Validity;
	private boolean bgReverseValidity;
	private boolean bgCustomValidity;
	private boolean mihirakiValidity;
	private boolean gyookuriValidity;
	
	// display size type (0, 1 or 2), selects which default char size is used
	private int sizeMode = 1;
	
	/**
	 * updateFontInfo replaces fontInfos and fontCount together, and getFontInfo bounds its index
	 * by fontCount.
	 */
	private ViewerFontInfo[] fontInfos = null;
	private int fontCount = 0;
	private boolean fontValidity = true;
	
	/**
	 * set never assigns this flag or the six below it, so only their setters change them and they
	 * start as true.
	 */
	private boolean characterSizeValidity = true;
	
	private boolean showStatusbarValidity = true;
	private boolean showGestureGuideValidity = true;
	private boolean showMemoIconValidity = true;
	private boolean pageEffectValidity = true;
	private boolean searchWebSiteValidity = true;
	private boolean tapAreaValidity = true;
	
	/**
	 * These are the initial values. The constructor replaces them through set when a MeCL is given
	 * and keeps them when the MeCL is null.
	 */
	private int direction = 1;
	private int ruby = 1;
	private int background = 0;
	private int pageEffect = 0;
	private int searchEngine = 0;
	
	private int fontIdKanji = 1;
	private int fontIdKana = 0;
	private int fontIdRoman = 0;
	private int fontIdRuby = 0;

	/**
	 * There is one size per display size type, and getCharSize picks among them by sizeMode. set
	 * fills them through toCharSize, so they hold values such as 80, 100, 120, 140 or 160.
	 */
	private int charSizeSmall = 120;
	private int charSizeMedium = 120;
	private int charSizeLarge = 120;

	private int charFeed = 10;
	private int lineFeed = 15;
	private int lineMode = 0;
	private int charColor = 0;
	private int linkColor = 0;
	private int urlColor = 0;
	private int otherColor = 0;
	private int disableMihiraki = 0;
	private int danNum = 1;
	
	/**
	 * set does not change this value, so only setDeviceRotation does.
	 */
	private int deviceRotation = 1; 
	
	private MeCL mecl;

	/**
	 * Both are filled once in the constructor. The index-based content getters check index <
	 * contentCount before they use them.
	 */
	private int contentCount;
	private int[] contentSizes;

	/**
	 * The order of steps matters. set assigns linkColor, urlColor and otherColor, so setLinkColors
	 * must run after it; otherwise it would push the initial zeros to the MeCL.
	 */
	public ViewerInfo(MeCL mecl)
	{
		this.mecl = mecl;
		if (this.mecl == null)
		{
			return;
		}
		sizeMode = this.mecl.getDisplaySizeType();
		contentCount = this.mecl.getContentNum();
		contentSizes = new int[contentCount];
		for (int i = 0; i < contentCount; i++)
		{
			contentSizes[i] = this.mecl.getContentSize(i);
		}
		updateFontInfo();
		set(this.mecl.getViewerValidity(), this.mecl.getViewerDefaultValue());
		// update default link colors
		this.mecl.setLinkColors(linkColor, urlColor, otherColor);
	}
	
	/**
	 * Maps a feed code to a character feed. Codes 1 to 4 become 11 to 14, and any other code,
	 * including 0, becomes 10. For example, code 3 returns 13.
	 */
	private int toCharFeed(int charFeed)
	{
		switch(charFeed)
		{
			case 1: return 11;
			case 2: return 12;
			case 3: return 13;					
			case 4: return 14;		
		}
		return 10;
	}
	
	/**
	 * Maps a size code in steps of 20: 0 becomes 80, 1 becomes 100, 3 becomes 140 and 4 becomes
	 * 160. Code 2 and any unlisted code fall through to 120.
	 */
	private int toCharSize(int charSize)
	{
		switch(charSize)
		{
			case 0: return 80;
			case 1: return 100;							
			case 3: return 140;					
			case 4: return 160;		
		}	
		return 120;
	}
	
	/**
	 * Codes 1 to 4 become 16 to 19, and any other code becomes 15.
	 */
	private int toLineFeed(int lineFeed)
	{
		switch(lineFeed)
		{
			case 1: return 16;
			case 2: return 17;
			case 3: return 18;					
			case 4: return 19;		
		}
		return 15;	
	}
	
	
	/**
	 * Each book-info getter passes its own fixed index, from 0 to 12, to mecl.getBookInfo.
	 */
	public String getBIAuthor1()
	{
		return mecl.getBookInfo(2);
	}
	
	public String getBIAuthor2()
	{
		return mecl.getBookInfo(4);
	}

	public String getBIAuthorKana1()
	{
		return mecl.getBookInfo(3);
	}
	
	public String getBIAuthorKana2()
	{
		return mecl.getBookInfo(5);
	}
	
	public String getBIContentKana()
	{
		return mecl.getBookInfo(1);
	}
	
	public String getBIContentName()
	{
		return mecl.getBookInfo(0);
	}
	
	public String getBICover()
	{
		return mecl.getBookInfo(11);
	}
	
	public String getBICoverThumbnail()
	{
		return mecl.getBookInfo(12);
	}

	public String getBIGenre()
	{
		return mecl.getBookInfo(10);
	}
	
	public String getBIKeyWord()
	{
		return mecl.getBookInfo(8);
	}

	public String getBIPublisher()
	{
		return mecl.getBookInfo(6);
	}
	
	public String getBIPublisherKana()
	{
		return mecl.getBookInfo(7);
	}
	
	public String getBITarget()
	{
		return mecl.getBookInfo(9);
	}
	
	public int getBackground()
	{
		return background;
	}

	/**
	 * Each image getter asks the MeCL for a fixed file name, and nothing is cached, so every call
	 * fetches the bytes again.
	 */
	public byte[] getBackgroundImage()
	{
		return mecl.getImage("aBackImage.dat");
	}

	public int getCharColor()
	{
		return charColor;
	}

	public int getCharFeed()
	{
		return charFeed;
	}

	/**
	 * sizeMode 0, 1 and 2 select the small, medium and large size, and any other mode falls back
	 * to small. For example, with sizeMode 2 and a default code of 4 at index 11, the result is
	 * 160.
	 */
	public int getCharSize()
	{
		switch (sizeMode)
		{
			case 0: return charSizeSmall;
			case 1: return charSizeMedium;			
			case 2: return charSizeLarge;				
		}
		return charSizeSmall;
	}
	
	/**
	 * The path is built from the MeCL's data source, whereas getDescriptionText uses the directory
	 * the caller passes in.
	 */
	public String getColophoneText()
	{
		return mecl.getUtf16Text(mecl.getDataSource() + "/Info/aColophone.txt") ;
	}
	
	public int getContentCount()
	{
		return contentCount;
	}
	
	/**
	 * Returns null for an index at or above contentCount without calling the MeCL.
	 */
	public String getContentDir(int index)
	{
		return (index<contentCount) ? mecl.getContentDir(index) : null;
	}	
	
	public byte[] getContentImage(String contentDir)
	{
		return mecl.getImage(contentDir + "/Info/aContent.dat");
	}
	
	public String getContentName(int index)
	{
		return (index<contentCount) ? mecl.getContentName(index) : null;
	}
	
	public int getContentSize(int index)
	{
		// Reads the size cached at construction instead of asking the MeCL again.
		return (index<contentCount) ? contentSizes[index]: 0;
	}
	
	public byte[] getCoverImage()
	{
		return mecl.getImage("aCover.dat");
	}
	
	public int getDanNum()
	{
		return danNum;
	}
	
	public String getDescriptionText(String dir)
	{
		return mecl.getUtf16Text(dir + "/Info/aDescription.txt");
	}
	
	public int getDeviceRotation()
	{
		return deviceRotation;
	}

	public int getDirection()
	{
		return direction;
	}

	public int getDisableMihiraki()
	{
		return disableMihiraki;
	}

	public int getFontCount()
	{
		return fontCount;
	}

	public int getFontIdKana()
	{
		return fontIdKana;
	}

	public int getFontIdKanji()
	{
		return fontIdKanji;
	}

	public int getFontIdRoman()
	{
		return fontIdRoman;
	}
	
	public int getFontIdRuby()
	{
		return fontIdRuby;
	}
	
	public ViewerFontInfo getFontInfo(int index)
	{
		// Returns null for an index at or above fontCount.
		return (index < fontCount) ? fontInfos[index] : null;
	}

	public int getLineFeed()
	{
		return lineFeed;
	}

	public int getLineMode()
	{
		return lineMode;
	}

	public int getLinkColor()
	{
		return linkColor;
	}
	
	/**
	 * getLinkPos reports the count through the one-element array. A null result from it yields 0,
	 * whatever the array holds.
	 */
	public int getLinkCount(String baseUrl)
	{
		int[] linkCount = new int[1];
		return (mecl.getLinkPos(baseUrl, linkCount) != null) ? linkCount[0] : 0;
	}
	
	/**
	 * The count written to linkCount is discarded, so callers rely on the returned array's length.
	 */
	public int[] getLinkPositions(String baseUrl)
	{
		int[] linkCount = new int[1];
		return mecl.getLinkPos(baseUrl, linkCount);
	}
	
	public String getLinkTitle(String baseUrl, int linkIdx)
	{
		return mecl.getLinkTitle(baseUrl, linkIdx);
	}
	
	/**
	 * Finds the last link whose position is at or before textPos by scanning the positions in
	 * order. With positions {10, 40, 90} and textPos 50, the loop stops at i = 2, so the title of
	 * link 1 is returned. With textPos 5 it stops at i = 0 and returns null. With textPos beyond
	 * every position, i equals the length and the last link's title is returned.
	 */
	public String getLinkTitleFromTextPos(String baseUrl, int textPos)
	{
		int[] linkPositions = getLinkPositions(baseUrl);
		if(linkPositions == null)
		{
			return null;
		}
		int i = 0;
		for (i = 0; i < linkPositions.length; i++)
		{
	        if (linkPositions[i] > textPos)
	        {
	        	break;
	        }
		}
		if (i == 0)
		{
			return null;
		}
		return mecl.getLinkTitle(baseUrl, i - 1);
	}

	public String getMccVersion()
	{
		return mecl.getMccVersion();
	}

	public int getOtherColor()
	{
		return otherColor;
	}

	public int getPageEffect()
	{
		return pageEffect;
	}

	public int getRuby()
	{
		return ruby;
	}

	public int getSearchEngine()
	{
		return searchEngine;
	}

	public byte[] getThumbnailImage()
	{
		return mecl.getImage("aThumbnail.dat");
	}
	
	public int getUrlColor()
	{
		return urlColor;
	}
	
	public int getUserId()
	{
		return mecl.getUserId();
	}

	public boolean isAutoColumnValidity()
	{
		return autoColumnValidity;
	}
	
	public boolean isBackgroundValidity()
	{
		return backgroundValidity;
	}
	
	public boolean isBgCustomValidity()
	{
		return bgCustomValidity;
	}
	
	public boolean isBgImage1Validity()
	{
		return bgImage1Validity;
	}
	
	public boolean isBgImage2Validity()
	{
		return bgImage2Validity;
	}
	
	public boolean isBgImage3Validity()
	{
		return bgImage3Validity;
	}
	
	public boolean isBgPlainValidity()
	{
		return bgPlainValidity;
	}
	
	public boolean isBgReverseValidity()
	{
		return bgReverseValidity;
	}
	
	public boolean isCharacterSizeValidity()
	{
		return characterSizeValidity;
	}
	
	public boolean isDirectionValidity()
	{
		return directionValidity;
	}
	
	public boolean isFontValidity()
	{
		return fontValidity;
	}
	
	public boolean isGyookuriValidity()
	{
		return gyookuriValidity;
	}
	
	public boolean isJiokuriValidity()
	{
		return jiokuriValidity;
	}
	
	public boolean isMihirakiValidity()
	{
		return mihirakiValidity;
	}

	public boolean isOrientationValidity()
	{
		return orientationValidity;
	}
	
	public boolean isPageEffectValidity()
	{
		return pageEffectValidity;
	}
	
	public boolean isRubyValidity()
	{
		return rubyValidity;
	}
	
	public boolean isSearchWebSiteValidity()
	{
		return searchWebSiteValidity;
	}
	
	public boolean isShowGestureGuideValidity()
	{
		return showGestureGuideValidity;
	}
	
	public boolean isShowMemoIconValidity()
	{
		return showMemoIconValidity;
	}
	
	public boolean isShowStatusbarValidity()
	{
		return showStatusbarValidity;
	}

	public boolean isTapAreaValidity()
	{
		return tapAreaValidity;
	}
	
	
	/**
	 * Treats any nonzero validity entry as true. Size, feed and line-feed codes are converted
	 * through the to* mappers, while the other defaults are copied as they are. The method reads
	 * viewerValidity[0..13] and viewerDefaultValue[0..21].
	 */
	public void set(int[] viewerValidity, int[] viewerDefaultValue)
	{
		/* viewerValidity[] */
		directionValidity = (viewerValidity[0] != 0);
		rubyValidity = (viewerValidity[1] != 0);
		jiokuriValidity = (viewerValidity[2] != 0);
		orientationValidity = (viewerValidity[3] != 0);
		backgroundValidity = (viewerValidity[4] != 0);
		autoColumnValidity = (viewerValidity[5] != 0);
		bgPlainValidity = (viewerValidity[6] != 0);
		bgImage1Validity = (viewerValidity[7] != 0);
		bgImage2Validity = (viewerValidity[8] != 0);
		bgImage3Validity = (viewerValidity[9] != 0);
		bgReverseValidity = (viewerValidity[10] != 0);
		bgCustomValidity = (viewerValidity[11] != 0);
		mihirakiValidity = (viewerValidity[12] != 0);
		gyookuriValidity = (viewerValidity[13] != 0);
		
		/* viewerDefaultValue[] */
		direction = viewerDefaultValue[0];
		ruby = viewerDefaultValue[1];
		background = viewerDefaultValue[2];
		pageEffect = viewerDefaultValue[3];
		searchEngine = viewerDefaultValue[4];
		
		fontIdKanji = viewerDefaultValue[5];
		fontIdKana = viewerDefaultValue[6];
		fontIdRoman = viewerDefaultValue[7];
		fontIdRuby = viewerDefaultValue[8];
		charSizeSmall = toCharSize(viewerDefaultValue[9]);
		charSizeMedium = toCharSize(viewerDefaultValue[10]);
		charSizeLarge = toCharSize(viewerDefaultValue[11]);
		
		charFeed = toCharFeed(viewerDefaultValue[12]);
		lineFeed = toLineFeed(viewerDefaultValue[13]);
		lineMode = viewerDefaultValue[14];
		charColor = viewerDefaultValue[15];
		linkColor = viewerDefaultValue[16];
		urlColor = viewerDefaultValue[17];
		otherColor = viewerDefaultValue[18];
		disableMihiraki = viewerDefaultValue[19];
		
		// Mode 0 gives 0 and mode 1 gives 1. Mode 2 uses danVal only if it is above 1, so danVal 3
		// gives 3 while danVal 1 gives 0. Any other mode gives 0.
		int danMode = viewerDefaultValue[20];
		int danVal = viewerDefaultValue[21];
		switch (danMode)
		{
		case 0:
			danNum = 0;
			break;
		case 1:
			danNum = 1;
			break;
		case 2:
			danNum =  danVal > 1 ? danVal : 0;
			break;
		default:
			danNum = 0;
		}
	}
	
	public void setAutoColumnValidity(boolean autoColumnValidity)
	{
		this.autoColumnValidity = autoColumnValidity;
	}
	
	public void setBackground(int background)
	{
		this.background = background;
	}
	
	public void setBackgroundValidity(boolean backgroundValidity)
	{
		this.backgroundValidity = backgroundValidity;
	}
	
	public void setCharacterSizeValidity(boolean characterSizeValidity)
	{
		this.characterSizeValidity = characterSizeValidity;
	}
	
	/**
	 * Stores the value as given. Unlike set, it does not pass through toCharFeed, so callers
	 * supply the final feed, not a code.
	 */
	public void setCharFeed(int charFeed)
	{
		this.charFeed = charFeed;
	}
	
	/**
	 * Writes all three sizes, so getCharSize returns this value whatever sizeMode is. The value is
	 * used directly, not converted by toCharSize.
	 */
	public void setCharSize(int charSize)
	{
		charSizeSmall = charSize;
		charSizeMedium = charSize;
		charSizeLarge = charSize;
	}
	
	public void setDanNum(int danNum)
	{
		this.danNum = danNum;
	}
	
	public void setDeviceRotation(int rotation)
	{
		this.deviceRotation = rotation;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public void setDirectionValidity(boolean directionValidity)
	{
		this.directionValidity = directionValidity;
	}

	public void setDisableMihiraki(int disableMihiraki)
	{
		this.disableMihiraki = disableMihiraki;
	}
	
	public void setFontValidity(boolean fontValidity)
	{
		this.fontValidity = fontValidity;
	}
	
	public void setGyookuriValidity(boolean gyookuriValidity)
	{
		this.gyookuriValidity = gyookuriValidity;
	}
	
	public void setJiokuriValidity(boolean jiokuriValidity)
	{
		this.jiokuriValidity = jiokuriValidity;
	}
	
	/**
	 * Like setCharFeed, it stores the final value and bypasses toLineFeed.
	 */
	public void setLineFeed(int lineFeed)
	{
		this.lineFeed = lineFeed;
	}
	
	public void setMihirakiValidity(boolean mihirakiValidity)
	{
		this.mihirakiValidity = mihirakiValidity;
	}

	public void setOrientationValidity(boolean orientationValidity)
	{
		this.orientationValidity = orientationValidity;
	}

	public void setPageEffect(int pageEffect)
	{
		this.pageEffect = pageEffect;
	}
	
	public void setPageEffectValidity(boolean pageEffectValidity)
	{
		this.pageEffectValidity = pageEffectValidity;
	}

	public void setRuby(int ruby)
	{
		this.ruby = ruby;
	}
	
	public void setRubyValidity(boolean rubyValidity)
	{
		this.rubyValidity = rubyValidity;
	}
	
	public void setSearchEngine(int searchEngine)
	{
		this.searchEngine = searchEngine;
	}

	public void setSearchWebSiteValidity(boolean searchWebSiteValidity)
	{
		this.searchWebSiteValidity = searchWebSiteValidity;
	}
	
	public void setShowGestureGuideValidity(boolean showGestureGuideValidity)
	{
		this.showGestureGuideValidity = showGestureGuideValidity;
	}
	
	public void setShowMemoIconValidity(boolean showMemoIconValidity)
	{
		this.showMemoIconValidity = showMemoIconValidity;
	}

	public void setShowStatusbarValidity(boolean showStatusbarValidity)
	{
		this.showStatusbarValidity = showStatusbarValidity;
	}

	public void setTapAreaValidity(boolean tapAreaValidity)
	{
		this.tapAreaValidity = tapAreaValidity;
	}
	
	/**
	 * getFontInfo returns a flat array of type and number pairs and reports the font count through
	 * a one-element array. Each font's label is fetched by its position, and its number is
	 * registered with setAvailableFontFlag. For example, a count of 2 with {0, 5, 1, 7} yields
	 * (type 0, number 5) and (type 1, number 7).
	 */
	public void updateFontInfo()
	{
		if (mecl == null)
		{
			return;
		}
		int[] fontCountArr = new int[1];
		int[] fontTypeAndIdArr = mecl.getFontInfo(fontCountArr);
		
		int index;
		int i = 0;
		// The assignment inside the expression updates fontCount and sizes the new array in one
		// step, so the loop bound uses the new count.
		fontInfos = new ViewerFontInfo[fontCount = fontCountArr[0]];
		for (index = 0; index < fontCount; index++)
		{
			// i advances twice per entry. Java evaluates arguments left to right, so the first
			// value read is the type and the second is the number.
			fontInfos[index] = new ViewerFontInfo(fontTypeAndIdArr[i++], fontTypeAndIdArr[i++], mecl.getFontLabel(index));
			mecl.setAvailableFontFlag(fontInfos[index].getFontNo());
		}
	}	
}
