package jp.co.dalvozo.mecl;

/**
 * One audio link of a sheet, read from an 8-int and 1-string record of the engine. The viewer
 * only counts them.
 */
public class SheetAudioInfo {

    /**
     * Reads nothing, so the caller must step on by 8 ints and 1 string per record itself.
     */
    public SheetAudioInfo( int[] buffer, int offset, String[] strings, int strOffset ) {
    }
}
