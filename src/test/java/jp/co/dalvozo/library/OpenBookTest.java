package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.cache.CacheEntry;
import app.callback.DownloadCallback;
import app.callback.ViewerCallback;
import app.download2.MagazineEngine;
import app.engine.ResultHandler;
import app.model2.ServerConfig;
import jp.co.dalvozo.viewer.PageView;
import jp.co.dalvozo.viewer.ViewerControl;
import stubs.server.StubServer;

/**
 * Opening a book the way MagazineManager.openContent does it: MagazineEngine.showIssue on the
 * newsstand's activity, against the stand-in content server and its sample book issue001.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Relative to the working directory the tests run in.
     */
    private static final File DATA = new File("stubs/server/data");
    private StubServer server;
    private File cacheDir;
    private Activity host;
    private MagazineEngine engine;

    /** What the engine's callback was told, in order. */
    private final List<Integer> results = new ArrayList<>();
    private final ViewerCallback callback = new ViewerCallback() {
        @Override public void onResult(int result) {
            results.add(result);
        }
    };

    @Before public void setUp() throws Exception {
        // Port 0 here; the URLs take the real port from getPort.
        server = new StubServer(0, DATA, "reader", "stubpass", "sample");
        server.start();
        cacheDir = tmp.newFolder("cache");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // One engine serves the whole process. prepare returns 0 on success and is given this
        // test's cache folder.
        engine = MagazineEngine.getInstance();
        assertEquals(0, engine.prepare(host.getApplicationContext(), cacheDir.getPath()));
        // The viewer cache database outlives a test in this process; each test starts empty.
        assertEquals(0, engine.clearCache(true));
        // Makes sure the cache folder exists again after the clear.
        cacheDir.mkdirs();
    }

    @After public void tearDown() {
        server.stop();
    }

    private ServerConfig book(String dir) {
        // Each book's files are served under /contents/sample/<dir>/ with the account given to the
        // server in setUp.
        return new ServerConfig("http://127.0.0.1:" + server.getPort() + "/contents/sample/" + dir + "/",
                server.getPort(), "reader", "stubpass");
    }

    /**
     * Lets the file tasks run on their threads and their results come back to the main looper,
     * until the callback has heard something (or 20 s pass).
     */
    private void runUntilCallback() throws InterruptedException {
        // Each round runs 50 ms of looper time and sleeps 20 ms so the file threads progress. The
        // last idle runs posts made after the first result.
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent openSample() throws Exception {
        // A return of 0 only means the load started; the outcome comes through the callback.
        assertEquals(0, engine.showIssue(host, 10001, "issue001", book("issue001"), false, callback));
        // The loading dialog is up while the files come.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        runUntilCallback();

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        // The request code given to showIssue is the one the viewer is started with.
        assertEquals(10001, started.requestCode);
        return started.intent;
    }

    @Test public void startDownloadsTheBookAndOpensTheViewerOnTheFirstPage() throws Exception {
        Intent started = openSample();

        // The callback hears 1 once the viewer starts, and the dialog is gone.
        assertEquals(1, results.size());
        assertEquals(Integer.valueOf(1), results.get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MrswActivityMain.class.getName(), started.getComponent().getClassName());
        assertEquals("issue001", started.getStringExtra("CONTENT_ID"));

        // The book files came with the account's Basic auth (the server refuses anything else).
        for (String name : new String[] {"issuelist", "metadata.xml", "filelist.txt", "issue.xml", "strings.xml"}) {
            String served = new String(Files.readAllBytes(new File(DATA, "contents/issue001/" + name).toPath()), "UTF-8")
                    .replace("{{base}}", "http://127.0.0.1:" + server.getPort());
            assertEquals(name, served, new String(Files.readAllBytes(new File(cacheDir, "issue001/" + name).toPath()), "UTF-8"));
        }

        // The viewer built with that intent shows the book's first page under its title.
        MrswActivityMain viewer = Robolectric.buildActivity(MrswActivityMain.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = viewer.findViewById(ViewIds.contentFrame);
        ViewerControl pages = (ViewerControl) content.getChildAt(0);
        // Index 0 is the first of the three pages.
        assertEquals(0, pages.getCurrentViewNumber());
        assertEquals(3, pages.getItemCount());
        assertEquals("星空ガイド 春号", viewer.getSupportActionBar().getTitle().toString());

        // The viewer's page loader fetches the first page and its page view gets ready.
        File page1 = new File(cacheDir, "issue001/pages/p1.png");
        PageView first = null;
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the page file and a ready PageView, searching the view tree anew
        // each round.
        while ((first == null || !first.isReady() || !page1.exists()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            first = firstPage(content);
        }
        assertTrue(page1.exists());
        assertNotNull(first);
        assertTrue(first.isReady());
    }

    private static PageView firstPage(ViewGroup group) {
        // Depth first in child order. Returns the first PageView found, or null.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof PageView) {
                return (PageView) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                PageView found = firstPage((ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test public void aSpeechBookOpensInTheSpeechReader() throws Exception {
        assertEquals(0, engine.showIssue(host, 10001, "issue002", book("issue002"), false, callback));
        runUntilCallback();

        // issue002's viewer type is "speech": the loader starts the speech reader with its extras.
        assertEquals(Integer.valueOf(1), results.get(0));
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ViewerActivity2.class.getName(), started.getComponent().getClassName());
        assertEquals("issue002", started.getStringExtra("CONTENT_ID"));

        ViewerActivity2 reader = Robolectric.buildActivity(ViewerActivity2.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        jp.co.dalvozo.viewer.SpeechNavigationView navigation = (jp.co.dalvozo.viewer.SpeechNavigationView)
                ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        // Its pages list the spoken items of the book's text, page by page.
        android.widget.ListView list = navigation.findViewById(ViewIds.speechItemList);
        long end = System.currentTimeMillis() + 20000;
        // The speech items arrive later, so this waits up to 20 s for the first one.
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("Vega, Deneb and Altair.", ((jp.co.dalvozo.viewer.SpeechNavigationView.SpeechItem) list.getAdapter().getItem(0)).text);
        navigation.findViewById(ViewIds.speechNextPageButton).performClick();
        // The next-page button moves to page index 1, and the list then shows that page's items.
        assertEquals(1, navigation.getCurrentPageIndex());
        assertEquals("The Milky Way.", ((jp.co.dalvozo.viewer.SpeechNavigationView.SpeechItem) list.getAdapter().getItem(0)).text);
    }

    @Test public void startDownloadFetchesEveryPageAndReportsProgress() throws Exception {
        final List<String> progress = new ArrayList<>();
        engine.startDownload("issue001", book("issue001"), false, new DownloadCallback() {
            @Override public void onResult(int result) {
                results.add(result);
            }

            @Override public void onProgress(int max, int current, String title) {
                progress.add(current + "/" + max);
            }
        });
        runUntilCallback();

        // The callback counts the listed files up to all seven, then hears 0; no viewer opens.
        assertEquals(Integer.valueOf(0), results.get(0));
        assertEquals("7/7", progress.get(progress.size() - 1));
        assertTrue(new File(cacheDir, "issue001/pages/p3.png").exists());
        assertTrue(new File(cacheDir, "issue001/audio/note.wav").exists());
        // startDownload only fills the cache and never starts an activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test public void fetchPagesSearchesTheBookText() throws Exception {
        final List<String> hits = new ArrayList<>();
        engine.fetchPages("issue001", book("issue001"), "spring", new ResultHandler() {
            @Override public void onSearchFinished(int result) {
                results.add(result);
            }

            @Override public void onPagesLoaded(String issueId, ArrayList<CacheEntry> entries) {
                for (CacheEntry entry : entries) {
                    hits.add(issueId + " " + entry.getPage().getPageId() + " " + entry.getMatch());
                }
            }
        });
        runUntilCallback();

        // One hit per match, case ignored (page 2 has two); the search then ends with 0.
        assertEquals(Integer.valueOf(0), results.get(0));
        // Page 2 counts twice, once for each spelling as it stands in the text.
        assertEquals(4, hits.size());
        assertTrue(hits.contains("issue001 1 spring"));
        assertTrue(hits.contains("issue001 2 spring"));
        assertTrue(hits.contains("issue001 2 Spring"));
        assertTrue(hits.contains("issue001 3 spring"));
    }

    @Test public void aBookTheServerLacksReportsTheErrorAndOpensNothing() throws Exception {
        assertEquals(0, engine.showIssue(host, 10001, "issue999", book("issue999"), false, callback));
        runUntilCallback();

        // The issue list is missing: the loader stops there and reports the download's code (the
        // server answers 404, which DownloadTask now hands on as 0 with no file), never the 1 of
        // an opened viewer.
        assertEquals(1, results.size());
        // Checked as at most 0, which covers both 0 and any negative error.
        assertTrue(results.get(0) <= 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
        // Nothing of the missing book is kept in the cache.
        assertFalse(new File(cacheDir, "issue999/issuelist").exists());
    }

    @Test public void cancellingTheLoadingDialogStopsTheLoad() throws Exception {
        assertEquals(0, engine.showIssue(host, 10001, "issue001", book("issue001"), false, callback));
        // Cancelled right after the start, before the looper has handled any file.
        ShadowDialog.getLatestDialog().cancel();
        runUntilCallback();
        // Whatever was still queued is dropped: no viewer, and -10000 is the only result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        // A cancel is reported as -10000, exactly once.
        assertEquals(Integer.valueOf(-10000), results.get(0));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test public void reopeningTheBookRestoresTheLastPage() throws Exception {
        Intent started = openSample();
        MrswActivityMain viewer = Robolectric.buildActivity(MrswActivityMain.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A jump to the third page is saved as the book's last page.
        viewer.navigateToPage(2, false, true, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Back saves the page, so a viewer built from the same intent opens on index 2.
        viewer.onBackPressed();

        MrswActivityMain again = Robolectric.buildActivity(MrswActivityMain.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = again.findViewById(ViewIds.contentFrame);
        assertEquals(2, ((ViewerControl) content.getChildAt(0)).getCurrentViewNumber());
    }

    @Test public void closingTheViewerReturnsTheResultToTheCaller() throws Exception {
        Intent started = openSample();
        MrswActivityMain viewer = Robolectric.buildActivity(MrswActivityMain.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        viewer.onBackPressed();

        assertTrue(viewer.isFinishing());
        // Back finishes the viewer with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent data = shadowOf(viewer).getResultIntent();
        // The default is true, so these pass only if each extra is present and false.
        assertFalse(data.getBooleanExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", true));
        assertFalse(data.getBooleanExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_EDITOR", true));
    }
}
