package jp.co.dalvozo.mecl;

/**
 * One wpage of a sheet, read from a 1-int and 2-string record of the engine. The viewer only
 * counts them.
 */
public class SheetWPageInfo {

    /**
     * Reads nothing, so the caller must step on by 1 int and 2 strings per record itself.
     */
    public SheetWPageInfo( int[] buffer, int offset, String[] strings, int strOffset ) {
    }
}
