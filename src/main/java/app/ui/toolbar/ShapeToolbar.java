/*
 * Shows a shape options panel with three mode buttons (0 to 2), six colour choice buttons and undo
 * and redo buttons. Mode and choice are kept in the shared AnnotationManager under toolbarId 3.
 * selectMode and selectChoice each store a value, move the highlight and rebuild the main icon,
 * which updateIcon makes by tinting the mode's drawable with the choice's colour. showPanel stores
 * the listener and runs initViews, which inflates the layout once, restores both values, disables
 * undo and redo and animates the panel in. onClick expands the panel before any mode or choice
 * change and forwards undo, redo and panel actions to the listener.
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

public class ShapeToolbar extends ToolbarPanel {
    /**
     * Found in initViews; the setEnabled methods do nothing while these are still null.
     */
    private ImageButton undoButton = null;
    private ImageButton redoButton = null;

    /**
     * Null until initViews inflates the layout. selectMode and selectChoice use them without
     * checks, so they need initViews to have run.
     */
    private ImageButton mode2Button = null, mode1Button = null, mode0Button = null;
    private ImageButton choice1Button = null, choice2Button = null, choice3Button = null;
    private ImageButton choice4Button = null, choice5Button = null, choice6Button = null;

    public ShapeToolbar(Context context) {
        super(context);
        // State key in AnnotationManager, also passed to onPanelAction.
        toolbarId = 3;
    }

    private void selectMode(int mode) {
        // Written before the highlight and icon update because updateIcon reads the mode back from
        // the manager. Only the button whose number equals mode keeps the selected background;
        // resource 0 removes it from the rest.
        AnnotationManager.getInstance().setStateMode(toolbarId, mode);
        mode2Button.setBackgroundResource((mode==2) ? DrawableIds.selectedBackground : 0);
        mode1Button.setBackgroundResource((mode==1) ? DrawableIds.selectedBackground : 0);
        mode0Button.setBackgroundResource((mode==0) ? DrawableIds.selectedBackground : 0);
        updateIcon();
    }

    private void selectChoice(int choice) {
        AnnotationManager.getInstance().setStateValue(toolbarId, choice);
        choice1Button.setBackgroundResource((choice==1) ? DrawableIds.selectedBackground : 0);
        choice2Button.setBackgroundResource((choice==2) ? DrawableIds.selectedBackground : 0);
        choice3Button.setBackgroundResource((choice==3) ? DrawableIds.selectedBackground : 0);
        choice4Button.setBackgroundResource((choice==4) ? DrawableIds.selectedBackground : 0);
        choice5Button.setBackgroundResource((choice==5) ? DrawableIds.selectedBackground : 0);
        choice6Button.setBackgroundResource((choice==6) ? DrawableIds.selectedBackground : 0);
        updateIcon();
    }

    private void initViews() {
        // Stays 0 unless the layout is inflated in this call, so the short animation is used only
        // on the first show.
        long duration = 0;
        if(layoutView == null) {
            inflateLayout(LayoutIds.shapeToolbar);

            mode2Button = (ImageButton) findViewById(ViewIds.modeButton2);
            mode2Button.setOnClickListener(this);

            mode1Button = (ImageButton) findViewById(ViewIds.modeButton1);
            mode1Button.setOnClickListener(this);

            mode0Button = (ImageButton) findViewById(ViewIds.modeButton0);
            mode0Button.setOnClickListener(this);

            choice1Button = (ImageButton) findViewById(ViewIds.choiceButton1);
            choice1Button.setOnClickListener(this);

            choice2Button = (ImageButton) findViewById(ViewIds.choiceButton2);
            choice2Button.setOnClickListener(this);

            choice3Button = (ImageButton) findViewById(ViewIds.choiceButton3);
            choice3Button.setOnClickListener(this);

            choice4Button = (ImageButton) findViewById(ViewIds.choiceButton4);
            choice4Button.setOnClickListener(this);

            choice5Button = (ImageButton) findViewById(ViewIds.choiceButton5);
            choice5Button.setOnClickListener(this);

            choice6Button = (ImageButton) findViewById(ViewIds.choiceButton6);
            choice6Button.setOnClickListener(this);

            undoButton = (ImageButton) findViewById(ViewIds.undoButton);
            // Tinted at lookup, though further down initViews disables both buttons on every show.
            ColorUtils.tintImageButtonWith(getContext(), undoButton, ColorIds.toolbarButtonTint);
            undoButton.setOnClickListener(this);

            redoButton = (ImageButton) findViewById(ViewIds.redoButton);
            ColorUtils.tintImageButtonWith(getContext(), redoButton, ColorIds.toolbarButtonTint);
            redoButton.setOnClickListener(this);

            duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        // update states
        int mode = AnnotationManager.getInstance().getStateMode(toolbarId);
        // Mode is restored before choice. Each step rebuilds the icon from both stored values, so
        // the icon left after selectChoice reflects the full state.
        selectMode(mode);

        int choice = AnnotationManager.getInstance().getStateIndex(toolbarId);
        selectChoice(choice);

        // Undo and redo start disabled on each show and become enabled only through the public
        // setters below.
        setEnabledUndoButton(false);
        setEnabledRedoButton(false);

        // show views
        animateIn(duration);
    }

    private void updateIcon() {
        int drwid = 0;
        int mode = AnnotationManager.getInstance().getStateMode(toolbarId);
        // Modes 0, 1 and 2 pick modeIcon0..modeIcon2; any other mode leaves drwid at 0.
        if(mode == 0)
            drwid = DrawableIds.modeIcon0;
        else if(mode == 1)
            drwid = DrawableIds.modeIcon1;
        else if(mode == 2)
            drwid = DrawableIds.modeIcon2;

        int clrid = 0;
        int choice = AnnotationManager.getInstance().getStateIndex(toolbarId);
        // Choices 1 to 6 pick shapeColor1..shapeColor6, and others leave clrid at 0. For example,
        // mode 1 with choice 4 gives modeIcon1 tinted with shapeColor4.
        switch(choice) {
            case 1:
                clrid = ColorIds.shapeColor1;
                break;
            case 2:
                clrid = ColorIds.shapeColor2;
                break;
            case 3:
                clrid = ColorIds.shapeColor3;
                break;
            case 4:
                clrid = ColorIds.shapeColor4;
                break;
            case 5:
                clrid = ColorIds.shapeColor5;
                break;
            case 6:
                clrid = ColorIds.shapeColor6;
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
            // Undo and redo are only forwarded; this panel keeps no history of its own.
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
        else if(id == ViewIds.choiceButton1) {
            if(!isExpanded) setExpanded(true);
            selectChoice(1);
        }
        else if(id == ViewIds.choiceButton2) {
            if(!isExpanded) setExpanded(true);
            selectChoice(2);
        }
        else if(id == ViewIds.choiceButton3) {
            if(!isExpanded) setExpanded(true);
            selectChoice(3);
        }
        else if(id == ViewIds.choiceButton4) {
            if(!isExpanded) setExpanded(true);
            selectChoice(4);
        }
        else if(id == ViewIds.choiceButton5) {
            if(!isExpanded) setExpanded(true);
            selectChoice(5);
        }
        else if(id == ViewIds.choiceButton6) {
            if(!isExpanded) setExpanded(true);
            selectChoice(6);
        }
    }

    public void setEnabledRedoButton(boolean enabled) {
        if(redoButton != null) {
            // Enabling reapplies the normal tint. Disabling sets a DST_OUT colour filter whose
            // source alpha 0xCC (204 of 255, 80%) removes that share of the icon's alpha, leaving
            // it at about 20% opacity.
            if(enabled)
                ColorUtils.tintImageButtonWith(getContext(), redoButton, ColorIds.toolbarButtonTint);
            else
                redoButton.setColorFilter(0xCC000000, PorterDuff.Mode.DST_OUT);
            // A disabled button also stops delivering clicks to onClick.
            redoButton.setEnabled(enabled);
        }
    }

    public void setEnabledUndoButton(boolean enabled) {
        // Like the redo setter, this does nothing until initViews has found the button.
        if(undoButton != null) {
            if(enabled)
                ColorUtils.tintImageButtonWith(getContext(), undoButton, ColorIds.toolbarButtonTint);
            else
                undoButton.setColorFilter(0xCC000000, PorterDuff.Mode.DST_OUT);
            undoButton.setEnabled(enabled);
        }
    }
}
