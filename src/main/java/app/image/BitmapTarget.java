package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A target for loading bitmaps into an {@link ImageView}.
 */
public class BitmapTarget extends ImageViewTarget<Bitmap> {

    public BitmapTarget( ImageView view) {
        super(view);
    }

    /**
     * The base class also calls this with null when a load starts, fails or is cleared.
     */
    @Override
    protected void setResource( Bitmap resource) {
        view.setImageBitmap(resource);
    }
}
