package jp.co.dalvozo.mecl;

/**
 * One line of a sheet or caption (ruby lines, underlines, frame lines), read from a 9-int record
 * of the engine.
 */
public class SheetLineInfo {

    // Ints per record, in this order: startPosX, startPosY, endPosX, endPosY, lineWidth,
    // lineStyle, lineColor, drawOrder; the ninth int is not read.

    private final int startPosX;
    private final int startPosY;
    private final int endPosX;
    private final int endPosY;
    private final int lineWidth;
    private final int lineStyle;
    private final int lineColor;
    private final int drawOrder;

    /**
     * Reads 8 of the 9 ints: the buffer needs 8 ints from offset, and the caller steps on by 9 per
     * record.
     */
    public SheetLineInfo( int[] buffer, int offset ) {

        startPosX = buffer[offset++];
        startPosY = buffer[offset++];
        endPosX = buffer[offset++];
        endPosY = buffer[offset++];
        lineWidth = buffer[offset++];
        lineStyle = buffer[offset++];
        lineColor = buffer[offset++];
        drawOrder = buffer[offset++];
    }

    /**
     * drawOrder is read as the engine gives it; nothing here sorts lines by it.
     */
    public int getDrawOrder() {
        return drawOrder;
    }

    public int getEndPosX() {
        return endPosX;
    }

    public int getEndPosY() {
        return endPosY;
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * 2 is a double line, 3 dashed, 4 dotted; any other value is a solid line.
     */
    public int getLineStyle() {
        return lineStyle;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getStartPosX() {
        return startPosX;
    }

    public int getStartPosY() {
        return startPosY;
    }
}
