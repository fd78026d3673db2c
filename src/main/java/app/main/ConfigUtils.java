package app.main;

import android.content.res.Configuration;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;

/**
 * Layout helpers shared by the shelf, detail and search screens: the grid column count, the cover
 * size and the expandable description panel.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * Columns of the issue grids: 3 in portrait, 5 in landscape.
     */
    public static int getColumnCount(Configuration config) {
        // Any orientation other than landscape, including undefined, gets 3 columns.
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 5 : 3;
    }

    /**
     * The same count for a screen of the given width and height (any one unit): 5 when it is wider
     * than high, otherwise 3.
     */
    public static int columnCountForSize(int width, int height) {
        // A square screen counts as portrait and gets 3.
        return (width > height) ? 5 : 3;
    }

    /**
     * Sizes the cover of a detail panel from the screen: half of the shorter side wide and 43/30 of
     * that high, the ratio of the covers.
     */
    public static void resizeCover(int screenWidth, int screenHeight, View cover) {
        int width = Math.min(screenWidth, screenHeight) / 2;
        ViewGroup.LayoutParams params = cover.getLayoutParams();
        params.width = width;
        // Multiplying before dividing keeps precision. For a 1080 x 1920 screen the width is 540
        // and the height is 540 * 43 / 30 = 774 (integer division).
        params.height = width * 43 / 30;
        cover.setLayoutParams(params);
    }

    /**
     * Opens or closes the panel as asked; the button then toggles it.
     */
    public static void setupExpandable(final ExtendedExpandableLayout layout, AppCompatButton button, boolean expanded) {
        if (expanded) {
            layout.expand();
        } else {
            layout.collapse();
        }
        // Replaces any earlier click listener on the button, so calling this again does not stack
        // toggles.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.toggle();
            }
        });
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }
}
