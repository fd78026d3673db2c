/*
 * Fixed integer identifiers for drawable resources, held as constants for other code.
 */
package app.res;

/*
 * ドローアブル定義
 */
public final class DrawableIds
{
    public static final int docSelector = 2130837505;
    public static final int docSelectorNew = 2130837506;
    public static final int docBackground = 2130837512;
    public static final int docHidden = 2130837513;
}
