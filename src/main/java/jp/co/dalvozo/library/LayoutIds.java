/*
 * Names the viewer's layout resource ids, grouped by the values file each belongs with. Many names
 * do not repeat their resource name, so which layout a constant loads is only known from its
 * right-hand side here.
 */
package jp.co.dalvozo.library;

/**
 * Layout resources of the viewer.
 */
public final class LayoutIds
{
	// resources of src/main/res/values/viewer.xml
	public static final int colorSwatch = R.layout.color_swatch;
	public static final int drawerHeader = R.layout.drawer_header;
	public static final int drawerItem = R.layout.drawer_item;
	public static final int positionSelector = R.layout.position_selector;
	// resources of src/main/res/values/subscreens.xml and the sub-screen layouts
	public static final int layoutMain = R.layout.subscreen_tabs;
	/**
	 * layoutSearchView, searchResultItem and pageGridItem are the layouts whose resource names
	 * start with search_.
	 */
	public static final int layoutSearchView = R.layout.search_view;
	/**
	 * panelEmpty and panelEmptyWithImage are separate layouts, one plain and one with room for an
	 * image.
	 */
	public static final int panelEmpty = R.layout.panel_empty;
	public static final int panelEmptyWithImage = R.layout.panel_empty_with_image;
	public static final int panelRecyclerView = R.layout.panel_recycler_view;
	/**
	 * Three page-cell layouts sit together: layoutThumbnail is panel_thumbnail_item,
	 * thumbnailGridItem is panel_page_grid_item and pageGridItem is search_page_grid_item, so the
	 * panel grid and the search grid each have their own cell.
	 */
	public static final int layoutThumbnail = R.layout.panel_thumbnail_item;
	public static final int thumbnailGridItem = R.layout.panel_page_grid_item;
	public static final int pageGridItem = R.layout.search_page_grid_item;
	public static final int searchResultItem = R.layout.search_result_item;
	public static final int contentsItem = R.layout.panel_contents_item;
	public static final int sectionHeaderItem = R.layout.panel_section_header_item;
	public static final int noteItem = R.layout.panel_note_item;
	/**
	 * The navigation hint has one layout per axis, vertical and horizontal.
	 */
	public static final int navigationHintVertical = R.layout.navigation_hint_vertical;
	public static final int navigationHintHorizontal = R.layout.navigation_hint_horizontal;
	// resources of src/main/res/values/media.xml and the media layouts
	public static final int soundControl = R.layout.sound_control;
	public static final int speechControl = R.layout.speech_control;
	public static final int movieControls = R.layout.movie_controls;
	public static final int speechNavigation = R.layout.speech_navigation;
	public static final int speechNavigationItem = R.layout.speech_navigation_item;
	// resources of src/main/res/values/tools.xml and the tools_* layouts
	public static final int layoutEdit = R.layout.tools_edit_activity;
	public static final int layoutFabMenu = R.layout.tools_edit_fab_menu;
	public static final int textToolbar = R.layout.tools_text_toolbar;
	public static final int penToolbar = R.layout.tools_pen_toolbar;
	public static final int shapeToolbar = R.layout.tools_shape_toolbar;
	/**
	 * viewerActivity loads tools_crop_activity, not viewer_main, which is activityMain at the end.
	 */
	public static final int viewerActivity = R.layout.tools_crop_activity;
	public static final int layoutHelp = R.layout.tools_help_activity;
	public static final int helpPagerLayout = R.layout.tools_help_pager;
	public static final int helpItemLayout = R.layout.tools_help_item;
	public static final int helpListItemLayout = R.layout.tools_help_list_item;
	public static final int helpDialog = R.layout.tools_help_dialog;
	/**
	 * helpPage and helpLastPage are different layouts, so the last help page can be laid out apart
	 * from the others.
	 */
	public static final int helpPage = R.layout.tools_help_page;
	public static final int helpLastPage = R.layout.tools_help_last_page;
	/**
	 * toolbarDialog loads tools_settings_dialog and layoutToolbarDialog loads
	 * tools_options_dialog.
	 */
	public static final int toolbarDialog = R.layout.tools_settings_dialog;
	public static final int layoutToolbarDialog = R.layout.tools_options_dialog;
	/**
	 * From layoutTabbed to colorSettings every constant loads a tools_settings_ layout, one for
	 * each settings part.
	 */
	public static final int layoutTabbed = R.layout.tools_settings_tabs;
	public static final int layoutPageMode = R.layout.tools_settings_page_mode;
	public static final int layoutReaderSettings = R.layout.tools_settings_reader;
	public static final int layoutToggleSettings = R.layout.tools_settings_toggle;
	public static final int layoutLetterSpacing = R.layout.tools_settings_letter_spacing;
	public static final int layoutTextSize = R.layout.tools_settings_text_size;
	public static final int displaySettings = R.layout.tools_settings_display;
	public static final int fontSettings = R.layout.tools_settings_font;
	public static final int choiceList = R.layout.tools_settings_choice_list;
	public static final int colorSettings = R.layout.tools_settings_color;
	public static final int layoutEditDialog = R.layout.tools_edit_dialog;
	public static final int aboutFragment = R.layout.tools_about;
	// resources of src/main/res/values/open.xml and the viewer_main layout and menu
	public static final int activityMain = R.layout.viewer_main;
}
