/*
 * Names the viewer's drawable resource ids, grouped by the values file that defines them, so other
 * code refers to them through these constants. Several names share one drawable, so replacing that
 * drawable changes what each of those names shows.
 */
package jp.co.dalvozo.library;

/**
 * Drawable resources of the viewer.
 */
public final class DrawableIds
{
	// resources of src/main/res/values/viewer.xml
	public static final int positionDot = R.drawable.position_dot;
	public static final int selectedBackground = R.drawable.selected_background;
	public static final int arrowBottom = R.drawable.arrow_bottom;
	public static final int arrowLeft = R.drawable.arrow_left;
	public static final int arrowRight = R.drawable.arrow_right;
	public static final int arrowTop = R.drawable.arrow_top;
	public static final int floatWindowFrame = R.drawable.float_window_frame;
	public static final int floatWindowHandle = R.drawable.float_window_handle;
	public static final int floatWindowMove = R.drawable.float_window_move;
	public static final int ic_action_back = R.drawable.ic_action_back;
	/**
	 * iconChecked and iconUnchecked are separate drawables, so each state's picture can be changed
	 * alone.
	 */
	public static final int iconChecked = R.drawable.icon_checked;
	public static final int iconUnchecked = R.drawable.icon_unchecked;
	/**
	 * thumbnailBackground is a viewer drawable apart from the media thumbnails further down.
	 */
	public static final int thumbnailBackground = R.drawable.thumbnail_background;
	public static final int iconInteractive = R.drawable.icon_interactive;
	public static final int iconLink = R.drawable.icon_link;
	public static final int iconMail = R.drawable.icon_mail;
	public static final int iconMedia = R.drawable.icon_media;
	public static final int iconMovie = R.drawable.icon_movie;
	public static final int iconObject = R.drawable.icon_object;
	public static final int iconPlayable = R.drawable.icon_playable;
	public static final int iconSpeak = R.drawable.icon_speak;
	public static final int iconSpeakOff = R.drawable.icon_speak_off;
	public static final int iconTel = R.drawable.icon_tel;
	public static final int iconWeb = R.drawable.icon_web;
	/**
	 * Each menuIconNNN keeps the number of its menu_icon_NNN resource; the numbers jump (101, 201
	 * to 203, 301, 501 to 504, 601, 701 and 702), so there is no constant for numbers between,
	 * such as 102 or 401.
	 */
	public static final int menuIcon101 = R.drawable.menu_icon_101;
	public static final int menuIcon201 = R.drawable.menu_icon_201;
	public static final int menuIcon202 = R.drawable.menu_icon_202;
	public static final int menuIcon203 = R.drawable.menu_icon_203;
	public static final int menuIcon301 = R.drawable.menu_icon_301;
	public static final int menuIcon501 = R.drawable.menu_icon_501;
	public static final int menuIcon502 = R.drawable.menu_icon_502;
	public static final int menuIcon503 = R.drawable.menu_icon_503;
	public static final int menuIcon504 = R.drawable.menu_icon_504;
	public static final int menuIcon601 = R.drawable.menu_icon_601;
	public static final int menuIcon701 = R.drawable.menu_icon_701;
	public static final int menuIcon702 = R.drawable.menu_icon_702;
	// resources of src/main/res/values/subscreens.xml and the sub-screen layouts
	public static final int hotspotListEmpty = R.drawable.hotspot_list_empty;
	public static final int thumbnailGridEmpty = R.drawable.thumbnail_grid_empty;
	// resources of src/main/res/values/media.xml and the media layouts
	public static final int iconPlay = R.drawable.media_icon_play;
	public static final int iconPause = R.drawable.media_icon_pause;
	public static final int thumbnailAudio = R.drawable.media_thumbnail_audio;
	public static final int thumbnailVideo = R.drawable.media_thumbnail_video;
	public static final int thumbnailPreview = R.drawable.media_thumbnail_preview;
	public static final int thumbnailPlaying = R.drawable.media_thumbnail_playing;
	public static final int icSpeechPlay = R.drawable.media_speech_play;
	public static final int icSpeechPause = R.drawable.media_speech_pause;
	/**
	 * The speech highlight toggle has one drawable for each state, on and off.
	 */
	public static final int icSpeechHighlightOn = R.drawable.media_speech_highlight_on;
	public static final int icSpeechHighlightOff = R.drawable.media_speech_highlight_off;
	// resources of src/main/res/values/tools.xml and the tools_* layouts
	public static final int arrowIcon = R.drawable.tools_ic_arrow;
	/**
	 * backIcon, iconBack and navigationIcon are three names for tools_ic_back.
	 */
	public static final int backIcon = R.drawable.tools_ic_back;
	public static final int iconBack = R.drawable.tools_ic_back;
	public static final int navigationIcon = R.drawable.tools_ic_back;
	/**
	 * drawableNavIcon is the close icon, the same resource as closeIcon, while navigationIcon
	 * above is the back icon.
	 */
	public static final int drawableNavIcon = R.drawable.tools_ic_close;
	public static final int closeIcon = R.drawable.tools_ic_close;
	/**
	 * drawableIdReady and drawableIdNotReady are separate drawables for the ready and not-ready
	 * states.
	 */
	public static final int drawableIdReady = R.drawable.tools_ic_ready;
	public static final int drawableIdNotReady = R.drawable.tools_ic_not_ready;
	/**
	 * All six help images point at tools_help_image, so they resolve to one picture and replacing
	 * that drawable changes all of them.
	 */
	public static final int helpImage1 = R.drawable.tools_help_image;
	public static final int helpImage2 = R.drawable.tools_help_image;
	public static final int helpImage3 = R.drawable.tools_help_image;
	public static final int helpImage4 = R.drawable.tools_help_image;
	public static final int helpImage5 = R.drawable.tools_help_image;
	public static final int helpImage6 = R.drawable.tools_help_image;
	/**
	 * Mode icons are numbered from 0, matching their resource names, while the pen icons below
	 * start at 1.
	 */
	public static final int modeIcon0 = R.drawable.tools_mode_icon_0;
	public static final int modeIcon1 = R.drawable.tools_mode_icon_1;
	public static final int modeIcon2 = R.drawable.tools_mode_icon_2;
	/**
	 * penIcon1 to 6 point at annotation_note_icon_1 to 6, one for one.
	 */
	public static final int penIcon1 = R.drawable.annotation_note_icon_1;
	public static final int penIcon2 = R.drawable.annotation_note_icon_2;
	public static final int penIcon3 = R.drawable.annotation_note_icon_3;
	public static final int penIcon4 = R.drawable.annotation_note_icon_4;
	public static final int penIcon5 = R.drawable.annotation_note_icon_5;
	public static final int penIcon6 = R.drawable.annotation_note_icon_6;
}
