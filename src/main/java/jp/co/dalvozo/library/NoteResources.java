/*
 * Static constants only, with no methods: each noteIconN goes with the noteColorN of the same N,
 * so a caller takes both resources of a colour type from one number.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids of the sticky notes for colour types 1 to 6: the icon bitmap and the note colour.
 */
public final class NoteResources
{
	/**
	 * Drawable ids; the suffix is the colour type, from 1 to 6.
	 */
	public static final int noteIcon1 = R.drawable.annotation_note_icon_1;
	public static final int noteIcon2 = R.drawable.annotation_note_icon_2;
	public static final int noteIcon3 = R.drawable.annotation_note_icon_3;
	public static final int noteIcon4 = R.drawable.annotation_note_icon_4;
	public static final int noteIcon5 = R.drawable.annotation_note_icon_5;
	public static final int noteIcon6 = R.drawable.annotation_note_icon_6;
	/**
	 * Colour ids, numbered like the icons above, so noteColor3 belongs with noteIcon3.
	 */
	public static final int noteColor1 = R.color.annotation_note_color_1;
	public static final int noteColor2 = R.color.annotation_note_color_2;
	public static final int noteColor3 = R.color.annotation_note_color_3;
	public static final int noteColor4 = R.color.annotation_note_color_4;
	public static final int noteColor5 = R.color.annotation_note_color_5;
	public static final int noteColor6 = R.color.annotation_note_color_6;
}
