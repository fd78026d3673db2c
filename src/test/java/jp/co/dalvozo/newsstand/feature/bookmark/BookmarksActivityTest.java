/*
 * Checks that the bookmarks screen lists only the enabled bookmarks of issues on the shelf, and
 * that tapping one opens that issue. Each test writes its rows straight into the page DAO of the
 * cache store before the screen is launched, so the screen reads them as it starts.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import app.config.PolicyManager;
import app.data.store.Bookmark;
import app.shelf2.ShelfRepository;
import app.store.CacheStore;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.issue.StubCatalogue;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The bookmarks screen as the Shelf's menu opens it (handleRequest 31), over bookmarks the viewer
 * left in its cache database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class BookmarksActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before public void setUp() throws Exception {
        // Resets the process-wide state before each test, because the current issue and shelf are
        // held statically and are asserted on below.
        jp.co.dalvozo.newsstand.main.StartDriver.freshProcess();
        context = RuntimeEnvironment.getApplication();
        StubCatalogue.load(tmp);
    }

    /** A bookmark row as CacheHelper writes it for the viewer (type 1). */
    private void bookmark(String issueId, String pageId, int pageNumber, String label, int validity) {
        Bookmark bookmark = new Bookmark();
        bookmark.setContentId(issueId);
        bookmark.setPageId(pageId);
        bookmark.setPageNumber(pageNumber);
        bookmark.setType(1);
        bookmark.setLabel(label);
        bookmark.setEnabled(validity);
        CacheStore.getPageDao(context).insertBookmark(bookmark);
    }

    @Test public void listsTheShelfsBookmarksAndOpensTheViewerAtOne() {
        // Only issue001 is put on the shelf, so issue002's bookmark below is left off the list
        // even though it is enabled.
        ShelfRepository.saveShelfItem(PolicyManager.getInstance().findPage("issue001"), 1);
        bookmark("issue001", "page3", 3, "Star map", 1);
        // Cleared in the viewer, and on an issue that is not on the shelf: neither is listed.
        bookmark("issue001", "page2", 2, "The spring sky", 0);
        bookmark("issue002", "page1", 1, "Summer Triangle", 1);

        BookmarksActivity activity = StubCatalogue.launch(BookmarksActivity.class, new Intent(context, BookmarksActivity.class));
        ListView list = (ListView) activity.findViewById(R.id.list_bookmarks);
        // Of the three rows, only page 3 of issue001 is both enabled and on a shelved issue, so
        // the count is 1.
        assertEquals(1, list.getAdapter().getCount());
        @SuppressWarnings("unchecked")
        Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(0);
        assertEquals("星空ガイド 春号", row.get("title"));
        // The page column joins "p. ", the page number and the label: page 3 with "Star map" gives
        // "p. 3 Star map".
        assertEquals("p. 3 Star map", row.get("page"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the row makes issue001 the current issue without asking for an update first.
        assertEquals("issue001", AppApplication.getCurrentIssue().getId());
        assertFalse(AppApplication.isUpdateRequired());
    }
}
