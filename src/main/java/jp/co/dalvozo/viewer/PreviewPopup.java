/*
 * Plays an annotation's media in a full-size MovieView added to the given container. The view
 * fades and scales in before playback and fades out before it is removed. Only one view exists at
 * a time: show dismisses any previous one, and dismissView releases the view and asks the listener
 * to hide. Cancel from the media view calls hide, and its errors go to onPageSelected with the
 * error code.
 */
package jp.co.dalvozo.viewer;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dalvozo.library.ReaderController;
import app.book.AnnotationHandle;
import app.book.MediaModes;

public class PreviewPopup {

    private final Context context;
    private final ViewGroup container;
    private final PreviewListener listener;

    private MovieView pageView;
    /**
     * Bound to the constructing thread's looper; used to defer removal until after the fade-out
     * callback.
     */
    private final Handler uiHandler = new Handler();

    public PreviewPopup(Context context, ViewGroup container, PreviewListener listener) {
        this.pageView = null;
        this.context = context;
        this.container = container;
        this.listener = listener;
    }

    /**
     * Calls onHideRequested even when no view is showing.
     */
    private void dismissView() {
        if (pageView != null) {
            container.removeView(pageView);
            pageView.release();
            pageView = null;
        }
        listener.onHideRequested();
    }

    public void show(int page, MediaModes annotations, final AnnotationHandle annotation) {
        // Every show therefore gives the listener onPageReady and then onHideRequested from
        // dismissView.
        listener.onPageReady();
        dismissView();
        pageView = new MovieView(context);
        pageView.setBackgroundColor(Color.BLACK);
        container.addView(pageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ReaderController prefs = ReaderController.getInstance();
        // The media source is looked up in the reader by the annotation's asset id.
        pageView.open(prefs.getReader().getValue(annotations.getAssetId()),
                annotations.getSourceType(), new AnnotationListener() {

                    @Override
                    public void onCancel() {
                        hide();
                    }

                    @Override
                    public void onSelect(AnnotationHandle selection) {
                    }

                    @Override
                    public void onError(int errorCode) {
                        // The error code is passed as the page argument.
                        listener.onPageSelected(errorCode);
                    }
                });
        // Fade and zoom the view in, then start playback
        final MovieView shownView = pageView;
        // Starts transparent at 75% scale and animates to full over the resource duration.
        pageView.setAlpha(0f);
        pageView.setScaleX(0.75f);
        pageView.setScaleY(0.75f);
        pageView.animate().alpha(1f).scaleX(1.0f).scaleY(1.0f)
                .setDuration(context.getResources().getInteger(jp.co.dalvozo.library.R.integer.animation_duration))
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // A fullscreen annotation asks the listener to hide when the fade-in
                        // starts; a null annotation skips this.
                        if (annotation != null && annotation.isFullscreen()) {
                            listener.onHideRequested();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Plays only if the view this animation belongs to is still the current
                        // one; show() or dismissView() may have replaced it meanwhile.
                        if (pageView == shownView) {
                            shownView.play(annotation);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
    }

    public void hide() {
        // Only a visible view fades out; otherwise nothing happens and the view stays attached.
        if (pageView != null && pageView.getVisibility() == View.VISIBLE) {
            pageView.animate().alpha(0f)
                    .scaleX(0.75f).scaleY(0.75f)
                    .setDuration(context.getResources().getInteger(jp.co.dalvozo.library.R.integer.animation_duration))
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removal is posted, so the view is detached after this animation
                            // callback has returned.
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    dismissView();
                                }

                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
        }
    }

    /**
     * Stays true through the fade-out until dismissView runs.
     */
    public boolean isShowing() {
        return pageView != null;
    }

    /**
     * Stops playback but leaves the view attached.
     */
    public void stopLoading() {
        if (pageView != null) {
            pageView.stop();
        }
    }

    public interface PreviewListener {
        void onPageSelected(int page);

        void onPageReady();

        void onHideRequested();
    }

}
