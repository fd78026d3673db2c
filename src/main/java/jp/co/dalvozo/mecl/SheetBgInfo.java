package jp.co.dalvozo.mecl;

/**
 * One character or frame background of a sheet or caption, read from a 15-int record of the
 * engine.
 */
public class SheetBgInfo {

    // Ints per record, in this order: left, top, right, bottom, bgColor, bgAlpha (per mille), then
    // the corner radii left-top x/y, right-top x/y, left-bottom x/y, right-bottom x/y; the last
    // int is not read.

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final int bgColor;
    private final int bgAlpha;
    private final int radiusLeftTopX;
    private final int radiusLeftTopY;
    private final int radiusRightTopX;
    private final int radiusRightTopY;
    private final int radiusLeftBottomX;
    private final int radiusLeftBottomY;
    private final int radiusRightBottomX;
    private final int radiusRightBottomY;

    /**
     * The buffer must hold 14 ints from offset on, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public SheetBgInfo( int[] buffer, int offset ) {

        // offset is a local copy, so offset++ never moves the caller's position; the caller steps
        // on by 15 ints per record.
        left = buffer[offset++];
        top = buffer[offset++];
        right = buffer[offset++];
        bottom = buffer[offset++];
        bgColor = buffer[offset++];
        // Per mille: for an 8-bit alpha, 500 * 255 / 1000 = 127.
        bgAlpha = buffer[offset++];
        radiusLeftTopX = buffer[offset++];
        radiusLeftTopY = buffer[offset++];
        radiusRightTopX = buffer[offset++];
        radiusRightTopY = buffer[offset++];
        radiusLeftBottomX = buffer[offset++];
        radiusLeftBottomY = buffer[offset++];
        radiusRightBottomX = buffer[offset++];
        // The fifteenth int is skipped but still counts in the record length.
        radiusRightBottomY = buffer[offset++];
    }

    /**
     * 0 is transparent and 1000 opaque.
     */
    public int getBgAlpha() {
        return bgAlpha;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getRadiusLeftBottomX() {
        return radiusLeftBottomX;
    }

    public int getRadiusLeftBottomY() {
        return radiusLeftBottomY;
    }

    public int getRadiusLeftTopX() {
        return radiusLeftTopX;
    }

    public int getRadiusLeftTopY() {
        return radiusLeftTopY;
    }

    public int getRadiusRightBottomX() {
        return radiusRightBottomX;
    }

    public int getRadiusRightBottomY() {
        return radiusRightBottomY;
    }

    public int getRadiusRightTopX() {
        return radiusRightTopX;
    }

    public int getRadiusRightTopY() {
        return radiusRightTopY;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }
}
