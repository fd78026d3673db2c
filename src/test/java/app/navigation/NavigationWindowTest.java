package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.callback.PageCallback;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.SampleBook;
import jp.co.dalvozo.library.ViewerPreferences;

/**
 * The text-block window as MrswActivityMain shows it for a find-text gesture: a NavigationWindow
 * on the application context, added full size over the viewer and opened with openPage(sheet,
 * block id). The sample book's sheet s2 (p2 and the tiled p3) has the blocks b1 and b2; its spine
 * is right-to-left, so the left strip of the window goes on to the next block.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationWindowTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private final List<String> events = new ArrayList<>();

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // ViewerPreferences lives in a static field, and clearing it keeps one test's preferences
        // from reaching the next.
        Field instance = ViewerPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        File base = folder.newFolder("cache");
        SampleBook.write(context, base);
        ReaderController controller = SampleBook.open(context, base);
        // the viewer starts the page engine before any window can open
        controller.initEngine(context);
        controller.startLoad(new PageCallback() {
            @Override public void onPageCount(int count) { }
            @Override public void onProgress(int pages) { }
            @Override public void onFinished(int result) { }
        });
        settle();
    }

    private static void settle() {
        // Ten rounds of 50 ms make half a second of main-looper time, with queued work run in each
        // round.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The zoomed block, once the page files and tiles have loaded (null before). */
    private static Bitmap zoomed(NavigationWindow window) throws Exception {
        // Walks a fixed layout. Window child 0 is the background, its child 0 is the highlight,
        // and the highlight's first child is the zoomed view, whose private field bitmap is read.
        ViewGroup background = (ViewGroup) window.getChildAt(0);
        ViewGroup highlight = (ViewGroup) background.getChildAt(0);
        if (highlight.getChildCount() == 0) {
            return null;
        }
        View zoom = highlight.getChildAt(0);
        Field bitmap = zoom.getClass().getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        return (Bitmap) bitmap.get(zoom);
    }

    private static Bitmap awaitZoomed(NavigationWindow window) throws Exception {
        // The page files load off the main thread, so real time must pass too: up to 300 rounds of
        // 10 ms, about 3 s.
        for (int i = 0; i < 300 && zoomed(window) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return zoomed(window);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, so the window sees a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test public void opensOnATextBlockAndStepsThroughTheBlocks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout overlay = new FrameLayout(activity);
        activity.setContentView(overlay);
        settle();

        NavigationWindow window = new NavigationWindow(context.getApplicationContext());
        window.setNavigationWindowEventListener(new NavigationListener() {
            @Override public void onDismiss() { events.add("dismiss"); }
            @Override public boolean applyPosition(int position) { events.add("position " + position); return false; }
            @Override public void onError(int code) { events.add("error " + code); }
        });
        // -1 is MATCH_PARENT, so the window covers the whole overlay.
        overlay.addView(window, new FrameLayout.LayoutParams(-1, -1));
        window.openPage(1, "b1");
        settle();

        // block b1 (100 x 60 page pixels) fills 80% of the square window
        int side = Math.min(overlay.getWidth(), overlay.getHeight());
        assertTrue(side > 0);
        Bitmap block = awaitZoomed(window);
        assertNotNull(block);
        // Example: a 480 px side gives a block 384 px wide and, at 60 of 100, about 230 px high. 2
        // px of rounding is allowed.
        assertEquals(side * 0.8f, block.getWidth(), 2f);
        assertEquals(block.getWidth() * 0.6f, block.getHeight(), 2f);

        // left strip (above the zoomed square): on to b2, still on p2 (page 1), which the viewer is
        // told to show
        assertTrue(overlay.getHeight() > side);
        float x = overlay.getWidth() * 0.1f;
        // y = (height - side) / 4. A height of 800 and a side of 480 give y = 80.
        float y = (overlay.getHeight() - side) / 4f;
        // a swipe from the strip to the middle is no tap: nothing moves and no progress stays shown
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up lands far from the down, so no step is taken and no listener is called.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, overlay.getWidth() / 2f, overlay.getHeight() / 2f, 0));
        assertTrue(events.isEmpty());
        for (int i = 0; i < window.getChildCount(); i++) {
            assertFalse(window.getChildAt(i) instanceof ProgressBar && window.getChildAt(i).getVisibility() == View.VISIBLE);
        }
        tap(window, x, y);
        settle();
        assertEquals("position 1", events.get(0));
        assertNotNull(zoomed(window));

        // left strip again: b2 is the book's last block, so the window says so and closes
        tap(window, x, y);
        settle();
        // Stepping past the last block shows a toast and then dismisses the window.
        assertEquals("There is no next text block.", ShadowToast.getTextOfLatestToast());
        assertEquals("dismiss", events.get(events.size() - 1));
    }
}
