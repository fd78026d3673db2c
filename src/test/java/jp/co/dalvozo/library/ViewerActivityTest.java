package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.callback.PageCallback;
import jp.co.dalvozo.viewer.CropPageView;

/**
 * Crop and share as MrswActivityMain opens it (drawer item 301, request code 4101, an empty
 * "args" bundle): the page shows under its crop frame, and the share item writes the cropped area
 * as a PNG in the cache and hands it to a share intent. Waits for the viewer loop to come into the
 * build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
        // MrswActivityMain.initSession: the shared reader and its page engine
        BaseActivity.sharedLicenseManager = ReaderController.create(context, TestBook.viewerData(base), TestBook.content(base));
        // Without the engine, page requests give no callback (see ReaderControllerTest), so the
        // page would never decode.
        BaseActivity.sharedLicenseManager.initEngine(context);
        BaseActivity.sharedLicenseManager.startLoad(new PageCallback() {
            @Override public void onPageCount(int count) { }
            @Override public void onProgress(int pages) { }
            @Override public void onFinished(int result) { }
        });
    }

    private static CropPageView cropView(ViewerActivity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(ViewIds.contentContainer);
        // Null until a CropPageView is the first child of the container; the wait loop in the test
        // polls for this.
        return container.getChildCount() > 0 && container.getChildAt(0) instanceof CropPageView ? (CropPageView) container.getChildAt(0) : null;
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // One move between down and up, 50 ms apart, so the frame gets the whole offset in a
        // single step.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test public void sharesTheCroppedPageAsPng() throws Exception {
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("args", new Bundle());
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        // toolbar, content and crop frame come one posted step after another; the page decodes on
        // its own thread
        for (int i = 0; i < 100 && (cropView(activity) == null || cropView(activity).getChildCount() < 2); i++) {
            // The wait is bounded at 100 rounds, about 2 s of real sleep, before the assertion
            // below fails. Readiness is measured as at least two children in the crop view.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // One more second of looper time for work posted after the last child was added.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(cropView(activity));

        // the frame: its top-left corner drawn in, then the frame moved by a drag from its middle
        Field frameField = CropPageView.class.getDeclaredField("cropFrame");
        frameField.setAccessible(true);
        View frame = (View) frameField.get(cropView(activity));
        Field boundsField = frame.getClass().getDeclaredField("cropBounds");
        boundsField.setAccessible(true);
        // The RectF is read once. The later reads and assertions rely on the frame changing this
        // same object in place, not replacing it.
        RectF bounds = (RectF) boundsField.get(frame);
        drag(frame, bounds.left, bounds.top, 100, 100);
        // The edges are read only after the first drag has reshaped the frame, so the move below
        // is measured from the new size.
        float left = bounds.left;
        float right = bounds.right;
        drag(frame, bounds.centerX(), bounds.centerY(), -40, -20);
        // A 0.5 px tolerance allows for float rounding in the move.
        assertEquals(left - 40, bounds.left, 0.5f);
        assertEquals(right - 40, bounds.right, 0.5f);

        // Called directly, with no inflated menu; only the item id matters.
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuShare));

        // a chooser around ACTION_SEND with the PNG as a content URI of the app's FileProvider
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(context.getString(StringIds.shareText)));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(context.getPackageName() + ".fileprovider", uri.getAuthority());

        // the file behind it is <cacheDir>/images/share_image_<last page>_<content id>.png and
        // holds the cropped page
        File png = new File(new File(context.getCacheDir(), "images"), uri.getLastPathSegment());
        assertTrue(png.getName(), png.getName().startsWith("share_image_") && png.getName().endsWith("_" + TestBook.BOOK_ROOT + ".png"));
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        assertNotNull(image);
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
        // Only the centre pixel is compared, so the check holds whatever size the crop ends up.
        assertEquals(TestBook.PAGE1_COLOR, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
    }
}
