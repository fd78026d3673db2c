/*
 * Runs four background tasks end to end. DownloadTask and HttpRequestTask fetch from a StubServer
 * started for each test on a free port. FileVerifyTask pulls one entry out of a zip built in a
 * temporary folder, and UnzipTask expands a package held in memory. Each task is started with
 * HttpUtils.execute and awaited with finish, which also drains the main looper so listener calls
 * are in calls before the assertions read it. Results are checked as the Integer codes the tasks
 * return and as the bytes of the files they write.
 */
package app.async;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.callback.DownloadListener;
import app.callback.ResponseCallback;
import app.callback.UnzipListener;
import app.model2.ServerConfig;
import stubs.server.StubServer;

/**
 * The file tasks the page loader, the speech data download and the HTML packages use, run the way
 * their callers start them (HttpUtils.execute) against the stand-in content server and files made
 * here.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest {
    /**
     * Holds the caches, zips and output folders; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final File DATA = new File("stubs/server/data");
    private StubServer server;

    /** What a DownloadListener / UnzipListener was told, in order. */
    private final List<String> calls = new ArrayList<>();

    @Before public void startServer() throws Exception {
        // Port 0 lets the server take a free port. bookUrl reads it back with getPort, so no test
        // hard-codes one.
        server = new StubServer(0, DATA, "reader", "stubpass", "sample");
        server.start();
    }

    @After public void stopServer() {
        server.stop();
    }

    private String bookUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/contents/sample/issue001";
    }

    /** Waits for the background part, then lets onPostExecute run on the main looper. */
    private static <R> R finish(AsyncTask<?, ?, R> task) throws Exception {
        // get blocks for up to 20 seconds waiting for the value doInBackground returns. The idle
        // call then runs what is queued on the main thread, so the calls list is complete when a
        // test reads it.
        R result = task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private DownloadListener recorder() {
        return new DownloadListener() {
            @Override public void onDownloaded(int result, String path) {
                // Each record is the result code, a space and the path, e.g. "0 " followed by the
                // cache's meta/list.txt; the assertions build the expected string the same way.
                calls.add(result + " " + path);
            }
        };
    }

    private static byte[] sample(String name) throws Exception {
        // Reads the server's own copy of a book file, which gives the bytes a download of that
        // file must have saved.
        return Files.readAllBytes(new File(DATA, "contents/issue001/" + name).toPath());
    }

    /**
     * Arguments alternate entry name and text: zip("mimetype", "x") gives one entry, mimetype,
     * holding "x" as UTF-8.
     */
    private File zip(String... namesAndTexts) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    @Test public void downloadTaskFetchesBookFilesWithBasicAuth() throws Exception {
        String cache = tmp.newFolder("cache").getPath();
        ServerConfig config = new ServerConfig(bookUrl(), server.getPort(), "reader", "stubpass");
        // In the execute call below, the Pair's first element is the remote href and its second
        // the path under cache where the file is saved.
        DownloadTask task = new DownloadTask(config, cache, recorder());

        // A bare href is saved under its own name; a pair gives the local path.
        HttpUtils.execute(task, "pages/p1.png", new Pair<String, String>("issuelist", "meta/list.txt"));

        // 0 is the result for a batch in which every file was fetched.
        assertEquals(Integer.valueOf(0), finish(task));
        assertArrayEquals(sample("pages/p1.png"), Files.readAllBytes(new File(cache, "pages/p1.png").toPath()));
        assertArrayEquals(sample("issuelist"), Files.readAllBytes(new File(cache, "meta/list.txt").toPath()));
        // The listener hears once, with the path of the last file.
        assertEquals(1, calls.size());
        assertEquals("0 " + new File(cache, "meta/list.txt").getPath(), calls.get(0));
    }

    @Test public void downloadTaskFailuresSaveNothingAndReachTheListener() throws Exception {
        String cache = tmp.newFolder("cache").getPath();

        // Wrong password: the server answers 401, nothing is saved.
        ServerConfig wrong = new ServerConfig(bookUrl(), server.getPort(), "reader", "nope");
        DownloadTask denied = new DownloadTask(wrong, cache, recorder());
        HttpUtils.execute(denied, "issuelist");
        finish(denied);
        assertFalse(new File(cache, "issuelist").exists());

        // An argument that is neither a String nor a Pair ends the batch: files after it are not fetched.
        ServerConfig config = new ServerConfig(bookUrl(), server.getPort(), "reader", "stubpass");
        DownloadTask mixed = new DownloadTask(config, cache, recorder());
        // The Integer in second place stops the batch after mimetype has been saved, and the task
        // returns -10000 rather than 0.
        HttpUtils.execute(mixed, "mimetype", Integer.valueOf(3), "issuelist");
        assertEquals(Integer.valueOf(-10000), finish(mixed));
        assertTrue(new File(cache, "mimetype").exists());
        assertFalse(new File(cache, "issuelist").exists());

        // No server listening: a network error (-20212) reaches the listener.
        int port = server.getPort();
        // With the server stopped, nothing listens on the port, so the request cannot connect.
        server.stop();
        DownloadTask offline = new DownloadTask(
                new ServerConfig("http://127.0.0.1:" + port + "/contents/sample/issue001", port, "reader", "stubpass"),
                cache, recorder());
        HttpUtils.execute(offline, "issuelist");
        assertEquals(Integer.valueOf(-20212), finish(offline));
        // The listener's last record carries the failure code together with the path the file
        // would have had.
        assertEquals("-20212 " + new File(cache, "issuelist").getPath(), calls.get(calls.size() - 1));
    }

    @Test public void httpRequestTaskReturnsTheBodyOnlyForAnAuthorisedRequest() throws Exception {
        final List<String> bodies = new ArrayList<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override public void onResponse(String result) {
                bodies.add(result);
            }
        };
        HttpRequestTask ok = new HttpRequestTask("GET", bookUrl() + "/issuelist", null, callback);
        // The two strings after the task are the user name and password. The second request passes
        // none, and the server's refusal reaches the callback as null.
        HttpUtils.execute(ok, "reader", "stubpass");
        finish(ok);
        HttpRequestTask denied = new HttpRequestTask("GET", bookUrl() + "/issuelist", null, callback);
        HttpUtils.execute(denied);
        finish(denied);

        // Lines are joined without separators.
        assertEquals("20240301-1issue.xml", bodies.get(0));
        assertNull(bodies.get(1));
    }

    @Test public void fileVerifyTaskExtractsOneEntryOfALocalZip() throws Exception {
        File book = zip("mimetype", "application/x-vnd.dalvozo.morissue", "pages/p1.png", "PNG");
        String base = tmp.newFolder("book").getPath();
        // toFileUrl turns the zip's path into the URL FileVerifyTask opens, so no server takes
        // part in this test.
        String url = app.util2.FileUtils.toFileUrl(book.getPath());

        // Entry names match regardless of case; a second argument names the local file.
        FileVerifyTask task = new FileVerifyTask(url, base, recorder());
        // The upper-case name still finds pages/p1.png, and the second argument places the output
        // at media/p1.png under base.
        HttpUtils.execute(task, "PAGES/P1.PNG", "media/p1.png");
        assertEquals(Integer.valueOf(0), finish(task));
        File out = new File(base, "media/p1.png");
        assertEquals("PNG", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals("0 " + out.getPath(), calls.get(0));

        // An entry the zip lacks, and a zip that is not there.
        FileVerifyTask missingEntry = new FileVerifyTask(url, base, recorder());
        HttpUtils.execute(missingEntry, "issuelist");
        // The missing entry and the missing zip give different codes, -20223 and -20221, so a
        // caller can tell the two failures apart.
        assertEquals(Integer.valueOf(-20223), finish(missingEntry));
        // Appending .gone makes a URL to a file that does not exist.
        FileVerifyTask missingZip = new FileVerifyTask(url + ".gone", base, recorder());
        HttpUtils.execute(missingZip, "mimetype");
        assertEquals(Integer.valueOf(-20221), finish(missingZip));
    }

    @Test public void unzipTaskExtractsAPackageAndReportsIt() throws Exception {
        // The folder is not created here; the files found in it afterwards show that the task
        // makes it and its css subfolder.
        File dir = new File(tmp.getRoot(), "pkg/content");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // The third entry's ../ would place escape.txt beside content, directly in pkg.
            for (String[] e : new String[][] {{"index.html", "<p>hi</p>"}, {"css/a.css", "p{}"}, {"../escape.txt", "x"}}) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        UnzipListener listener = new UnzipListener() {
            @Override public void onPrepared() {
                calls.add("prepared");
            }

            @Override public void onResult(int result) {
                calls.add("result " + result);
            }
        };
        UnzipTask task = new UnzipTask(new ByteArrayInputStream(bytes.toByteArray()), dir.getPath(), listener);
        // The 19 passed here comes back as the text of cachecheck.dat in the folder.
        HttpUtils.execute(task, 19);

        assertEquals(Integer.valueOf(0), finish(task));
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(new File(dir, "index.html").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "css/a.css").isFile());
        // An entry that would land outside the folder is skipped.
        assertFalse(new File(dir.getParentFile(), "escape.txt").exists());
        assertEquals("19", app.util2.FileUtils.readTextFile(dir.getPath(), "cachecheck.dat"));
        // onPrepared comes before onResult, and each is called exactly once.
        assertEquals("[prepared, result 0]", calls.toString());
    }
}
