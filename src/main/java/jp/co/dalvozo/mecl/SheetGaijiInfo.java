/*
 * Describes one gaiji glyph placed on a sheet. Its text number, position, size, color and anchor
 * are unpacked from a flat int buffer and its image name from a string array. The image bytes and
 * the anchor-based color are fetched from the MeCL instance on demand.
 */
package jp.co.dalvozo.mecl;

public class SheetGaijiInfo {
	
    /**
     * These must match the eight ints and one string the constructor reads from its buffers.
     */
    public static final int INT_MEMBER_NUM = 8;
    public static final int STRING_MEMBER_NUM = 1;

    private final MeCL mecl;
    
    private int textNo;
    private int posX;
    private int posY;
    private int width;
    private int height;
    private int color;
    private int anchorID;
    private int	 bSetColorAnchor;
    private String pImgFile;

    /**
     * Reads buffer[offset] through buffer[offset+7] in field order, then strings[strOffset]. The
     * incremented offset is a local copy, so the caller's index does not move.
     */
    public SheetGaijiInfo( final MeCL mecl, int[] buffer, int offset, final String[] strings, int strOffset ) {
    	
    	this.mecl = mecl;
        textNo = buffer[offset++];
        posX = buffer[offset++];
        posY = buffer[offset++];
        width = buffer[offset++];
        height = buffer[offset++];
        color = buffer[offset++];
	 	anchorID = buffer[offset++];
		bSetColorAnchor = buffer[offset++];
		pImgFile = strings[strOffset];
    }

	public int getAnchorID() {
		return anchorID;
	}

	public int getColor() {
		return color;
	}

	/**
	 * A nonzero bSetColorAnchor returns the stored color unchanged; zero asks MeCL to resolve a
	 * color from the stored color and anchor ID.
	 */
	public int getColorByAnchorID() {
		
		if ( bSetColorAnchor != 0 ) {
			return color;
		}
		else {
			return mecl.getColorByAnchorID( color, anchorID );
		}
	}

	/**
	 * Calls getGaijiImage twice: first with a null buffer to learn the byte size, then with an
	 * array of exactly that size to fill it. A result of zero or less on either call yields null.
	 */
	public byte[] getGaijiImgFile() {
		
		int size = mecl.getGaijiImage( mecl.getDataSource(), pImgFile, null );
		if ( size <= 0 ) {
			return null;
		}
		
		byte[] img = new byte[ size ];
		if ( mecl.getGaijiImage( mecl.getDataSource(), pImgFile, img ) <= 0 ) {
			return null;
		}
		
		return img;
	}

	public int getHeight() {
		return height;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getTextNo() {
		return textNo;
	}

	public int getWidth() {
		return width;
	}

	public int getbSetColorAnchor() {
		return bSetColorAnchor;
	}

	public String getpImgFile() {
		return pImgFile;
	}

	public void setAnchorID( int anchorID ) {
		this.anchorID = anchorID;
	}

	public void setColor( int color ) {
		this.color = color;
	}

	public void setHeight( int height ) {
		this.height = height;
	}

	public void setPosX( int posX ) {
		this.posX = posX;
	}

	public void setPosY( int posY ) {
		this.posY = posY;
	}

	public void setTextNo( int no ) {
		this.textNo = no;
	}

	public void setWidth( int width ) {
		this.width = width;
	}

	public void setbSetColorAnchor( int bSetColorAnchor ) {
		this.bSetColorAnchor = bSetColorAnchor;
	}

	public void setpImgFile( String pImgFile ) {
		this.pImgFile = pImgFile;
	}

    @Override
    public String toString() {
        // Gives Object's default class-name-and-hash form.
        return super.toString();
    }
}
