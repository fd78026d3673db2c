package app.callback;

import android.graphics.Bitmap;

/**
 * A decoded page, or null with the error code.
 */
public interface BitmapCallback {
    /**
     * On failure bitmap is null; check it before drawing.
     */
    void onBitmap(int result, Bitmap bitmap);
}
