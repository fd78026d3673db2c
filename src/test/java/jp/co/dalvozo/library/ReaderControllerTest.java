package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.bitmap.BookAccessor;
import app.callback.LoadCallback;
import app.callback.PageCallback;

/**
 * The reader session as the viewer activities open it: ReaderController.create over a book that
 * ContentLoader left in a folder, and the settings it keeps in ViewerPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderControllerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private File base;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
        // Each test starts from the stored values; otherwise an instance kept from an earlier test
        // in the same process would carry its settings over.
        resetPreferences();
    }

    /** ViewerPreferences keeps one instance per process; a new one reads the stored values again. */
    private static void resetPreferences() throws Exception {
        Field instance = ViewerPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target argument is null, and setting it to null drops the
        // kept instance.
        instance.set(null, null);
    }

    @Test public void opensBookFromFolderAndLoadsItsPages() {
        ReaderController controller = ReaderController.create(context, TestBook.viewerData(base), TestBook.content(base));
        BookAccessor reader = controller.getReader();

        // the book root is <base>/<content id>, and the parsed book answers sheets and pages
        assertEquals(new File(base, TestBook.BOOK_ROOT).getPath(), controller.getContentDir());
        assertEquals(TestBook.BOOK_ROOT, controller.getStoreId());
        assertEquals(2, reader.getCount(true));
        assertEquals(2, reader.getCount(false));
        assertEquals("s2", reader.getPageId(1, true));
        assertEquals(1, reader.getIndexOf("p2", true));
        assertEquals(0, controller.getLayoutMode());
        assertFalse(controller.isVerticalLayout());
        assertTrue(controller.isSearchable());

        // nothing loads before the engine exists; afterwards a page already in the folder with its
        // recorded hash is reported loaded (result 0)
        final List<String> loaded = new ArrayList<>();
        LoadCallback callback = new LoadCallback() {
            @Override public void onLoaded(String path, int priority, int errorCode) {
                // Path, priority and result go into one string, so a single assertion checks all
                // three and their order.
                loaded.add(path + ":" + priority + ":" + errorCode);
            }
        };
        controller.loadContent("pages/p1.png", 20000, callback);
        assertTrue(loaded.isEmpty());

        // A one-element array lets the anonymous callback write a value the test can read; -1
        // shows that onPageCount never ran.
        final int[] pageCount = {-1};
        controller.initEngine(context);
        controller.startLoad(new PageCallback() {
            @Override public void onPageCount(int count) { pageCount[0] = count; }
            @Override public void onProgress(int pages) { }
            @Override public void onFinished(int result) { }
        });
        // The page count is only seen after the main looper has run its queued work.
        ShadowLooper.idleMainLooper();
        assertEquals(4, pageCount[0]);
        controller.loadContent("thumbs/p2.png", 10000, callback);
        controller.loadContent("pages/p2.png", 20000, callback);
        // Both results arrive through the looper, in request order, so the thumbnail is at index
        // 0.
        ShadowLooper.idleMainLooper();
        assertEquals("thumbs/p2.png:10000:0", loaded.get(0));
        assertEquals("pages/p2.png:20000:0", loaded.get(1));
    }
}
