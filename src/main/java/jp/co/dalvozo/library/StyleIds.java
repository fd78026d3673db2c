package jp.co.dalvozo.library;

/**
 * Style resources of the viewer's dialogs.
 */
public final class StyleIds
{
	// resources of src/main/res/values/tools.xml
	public static final int styleDialog = R.style.ToolsDialog;
	/**
	 * Both dialog styles live in tools.xml; a style renamed there must be renamed here, or the
	 * build fails.
	 */
	public static final int helpDialogTheme = R.style.ToolsHelpDialog;
	// resources of src/main/res/values/subscreens.xml
	public static final int searchResultText = R.style.SearchResultText;
	public static final int searchResultSubText = R.style.SearchResultSubText;
}
