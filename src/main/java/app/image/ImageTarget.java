package app.image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

/**
 * ImageTarget receives the resources loaded by a {@link Request} together with the callbacks
 * of the load.
 */
public interface ImageTarget<R> extends LifecycleListener {

    /**
     * The transition may be null; ImageViewTarget then sets the resource directly.
     */
    void onResourceReady(R resource,  Transition<? super R> glideAnimation);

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
     * Retrieves the {@link Request} object currently associated with this target.
     */
    Request getRequest();

    /**
     * Sets the {@link Request} object for use in future calls to {@link #getRequest()}.
     *
     * @param request The request.
     */
    void setRequest(Request request);

    /**
     * Asks the target for the size to load at; the size is passed back through
     * {@link SizeReadyCallback#onSizeReady(int, int)}.
     */
    void getSize(SizeReadyCallback cb);

    /**
     * Removes the given {@link SizeReadyCallback} from the set of callbacks waiting for their size to be
     * determined.
     *
     * @param cb The callback to remove.
     */
    void removeCallback(SizeReadyCallback cb);
}
