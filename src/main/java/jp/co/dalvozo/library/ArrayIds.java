package jp.co.dalvozo.library;

/**
 * Array resources of the viewer.
 */
public final class ArrayIds
{
	// viewer core: resources of src/main/res/values/viewer.xml
	public static final int drawerSections = R.array.drawer_sections;
	// end of viewer core block
	// tools (issue 8): resources of src/main/res/values/tools.xml and the tools_* layouts
	public static final int paletteColors = R.array.tools_palette_colors;
	// end of tools block
}
