/*
 * Builds one row of three plain views of equal width, pinned to the bottom at a fixed height, and
 * sends each view's click to one listener callback chosen by its position in the row.
 */
package app.ui.bar;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DimenIds;

/**
 * The page-turn tap areas along the bottom of the page: previous, centre and next, from left to
 * right. show() draws the areas and hide() leaves them undrawn but still tappable; an inactive bar
 * lets every touch through to the page below.
 */
public class BottomBar extends FrameLayout {

    public interface BottomBarListener {
        void onPrevious();
        void onCenterTap();
        void onNext();
    }

    /**
     * Kept so that setActive, show and hide can reach every area. Index 0 is the left area and 2
     * the right.
     */
    private final View[] areas = new View[3];

    public BottomBar(Context context, final BottomBarListener listener) {
        super(context);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row takes its height from the bottom bar dimension. Gravity.BOTTOM keeps it at the
        // foot of this FrameLayout when the layout is taller.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(DimenIds.bottomBarHeight), Gravity.BOTTOM));

        for (int i = 0; i < areas.length; i++) {
            // The listener captures a final copy of the loop index. Any index other than 0 or 1,
            // here only 2, falls through to onNext.
            final int index = i;
            View area = new View(context);
            area.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (index == 0) {
                        listener.onPrevious();
                    } else if (index == 1) {
                        listener.onCenterTap();
                    } else {
                        listener.onNext();
                    }
                }
            });
            // A width of 0 with weight 1 shares the row evenly, so on a 900 px wide row each area
            // gets 300 px.
            row.addView(area, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            areas[i] = area;
        }
    }

    /**
     * setOnClickListener in the constructor made every area clickable, so only a later call with
     * false makes the areas stop taking clicks.
     */
    public void setActive(boolean active) {
        for (View area : areas) {
            area.setClickable(active);
        }
    }

    public void show() {
        for (View area : areas) {
            // The colour is looked up again on each call, so it follows the current context's
            // resources.
            area.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.bottomBarArea));
        }
    }

    public void hide() {
        for (View area : areas) {
            area.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
