/*
 * Exercises the viewer cache's DAOs, each taken from CacheStore for the Robolectric application
 * context. Page positions and bookmarks share one DAO and are told apart by type. File hashes and
 * logs are keyed by content id, and download progress is keyed by content and format type. setUp
 * nulls CacheStore's static handle and DAO fields by reflection, so no test reuses objects an
 * earlier test created. The upgrade test writes a version-1 file by hand before any DAO is
 * requested, so the first getPageDao call meets an old schema instead of an empty directory.
 */
package app.data.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.store.CacheStore;

/**
 * The viewer cache database "MrswViewerLib.db" through CacheStore's DAOs, used the way
 * app.store.CacheHelper uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerCacheTest {
    private Context context;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // CacheStore keeps its handle and DAOs in statics; start each test from a new process state.
        for (String name : new String[] { "database", "pageDao", "hashDao", "fileDao", "logDao" }) {
            // getDeclaredField throws NoSuchFieldException if any of these names is missing from
            // CacheStore, so a renamed field fails every test in setUp instead of leaving stale
            // state behind.
            Field field = CacheStore.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null target is accepted because these fields are static.
            field.set(null, null);
        }
    }

    /** A record as CacheHelper.upsertPage builds it. */
    private static Bookmark record(String contentId, String pageId, int pageNumber, String assetId, int type, int validity) {
        Bookmark bookmark = new Bookmark();
        bookmark.setContentId(contentId);
        bookmark.setPageId(pageId);
        bookmark.setPageNumber(pageNumber);
        bookmark.setAssetId(assetId);
        bookmark.setType(type);
        // setEnabled fills the _validity column that the bookmark test reads back: 1 for a live
        // row, and 0 once a bookmark is removed.
        bookmark.setEnabled(validity);
        // A fixed update date keeps every record independent of the clock.
        bookmark.setUpdateDate("2024-05-06 07:08:09");
        return bookmark;
    }

    /**
     * Returns the row count and closes the cursor even if getCount throws, so single-line
     * assertions leak no cursors; the cursor is unusable afterwards.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * updateBookmark returns the number of rows it changed, and the caller uses that to choose
     * between update and insert. It returns 0 before the first insert and 1 afterwards. The page
     * moves from p2 to p7 and still hits the same row, so the match cannot include the page id.
     */
    @Test public void pagePositionIsOneRecordPerContent() {
        BookmarkDao dao = CacheStore.getPageDao(context);
        // First visit: no position row to update, so one is inserted.
        assertEquals(0, dao.updateBookmark(record("c1", "p2", 2, "a2", 0, 1)));
        dao.insertBookmark(record("c1", "p2", 2, "a2", 0, 1));
        // Later visits move the same row.
        assertEquals(1, dao.updateBookmark(record("c1", "p7", 7, "a7", 0, 1)));

        // Both getters read the row that was moved to p7/a7.
        assertEquals("p7", dao.getLastPageId("c1"));
        assertEquals("a7", dao.getLastAssetId("c1"));
        // A content with no position row gives an empty string, not null.
        assertEquals("", dao.getLastPageId("other"));
        // Position rows are not bookmarks.
        assertEquals(0, count(dao.getBookmarks("c1")));
    }

    /**
     * Type 1 rows are bookmarks and the type 0 row is the position. getBookmarks counts only the
     * two type 1 rows, and p3 comes first although it was inserted second, so the result does not
     * follow insertion order.
     */
    @Test public void bookmarksAreStoredToggledAndDeletedByType() {
        BookmarkDao dao = CacheStore.getPageDao(context);
        dao.insertBookmark(record("c1", "p9", 9, "", 1, 1));
        dao.insertBookmark(record("c1", "p3", 3, "", 1, 1));
        dao.insertBookmark(record("c1", "p5", 5, "a5", 0, 1));

        Cursor cursor = dao.getBookmarks("c1");
        try {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("p3", cursor.getString(cursor.getColumnIndex("_page_id")));
        } finally {
            cursor.close();
        }

        // Removing a bookmark clears its validity on the same row.
        assertEquals(1, dao.updateBookmark(record("c1", "p9", 9, "", 1, 0)));
        // getBookmark still returns the row after its validity drops to 0, so that lookup does not
        // filter on validity.
        cursor = dao.getBookmark("c1", "p9");
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("_validity")));
        } finally {
            cursor.close();
        }

        // Deleting type 1 rows leaves the type 0 row in place, which is why the last page id is
        // still p5.
        dao.deleteBookmarksByType("c1", 1);
        assertEquals(0, count(dao.getBookmarks("c1")));
        assertEquals("p5", dao.getLastPageId("c1"));
    }

    /**
     * A second hash for the same content and path replaces the first instead of adding a row. The
     * same path under c2 is a separate row, and deleteCacheFilesByContent removes only c1's rows.
     */
    @Test public void fileHashReplacesTheOlderOneForThePath() {
        CacheFileDao dao = CacheStore.getHashDao(context);
        dao.insertCacheFile("c1", "pages/p1.jpg", "hash-1");
        dao.insertCacheFile("c1", "pages/p1.jpg", "hash-2");
        dao.insertCacheFile("c2", "pages/p1.jpg", "hash-x");

        Cursor cursor = dao.getCacheFile("c1", "pages/p1.jpg");
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("hash-2", cursor.getString(cursor.getColumnIndex("_hash")));
        } finally {
            cursor.close();
        }

        dao.deleteCacheFilesByContent("c1");
        assertEquals(0, count(dao.getCacheFile("c1", "pages/p1.jpg")));
        assertEquals(1, count(dao.getCacheFile("c2", "pages/p1.jpg")));
    }

    /**
     * Two c1 entries are written with action codes 1 and 2, then one c2 entry with only its
     * content id set.
     */
    @Test public void logsAreKeptInOrderPerContent() {
        LogDao dao = CacheStore.getLogDao(context);
        for (int action = 1; action <= 2; action++) {
            LogEntry entry = new LogEntry();
            entry.setContentId("c1");
            entry.setIsTrial(1);
            // Appending the action digit gives each entry its own date string.
            entry.setDate("2024-05-06T07:08:0" + action);
            entry.setActionCode(action);
            entry.setTypeCode(30);
            // The page range goes in with its backslash, and the read-back below expects the same
            // characters.
            entry.setPageRange("3\\,4");
            entry.setLang("ja");
            dao.insertLog(entry);
        }
        LogEntry other = new LogEntry();
        other.setContentId("c2");
        dao.insertLog(other);

        // Rows come back in insertion order, so action 1 is first and action 2 second.
        Cursor cursor = dao.getLogs("c1");
        try {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("_action_code")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("_is_trial")));
            assertEquals(30, cursor.getInt(cursor.getColumnIndex("_type_code")));
            assertEquals("3\\,4", cursor.getString(cursor.getColumnIndex("_page_range")));
            assertEquals("ja", cursor.getString(cursor.getColumnIndex("_lang")));
            // An info that was never set reads back as an empty string.
            assertEquals("", cursor.getString(cursor.getColumnIndex("_info")));
            cursor.moveToNext();
            assertEquals(2, cursor.getInt(cursor.getColumnIndex("_action_code")));
        } finally {
            cursor.close();
        }

        // Deleting by content leaves c2's entry; deleteAllLogs then removes it too.
        dao.deleteLogsByContent("c1");
        assertEquals(0, count(dao.getLogs("c1")));
        assertEquals(1, count(dao.getLogs("c2")));
        dao.deleteAllLogs();
        assertEquals(0, count(dao.getLogs("c2")));
    }

    /**
     * insertDownloadInfo keeps one row per content and format type. Three inserts under the same
     * key leave a single row holding the last progress, 3 of 8, while the row under the "en" key
     * stays beside it.
     */
    @Test public void downloadProgressKeepsTheLatestRowPerFormatType() {
        DownloadInfoDao dao = CacheStore.getFileDao(context);
        // hashOf turns a string into the integer used as format type; "ja", "en" and "fr" give
        // distinct keys here, as the counts of 1, 2 and 0 below show.
        int key = DownloadInfo.hashOf("ja");
        // As BookPageLoader.notifyStatus reports progress: the trial mode in the loading type, the
        // hash of its book id in the format type.
        for (int done = 1; done <= 3; done++) {
            DownloadInfo info = new DownloadInfo("c1");
            info.setUrl("");
            info.setFileSize(0L);
            info.setFileCountMax(8);
            info.setFileCountProgress(done);
            info.setIssueHash("1700000000000");
            info.setLoadingType(2);
            info.setContentFormatType(key);
            dao.insertDownloadInfo(info);
        }
        // This insert leaves url, size and issue hash at DownloadInfo's defaults and is still
        // stored, as the count of 2 shows.
        DownloadInfo english = new DownloadInfo("c1");
        english.setFileCountMax(5);
        english.setFileCountProgress(5);
        english.setLoadingType(1);
        english.setContentFormatType(DownloadInfo.hashOf("en"));
        dao.insertDownloadInfo(english);

        Cursor cursor = dao.getDownloadInfoByContentAndType("c1", key);
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(8, cursor.getInt(cursor.getColumnIndex("_file_count_max")));
            assertEquals(3, cursor.getInt(cursor.getColumnIndex("_file_count_progress")));
            assertEquals(2, cursor.getInt(cursor.getColumnIndex("_loading_type")));
        } finally {
            cursor.close();
        }
        assertEquals(2, count(dao.getDownloadInfoByContent("c1")));
        assertEquals(0, count(dao.getDownloadInfoByContentAndType("c1", DownloadInfo.hashOf("fr"))));

        // Both c1 rows go, leaving the table empty.
        dao.deleteDownloadInfoByContent("c1");
        assertEquals(0, count(dao.getAllDownloadInfo()));
    }

    /**
     * The tables are written with the platform API before CacheStore opens the file. The bookmarks
     * table lacks _asset_id, and the logs table has an unrelated column.
     */
    @Test public void aVersionOneDatabaseIsUpgradedInPlace() {
        // openOrCreateDatabase fails when the parent directory is missing, so the databases
        // directory is created first.
        context.getDatabasePath("MrswViewerLib.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("MrswViewerLib.db"), null);
        old.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, _content_id TEXT NOT NULL, _page_id TEXT, _page_number INTEGER, _page_image TEXT, _type INTEGER, _label TEXT, _comment TEXT, _device_type TEXT, _validity INTEGER, _update_date TEXT, _registration_date TEXT);");
        old.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, _old TEXT);");
        old.execSQL("INSERT INTO bookmarks (_content_id, _page_id, _page_number, _type, _validity) VALUES ('c1', 'p4', 4, 1, 1);");
        // setVersion stores the schema version in the file header, where the opening code reads it
        // as version 1.
        old.setVersion(1);
        // Closing releases the file so CacheStore opens it with its own handle.
        old.close();

        BookmarkDao pages = CacheStore.getPageDao(context);
        // The old bookmark survives, and the new asset id column is there.
        assertEquals(1, count(pages.getBookmarks("c1")));
        // The insert sets an asset id, so it depends on the upgrade having added that column.
        pages.insertBookmark(record("c1", "p6", 6, "a6", 0, 1));
        assertEquals("a6", pages.getLastAssetId("c1"));
        // The logs table was rebuilt with the current columns, and the other tables were created.
        LogEntry entry = new LogEntry();
        entry.setContentId("c1");
        // A positive row id needs a logs table with the current columns in place of the old
        // single-column one.
        assertTrue(CacheStore.getLogDao(context).insertLog(entry) > 0);
        // A result that is not negative shows the hash table exists after the upgrade.
        assertFalse(CacheStore.getHashDao(context).insertCacheFile("c1", "f", "h") < 0);
        assertEquals(0, count(CacheStore.getFileDao(context).getAllDownloadInfo()));
    }
}
