/*
 * Exercises ShelfRepository on a fresh SQLite shelf database for each test. The issues it stores
 * come from PolicyManager, whose catalogue setUp fills from the repository's XML files, so that
 * findAnyPage can return real Issue objects. setUp clears ShelfDatabase's static handle and DAO
 * fields by reflection before it opens the database. The tests then save, query and remove shelf
 * rows, favourites, read dates, viewer locations and accounts. The last test builds a version 7
 * database by hand to check that the upgrade carries an old account over.
 */
package app.shelf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.config.PolicyManager;
import app.core.AppContext;
import app.issue.Account2;
import app.issue.Issue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shelf database (mrsw_application.db) through ShelfRepository, over the stand-in server's
 * catalogue: owned issues, purchase types, favourites, the unread badge, viewer locations and the
 * digital-ID accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /**
     * This path is relative to the working directory, so the tests must run from the project root.
     */
    private static final String CATALOG = "stubs/server/data/catalog/";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final PolicyManager policy = PolicyManager.getInstance();

    @Before public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        // The database handle and the DAOs are process-wide; each test starts on its own file.
        for (String name : new String[] {"mDb", "shelfDao", "locationDao", "accountDao"}) {
            // Setting these static fields to null makes the next openDatabase build a new handle
            // and new DAOs instead of reusing ones bound to an earlier test's file.
            Field field = ShelfDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // AppContext is initialised before the database opens, and the catalogue is loaded after
        // it.
        ShelfRepository.openDatabase(context);
        // issue001 comes without an update date, as rows carried over from an old shelf do
        assertTrue(policy.loadPrimary(served("IssueList.xml")));
        // This strips that exact Updated element out of the back-issue list. served asserts that
        // the element is present, so the test fails if the file stops containing it.
        assertTrue(policy.loadConfigFile(served("BackIssueList.xml",
                "<Updated>2024-03-01T00:00:00+09:00</Updated>", ""), true));
    }

    /** The catalogue file as the server hands it out, with its placeholders filled in. */
    private String served(String name, String... replacements) throws Exception {
        // The same placeholders are filled in every time: {{bookId}} becomes the book id "sample"
        // and {{base}} becomes the local server.
        String xml = new String(Files.readAllBytes(Paths.get(CATALOG + name)), StandardCharsets.UTF_8)
                .replace("{{bookId}}", "sample").replace("{{base}}", "http://127.0.0.1:18080");
        // Replacements come in pairs, a search text at each even index followed by its
        // replacement. An odd number of arguments fails with an index error on i + 1.
        for (int i = 0; i < replacements.length; i += 2) {
            // If the search text is missing, the test fails here instead of carrying on with
            // unchanged XML.
            assertTrue(replacements[i], xml.contains(replacements[i]));
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * The ids keep the repository's order, so comparing toString checks that order as well as the
     * contents.
     */
    private static List<String> ids(List<Issue> issues) {
        List<String> ids = new ArrayList<>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }

    @Test public void keepsTheShelf() {
        Issue autumn = policy.findAnyPage("issue003");
        Issue summer = policy.findAnyPage("issue002");
        assertFalse(ShelfRepository.isOnShelf("issue003"));

        // Issue 3 is saved with purchase type 32 and issue 2 with 16. Issue 1 is never saved, so
        // getPurchaseType gives it 0.
        ShelfRepository.saveShelfItem(autumn, 32);
        ShelfRepository.saveShelfItem(summer, 16);
        assertTrue(ShelfRepository.isOnShelf("issue003"));
        assertEquals(16, ShelfRepository.getPurchaseType("issue002"));
        assertEquals(0, ShelfRepository.getPurchaseType("issue001"));
        // newest release first; the subscription rows on their own
        assertEquals("[issue003, issue002]", ids(ShelfRepository.getShelfItems()).toString());
        assertEquals("[issue003]", ShelfRepository.getIssueIds("sample").toString());
        // The badge is a string count. Both saved issues are unread here, and after issue 2 gets a
        // read date the count drops to "1".
        assertEquals("2", ShelfRepository.getUnreadBadge("sample"));

        ShelfRepository.updateLastRead(summer, "1700000000000");
        assertEquals("1", ShelfRepository.getUnreadBadge("sample"));
        assertEquals("1700000000000", ShelfRepository.getLastReadDate("issue002"));
        // issue002, the only issue with a read date, comes before issue003.
        assertEquals("[issue002, issue003]", ShelfRepository.getRecentIssueIds().toString());

        ShelfRepository.setFavorite("issue003", true);
        assertTrue(ShelfRepository.isFavorite("issue003"));
        // Changing the favourite flag leaves the row's purchase type unchanged.
        assertEquals(32, ShelfRepository.getPurchaseType("issue003"));
        ShelfRepository.setFavorite("issue003", false);
        assertFalse(ShelfRepository.isFavorite("issue003"));

        // A viewer location counts as new until it has been saved for that issue and page index.
        assertTrue(ShelfRepository.isViewerLocationNew("issue003", 0));
        ShelfRepository.saveViewerLocation("issue003", 0);
        assertFalse(ShelfRepository.isViewerLocationNew("issue003", 0));

        ShelfRepository.removeFromShelf("issue002");
        assertFalse(ShelfRepository.isOnShelf("issue002"));
        assertEquals("[issue003]", ids(ShelfRepository.getShelfItems()).toString());
    }

    /**
     * Issue 1 has no update date because setUp removed it. Issue 3 keeps the date from the
     * catalogue even after the favourite change rewrites its row.
     */
    @Test public void onlyIssuesWithoutAnUpdateDateAreMarkedRead() {
        ShelfRepository.saveShelfItem(policy.findAnyPage("issue003"), 32);
        ShelfRepository.saveShelfItem(policy.findAnyPage("issue001"), 1);
        // a row rewritten by a favourite change keeps the update date it was saved with
        ShelfRepository.setFavorite("issue003", true);

        ShelfRepository.markNewIssuesRead("sample");

        // markNewIssuesRead writes "1" as the read date of the undated issue only. Issue 3 keeps
        // an empty read date and stays in the badge count.
        assertEquals("1", ShelfRepository.getLastReadDate("issue001"));
        assertEquals("", ShelfRepository.getLastReadDate("issue003"));
        assertEquals("1", ShelfRepository.getUnreadBadge("sample"));
        assertTrue(ShelfRepository.isFavorite("issue003"));
    }

    /**
     * Accounts are keyed by id: saving the same id again overwrites the password instead of adding
     * a second row.
     */
    @Test public void savesAndReadsBackDigitalIdAccounts() {
        ShelfRepository.saveAccount("digital1", "pass1");
        Account2 account = ShelfRepository.getAccount("digital1");
        assertEquals("digital1", account.getAccountId());
        assertEquals("pass1", account.getPassword());

        // signing in again with a new password (or a new NicoNico token) replaces the stored one
        ShelfRepository.saveAccount("digital1", "pass2");
        assertEquals("pass2", ShelfRepository.getAccount("digital1").getPassword());
        ShelfRepository.saveAccount("niconico", "token-1");
        List<String> all = new ArrayList<>();
        for (Account2 each : ShelfRepository.getAllAccounts()) {
            all.add(each.getAccountId() + "/" + each.getPassword());
        }
        // getAllAccounts returns the two accounts in the order they were first saved.
        assertEquals("[digital1/pass2, niconico/token-1]", all.toString());

        ShelfRepository.removeAccount("digital1");
        // After removal getAccount gives null, and only the other account remains.
        assertNull(ShelfRepository.getAccount("digital1"));
        assertEquals(1, ShelfRepository.getAllAccounts().size());
    }

    @Test public void anOldAccountWithoutAPasswordIsCarriedOverByTheUpgrade() {
        Context context = RuntimeEnvironment.getApplication();
        // The database is closed and its file deleted first, so the next open finds only the
        // hand-built old file.
        ShelfDatabase.closeDatabase();
        context.deleteDatabase("mrsw_application.db");
        // version 7 kept the account columns as text
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mrsw_application.db"), null);
        old.execSQL("CREATE TABLE subscriptionAccount (_id INTEGER PRIMARY KEY AUTOINCREMENT, _account TEXT NOT NULL, _password TEXT, _extra_string1 TEXT, _extra_integer1 INTEGER)");
        old.execSQL("INSERT INTO subscriptionAccount (_account) VALUES ('digital1')");
        // This value is stored as the file's user version, which the next open reads as the old
        // schema version.
        old.setVersion(7);
        old.close();

        ShelfRepository.openDatabase(context);
        // The account row inserted without a password comes back with an empty string after the
        // upgrade, not with null.
        assertEquals("", ShelfRepository.getAccount("digital1").getPassword());
    }
}
