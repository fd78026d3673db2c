/*
 * Shows a floating button that flips a checked state owned by a ToggleHost, but only when the
 * reader is non-Japanese and wide; otherwise fab stays null and every method does nothing. A click
 * flips the host's state and restyles the button. setVisible fades it in, raised by an offset, or
 * fades it out.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;

import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

public class SpreadToggleController {

    private final ToggleHost host;
    private final Context context;
    /**
     * Null unless the constructor's condition held, which is why each method checks it.
     */
    private FloatingActionButton fab;
    private int offset = 0;

    public SpreadToggleController(View parent, ToggleHost host) {
        this.context = parent.getContext();
        this.host = host;

        ReaderController c = ReaderController.getInstance();
        if (c.isNonJapanese() && c.isWide()) {
            fab = (FloatingActionButton) parent.findViewById(ViewIds.fabSpreadToggle);
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = !SpreadToggleController.this.host.isChecked();
                    SpreadToggleController.this.host.setChecked(checked);
                    updateIcon();
                }
            });

            // Only the checked state is styled here; an unchecked host keeps whatever look the
            // layout gives the button.
            if (host.isChecked()) {
                updateIcon();
            }
        }
    }

    private void fadeOut() {
        if (fab != null) {
            fab.animate().alpha(0);
        }
    }

    private void fadeIn() {
        if (fab != null) {
            // Raises the button by the latest offset; for example, an offset of 120 gives
            // translationY -120.
            fab.animate().translationY(-offset).alpha(1);
        }
    }

    private void updateIcon() {
        if (host.isChecked()) {
            if (fab == null) {
                return;
            }
            fab.setImageResource(DrawableIds.iconChecked);
            fab.setBackgroundTintList(ContextCompat.getColorStateList(context, ColorIds.fabChecked));
        } else {
            if (fab == null) {
                return;
            }
            fab.setImageResource(DrawableIds.iconUnchecked);
            fab.setBackgroundTintList(ContextCompat.getColorStateList(context, ColorIds.fabUnchecked));
        }
    }

    public void setVisible(boolean visible, int offset) {
        // Stored even when hiding, though only a later fade-in applies it.
        this.offset = offset;
        if (visible) {
            fadeIn();
        } else {
            fadeOut();
        }
    }

    /**
     * The host owns the state; the controller keeps no copy and asks isChecked each time.
     */
    public interface ToggleHost {
        boolean isChecked();
        void setChecked(boolean checked);
    }
}
