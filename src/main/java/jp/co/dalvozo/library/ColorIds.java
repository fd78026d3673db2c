/*
 * Names the viewer's colour resource ids in one place, grouped by the values file that defines
 * them. Several names share one resource, so changing that resource recolours every name pointing
 * at it, and giving one name its own colour needs a new resource for it.
 */
package jp.co.dalvozo.library;

/**
 * Colour resources of the viewer.
 */
public final class ColorIds
{
	// resources of src/main/res/values/viewer.xml
	public static final int filterTint = R.color.filter_tint;
	/**
	 * iconOn, iconOff and iconSelected are separate resources from iconDefault, so each icon state
	 * can be recoloured alone.
	 */
	public static final int iconDefault = R.color.icon_default;
	public static final int iconOn = R.color.icon_on;
	public static final int iconOff = R.color.icon_off;
	public static final int iconSelected = R.color.icon_selected;
	public static final int colorSwatchBorder = R.color.color_swatch_border;
	public static final int ViewerPlusXColorCNPThumbnailSelect = R.color.viewer_plus_xcolor_cnpthumbnail_select;
	public static final int ViewerPlusXColorCNPThumbnailSelectPage = R.color.viewer_plus_xcolor_cnpthumbnail_select_page;
	public static final int fabChecked = R.color.fab_checked;
	public static final int fabUnchecked = R.color.fab_unchecked;
	public static final int positionMark = R.color.position_mark;
	// resources of src/main/res/values/subscreens.xml and the sub-screen layouts
	public static final int colorNormal = R.color.thumbnail_normal;
	public static final int colorCurrent = R.color.thumbnail_current;
	public static final int colorTouch = R.color.thumbnail_touch;
	/**
	 * cellBackground is the same resource as colorNormal, and cellBackgroundSelected below is the
	 * same as colorCurrent.
	 */
	public static final int cellBackground = R.color.thumbnail_normal;
	public static final int cellBackgroundSelected = R.color.thumbnail_current;
	/**
	 * touchOverlay, touchHighlight and colorTouch all resolve to thumbnail_touch.
	 */
	public static final int touchOverlay = R.color.thumbnail_touch;
	public static final int touchHighlight = R.color.thumbnail_touch;
	public static final int listItemBackground = R.color.list_item_background;
	public static final int navigationBackground = R.color.navigation_background;
	public static final int navigationFrame = R.color.navigation_frame;
	public static final int contentsText = R.color.contents_text;
	// resources of src/main/res/values/media.xml and the media layouts
	public static final int closeButtonTint = R.color.media_close_button_tint;
	/**
	 * The speech button has a primary and a secondary tint, each its own resource, and the close
	 * button tint above is separate from both.
	 */
	public static final int speechButtonTint = R.color.media_speech_button_tint;
	public static final int speechButtonTintSecondary = R.color.media_speech_button_tint_secondary;
	public static final int speechItemSelectedText = R.color.media_speech_item_selected_text;
	public static final int speechItemText = R.color.media_speech_item_text;
	// resources of src/main/res/values/tools.xml and the tools_* layouts
	public static final int colorIdButton = R.color.tools_button_text;
	public static final int colorNavIcon = R.color.tools_nav_icon;
	/**
	 * highlightColor reads the backdrop colour of the tools FAB menu, not a resource of its own.
	 */
	public static final int highlightColor = R.color.tools_fab_menu_backdrop;
	public static final int iconTint = R.color.tools_icon_tint;
	public static final int toolbarButtonTint = R.color.tools_toolbar_button_tint;
	public static final int toolbarIconTint = R.color.tools_toolbar_icon_tint;
	/**
	 * shapeColor1 to 6 are the same ids as ColorResources.markerColor1 to 6, so both sets of names
	 * follow one resource.
	 */
	public static final int shapeColor1 = R.color.annotation_marker_color_1;
	public static final int shapeColor2 = R.color.annotation_marker_color_2;
	public static final int shapeColor3 = R.color.annotation_marker_color_3;
	public static final int shapeColor4 = R.color.annotation_marker_color_4;
	public static final int shapeColor5 = R.color.annotation_marker_color_5;
	public static final int shapeColor6 = R.color.annotation_marker_color_6;
	/**
	 * The text colours are numbered from 1 but point at pen colours 11 to 13: textColor1 is
	 * annotation_pen_color_11 and textColor3 is annotation_pen_color_13.
	 */
	public static final int textColor1 = R.color.annotation_pen_color_11;
	public static final int textColor2 = R.color.annotation_pen_color_12;
	public static final int textColor3 = R.color.annotation_pen_color_13;
	public static final int helpItemBaseColor = R.color.tools_help_item_base;
	public static final int helpItemSelectedColor = R.color.tools_help_item_selected;
	public static final int helpItemTextColor = R.color.tools_help_item_text;
	// resources of src/main/res/values/open.xml and the viewer_main layout and menu
	public static final int bottomBarArea = R.color.open_bottom_bar_area;
}
