package app.image;

import android.graphics.drawable.Drawable;

import app.lifecycle.LifecycleListener;
import app.request.Request;
import app.transition.ImageTransition;

/**
 * ImageTarget receives the resources loaded by a {@link Request} together with the callbacks
 * of the load.
 */
public interface ImageTarget<R> extends LifecycleListener {

    /**
     * The transition may be null; ImageViewTarget then sets the resource directly.
     */
    void onResourceReady(R resource,  ImageTransition<? super R> glideAnimation);

    /**
     * ImageViewTarget clears its resource here and shows the placeholder.
     */
    void onLoadCleared(Drawable placeholder);

    /**
     * ImageViewTarget stops any running animation here before showing the placeholder.
     */
    void onLoadStarted(Drawable placeholder);

    /**
     * ImageViewTarget shows errorDrawable in place of the previous resource.
     */
    void onLoadFailed(Drawable errorDrawable);

    /**
     * Retrieves the {@link app.request.Request} object currently associated with this target.
     */
    Request getRequest();

    /**
     * Sets the {@link app.request.Request} object for use in future calls to {@link #getRequest()}.
     *
     * @param request The request.
     */
    void setRequest(Request request);

    /**
     * Asks the target for the size to load at; the size is passed back through
     * {@link SizeCallback#onSizeReady(int, int)}.
     */
    void getSize(SizeCallback cb);

    /**
     * Removes the given {@link SizeCallback} from the set of callbacks waiting for their size to be
     * determined.
     *
     * @param cb The callback to remove.
     */
    void removeCallback(SizeCallback cb);
}
