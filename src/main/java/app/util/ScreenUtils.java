package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Helpers for screen size, screen pixels, screen layout and external storage state.
 */
public final class ScreenUtils {

	/**
	 * Gets the size of the activity's default display.
	 *
	 * @param activity
	 *            to get Display size
	 * @return A Point for screen size.
	 */
	public static Point getScreenSize(final Activity activity) {
		final Display display = activity.getWindowManager().getDefaultDisplay();

		final Point size = new Point();
		display.getSize(size);
		return size;
	}

    private static DisplayMetrics getDisplayMetrics2(final Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Gets the pixels of the screen from the display metrics.
	 *
	 * @param context
	 *            Which supply the display metrics for a screen
	 * @return Screen pixels
	 */
	public static Point getScreenPixels(final Context context) {
		DisplayMetrics metrics2 = getDisplayMetrics2(context);
		return new Point(metrics2.widthPixels, metrics2.heightPixels);
	}

    private static int getScreenLayoutSize(final Context context) {
        // Keeps only the size bits of screenLayout, dropping the other flags such as long and
        // layout direction.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

	/**
	 * Gets the external storage status.
	 *
	 * @return 0 if mounted, otherwise a negative error code for the state.
	 */
	public static int getExternalStorageStatus() {
		// Maps each storage state to its own code: 0 means mounted and writable, -1001 to -1008
		// are the known states, and -1009 covers any other state.
		String state = Environment.getExternalStorageState();

		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			// can be used normally
			return 0;

		} else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			// read only mounted
			return -1001;

		} else if (state.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
			// storage is not present
			return -1002;

		} else if (state.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
			// being shared via USB, all other
			// operations are not available while in this state.
			return -1003;

		} else if (state.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
			// storage was removed before it was unmounted
			return -1004;

		} else if (state.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
			// storage is being checked
			return -1005;

		} else if (state.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
			// storage is blank or contains files with an unsupported
			// filesystem.
			return -1006;

		} else if (state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {
			return -1007;

		} else if (state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
			return -1008;

		} else {
			return -1009;
		}
	}

    /**
     * Anything not small or normal, including undefined size, counts as large.
     */
    public static boolean isLargeScreen(final Context context){
		int screenSize = getScreenLayoutSize(context);
		return screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL &&
				screenSize != Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	/**
	 * Anything not small, normal or large counts as extra large, including an undefined size.
	 */
	public static boolean isXLargeScreen(final Context context){
		int screenSize = getScreenLayoutSize(context);
		return screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL &&
				screenSize != Configuration.SCREENLAYOUT_SIZE_NORMAL &&
				screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
