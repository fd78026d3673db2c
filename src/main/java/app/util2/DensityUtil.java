package app.util2;

import android.content.Context;
import android.util.TypedValue;

/**
 * Small numeric helpers of the viewer: dp to pixels, ratios and distances for zoom and touch, and
 * the time conversions of the players (positions in milliseconds, seek bars in whole seconds).
 */
public final class DensityUtil {

	public static int dpToPx(Context context, int dp) {
		// Truncates: 3 dp at density 1.33 gives 3.99, which becomes 3. dpToPixels rounds it to 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int dpToPixels(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * The factor that turns a length of from into one of to: ratio(200, 100) is 0.5.
	 */
	public static float ratio(int from, int to) {
		// A from of 0 gives infinity or NaN rather than an exception.
		return (float) to / from;
	}

	/**
	 * Moves value the fraction t of the way toward target.
	 */
	public static float lerp(float value, float target, float t) {
		return value + (target - value) * t;
	}

	/**
	 * A screen coordinate plus the scroll offset, in page units at the given scale.
	 */
	public static int toPageCoordinate(float screen, int scroll, float scale) {
		// Screen 100, scroll 50 and scale 2 give 75. The cast truncates toward zero.
		return (int) ((screen + scroll) / scale);
	}

	public static float square(float value) {
		return value * value;
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(square(x2 - x1) + square(y2 - y1));
	}

	/**
	 * Seconds to milliseconds.
	 */
	public static long scale(int seconds) {
		// 1000L makes the product a long, so large second counts do not overflow int.
		return seconds * 1000L;
	}

	/**
	 * Milliseconds to seek bar steps of one second.
	 */
	public static int millisToProgress(int millis) {
		// Truncates: 2999 ms gives 2.
		return millis / 1000;
	}

	public static int progressToMillis(int progress) {
		// Computed in int, so progress is exact only up to 2147483 seconds.
		return progress * 1000;
	}
}
