package jp.co.dalvozo.mecl;

/**
 * One composed character of a sheet, read from a 21-int record of the engine.
 */
public class SheetCharInfo {

    // Ints per record, in this order: code, textNo, posX, posY, charSizeW, charSizeH, foreColor,
    // fixedColorFlag, linkType, italic, ttfOption, skewType, rotation (tenths of a degree),
    // drawExcludeFlag, drawSkipFlag, rangeExcludeFlag, rangeSkipFlag; the last four ints are kept
    // only to be handed back by toArray.

    public final int code;
    private final int textNo;
    public final int posX;
    public final int posY;
    private final int charSizeW;
    private final int charSizeH;
    public final int foreColor;
    public final int fixedColorFlag;
    public final int linkType;
    public final int italic;
    public final int ttfOption;
    public final int skewType;
    public final int rotation;
    public final int drawExcludeFlag;
    public final int drawSkipFlag;
    public final int rangeExcludeFlag;
    public final int rangeSkipFlag;

    private final int[] record = new int[21];

    public SheetCharInfo( int[] buffer, int offset ) {

        // The copy is taken first and covers all 21 ints, so toArray also returns the four
        // trailing ints; buffer must hold 21 ints from offset.
        System.arraycopy( buffer, offset, record, 0, 21 );
        code = buffer[offset++];
        textNo = buffer[offset++];
        posX = buffer[offset++];
        posY = buffer[offset++];
        charSizeW = buffer[offset++];
        charSizeH = buffer[offset++];
        foreColor = buffer[offset++];
        fixedColorFlag = buffer[offset++];
        linkType = buffer[offset++];
        italic = buffer[offset++];
        ttfOption = buffer[offset++];
        skewType = buffer[offset++];
        // Tenths of a degree: 900 is a quarter turn.
        rotation = buffer[offset++];
        drawExcludeFlag = buffer[offset++];
        drawSkipFlag = buffer[offset++];
        rangeExcludeFlag = buffer[offset++];
        rangeSkipFlag = buffer[offset++];
    }

    public int getCharSizeH() {
        return charSizeH;
    }

    public int getCharSizeW() {
        return charSizeW;
    }

    public int getTextNo() {
        return textNo;
    }

    /**
     * The record as the engine gave it, for handing the character back to the engine.
     */
    public int[] toArray() {
        // A fresh copy on each call, so the caller can change it without touching this character.
        return record.clone();
    }
}
