package app.ui.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of the viewer's bottom control panels (sound player and speech panel). The subclass
 * inflates rootView; this class shows and hides it and tells the host activity, when it is a
 * PanelListener, which panel type came up (0 sound, 1 speech) and when a panel opened, changed
 * height or closed.
 */
public abstract class BaseControlPanel extends FrameLayout implements View.OnClickListener {

    public interface PanelListener {
        void onPanelOpened();
        void onPanelClosed();
        void onPanelModeChanged(int mode);
    }

    protected View rootView = null;
    protected int panelType = 0;
    /** While locked the panel keeps its layout (the sound panel's speed row does not toggle). */
    protected boolean locked = false;
    /** The host activity, told about the panel's state; null when the host is not a listener. */
    protected PanelListener exLink = null;

    /** Panel parts take every touch, so taps on them never reach the page below. */
    protected final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every event, so a view using this listener gets no click
            // callbacks of its own.
            return true;
        }
    };

    /** When a part of the panel has slid in or out, the panel's height has changed. */
    protected final Animator.AnimatorListener animationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (exLink != null) {
                // Reports onPanelOpened again so the host sees the panel's new height.
                exLink.onPanelOpened();
            }
        }
    };

    public BaseControlPanel(Context context) {
        super(context);
        if (context instanceof PanelListener) {
            // Only the context given here is checked. A context that is not the host activity
            // leaves exLink null.
            exLink = (PanelListener) context;
        }
    }

    /**
     * Shows the panel; from a layout pass it appears at once, otherwise it fades in.
     */
    protected void activate(boolean fromLayout) {
        setVisibility(View.VISIBLE);
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
            if (fromLayout) {
                rootView.setAlpha(1.0f);
            } else {
                // Clears any listener left on this view's shared animator, so this fade reports
                // nothing when it ends. The fade starts from the current alpha, which is 0 after
                // hide.
                rootView.animate().alpha(1.0f).setListener(null);
            }
        }
        if (exLink != null) {
            // The host hears the panel type before onPanelOpened.
            exLink.onPanelModeChanged(panelType);
            exLink.onPanelOpened();
        }
    }

    public void showPanel() {
        activate(false);
    }

    /**
     * Same as showPanel, so the host is told again that the panel opened.
     */
    public void refresh() {
        activate(false);
    }

    public void hide() {
        if (rootView != null) {
            // Cancel first, so a running fade-in cannot raise the alpha after it is set to 0.
            rootView.animate().cancel();
            rootView.setAlpha(0.0f);
            rootView.setVisibility(View.INVISIBLE);
        }
        setVisibility(View.GONE);
        if (exLink != null) {
            exLink.onPanelClosed();
        }
    }

    public void dismiss() {
        hide();
    }
}
