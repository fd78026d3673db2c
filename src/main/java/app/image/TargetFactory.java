package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ViewTarget;

/**
 * Stateless; each call builds a new target.
 */
public class TargetFactory {
	
    /**
     * Returns a new {@link ViewTarget} for the given {@link ImageView} and resource class.
     *
     * @param view         The view to use.
     * @param transcodeClass The type of resource the target will receive.
     * @param <Z>            The type of resource the target will receive.
     */
    @SuppressWarnings("unchecked")
	public <Z> ViewTarget<ImageView, Z> createTarget( ImageView view, Class<Z> transcodeClass) {
        // Bitmap is matched exactly, and any Drawable subtype maps to DrawableTarget; every other
        // class throws.
        if (Bitmap.class.equals(transcodeClass)) {
            return (ViewTarget<ImageView, Z>) new BitmapTarget(view);
        } else if (Drawable.class.isAssignableFrom(transcodeClass)) {
            return (ViewTarget<ImageView, Z>) new DrawableTarget(view);
        } else {
            throw new IllegalArgumentException("Unhandled class: " + transcodeClass
                    + ", try .as*(Class).transcode(ResourceTranscoder)");
        }
    }
}
