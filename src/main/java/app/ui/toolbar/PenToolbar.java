/*
 * Shows a pen options panel with six choice buttons, one of which is highlighted as the current
 * selection. The selection is kept in the shared AnnotationManager under toolbarId 2. selectChoice
 * writes it and repaints the button backgrounds, and updateIcon reads it back to pick the main
 * icon. showPanel stores the listener, runs initViews, and then hands visibility to the base
 * panel; initViews inflates the layout on first use and restores the saved selection. onClick
 * routes the expand, collapse, toggle and action buttons and the six choice buttons.
 */
package app.ui.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import app.annotation.AnnotationManager;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;

public class PenToolbar extends ToolbarPanel {

    /**
     * Looked up once in initViews and null until the layout has been inflated, so selectChoice
     * must not run before initViews.
     */
    private ImageButton choice1Button = null, choice2Button = null, choice3Button = null;
    private ImageButton choice4Button = null, choice5Button = null, choice6Button = null;

    public PenToolbar(Context context) {
        super(context);
        // Key under which this panel's state is stored in AnnotationManager; it is also passed to
        // onPanelAction.
        toolbarId = 2;
    }

    private void selectChoice(int choice) {
        // The choice is stored first because updateIcon reads state back from the manager, not
        // from this argument. A button gets the selected background only when its number matches,
        // and resource 0 clears the others, so at most one stays highlighted; a value outside 1..6
        // highlights none.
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
        // Stays 0 when the layout already exists, so only the first show animates with the system
        // short animation time; later shows appear at once.
        long duration = 0;
        if(layoutView == null) {
            inflateLayout(LayoutIds.penToolbar);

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

            duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        // update states
        int choice = AnnotationManager.getInstance().getStateIndex(toolbarId);
        // Restores the highlight and icon from the saved state on every show, not only right after
        // inflation.
        selectChoice(choice);

        // show views
        animateIn(duration);
    }

    private void updateIcon() {
        Drawable drw = null;
        int choice = AnnotationManager.getInstance().getStateIndex(toolbarId);
        // Choices 1 to 6 map to penIcon1..penIcon6. Any other value leaves drw null, and
        // setImageDrawable(null) clears the main icon.
        switch(choice) {
            case 1:
                drw = ContextCompat.getDrawable(getContext(), DrawableIds.penIcon1);
                break;
            case 2:
                drw = ContextCompat.getDrawable(getContext(), DrawableIds.penIcon2);
                break;
            case 3:
                drw = ContextCompat.getDrawable(getContext(), DrawableIds.penIcon3);
                break;
            case 4:
                drw = ContextCompat.getDrawable(getContext(), DrawableIds.penIcon4);
                break;
            case 5:
                drw = ContextCompat.getDrawable(getContext(), DrawableIds.penIcon5);
                break;
            case 6:
                drw = ContextCompat.getDrawable(getContext(), DrawableIds.penIcon6);
                break;
        }

        mainIconView.setImageDrawable(drw);
    }

    // - public
    public void showPanel(boolean show, ToolbarListener listener) {
        // Stored before initViews so that onClick reports panel actions to the newest listener;
        // initViews runs whether show is true or false.
        this.listener = listener;

        initViews();

        super.setVisibleState(show);
    }

    // - from View.OnClickListener
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == ViewIds.expandButton) {
            // The isExpanded checks skip setExpanded when the panel is already in the requested
            // state.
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
        else if(id == ViewIds.choiceButton1) {
            // Choice buttons here change only the selection and leave the expanded state as it is.
            selectChoice(1);
        }
        else if(id == ViewIds.choiceButton2) {
            selectChoice(2);
        }
        else if(id == ViewIds.choiceButton3) {
            selectChoice(3);
        }
        else if(id == ViewIds.choiceButton4) {
            selectChoice(4);
        }
        else if(id == ViewIds.choiceButton5) {
            selectChoice(5);
        }
        else if(id == ViewIds.choiceButton6) {
            selectChoice(6);
        }
    }
}
