package jp.co.dalvozo.viewer.floatwindows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.book.MediaModes;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.TestBook;
import jp.co.dalvozo.mecl.AnchorInfo;

/**
 * A float window as MrswActivityMain's FloatWindowController opens it for a popup link: it shows
 * the link's content inside its frame, keeps the frame inside the viewer when dragged, reports a
 * tap outside, and lets go of its content on release.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static class Listener implements BaseFloatWindow.FloatWindowListener {
        final List<String> calls = new ArrayList<>();
        @Override public void onShown() { calls.add("shown"); }
        @Override public void onTap() { calls.add("tap"); }
        @Override public void onPageChanged(int page) { }
        @Override public void onClosed() { }
        @Override public void onTextChanged(String text) { }
        @Override public void onItemSelected(int index, String value) { }
        @Override public void onPositionSelected(int position) { }
        @Override public boolean onLinkRequested(String link, ArrayList<String> candidates) { return false; }
        @Override public void onAnchorSelected(AnchorInfo anchor) { }
    }

    @Test public void linkWindowShowsItsContentInsideTheViewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
        ReaderController.create(context, TestBook.viewerData(base), TestBook.content(base));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout overlay = new FrameLayout(activity);
        activity.setContentView(overlay);
        // The overlay must be laid out first, since screen takes its size from it.
        ShadowLooper.idleMainLooper();
        Rect screen = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());

        MediaModes link = new MediaModes();
        link.setType(1);
        link.setAssetId("web");
        link.setRegionId("g1");
        // These are the same g1 region and asset the test book uses, (10,100)-(110,120).
        link.setRegionRect(new Rect(10, 100, 110, 120));
        Listener listener = new Listener();
        FloatLinkView window = new FloatLinkView(activity);
        // The initial frame covers the middle half of the width and runs from a quarter to a half
        // of the height. For example, on a 320×470 screen it is (80,117)-(240,235).
        window.setupWindow(link, 3, new Rect(screen.width() / 4, screen.height() / 4, screen.width() * 3 / 4, screen.height() / 2), screen, false, 0, listener);
        // -1 is MATCH_PARENT both ways, so the window spans the overlay and receives touches
        // outside its frame.
        overlay.addView(window, new FrameLayout.LayoutParams(-1, -1));
        ShadowLooper.idleMainLooper();

        // the window appears with the asset's address loaded in its frame
        assertEquals(View.VISIBLE, window.getVisibility());
        assertTrue(listener.calls.contains("shown"));
        WebView web = (WebView) window.containerLayout.getChildAt(0);
        assertEquals("http://localhost/map.html", Shadows.shadowOf(web).getLastLoadedUrl());

        // dragged far off to the right, the frame stays inside the viewer
        int windowWidth = window.currentRect.width();
        // A move of twice the screen width must be clamped. The kept width shows the frame is
        // shifted, not shrunk.
        window.moveBy(screen.width() * 2, 0);
        assertTrue(window.currentRect.right <= screen.right);
        assertEquals(windowWidth, window.currentRect.width());

        // a touch outside the frame is reported as a tap
        long now = SystemClock.uptimeMillis();
        // (2, height - 2) is the bottom-left corner. It lies outside the frame both before the
        // move, which starts at width/4, and after it, when the frame sits at the right edge.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, screen.height() - 2, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
        assertTrue(listener.calls.contains("tap"));

        window.release();
        // release must drop the web view from the container.
        assertEquals(0, window.containerLayout.getChildCount());
    }
}
