package jp.co.dalvozo.mecl;

/**
 * One framed rectangle of a sheet or caption, read from an 18-int record of the engine.
 */
public class SheetRectInfo {

    // Ints per record, in this order: left, top, right, bottom, lineWidth, lineStyle, lineColor,
    // rectType (edge bits: 1 left, 2 top, 4 right, 8 bottom), drawOrder, then the corner radii
    // left-top x/y, right-top x/y, left-bottom x/y, right-bottom x/y; the last int is not read.

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final int lineWidth;
    private final int lineStyle;
    private final int lineColor;
    private final int rectType;
    private final int drawOrder;
    private final int radiusLeftTopX;
    private final int radiusLeftTopY;
    private final int radiusRightTopX;
    private final int radiusRightTopY;
    private final int radiusLeftBottomX;
    private final int radiusLeftBottomY;
    private final int radiusRightBottomX;
    private final int radiusRightBottomY;

    /**
     * Reads 17 of the 18 ints: the buffer needs 17 ints from offset, and the caller steps on by 18
     * per record.
     */
    public SheetRectInfo( int[] buffer, int offset ) {

        left = buffer[offset++];
        top = buffer[offset++];
        right = buffer[offset++];
        bottom = buffer[offset++];
        lineWidth = buffer[offset++];
        lineStyle = buffer[offset++];
        lineColor = buffer[offset++];
        // Edge bits combine: 15 draws all four sides, and 5 only left and right (1 + 4).
        rectType = buffer[offset++];
        drawOrder = buffer[offset++];
        // Here the radius pairs follow drawOrder, whereas in SheetBgInfo they follow bgAlpha.
        radiusLeftTopX = buffer[offset++];
        radiusLeftTopY = buffer[offset++];
        radiusRightTopX = buffer[offset++];
        radiusRightTopY = buffer[offset++];
        radiusLeftBottomX = buffer[offset++];
        radiusLeftBottomY = buffer[offset++];
        radiusRightBottomX = buffer[offset++];
        radiusRightBottomY = buffer[offset++];
    }

    public int getBottom() {
        return bottom;
    }

    public int getDrawOrder() {
        return drawOrder;
    }

    public int getLeft() {
        return left;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public int getLineWidth() {
        return lineWidth;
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

    public int getRectType() {
        // Test one edge with a mask, as rectType & 2 for the top; 0 sets no edge bit.
        return rectType;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }
}
