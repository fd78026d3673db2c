package jp.co.dalvozo.library;

/**
 * Animation resources of the annotation editor's FAB menu (enter and exit). Their original numbers
 * (0x7f010026, 0x7f010029) cannot be pinned: aapt gives type 0x01 to attr, so they refer to the
 * resources by name.
 */
public final class ThemeResourceIds
{
	public static final int themeStyle = R.anim.fab_menu_enter;
	public static final int themeAccent = R.anim.fab_menu_exit;
}
