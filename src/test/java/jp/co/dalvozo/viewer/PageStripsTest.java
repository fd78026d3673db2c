/*
 * Checks PageScrollView (horizontal) and PageFlowView (vertical) over the TestBook fixture with
 * native graphics, so drawing yields real pixels that can be compared with the page colours. Host
 * implements ViewerController: it records selections, load errors and link taps in calls, and
 * turns pages by calling back into the strip held in viewer. That field must be set right after
 * the strip is built. setUp starts a reader session. show attaches a strip and finds a PageView by
 * index, settle waits until that page has its bitmap and items, and centerPixel draws the
 * container and reads its middle. One test swipes from 80% to 10% of the width and expects page 1;
 * the other taps the centre of link region g1 and expects a "link 0 web" call.
 */
package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.book.AnnotationHandle;
import app.book.MediaModes;
import app.callback.PageCallback;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.TestBook;

/**
 * The two page strips of MrswActivityMain (PageScrollView horizontal, PageFlowView vertical) over
 * a book in a folder: they measure, lay out and draw the page image loaded through
 * ReaderController.loadContent, a swipe turns the page, and a tap on a link region reaches the
 * ViewerController the way MrswActivityMain's listener receives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageStripsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private FrameLayout container;

    /** Answers the strip's callbacks as MrswActivityMain's viewerListener does. */
    static class Host implements ViewerController {
        /**
         * Must be assigned before the strip calls back; snapToCenter, dragBy and the page-turn
         * methods would throw NullPointerException while it is null.
         */
        ViewerControl viewer;
        /**
         * Strings such as "selected 1", "error <code>" and "link <page> <assetId>", in the order
         * the strip called.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void showLoadError(int errorCode) { calls.add("error " + errorCode); }
        /**
         * Snapping is reported as needed only while the strip is animating.
         */
        @Override public boolean snapToCenter() { return viewer.isAnimating(); }
        @Override public void release() { }
        @Override public void stopCurrentPage() { }
        @Override public void markSearchResult(int count, String key) { }
        @Override public void showMovieError(int error) { }
        @Override public boolean clearHighlight() { return true; }
        /**
         * A drag is forwarded to the strip as zoomAt on the same page.
         */
        @Override public void dragBy(int page, float dx, float dy) { viewer.zoomAt(page, dx, dy); }
        @Override public boolean findText(int page, String key) { return true; }
        @Override public boolean flingBy(int page, float vx, float vy) { return true; }
        @Override public boolean handleScroll(float dx, float dy) { return true; }
        /**
         * Records the page index and the item's asset id, and claims the tap as handled.
         */
        @Override public boolean renderPage(int page, MediaModes item, Rect bounds, AnnotationHandle handle) {
            calls.add("link " + page + " " + item.getAssetId());
            return true;
        }
        @Override public boolean goToNextPage(int page) {
            // The target index is clamped to the last item: with 3 items on index 2, min(3, 2)
            // keeps it at 2.
            viewer.applyViewOptions(Math.min(page + 1, viewer.getItemCount() - 1), true, false, false, true);
            return false;
        }
        @Override public void setPageSelected(int page, boolean visible) { calls.add("selected " + page); }
        @Override public boolean goToPreviousPage(int page) {
            // Clamped at 0, so a previous-page request on the first page stays there.
            viewer.applyViewOptions(Math.max(page - 1, 0), true, false, false, true);
            return false;
        }
    }

    @Before public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
        ReaderController controller = ReaderController.create(context, TestBook.viewerData(base), TestBook.content(base));
        controller.initEngine(context);
        controller.startLoad(new PageCallback() {
            @Override public void onPageCount(int count) { }
            @Override public void onProgress(int pages) { }
            @Override public void onFinished(int result) { }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Runs what the activity setup and startLoad queued so the container has its size before
        // the tests read it.
        ShadowLooper.idleMainLooper();
    }

    /** Shows the view in the activity's content area and returns the page view of the given index. */
    private PageView show(View view, int index) {
        container.addView(view);
        // Lets the attached strip measure, lay out and create its page views before they are
        // searched.
        ShadowLooper.idleMainLooper();
        return findPage(view, index);
    }

    /** Lets the load callbacks, the decoding threads and the posted bitmap setters run. */
    private static void settle(PageView page) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about 2 s, until both the bitmap and the page items exist;
        // the final idle runs anything posted after that.
        for (int i = 0; i < 100 && (page.pageImages.pageBitmap == null || page.pageItems == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private int centerPixel() {
        // A bitmap the container's size, into which draw renders the whole view tree.
        Bitmap shot = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(shot));
        return shot.getPixel(container.getWidth() / 2, container.getHeight() / 2);
    }

    private static PageView findPage(View view, int index) {
        // Depth-first search that returns the first PageView with this index, or null if none is
        // attached.
        if (view instanceof PageView && ((PageView) view).getIndex() == index) {
            return (PageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PageView page = findPage(((ViewGroup) view).getChildAt(i), index);
                if (page != null) return page;
            }
        }
        return null;
    }

    private static void touch(View view, int action, long down, long time, float x, float y) {
        // Down time and event time are given separately so every event of a gesture shares one
        // down time; meta state is 0.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test public void stripsDrawTheLoadedPageAndTurnPages() throws Exception {
        // The container's size after the layout done in setUp; the swipe and tap positions are
        // fractions of it.
        int width = container.getWidth();
        int height = container.getHeight();

        // horizontal strip: page 1 is drawn where the viewer shows it
        Host host = new Host();
        PageScrollView strip = new PageScrollView(activity, 0, false, 0, host);
        host.viewer = strip;
        PageView first = show(strip, 0);
        assertNotNull(first);
        settle(first);
        assertNotNull(first.pageImages.pageBitmap);
        assertEquals(TestBook.PAGE1_COLOR, centerPixel());

        // a swipe to the left moves on to page 2
        long down = SystemClock.uptimeMillis();
        // At mid-height the finger moves from 80% to 60%, 30% and 10% of the width within 30 ms, a
        // quick swipe to the left.
        touch(first, MotionEvent.ACTION_DOWN, down, down, width * 0.8f, height / 2);
        touch(first, MotionEvent.ACTION_MOVE, down, down + 10, width * 0.6f, height / 2);
        touch(first, MotionEvent.ACTION_MOVE, down, down + 20, width * 0.3f, height / 2);
        touch(first, MotionEvent.ACTION_UP, down, down + 30, width * 0.1f, height / 2);
        ShadowLooper.idleMainLooper();
        // View number 1 is the second page, and Host must have been told it was selected.
        assertEquals(1, strip.getCurrentViewNumber());
        assertTrue(host.calls.contains("selected 1"));

        // vertical strip: the same book drawn top to bottom
        container.removeView(strip);
        Host flowHost = new Host();
        // The Rect passes the container's full area to the vertical strip.
        PageFlowView flow = new PageFlowView(activity, 1, false, new Rect(0, 0, width, height), 0, flowHost);
        flowHost.viewer = flow;
        PageView second = show(flow, 1);
        assertNotNull(second);
        settle(second);
        assertEquals(TestBook.PAGE2_COLOR, centerPixel());
    }

    @Test public void tapOnLinkRegionReachesTheViewerController() throws Exception {
        Host host = new Host();
        PageScrollView strip = new PageScrollView(activity, 0, false, 0, host);
        host.viewer = strip;
        PageView first = show(strip, 0);
        settle(first);

        // region g1 is (10,100)-(110,120) on the 120x160 page, which is fitted and centred
        float scale = Math.min(container.getWidth() / 120f, container.getHeight() / 160f);
        float x = (container.getWidth() - 120 * scale) / 2 + 60 * scale;
        float y = (container.getHeight() - 160 * scale) / 2 + 110 * scale;
        long down = SystemClock.uptimeMillis();
        touch(first, MotionEvent.ACTION_DOWN, down, down, x, y);
        // Down and up 50 ms apart at the same point form a short tap, not a drag.
        touch(first, MotionEvent.ACTION_UP, down, down + 50, x, y);
        // Advances the looper clock by a second so tap handling that is delayed up to that long
        // has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The message shows every recorded call if the link call is missing.
        assertTrue(host.calls.toString(), host.calls.contains("link 0 web"));
    }
}
