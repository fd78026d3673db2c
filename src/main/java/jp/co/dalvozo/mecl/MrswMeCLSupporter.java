/*
 * Wraps a single MeCL instance, its Bookform and the viewer's composition settings behind a
 * process-wide singleton. initializeMeCL creates the instance, loads the Bookform and records the
 * initial tables, layout state, direction and ruby. Later calls such as getArticleFitSize and
 * getSheetInfoByTextPosition run prepareLayout before querying or compositing sheets.
 * prepareLayout merges the tables with those defaults, applies viewer preferences, resizes the
 * area and sets the data source. Most instance methods check isCreateMeCL and otherwise return a
 * fallback such as -1, 0, null or an empty string, and MeCL calls are made while holding the
 * singleton's monitor.
 */
package jp.co.dalvozo.mecl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewerPreferences;

import app.document.BookSettings;

import app.util2.StringUtils;

public final class MrswMeCLSupporter {

	/**
	 * Resource IDs and indices for a font bundled as app resources; addDefaultFont reads the
	 * private fields directly, as an outer class may.
	 */
	public static class DefaultFontComponents {
		
		private String name;
		private int[] datResIds;
		private int tmhResId;
		private int variant;
		private int index;
		private int tmvResId;
		private int pitResId;
		
		public DefaultFontComponents( String name, int variant, int index, int[] datResIds, int tmhResId, int tmvResId, int pitResId ) {
		
			this.name = name;
			this.variant = variant;
			this.index = index;
			this.datResIds = datResIds;
			this.tmhResId = tmhResId;
			this.tmvResId = tmvResId;
			this.pitResId = pitResId;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * File paths and numbers for a font stored on disk. type and number have setters only and are
	 * read directly by addDownloadFont, which passes null paths on as empty strings.
	 */
	public static class DownloadFontComponents {
		
		private String name;
        private String pathDat;
        private String pathTmh;
        private String pathTmv;
        private String pathPit;
        private int type;
        private int number;
        private String pathChk;
		
		public String getName() {
			return name;
		}
		
		public String getPathChk() {
			return pathChk;
		}
		
		public String getPathDat() {
			return pathDat;
		}
		
		public String getPathPit() {
			return pathPit;
		}
		
		public String getPathTmh() {
			return pathTmh;
		}
		
		public String getPathTmv() {
			return pathTmv;
		}
		
		public void setName( String name ) {
			this.name = name;
		}

		public void setNumber( int number ) {
			this.number = number;
		}

		public void setPathChk( String pathChk ) {
			this.pathChk = pathChk;
		}

		public void setPathDat( String pathDat ) {
			this.pathDat = pathDat;
		}

		public void setPathPit( String pathPit ) {
			this.pathPit = pathPit;
		}

		public void setPathTmh( String pathTmh ) {
			this.pathTmh = pathTmh;
		}

		public void setPathTmv( String pathTmv ) {
			this.pathTmv = pathTmv;
		}

		public void setType( int type ) {
			this.type = type;
		}
	}
	
    /**
     * A begin/end pair exposed both as public fields and through getters.
     */
    public static class SearchResultPositions {
        
        public int begin;
        public int end;
        
        public SearchResultPositions( int begin, int end ) {
        
            this.begin = begin;
            this.end = end;
        }
        
        public int getBegin() {
            return begin;
        }
        
        public int getEnd() {
            return end;
        }
    }

	private MeCL mecl;
	private Bookform bookform;
    private MeCLTables defaultTables;
	private BookformState layoutState;
	private MeCLParams currentParams;
	/**
	 * Key of the article last prepared; it starts empty, and getArticleFitSize prepares the layout
	 * again only when a different non-empty key arrives.
	 */
	private String articleKey;
	/**
	 * Shared and mutable: getSheetBitmap resets it for each bitmap, while drawSheet uses the
	 * caller's parameters instead.
	 */
	private final SheetDrawUtils.SheetDrawParams drawParams;

	/**
	 * Becomes true on the first getArticleFitSize call, even when no MeCL instance exists, and
	 * nothing here resets it.
	 */
	private boolean fitSizeCalculated;
	
    /**
     * Feeds SheetDrawUtils from the sheet info objects. Gaiji bytes come from
     * SheetGaijiInfo.getGaijiImgFile and image bytes from SheetImgInfo.getImgFile. Video posters
     * are never supplied, and no alternate image is drawn.
     */
    private final SheetDrawUtils.SheetDrawCallback drawCallback = new SheetDrawUtils.SheetDrawCallback() {

        @Override
        public byte[] getGaijiByteArray( final SheetGaijiInfo gaijiInfo ) {
            
            return gaijiInfo.getGaijiImgFile();
        }

        // resource_id is ignored.
        @Override
        public byte[] getImageByteArray( final SheetImgInfo imgInfo, final int resource_id ) {
            
            return imgInfo.getImgFile();
        }

        @Override
        public byte[] getVideoPosterByteArray( final SheetVideoInfo videoInfo ) {

            return null;
        }

        @Override
        public void drawAlternateImage( final Canvas canvas, final Rect area, final SheetDrawUtils.SheetDrawParams drawParams ) {
        }
    };
	
	/**
	 * layoutState and currentParams are created once here and only updated afterwards, so they are
	 * non-null even before initializeMeCL. defaultTables is an empty MeCLTables until
	 * initializeMeCL replaces it.
	 */
	private MrswMeCLSupporter() {
		
		mecl = null;
		bookform = null;
        defaultTables = null;
	    layoutState = null;
		currentParams = null;
		articleKey = "";
		drawParams = new SheetDrawUtils.SheetDrawParams();
		
		fitSizeCalculated = false;

        defaultTables = new MeCLTables();
	    layoutState = new BookformState();
        currentParams = new MeCLParams();
	}
	
	/**
	 * INSTANCE is built when SingletonHolder is first touched, on the first getInstance call, and
	 * JVM class initialization makes that construction happen once even across threads.
	 */
	private static class SingletonHolder {
		static final MrswMeCLSupporter INSTANCE = new MrswMeCLSupporter();
	}

	/**
	 * These static methods forward to MeCL's static functions and work without initializeMeCL.
	 */
	public static int decodeMcryptStreamToStream( InputStream in, OutputStream out ) {
	    
	    return MeCL.decodeMcryptStreamToStream( in, out );
	}

    public static int decodeStreamToFile( InputStream in, String fileName, int encMode ) {
        
        return MeCL.decodeStreamToFile( in, fileName, encMode );
    }

	public static String decodeTimedProductKey( String key ) {
	    
	    return MeCL.decodeTimedProductKey( key );
	}
	
	/**
	 * Only an all-digit UID is encoded through MeCL; any other value is returned unchanged.
	 */
	public static String encodeUID( String uidFull ) {
	    
	    if ( StringUtils.isDigitsOnly( uidFull ) ) {
	        return MeCL.encodeUID( uidFull );
	    }
	    else {
	        return uidFull;
	    }
	}
	
	public static MrswMeCLSupporter getInstance() {
		return SingletonHolder.INSTANCE;
	}

    public static byte[] unicodeToEUCJP(String str)
    {
        return MeCL.unicodeToEUCJP(str);
    }

    public static byte[] unicodeToSJIS(String str)
    {
        return MeCL.unicodeToSJIS(str);
    }

    public static int writeEncryptFile( String in, String out, int encMode ) {
        
        return MeCL.WriteEncryptFile( in, out, encMode );
    }
    
    /**
     * For an 800x600 area, MeCL first receives 799x599 and then 800x600.
     */
    private void updateArea( int areaWidth, int areaHeight ) {
        
        //
        // MeCL のエリアサイズを更新します
        //
        // 一旦異なるサイズを設定してから目的のサイズを設定します
        //
        mecl.updateAreaSize( areaWidth - 1, areaHeight - 1 );
        mecl.updateAreaSize( areaWidth, areaHeight );
    }
    
    /**
     * A FileNotFoundException from setDataSourceMag gives false, as does a missing instance.
     */
    private boolean setDataSource( String articleKey ) {
        
        if ( isCreateMeCL() ) {
            
            try {
                
                synchronized ( this ) {
                    mecl.setDataSourceMag( articleKey );
                }
            }
            catch ( FileNotFoundException e ) {
                
                return false;
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Builds a merged table set in which each of the six settings falls back to defaultTables when
     * the caller's value is null or empty. With the monitor held, it then applies the override
     * values, the character color, and finally the viewer's direction, ruby and spacing or the
     * captured spacing. Later steps overwrite earlier ones, so a viewer direction or ruby
     * preference replaces an override value.
     */
    private boolean applySettings( final MeCLTables tables ) {
        
        final MeCLTables settings = new MeCLTables();
        settings.setViewerSetting( ! TextUtils.isEmpty( tables.getViewerSetting() ) ? tables.getViewerSetting() : defaultTables.getViewerSetting() );
        settings.setFormSetting( ! TextUtils.isEmpty( tables.getFormSetting() ) ? tables.getFormSetting() : defaultTables.getFormSetting() );
        settings.setCompSetting( ! TextUtils.isEmpty( tables.getCompSetting() ) ? tables.getCompSetting() : defaultTables.getCompSetting() );
        settings.setParagStyle( ! TextUtils.isEmpty( tables.getParagStyle() ) ? tables.getParagStyle() : defaultTables.getParagStyle() );
        settings.setCharStyle( ! TextUtils.isEmpty( tables.getCharStyle() ) ? tables.getCharStyle() : defaultTables.getCharStyle() );
        settings.setFont( ! TextUtils.isEmpty( tables.getFont() ) ? tables.getFont() : defaultTables.getFont() );
        
        synchronized ( this ) {
            
            //
            // ビューア側設定を優先して組み方向・ルビを設定します
            //
            final int[] overriddenValue = mecl.getViewerOverrideValue( settings.getViewerSetting(), settings.getFormSetting() );
            // At least two elements are required: index 0 is the direction and index 1 is the ruby
            // value. currentParams is refreshed from the Bookform getter rather than from the raw
            // value.
            if ( ( overriddenValue != null ) && ( overriddenValue.length >= 2 ) ) {
                
                if ( currentParams.getDirection() != overriddenValue[0] ) {
                    
                    bookform.setTextDir( overriddenValue[0] );
                    currentParams.setDirection( bookform.getTextDir() );
                }
                
                if ( currentParams.getRuby() != overriddenValue[1] ) {
                    
                    bookform.setbRuby( overriddenValue[1] );
                    currentParams.setRuby( bookform.getbRuby() );
                }
            }
            
            final ViewerPreferences preferences = ReaderController.getInstance().getPreferences();
            // Custom colors put the preference color into the Bookform and set both
            // setDisableModifyCharColor and setInheritCharColor to true. Otherwise the color
            // captured at initialization is restored, inheritance is turned off, and the book
            // metadata flag decides setDisableModifyCharColor.
            if ( preferences.isColorTypeCustom() ) {
                
                //
                // カスタム色が選択されている場合は
                // 設定されている文字色を使用して表示
                //
                bookform.setCharColor( preferences.getCompositionCharColor() );
                mecl.setDisableModifyCharColor( true );
                mecl.setInheritCharColor( true );
            }
            else {
                
                //
                // それ以外の場合は保存された文字色を使用して表示
                //
                bookform.setCharColor( layoutState.getCharColor() );
                
                if ( ReaderController.getInstance().getReader().getMetadata().getDisableTextLightnessAdjustment() ) {
                    
                    //
                    // 文字色の変更を無効にする設定の場合
                    //
                    mecl.setDisableModifyCharColor( true );
                }
                else {
                    
                    mecl.setDisableModifyCharColor( false );
                }
                
                mecl.setInheritCharColor( false );
            }
            
            final BookSettings.ReadingFlags readingFlags = ReaderController.getInstance().getReader().getPageOptions();
            // Viewer values apply only when Japanese composition is chosen and the book's reading
            // flags are enabled. Direction also needs a non-horizontal preference and a changeable
            // direction; ruby needs ruby enabled and changeable visibility.
            if ( preferences.isJapaneseWithComposition() && readingFlags.getEnabled() ) {
                
                if ( ( ! preferences.isHorizontalDirection() ) && ( readingFlags.getChangeableDirection() ) ) {
                    
                    //
                    // ビューア側設定の組み方向を適用します
                    //
                    final int direction = preferences.getDirectionIndex();
                    bookform.setTextDir( direction );
                    currentParams.setDirection( direction );
                }
                
                if ( preferences.isRubyEnabled() && readingFlags.getChangeableRubyVisibility() ) {
                    
                    //
                    // ビューア側設定のルビを適用します
                    //
                    final int ruby = preferences.getCompositionRuby();
                    bookform.setbRuby( ruby );
                    currentParams.setRuby( ruby );
                }
                
                //
                // 行送り/字送りはビューア側設定を使用します
                //
                bookform.setGyoOkuri( preferences.getLineSpacingPixels() );
                bookform.setJiOkuri( preferences.getCharSpacingPixels() );
            }
            else {
                
                // Without viewer composition, line and character spacing are restored from the
                // captured state only when layoutState reports a difference from the current
                // Bookform.
                if ( layoutState.changedFrom( bookform ) ) {
                    
                    bookform.setGyoOkuri( layoutState.getGyoOkuri() );
                    bookform.setJiOkuri( layoutState.getJiOkuri() );
                }
                else {
                    
                    return false;
                }
            }
        }
        
        return false;
    }

    /**
     * Returns true only when an instance exists and setDataSource succeeds for the stored
     * articleKey. Settings and area size are updated under the monitor, and Java monitors are
     * reentrant, so the nested synchronized block in applySettings does not block. When
     * applySettings returns false, the Bookform is pushed to MeCL before the area is resized.
     */
    private boolean prepareLayout( final MeCLTables tables, int areaWidth, int areaHeight ) {
        
        // MeCL 戻り値
        boolean ret = false;
        
        if ( isCreateMeCL() ) {

            synchronized ( this ) {
                
                //
                // 設定を更新します
                //
                if ( ! applySettings( tables ) ) {
                    
                    //
                    // Bookform の値を適用します
                    //
                    mecl.updateBookform( bookform );
                }
                
                //
                // エリアサイズを更新します
                //
                updateArea( areaWidth, areaHeight );
            }

            //
            // データソースを設定します
            //
            ret = setDataSource( articleKey );
        }
        
        return ret;
    }

	
	/**
	 * MeCL.setResources is called before the instance check, so it runs even when addRawFont does
	 * not. The method returns -1 when there is no instance.
	 */
	public int addDefaultFont( Resources res, DefaultFontComponents fontComponents ) {
	    
	    MeCL.setResources( res );
	    
        if ( isCreateMeCL() ) {

            synchronized ( this ) {
                return mecl.addRawFont( fontComponents.name, fontComponents.datResIds, fontComponents.tmhResId, fontComponents.tmvResId, fontComponents.pitResId, fontComponents.index, fontComponents.variant, -1, -1, 1, 0 );
            }
        }

		return -1;
	}
	
	/**
	 * Returns the result of addStorageFont, or -1 when there is no instance.
	 */
	public int addDownloadFont( DownloadFontComponents fontComponents ) {

        if ( isCreateMeCL() ) {
            synchronized ( this ) {
                return mecl.addStorageFont( fontComponents.name, StringUtils.nullToEmpty( fontComponents.pathDat )
                        , StringUtils.nullToEmpty( fontComponents.pathTmh ), StringUtils.nullToEmpty( fontComponents.pathTmv )
                        , StringUtils.nullToEmpty( fontComponents.pathPit ), fontComponents.type, fontComponents.number
                        , -1, -1, 3, 3 );
            }
		}

		return -1;
	}
	
	/**
	 * Draws the background and then the foreground with the caller's draw parameters. The black
	 * color type is read from the viewer preferences on each call, and no instance check is made.
	 */
	public void drawSheet( Canvas canvas, SheetInfo sheetInfo, int width, int height, SheetDrawUtils.SheetDrawParams drawParams ) {

	    final ViewerPreferences preferences = ReaderController.getInstance().getPreferences();
	    final boolean colorTypeBlack = preferences.isColorTypeBlack();
	    
	    //
	    // 本文背景の描画
	    //
        SheetDrawUtils.drawSheetBackgroundElements( canvas, sheetInfo, width, height, colorTypeBlack, drawParams, drawCallback );
        
        //
        // 本文文字列等の描画
        //
        SheetDrawUtils.drawSheetForegroundElements( canvas, sheetInfo, width, height, null, colorTypeBlack, drawParams, drawCallback );
	}

	/**
	 * Releases the engine and the class state; isCreateMeCL then reports false until the engine
	 * is created again.
	 */
	public void finalizeMeCL() {

		if ( isCreateMeCL() ) {

		    synchronized ( this ) {
    			mecl.release();
                MeCL.finalizeClass();
                mecl = null;
		    }
		}
	}

    /**
     * Wide matching and kana inclusion are on; near matching is off.
     */
    public int findText( String text, int searchLibFlag, int[] textNoList ) {

        // 通常のサーチ条件
        return findText( text, searchLibFlag, textNoList, true, true, false );
    }
    
    /**
     * An exception from MeCL yields -1, while a missing instance yields 0, so callers can tell the
     * two apart.
     */
    public int findText( String text, int searchLibFlag, int[] textNoList, boolean bWide, boolean bInclKana, boolean bIncludeNear ) {
		
        try {
            
            if ( isCreateMeCL() ) {
    
                synchronized ( this ) {
                    return mecl.findText( text, searchLibFlag, textNoList, bWide, bInclKana, bIncludeNear );
                }
            }
        }
        catch ( Exception e ) {
            
            return -1;
        }

		return 0;
	}

	public AnchorInfo getAnchorInfo( int areaWidth, int areaHeight, int textPosition ) {
		
		if ( isCreateMeCL() ) {

			synchronized ( this ) {
				return mecl.getAnchorInfo( areaWidth, areaHeight, textPosition );
			}
		}

		return null;
	}

    public int getArticleDirection() {
        
        return currentParams.getDirection();
    }

	/**
	 * fitSizeCalculated is set first. The layout is prepared only for a non-empty key that differs
	 * from the stored one, so an empty or repeated key reuses the current layout. The fit is
	 * computed for whatever layout MeCL holds, and -1 means there is no instance.
	 */
	public int getArticleFitSize( String articleKey, MeCLTables tables, int areaWidth, int areaHeight, int reducedSize, int maxCharSize, int minCharSize, int[] fitSizeInfo ) {

	    fitSizeCalculated = true;
	    
        if ( ! TextUtils.isEmpty( articleKey ) ) {

            if ( ! TextUtils.equals( articleKey, this.articleKey ) ) {

                this.articleKey = articleKey;
                prepareLayout( tables, areaWidth, areaHeight );
            }
        }
        
        if ( isCreateMeCL() ) {

            synchronized ( this ) {
                return mecl.SizeThatFits( areaWidth, areaHeight, reducedSize, maxCharSize, minCharSize, fitSizeInfo );
            }
        }

		return -1;
	}

    public int getArticleSheetCount() {

		if ( isCreateMeCL() ) {

    		synchronized ( this ) {
    			return mecl.getSheetCount();
    		}
		}

        return 0;
    }

    public int getArticleSheetNo() {

		if ( isCreateMeCL() ) {

    		synchronized ( this ) {
    			return mecl.getSheetNo();
    		}
		}

        return 0;
    }

	public int getCharPos( int areaWidth, int areaHeight ) {
		
		if ( isCreateMeCL() ) {

			synchronized ( this ) {
				return mecl.getCharPos( areaWidth, areaHeight );
			}
		}

		return 0;
	}

    /**
     * Integer division drops the fraction: a stored 165 returns 16.
     */
    public int getCharSize() {

		if ( isCreateMeCL() ) {
			
		    synchronized ( this ) {
		        //
		        // Bookform の文字サイズは 10 倍値で保持されています
		        //
			    return bookform.getCharSizeH() / 10;
		    }
		}

		return -1;
    }

    /**
     * Needs no instance, but still holds the monitor so it does not overlap other MeCL calls made
     * through this class.
     */
    public byte[] getDecryptFileBytes( String filename, int encodeMode ) {
        
        synchronized ( this ) {

            return MeCL.GetEncryptFileBytes( filename, encodeMode );
        }
    }

	public int getLastTextPositionByPageIndex( int pageIndex ) {

		if ( isCreateMeCL() ) {
			
			synchronized ( this ) {
				return mecl.getLastTextNoFromSheetNo( pageIndex );
			}
		}

		return -1;
	}

    public String getReadableText( int begin, int end, boolean bVertical, int[] textNoArray ) {

        if ( isCreateMeCL() ) {
            
            synchronized ( this ) {
                return mecl.getReadableText( begin, end, bVertical, textNoArray );
            }
        }

        return null;
    }

	/**
	 * Converts both screen points to text numbers with getTextNoFromPos, then returns the areas
	 * covering that range; MeCL takes the int array before the String array.
	 */
	public Rect[] getSelectedArea( int direction, int beginX, int beginY, int endX, int endY, String[] textArray, int[] textNoArray ) {

		if ( isCreateMeCL() ) {

			synchronized ( this ) {
				int begin = mecl.getTextNoFromPos( beginX, beginY );
				int end = mecl.getTextNoFromPos( endX, endY );
				return mecl.getTextRangeArea( direction, begin, end, textNoArray, textArray );
			}
		}

		return null;
	}

	/**
	 * A width-by-height ARGB_8888 bitmap is returned in every case; when getSheetInfoByIndex gives
	 * null, nothing is drawn onto it.
	 */
	public Bitmap getSheetBitmap( int sheetNo, int width, int height ) {
		
		final Bitmap bmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );

		final SheetInfo sheetInfo = getSheetInfoByIndex( sheetNo );
		if ( sheetInfo != null ) {

		    // drawParams is reset with width, height, 0, 0 and 1.0f before each draw, so values
		    // from an earlier bitmap do not carry over.
		    final Canvas canvas = new Canvas( bmp );
	        final ViewerPreferences preferences = ReaderController.getInstance().getPreferences();
	        final boolean colorTypeBlack = preferences.isColorTypeBlack();
	        //
	        // 描画パラメータを初期化します
	        //
	        drawParams.set( width, height, 0, 0, 1.0f );
	        
	        //
	        // 本文背景の描画
	        //
	        SheetDrawUtils.drawSheetBackgroundElements( canvas, sheetInfo, width, height, colorTypeBlack, drawParams, drawCallback );
	        //
	        // 本文文字列等の描画
	        //
	        SheetDrawUtils.drawSheetForegroundElements( canvas, sheetInfo, width, height, null, colorTypeBlack, drawParams, drawCallback );
		}
		
		return bmp;
	}

	/**
	 * An IllegalStateException from compositeBySheetNo gives null, as does a missing instance.
	 */
	public SheetInfo getSheetInfoByIndex( int sheetNo ) {
		
		if ( isCreateMeCL() ) {
			
	        try {
	            synchronized ( this ) {
	                return mecl.compositeBySheetNo( sheetNo );
	            }
	        }
            catch ( IllegalStateException e ) {
                
                return null;
            }
		}

		return null;
	}

	/**
	 * A non-empty, different articleKey replaces the stored one, but unlike getArticleFitSize this
	 * prepares the layout on every call. The sheet is composited only when prepareLayout succeeds.
	 * null covers a missing instance, a failed data source and an IllegalStateException.
	 */
	public SheetInfo getSheetInfoByTextPosition( String articleKey, MeCLTables settings, int areaWidth, int areaHeight, int textPosition ) {
		
		if ( isCreateMeCL() ) {
			
	        try {
                //
                // 記事キーを更新します
                //
                if ( TextUtils.isEmpty( articleKey ) == false ) {
                    if ( TextUtils.equals( articleKey, this.articleKey ) == false ) {
                        this.articleKey = articleKey;
                    }
                }
                
	            if ( prepareLayout( settings, areaWidth, areaHeight ) ) {
		            
	            	synchronized ( this ) {
	                    return mecl.compositeByTextNo( textPosition );
	                }
	            }
            }
            catch ( IllegalStateException e ) {
                
                return null;
            }
		}
		
		return null;
	}

	public int getSheetNoFromTextPosition( int textNo ) {
		
		if ( isCreateMeCL() ) {
			
			synchronized ( this ) {
				return mecl.getSheetNoFromTextNo( textNo );
			}
		}

		return -1;
	}

    /**
     * The instance check runs inside the monitor here. The int[] textArray is passed to MeCL
     * before the String[] areaName, the reverse of this method's parameter order.
     */
    public Rect[] getTextRangeArea( int direction, int begin, int end, String[] areaName, int[] textArray ) {
        
        synchronized ( this ) {

            if ( isCreateMeCL() ) {
                return mecl.getTextRangeArea( direction, begin, end, textArray, areaName );
            }
        }
        
        return null;
    }

	public String getTextRangeStr( int begin, int end ) {
		
		if ( isCreateMeCL() ) {
		
		    synchronized ( this ) {
		        return mecl.getTextRangeStr( begin, end, false );
		    }
		}
		
		return "";
	}

	public int getTopTextPositionByPageIndex( int sheetNo ) {
		
		if ( isCreateMeCL() ) {
			
			synchronized ( this ) {
				return mecl.getTopTextNoFromSheetNo( sheetNo );
			}
		}

		return -1;
	}

    /**
     * Builds the instance in a fixed order: construct MeCL, update font info, initialize the
     * document, load the Bookform and push it back. It then records the tables as defaults,
     * captures the Bookform state and copies its direction and ruby into currentParams. Any
     * exception sets mecl to null, so isCreateMeCL reports false; fields assigned before the
     * failure keep their new values.
     */
    public synchronized void initializeMeCL( String articleKey, int width, int height, int direction, MeCLTables tables ) {
		try {
			mecl = new MeCL( articleKey, width, height, direction, tables );
			new ViewerInfo( mecl ).updateFontInfo();
			mecl.initializeDoc();
			bookform = new Bookform( mecl.loadMccBookform() );
			mecl.updateBookform( bookform );
	         
			defaultTables = tables;
			
			//
			// 初期の Bookform の値を
			// 保存しておきます
			//
			layoutState.capture( bookform );
			
			currentParams.setDirection( bookform.getTextDir() );
			currentParams.setRuby( bookform.getbRuby() );
		}
		catch ( Exception e ) {
			mecl = null;
		}
	}

	public boolean isCreateMeCL() {
		
		return mecl != null;
	}
	
	/**
	 * Reports whether getArticleFitSize has been called at least once since the singleton was
	 * created.
	 */
	public boolean isFitSizeCalculatedOnce() {
        
	    return fitSizeCalculated;
    }
	
    /**
     * Stores the size ten times larger for both height and width, so 16 becomes 160, then pushes
     * the Bookform to MeCL.
     */
    public void setCharSize( int charSize ) {
		
		if ( isCreateMeCL() ) {
			
			synchronized ( this ) {
				bookform.setCharSizeH( charSize * 10 );
				bookform.setCharSizeW( charSize * 10 );
				mecl.updateBookform( bookform );
			}
		}
    }
}
