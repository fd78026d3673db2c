/*
 * Wraps the int array the caller passes in, without copying it, and reads and writes fixed slots 0
 * to 6 of it. Each setter changes that same array, and toArray returns it, so every holder of the
 * array sees the changes. A getter or setter throws if its slot lies past the end of a shorter
 * array.
 */
package jp.co.dalvozo.mecl;

/**
 * The engine's page-form settings (direction, ruby, character size and pitches, character
 * colour), kept in the int array the engine loads and takes back. Sizes are stored ×10.
 */
public class Bookform {

    // positions in the engine's array
    private static final int TEXT_DIR = 0;
    private static final int RUBY = 1;
    /**
     * Slot 2 is written by setCharSizeW but is never read back through this class.
     */
    private static final int CHAR_SIZE_W = 2;
    private static final int CHAR_SIZE_H = 3;
    private static final int JI_OKURI = 4;
    private static final int GYO_OKURI = 5;
    private static final int CHAR_COLOR = 6;

    /**
     * Shared with the caller, since no copy is made, so a change made from either side shows on
     * both.
     */
    private final int[] values;

    public Bookform( int[] values ) {
        this.values = values;
    }

    public int getbRuby() {
        return values[RUBY];
    }

    public int getCharColor() {
        return values[CHAR_COLOR];
    }

    public int getCharSizeH() {
        return values[CHAR_SIZE_H];
    }

    public int getGyoOkuri() {
        return values[GYO_OKURI];
    }

    public int getJiOkuri() {
        return values[JI_OKURI];
    }

    public int getTextDir() {
        return values[TEXT_DIR];
    }

    public void setbRuby( int ruby ) {
        values[RUBY] = ruby;
    }

    public void setCharColor( int color ) {
        values[CHAR_COLOR] = color;
    }

    public void setCharSizeH( int size ) {
        values[CHAR_SIZE_H] = size;
    }

    public void setCharSizeW( int size ) {
        values[CHAR_SIZE_W] = size;
    }

    public void setGyoOkuri( int gyoOkuri ) {
        values[GYO_OKURI] = gyoOkuri;
    }

    public void setJiOkuri( int jiOkuri ) {
        values[JI_OKURI] = jiOkuri;
    }

    public void setTextDir( int textDir ) {
        values[TEXT_DIR] = textDir;
    }

    /**
     * Returns the live array rather than a copy, ready to go back to the engine once the setters
     * have run.
     */
    public int[] toArray() {
        return values;
    }
}
