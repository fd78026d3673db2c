/*
 * Puts loaded Drawables into an ImageView and relies on ImageViewTarget for the load callbacks.
 */
package app.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A target for loading drawables into Views.
 */
public class DrawableTarget extends ImageViewTarget<Drawable> {

    public DrawableTarget( ImageView view) {
        super(view);
    }

    /**
     * Also receives null when a load starts, fails or is cleared.
     */
    @Override
    protected void setResource( Drawable resource) {
        view.setImageDrawable(resource);
    }
}
