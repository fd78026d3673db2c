/*
 * Checks that EmbeddedWebView unpacks a page's zipped web package into the app's files directory
 * and shows its entry page in the matching WebView subclass. setUp first builds a full reader
 * session over the MediaBook fixture: create, initEngine, then startLoad with an empty callback,
 * followed by one main-looper idle. load needs that session because it takes the content directory
 * from it. The web view appears only after background work, so load polls the main looper with
 * short sleeps until a WebView child shows up. A plain package must give an InteractiveWebView,
 * and one whose mimetype says htmlpackage must give a VideoWebView.
 */
package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callback.PageCallback;
import jp.co.dalvozo.library.MediaBook;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewerPreferences;

/**
 * A page's embedded web content as PageOverlayView loads it: EmbeddedWebView has the package
 * fetched through the reader session, unpacks it into the app's files and shows its entry page
 * in an InteractiveWebView, or in a VideoWebView for an HTML video package.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebViewTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private Activity activity;
    private ReaderController controller;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File base = folder.newFolder("cache");
        MediaBook.write(app, base);
        // Sets ViewerPreferences' static instance to null by reflection so no cached preferences
        // from an earlier test remain.
        Field instance = ViewerPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = ReaderController.create(app, MediaBook.viewerData(base), MediaBook.content(base, "ja"));
        controller.initEngine(app);
        // The callbacks are ignored; the test only needs the book load started.
        controller.startLoad(new PageCallback() {
            @Override public void onPageCount(int count) { }
            @Override public void onProgress(int pages) { }
            @Override public void onFinished(int result) { }
        });
        // Runs what the load queued on the main looper before the views are built.
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads a package as the page does and waits until a web view shows it. */
    private WebView load(String name) throws InterruptedException {
        EmbeddedWebView view = new EmbeddedWebView(activity);
        // A fixed 400×300 size gives the view a real layout; a second load replaces the previous
        // content view.
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 300));
        view.load(controller.getContentDir(), name);
        // Up to 500 rounds of 10 ms, about 5 s, before the AssertionError below.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only direct children are scanned, so the WebView must be added straight to the
            // EmbeddedWebView.
            for (int c = 0; c < view.getChildCount(); c++) {
                if (view.getChildAt(c) instanceof WebView) {
                    return (WebView) view.getChildAt(c);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no web view for " + name);
    }

    @Test public void unpacksAPageWebPackageAndShowsItsEntryPage() throws Exception {
        // The package is unpacked into a directory named after the zip itself, under
        // filesDir/BOOK_ROOT.
        File dir = new File(app.getFilesDir(), MediaBook.BOOK_ROOT + "/web/pkg.zip");
        WebView web = load("web/pkg.zip");
        assertTrue(web instanceof InteractiveWebView);
        assertTrue(new File(dir, "index.html").isFile());
        assertEquals("file://" + dir.getPath() + "/index.html", shadowOf(web).getLastLoadedUrl());

        // a package whose mimetype says htmlpackage is a video page
        File videoDir = new File(app.getFilesDir(), MediaBook.BOOK_ROOT + "/web/video.zip");
        WebView video = load("web/video.zip");
        assertTrue(video instanceof VideoWebView);
        assertEquals("file://" + videoDir.getPath() + "/index.html", shadowOf(video).getLastLoadedUrl());
    }
}
