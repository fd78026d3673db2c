package app.util2;

import android.graphics.Bitmap;

/**
 * Scales a decoded thumbnail to fit a cell.
 */
final class BitmapScaler {

	/**
	 * Fits the bitmap inside width x height keeping its aspect ratio. The result is always a new
	 * bitmap, so the caller may recycle the source afterwards.
	 */
	static Bitmap scale(Bitmap source, int width, int height) {
		// A 400x200 source fitted into 100x100 gives a ratio of 0.25, so the result is 100x50.
		float ratio = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
		// At least 1 pixel, since createScaledBitmap rejects a size of 0.
		int scaledWidth = Math.max(1, Math.round(source.getWidth() * ratio));
		int scaledHeight = Math.max(1, Math.round(source.getHeight() * ratio));
		Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
		// createScaledBitmap can return the source itself when the size is unchanged. Copying then
		// keeps the result separate from it.
		return scaled != source ? scaled : source.copy(source.getConfig(), false);
	}
}
