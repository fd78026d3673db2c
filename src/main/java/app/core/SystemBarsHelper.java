package app.core;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * The viewer's status and navigation bars: the page may be laid out behind them, and they are
 * hidden (immersive) while the reader's toolbar is hidden. Needs API 19 for the immersive flags.
 */
public class SystemBarsHelper {
    private View rootView = null;
    private View decorView = null;
    private boolean drawBehind = true;
    private boolean hidden = false;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public void setup(View root) {
        rootView = root;
    }

    /**
     * With drawBehind the content runs under the bars; with hide the bars are gone until the user
     * swipes them back.
     */
    public void apply(View decor, boolean drawBehind, boolean hide) {
        decorView = decor;
        this.drawBehind = drawBehind;
        hidden = hide;

        // LAYOUT_STABLE keeps the content insets fixed while the bars show and hide, so the page
        // does not jump.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (drawBehind) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        // The immersive flags need API 19; below it only the layout flags are set and the bars
        // stay visible.
        if (hide && isSupported()) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * False until the root view is attached and the display reports a cutout (API 28).
     */
    public boolean hasCutout() {
        // getRootWindowInsets is null before the view is attached, and the cutout API exists only
        // from API 28.
        if (rootView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = rootView.getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * The system shows the bars again when the window loses focus, so the state is applied again.
     */
    public void onFocus() {
        // Does nothing until apply has run once, since there is no decor view yet; show and hide
        // behave the same.
        if (decorView != null) {
            apply(decorView, drawBehind, hidden);
        }
    }

    public void show() {
        if (decorView != null) {
            apply(decorView, drawBehind, false);
        }
    }

    public void hide() {
        if (decorView != null) {
            apply(decorView, drawBehind, true);
        }
    }
}
