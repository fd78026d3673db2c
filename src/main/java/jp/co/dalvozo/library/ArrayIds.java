package jp.co.dalvozo.library;

/**
 * Array resources of the viewer.
 */
public final class ArrayIds
{
	// resources of src/main/res/values/viewer.xml
	public static final int drawerSections = R.array.drawer_sections;
	// resources of src/main/res/values/tools.xml and the tools_* layouts
	public static final int paletteColors = R.array.tools_palette_colors;
}
