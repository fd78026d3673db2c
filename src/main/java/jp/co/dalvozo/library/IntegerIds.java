package jp.co.dalvozo.library;

/**
 * Integer resources of the viewer.
 */
public final class IntegerIds
{
	// resources of src/main/res/values/viewer.xml
	public static final int defaultCharSize = R.integer.default_char_size;
	/**
	 * Also used as fadeOutDuration; both ids point at fade_duration, so they change together.
	 */
	public static final int fadeDuration = R.integer.fade_duration;
	/**
	 * A separate delay from the media controlHideDelay.
	 */
	public static final int hideDelay = R.integer.hide_delay;
	// resources of src/main/res/values/media.xml and the media layouts
	public static final int controlHideDelay = R.integer.media_control_hide_delay;
	public static final int progressInterval = R.integer.media_progress_interval;
	public static final int controlAnimationDuration = R.integer.media_control_animation_duration;
	// resources of src/main/res/values/tools.xml and the tools_* layouts
	public static final int integerLinesLarge = R.integer.tools_lines_large;
	public static final int integerLinesSmall = R.integer.tools_lines_small;
	// resources of src/main/res/values/open.xml and the viewer_main layout and menu
	public static final int fadeOutDuration = R.integer.fade_duration;
	public static final int pageTurnDelay = R.integer.open_page_turn_delay;
	/**
	 * A separate value from pageTurnDelay.
	 */
	public static final int startupPageTurnDelay = R.integer.open_startup_page_turn_delay;
}
