package jp.co.dalvozo.library;

/**
 * Dimension resources of the viewer.
 */
public final class DimenIds
{
	// resources of src/main/res/values/viewer.xml
	public static final int popupMargin = R.dimen.popup_margin;
	public static final int floatWindowMinWidth = R.dimen.float_window_min_width;
	public static final int floatWindowMinHeight = R.dimen.float_window_min_height;
	public static final int floatWindowMargin = R.dimen.float_window_margin;
	public static final int floatWindowMoveButtonWidth = R.dimen.float_window_move_button_width;
	public static final int floatWindowMoveButtonHeight = R.dimen.float_window_move_button_height;
	public static final int floatWindowHandleWidth = R.dimen.float_window_handle_width;
	public static final int floatWindowHandleHeight = R.dimen.float_window_handle_height;
	public static final int floatWindowArrowPadding = R.dimen.float_window_arrow_padding;
	public static final int pageGap = R.dimen.page_gap;
	public static final int screenMargin = R.dimen.screen_margin;
	/**
	 * A different resource from thumbnailHeight below; the two are not interchangeable.
	 */
	public static final int thumb_height = R.dimen.thumb_height;
	// resources of src/main/res/values/subscreens.xml and the sub-screen layouts
	// panelTextSize is read as the thumbnail cell height by the navigation grids
	public static final int panelTextSize = R.dimen.panel_thumbnail_height;
	/**
	 * Same resource as panelTextSize, so changing panel_thumbnail_height changes both.
	 */
	public static final int thumbnailHeight = R.dimen.panel_thumbnail_height;
	public static final int contentsIndentWidth = R.dimen.contents_indent_width;
	// resources of src/main/res/values/media.xml and the media layouts
	public static final int controlPaddingHorizontal = R.dimen.media_control_padding_horizontal;
	public static final int controlPaddingVertical = R.dimen.media_control_padding_vertical;
	public static final int sheetWidth = R.dimen.media_sheet_width;
	public static final int sheetHeight = R.dimen.media_sheet_height;
	// resources of src/main/res/values/tools.xml and the tools_* layouts
	public static final int dimenDialogWidth = R.dimen.tools_dialog_width;
	/**
	 * A separate width from dimenDialogWidth.
	 */
	public static final int helpDialogWidth = R.dimen.tools_help_dialog_width;
	// resources of src/main/res/values/open.xml and the viewer_main layout and menu
	public static final int controlPanelHeight = R.dimen.open_control_panel_height;
	public static final int bottomBarHeight = R.dimen.open_bottom_bar_height;
}
