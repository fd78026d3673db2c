package app.image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

/**
 * A base {@link ImageTarget} that keeps the {@link Request} set with
 * {@link ImageTarget#setRequest(Request)} and leaves the lifecycle and load callbacks empty.
 */
@Deprecated
public abstract class BaseTarget<Z> implements ImageTarget<Z> {
    /**
     * The only state this class keeps; the lifecycle and load callbacks below are empty, so
     * subclasses override just the ones they need.
     */
    private Request request;

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void onLoadFailed( Drawable errorDrawable) {
    }

    @Override
    public void onLoadStarted(Drawable placeholderDrawable) {
    }

    @Override
    public void onLoadCleared(Drawable placeholderDrawable) {
    }
}
