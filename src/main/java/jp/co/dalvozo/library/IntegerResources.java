package jp.co.dalvozo.library;

/**
 * Integer resource ids of the annotation stroke sizes for modes 0 to 2.
 */
public final class IntegerResources
{
	/**
	 * The suffix is the mode, 0 to 2; marker and pen each have their own size resource per mode.
	 */
	public static final int markerSize0 = R.integer.annotation_marker_size_0;
	public static final int markerSize1 = R.integer.annotation_marker_size_1;
	public static final int markerSize2 = R.integer.annotation_marker_size_2;
	public static final int penSize0 = R.integer.annotation_pen_size_0;
	public static final int penSize1 = R.integer.annotation_pen_size_1;
	public static final int penSize2 = R.integer.annotation_pen_size_2;
}
