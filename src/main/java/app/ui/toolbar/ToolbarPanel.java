package app.ui.toolbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dalvozo.library.ViewIds;

/**
 * Base of the annotation editor's tool panels (text, pen and shape toolbars). A panel inflates its
 * layout at the bottom of itself, shows the current tool in the main icon, expands or collapses
 * its choice row and reports the panel action, undo and redo to its listener. toolbarId is the
 * key of the panel's state in AnnotationManager.
 */
public abstract class ToolbarPanel extends FrameLayout implements View.OnClickListener {

    public interface ToolbarListener {
        void onUndo();
        void onRedo();
        void onPanelAction(int toolbarId);
        void onClosed();
    }

    protected int toolbarId = 0;
    protected View layoutView = null;
    protected ImageView mainIconView = null;
    protected ToolbarListener listener = null;
    /**
     * Being true before inflateLayout makes a panel start expanded.
     */
    protected boolean isExpanded = true;

    public ToolbarPanel(Context context) {
        super(context);
    }

    /**
     * Inflates the panel layout once and wires the buttons every panel has: expand, collapse,
     * toggle and the panel action. The bar itself takes the touches that land on it, so they never
     * reach the page being edited below.
     */
    protected void inflateLayout(int layoutId) {
        // The null root means layoutView takes its layout params from the addView below.
        layoutView = inflate(getContext(), layoutId, null);
        layoutView.setClickable(true);
        addView(layoutView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Searched after addView. Without a mainIcon id in the layout, mainIconView stays null.
        mainIconView = (ImageView) findViewById(ViewIds.mainIcon);
        int[] buttonIds = {ViewIds.expandButton, ViewIds.collapseButton, ViewIds.toggleButton, ViewIds.panelActionButton};
        for (int id : buttonIds) {
            View button = findViewById(id);
            // A panel may leave out any of these buttons; missing ones are skipped.
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // Applies the starting state to the new views, as set in isExpanded at this point.
        setExpanded(isExpanded);
    }

    /**
     * Fades the bar in over the given time; 0 shows it at once.
     */
    protected void animateIn(long duration) {
        // Needs inflateLayout first. Alpha restarts at 0 on each call, so a visible bar vanishes
        // and fades back in.
        layoutView.setAlpha(0.0f);
        layoutView.animate().alpha(1.0f).setDuration(duration);
    }

    /**
     * Hiding the panel tells the listener that it was closed.
     */
    protected void setVisibleState(boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
        // onClosed fires on every hide, even when the panel was already gone. Showing reports
        // nothing.
        if (!show && listener != null) {
            listener.onClosed();
        }
    }

    /**
     * The choice row shows only while expanded; the expand and collapse buttons swap with it.
     */
    protected void setExpanded(boolean expanded) {
        isExpanded = expanded;
        // Parts are looked up on every call and may be missing. isExpanded changes even when none
        // of them exist.
        View choicePanel = findViewById(ViewIds.choicePanel);
        if (choicePanel != null) {
            choicePanel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        View expandButton = findViewById(ViewIds.expandButton);
        if (expandButton != null) {
            expandButton.setVisibility(expanded ? View.GONE : View.VISIBLE);
        }
        View collapseButton = findViewById(ViewIds.collapseButton);
        if (collapseButton != null) {
            collapseButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }

    protected void toggleExpanded() {
        setExpanded(!isExpanded);
    }
}
