package jp.co.dalvozo.library;

/**
 * Resource ids of type 0x0d in package 0x7f. The four values are consecutive, 0x7f0d0006 to
 * 0x7f0d0009.
 */
public final class MiscIds
{
	public static final int miscIdLowerA = 0x7f0d0006;
	public static final int miscIdLowerB = 0x7f0d0007;
	public static final int miscIdLowerC = 0x7f0d0008;
	public static final int miscIdLowerD = 0x7f0d0009;
	// resources of src/main/res/values/media.xml and the media layouts
	public static final int speechViewerMenu = R.menu.speech_viewer_menu;
	// resources of src/main/res/values/tools.xml and the tools_* layouts
	public static final int viewerMenu = R.menu.tools_crop_menu;
	public static final int menuEditDialog = R.menu.tools_edit_dialog_menu;
	// resources of src/main/res/values/open.xml and the viewer_main layout and menu
	public static final int menuMain = R.menu.viewer_main_menu;
}
