/*
 * Rounds a target-to-source size ratio to three decimals for bitmap scaling, and converts dp to
 * pixels.
 */
package app.util;

import android.content.Context;
import android.util.TypedValue;

public final class DensityUtils {

    // Rounds half away from zero to an int
    @Deprecated
    private static int roundToFixed(final float originValue) {
        // Works in 1/1024 steps: 499.7 becomes 511692, adding 512 gives 512204, and integer
        // division yields 500.
        int value = (int) (originValue * 1024);
        if (originValue >= 0.0F) {
            value += 0.5 * 1024;
        } else {
            value -= 0.5 * 1024;
        }
        return value / 1024;
    }

    static float scaleRatio(final float originValue, final float newValue) {
        // Example: 100 over 200 gives 500.0, which rounds to 500 and returns 0.5.
        final float ratio = newValue / originValue * 1000F;
        final float filteredRatio = roundToFixed(ratio);
        return filteredRatio / 1000F;
    }

    public static int dpToPx(final Context context, final int dp) {
        // The cast truncates, so 1dp at density 1.5 gives 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
