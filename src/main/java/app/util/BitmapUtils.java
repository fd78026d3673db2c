/*
 * Resizes a bitmap to a target width and keeps its aspect ratio.
 */
package app.util;

import android.graphics.Bitmap;

public final class BitmapUtils {

	public static Bitmap scaleBitmap(final Bitmap bitmap, final int newWidth) {
		if (bitmap != null) {
			final int bitmapWidth = bitmap.getWidth();
			final int bitmapHeight = bitmap.getHeight();

			// The ratio is rounded to three decimals, so 1000x600 to width 300 gives 0.3 and
			// 300x180; a null bitmap returns null.
			final float ratio = DensityUtils.scaleRatio(bitmapWidth, newWidth);
			final int scaledWidth = (int) (ratio * bitmapWidth);
			final int scaledHeight = (int) (ratio * bitmapHeight);
			return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		} else {
			return null;
		}
	}
}
