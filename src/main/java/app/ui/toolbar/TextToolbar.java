/*
 * Shows a text options panel with three mode buttons (0 to 2), three colour choice buttons and
 * undo and redo buttons. Mode and choice are kept in the shared AnnotationManager under toolbarId
 * 1. Selecting either one stores it, moves the highlight and rebuilds the main icon as the mode's
 * drawable tinted with the choice's colour. Choices are numbered 11, 12 and 13 rather than from 1.
 * showPanel stores the listener and runs initViews, which inflates once, restores the saved state,
 * disables undo and redo and animates the panel in; onClick expands the panel before each mode or
 * choice change.
 */
package app.ui.toolbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import app.annotation.AnnotationManager;
import app.util2.ColorUtils;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;

public class TextToolbar extends ToolbarPanel {
    private ImageButton undoButton = null;
    private ImageButton redoButton = null;

    private ImageButton mode2Button = null, mode1Button = null, mode0Button = null;
    /**
     * Their choice numbers are 11 to 13, so a stored value outside that range highlights none of
     * them.
     */
    private ImageButton choice11Button = null, choice12Button = null, choice13Button = null;

    public TextToolbar(Context context) {
        super(context);
        // State key in AnnotationManager, also passed to onPanelAction.
        toolbarId = 1;
    }

    private void selectMode(int mode) {
        // Stored first because updateIcon reads the mode back from the manager rather than taking
        // it as an argument.
        AnnotationManager.getInstance().setStateMode(toolbarId, mode);
        mode2Button.setBackgroundResource((mode==2) ? DrawableIds.selectedBackground : 0);
        mode1Button.setBackgroundResource((mode==1) ? DrawableIds.selectedBackground : 0);
        mode0Button.setBackgroundResource((mode==0) ? DrawableIds.selectedBackground : 0);
        updateIcon();
    }

    private void selectChoice(int choice) {
        AnnotationManager.getInstance().setStateValue(toolbarId, choice);
        // Compared against 11, 12 and 13, so a choice such as 1 clears the background of every
        // button.
        choice11Button.setBackgroundResource((choice==11) ? DrawableIds.selectedBackground : 0);
        choice12Button.setBackgroundResource((choice==12) ? DrawableIds.selectedBackground : 0);
        choice13Button.setBackgroundResource((choice==13) ? DrawableIds.selectedBackground : 0);
        updateIcon();
    }

    private void initViews() {
        // Stays 0 unless the layout is inflated in this call, so only the first show gets the
        // short animation.
        long duration = 0;
        if(layoutView == null) {
            inflateLayout(LayoutIds.textToolbar);

            mode2Button = (ImageButton) findViewById(ViewIds.modeButton2);
            mode2Button.setOnClickListener(this);

            mode1Button = (ImageButton) findViewById(ViewIds.modeButton1);
            mode1Button.setOnClickListener(this);

            mode0Button = (ImageButton) findViewById(ViewIds.modeButton0);
            mode0Button.setOnClickListener(this);

            choice11Button = (ImageButton) findViewById(ViewIds.choiceButton11);
            choice11Button.setOnClickListener(this);

            choice12Button = (ImageButton) findViewById(ViewIds.choiceButton12);
            choice12Button.setOnClickListener(this);

            choice13Button = (ImageButton) findViewById(ViewIds.choiceButton13);
            choice13Button.setOnClickListener(this);

            // Toolset specific
            undoButton = (ImageButton) findViewById(ViewIds.undoButton);
            ColorUtils.tintImageButtonWith(getContext(), undoButton, ColorIds.toolbarButtonTint);
            undoButton.setOnClickListener(this);

            redoButton = (ImageButton) findViewById(ViewIds.redoButton);
            ColorUtils.tintImageButtonWith(getContext(), redoButton, ColorIds.toolbarButtonTint);
            redoButton.setOnClickListener(this);

            duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        // update states
        int mode = AnnotationManager.getInstance().getStateMode(toolbarId);
        // Mode is restored before choice; the second icon rebuild is the one that remains, and it
        // uses both stored values.
        selectMode(mode);

        int choice = AnnotationManager.getInstance().getStateIndex(toolbarId);
        selectChoice(choice);

        // Toolset specific
        setEnabledUndoButton(false);
        // Both start disabled on each show, even when history exists, until the public setters
        // enable them.
        setEnabledRedoButton(false);

        // show views
        animateIn(duration);
    }

    private void updateIcon() {
        int drwid = 0;
        int mode = AnnotationManager.getInstance().getStateMode(toolbarId);
        if(mode == 0)
            drwid = DrawableIds.modeIcon0;
        else if(mode == 1)
            drwid = DrawableIds.modeIcon1;
        else if(mode == 2)
            drwid = DrawableIds.modeIcon2;

        int clrid = 0;
        int choice = AnnotationManager.getInstance().getStateIndex(toolbarId);
        // Only 11, 12 and 13 map to textColor1..textColor3, and any other choice leaves clrid at
        // 0. For example, choice 12 with mode 0 yields modeIcon0 tinted with textColor2.
        switch(choice) {
            case 11:
                clrid = ColorIds.textColor1;
                break;
            case 12:
                clrid = ColorIds.textColor2;
                break;
            case 13:
                clrid = ColorIds.textColor3;
                break;
        }

        Drawable drw = ColorUtils.tintDrawable(getContext(), drwid, clrid);
        mainIconView.setImageDrawable(drw);
    }

    // - public
    public void showPanel(boolean show, ToolbarListener listener) {
        // Set before initViews; onClick reads it for undo, redo and the panel action.
        this.listener = listener;

        initViews();

        super.setVisibleState(show);
    }

    // - from View.OnClickListener
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == ViewIds.expandButton) {
            if(!isExpanded) setExpanded(true);
        }
        else if(id == ViewIds.collapseButton) {
            if(isExpanded) setExpanded(false);
        }
        else if(id == ViewIds.toggleButton) {
            toggleExpanded();
        }
        else if(id == ViewIds.panelActionButton) {
            if(listener != null) listener.onPanelAction(toolbarId);
        }
        else if(id == ViewIds.undoButton) {
            if(listener != null) listener.onUndo();
        }
        else if(id == ViewIds.redoButton) {
            if(listener != null) listener.onRedo();
        }
        else if(id == ViewIds.modeButton2) {
            // Picking a mode or colour first expands a collapsed panel, then applies the
            // selection.
            if(!isExpanded) setExpanded(true);
            selectMode(2);
        }
        else if(id == ViewIds.modeButton1) {
            if(!isExpanded) setExpanded(true);
            selectMode(1);
        }
        else if(id == ViewIds.modeButton0) {
            if(!isExpanded) setExpanded(true);
            selectMode(0);
        }
        else if(id == ViewIds.choiceButton11) {
            if(!isExpanded) setExpanded(true);
            selectChoice(11);
        }
        else if(id == ViewIds.choiceButton12) {
            if(!isExpanded) setExpanded(true);
            selectChoice(12);
        }
        else if(id == ViewIds.choiceButton13) {
            if(!isExpanded) setExpanded(true);
            selectChoice(13);
        }
    }

    public void setEnabledRedoButton(boolean enabled) {
        if(redoButton != null) {
            // Enabling reapplies the normal tint. Disabling uses DST_OUT with source alpha 0xCC
            // (204 of 255), which keeps about 20% of the icon's opacity, and setEnabled stops
            // clicks.
            if(enabled)
                ColorUtils.tintImageButtonWith(getContext(), redoButton, ColorIds.toolbarButtonTint);
            else
                redoButton.setColorFilter(0xCC000000, PorterDuff.Mode.DST_OUT);
            redoButton.setEnabled(enabled);
        }
    }

    public void setEnabledUndoButton(boolean enabled) {
        // Does nothing until initViews has looked up the button, so it may be called before the
        // panel is first shown.
        if(undoButton != null) {
            if(enabled)
                ColorUtils.tintImageButtonWith(getContext(), undoButton, ColorIds.toolbarButtonTint);
            else
                undoButton.setColorFilter(0xCC000000, PorterDuff.Mode.DST_OUT);
            undoButton.setEnabled(enabled);
        }
    }
}
