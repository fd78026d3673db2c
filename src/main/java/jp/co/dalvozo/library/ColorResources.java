/*
 * Gives the annotation marker and pen colour ids names that keep the resources' own numbers;
 * ColorIds holds the same ids as shapeColor1 to 6 and textColor1 to 3, so an edit to a resource
 * reaches both names.
 */
package jp.co.dalvozo.library;

/**
 * Colour resource ids of the annotation tools: marker choices 1 to 6 and pen choices 11 to 13.
 */
public final class ColorResources
{
	public static final int markerColor1 = R.color.annotation_marker_color_1;
	public static final int markerColor2 = R.color.annotation_marker_color_2;
	public static final int markerColor3 = R.color.annotation_marker_color_3;
	public static final int markerColor4 = R.color.annotation_marker_color_4;
	public static final int markerColor5 = R.color.annotation_marker_color_5;
	public static final int markerColor6 = R.color.annotation_marker_color_6;
	public static final int penColor11 = R.color.annotation_pen_color_11;
	public static final int penColor12 = R.color.annotation_pen_color_12;
	public static final int penColor13 = R.color.annotation_pen_color_13;
}
