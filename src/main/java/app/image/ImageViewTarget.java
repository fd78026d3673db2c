package app.image;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class ImageViewTarget<Z> extends ViewTarget<ImageView, Z> implements Transition.ViewAdapter {

    private Animatable animatable;

    public ImageViewTarget( ImageView view) {
        super(view);
    }

    /**
     * Keeps an Animatable result so onStart and onStop can control it; any other resource,
     * including null, drops the reference without stopping it.
     */
    private void updateAnimatable( Z resource) {
        if (resource instanceof Animatable) {
            animatable = (Animatable) resource;
            animatable.start();
        } else {
            animatable = null;
        }
    }

    private void setResourceInternal( Z resource) {
        setResource(resource);
        updateAnimatable(resource);
    }

    @Override
    public Drawable getCurrentDrawable() {
        return view.getDrawable();
    }

    /**
     * Sets the given {@link Drawable} on the view using {@link ImageView#setImageDrawable(Drawable)}.
     * <p/>
     * <p> Override this method to customize how the drawables are placed in the view. </p>
     *
     * @param drawable the {@link Drawable} to place in the view.
     */
    public void setDrawable( Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    /**
     * Sets the result obtained from the load on the view.
     *
     * @param resource A resource obtained from the load.
     */
    protected abstract void setResource(Z resource);

    @Override
    public void onLoadStarted(Drawable placeholderDrawable) {
        super.onLoadStarted(placeholderDrawable);
        // Stopped here because setResourceInternal(null) only drops the reference, which would
        // leave the old animation running.
        if (animatable != null) {
            animatable.stop();
        }
        // Clears before setting the placeholder; in the other order, setResource(null) would wipe
        // the placeholder.
        setResourceInternal(null);
        setDrawable(placeholderDrawable);
    }

    @Override
    public void onLoadFailed( Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        setResourceInternal(null);
        setDrawable(errorDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholderDrawable) {
        super.onLoadCleared(placeholderDrawable);
        setResourceInternal(null);
        setDrawable(placeholderDrawable);
    }

    @Override
    public void onResourceReady(Z resource,  Transition<? super Z> glideAnimation) {
        // With no transition, or when the transition declines, the resource is set directly;
        // otherwise the transition has placed it, so only the animation state is updated.
        if (glideAnimation == null || !glideAnimation.transition(resource, this)) {
            setResourceInternal(resource);
        } else {
            updateAnimatable(resource);
        }
    }

    @Override
    public void onStart() {
        if (animatable != null) {
            animatable.start();
        }
    }

    @Override
    public void onStop() {
        if (animatable != null) {
            animatable.stop();
        }
    }
}
