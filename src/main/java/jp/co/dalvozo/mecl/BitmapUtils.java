package jp.co.dalvozo.mecl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers for SheetDrawUtils. Running out of memory gives null, so the callers can try
 * again with a larger sample size.
 */
class BitmapUtils {

    static Bitmap createScaledBitmap( Bitmap bitmap, int width, int height ) {
        try {
            return Bitmap.createScaledBitmap( bitmap, width, height, true );
        }
        catch ( OutOfMemoryError e ) {
            return null;
        }
    }

    static Bitmap decodeByteArray( byte[] data, int offset, int length, BitmapFactory.Options options ) {
        try {
            return BitmapFactory.decodeByteArray( data, offset, length, options );
        }
        catch ( OutOfMemoryError e ) {
            return null;
        }
    }

    /**
     * The largest power of two that keeps the decoded image at least as large as the target on
     * both axes: a 2000x1000 image for a 400x400 area gives 2.
     */
    static int getBitmapSampleSize( int width, int height, int targetWidth, int targetHeight ) {
        int sampleSize = 1;
        // With a zero or negative target there is nothing to fit, so the image decodes at full
        // size.
        if ( targetWidth > 0 && targetHeight > 0 ) {
            // Doubling stops before either axis would fall under its target: for 2000x1000 into
            // 400x400, 1000/4 = 250 < 400, so the result stays 2.
            while ( width / ( sampleSize * 2 ) >= targetWidth && height / ( sampleSize * 2 ) >= targetHeight ) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * True when less than a quarter of the heap the process may use is still free.
     */
    static boolean isLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free; what is still free is max minus used, which counts the
        // room the heap may yet grow into.
        long free = runtime.maxMemory() - ( runtime.totalMemory() - runtime.freeMemory() );
        return free < runtime.maxMemory() / 4;
    }
}
