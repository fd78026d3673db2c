/*
 * Tints drawables with a color resource in SRC_IN mode, which keeps the drawable's alpha shape and
 * replaces its color.
 */
package app.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class DrawableUtils {

    public static Drawable tintDrawable(Context context, int drawableId, int colorResId) {
        // mutate gives this drawable its own state, so the filter does not reach other drawables
        // from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        drawable.setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static void setTint(Context context, Drawable drawable, int colorId) {
        // Without mutate, the filter goes onto the state of the given instance.
        drawable.setColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN);
    }
}
