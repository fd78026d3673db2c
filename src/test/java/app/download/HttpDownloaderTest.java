package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * HttpDownloader (the app's file cache, AppApplication.getFileCache) against the stand-in server:
 * the catalogue and a server search the way MainActivity, EulaFragment and UnownedSearchFragment
 * fetch them, and the two ways a download fails.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    /**
     * Each test gets its own server, started before the test and stopped after it.
     */
    private StubServer server;

    /** What the LoadCallback was told: the body read from the stream, or the failure. */
    private static final class Outcome implements HttpDownloader.LoadCallback {
        final CountDownLatch done = new CountDownLatch(1);
        String body;
        Exception failure;
        int calls;

        @Override public void onLoaded(InputStream stream) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // The loop stops when read returns -1 at end of stream. A read that returns 0
                // would also end it.
                for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                failure = e;
            }
            // Both callbacks count calls, so a stream that is delivered and then also failed shows
            // up as calls == 2.
            calls++;
            done.countDown();
        }

        @Override public void onFailure(Exception ex) {
            failure = ex;
            calls++;
            done.countDown();
        }

        /**
         * A missing callback fails the test after 20 s. The short sleep gives a stray second
         * callback time to arrive before calls is checked.
         */
        Outcome await() throws InterruptedException {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            Thread.sleep(100); // a second callback would land here
            return this;
        }
    }

    @Before public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports. The data directory path
        // is relative to the directory the tests run in.
        server = new StubServer(0, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
    }

    @After public void stopServer() {
        server.stop();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    @Test public void downloadsTheCatalogueAndASearchReply() throws Exception {
        HttpDownloader downloader = new HttpDownloader();

        Outcome catalogue = new Outcome();
        downloader.downloadSimple(base() + "/catalog/IssueList.xml", catalogue);
        catalogue.await();
        assertNull(catalogue.failure);
        assertEquals(1, catalogue.calls);
        // The body is passed as the assertion message, so a failure shows what the server sent.
        assertTrue(catalogue.body, catalogue.body.contains("Issue Id=\"issue003\""));
        // the server filled in its own address, so the links point back at it
        assertTrue(catalogue.body.contains(base() + "/"));

        // a form POST: both fields reach the server, which answers with the hits of the keyword
        Outcome search = new Outcome();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("issue_id", "issue001");
        params.put("search", "Spica");
        downloader.downloadWithParams(base() + "/api/GetSearchIssue.php", params, search);
        search.await();
        assertNull(search.failure);
        assertTrue(search.body, search.body.contains("<searchResult issueId=\"issue001\" keyword=\"Spica\" count=\"1\""));
    }

    @Test public void reportsAnErrorStatusAndAnUnreachableServerAsFailures() throws Exception {
        HttpDownloader downloader = new HttpDownloader();

        Outcome missing = new Outcome();
        downloader.downloadSimple(base() + "/catalog/NoSuchList.xml", missing);
        missing.await();
        assertEquals(1, missing.calls);
        assertNull(missing.body);
        // The failure message is matched exactly; changing the "response code = N" wording breaks
        // this test and the one below.
        assertEquals("response code = 404", missing.failure.getMessage());

        // a POST without its fields is refused by the server (400)
        Outcome refused = new Outcome();
        downloader.downloadWithParams(base() + "/api/GetSearchIssue.php", new HashMap<String, String>(), refused);
        refused.await();
        assertEquals("response code = 400", refused.failure.getMessage());

        // The port is saved before stopping the server, so the next request goes to an address
        // nothing listens on. It must end in onFailure with an IOException, not in onLoaded.
        int port = server.getPort();
        server.stop();
        Outcome down = new Outcome();
        downloader.downloadSimple("http://127.0.0.1:" + port + "/catalog/IssueList.xml", down);
        down.await();
        assertEquals(1, down.calls);
        assertNull(down.body);
        assertTrue(down.failure instanceof java.io.IOException);
    }
}
