package jp.co.dalvozo.library;

/**
 * Style resources of the viewer's dialogs.
 */
public final class StyleIds
{
	// tools (issue 8): resources of src/main/res/values/tools.xml
	public static final int styleDialog = R.style.ToolsDialog;
	public static final int helpDialogTheme = R.style.ToolsHelpDialog;
	// end of tools block
	// issue 7 (subscreens): resources of src/main/res/values/subscreens.xml
	public static final int searchResultText = R.style.SearchResultText;
	public static final int searchResultSubText = R.style.SearchResultSubText;
	// end of issue 7 block
}
