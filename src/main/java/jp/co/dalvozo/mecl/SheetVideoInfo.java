package jp.co.dalvozo.mecl;

/**
 * One video box of a sheet, read from an 11-int and 2-string record of the engine.
 */
public class SheetVideoInfo {

    // Ints per record, in this order: posX, posY, width, height, spreadPos (1 = centre of a
    // spread); the other six ints are not read.
    // Strings per record: the video file and its poster.

    private final int posX;
    private final int posY;
    private final int width;
    private final int height;
    private final int spreadPos;

    /**
     * Only the first five ints are read and neither string is; the caller steps on by 11 ints and
     * 2 strings per record.
     */
    public SheetVideoInfo( int[] buffer, int offset, String[] strings, int strOffset ) {

        posX = buffer[offset++];
        posY = buffer[offset++];
        width = buffer[offset++];
        height = buffer[offset++];
        spreadPos = buffer[offset++];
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

    public int getSpreadPos() {
        return spreadPos;
    }

    public int getWidth() {
        return width;
    }
}
