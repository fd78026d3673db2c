/*
 * Runs the font download path end to end against a local stub server. A cached book is written and
 * the server's font table is copied into it. A ReaderController built over that book supplies
 * colour mode, orientation, language and the resolved font-table path to
 * MrswFontManager.initialize. The listener records each onFinish call while the test pumps the
 * main looper until one arrives. It then checks the result code, that the font counts as
 * downloaded both by itself and in the manager, and the sizes of the part files on disk.
 */
package jp.co.dalvozo.mecl.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dalvozo.library.MediaBook;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.newsstand.main.StartDriver;
import stubs.server.StubServer;

/**
 * A downloadable font as the viewer sets fonts up (ViewerActivity2.initDataset): the speech book's
 * font table (issue002's mecl/fonts.txt on the server) lists "Test Sans"; MrswFontManager.initialize
 * schedules its download, its five parts come from the content server's fonts folder
 * (stubs/server/data/fonts, named by the md5 of the name), are checked against the .chk sizes and
 * handed to MeCL.
 */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {
    /**
     * Gives each test a fresh cache root that is deleted afterwards, so one run's book and font
     * table never meet another's.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private Application app;

    @Before public void setUp() throws Exception {
        // Runs before anything else, so the test starts from StartDriver's fresh-process state
        // rather than what an earlier test left behind.
        StartDriver.freshProcess();
        // The port, data folder, account, password and book id match the shipped settings that
        // ServerInfoStoreTest checks, so the app's requests reach this server.
        server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        // Stopping in @After frees the default port for the next test even when an assertion
        // failed.
        server.stop();
    }

    @Test public void downloadsAListedFontsPartsAndInstallsIt() throws Exception {
        File base = folder.newFolder("cache");
        File book = MediaBook.write(app, base);
        // the font table of the server's speech book (UTF-16: two header lines, then name, the four
        // part columns, type, number)
        File table = new File(book, "mecl/fonts.txt");
        // Files.copy does not create folders and throws NoSuchFileException if the mecl folder is
        // missing, so mkdirs must come first.
        table.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/contents/issue002/mecl/fonts.txt").toPath(), table.toPath());
        ReaderController controller = ReaderController.create(app, MediaBook.viewerData(base), MediaBook.content(base, "ja"));
        // Clears font data already stored, so the parts checked below come from this run's
        // download.
        MrswFontManager.deleteAllDownloadFontData(app, false);

        // onFinish adds to both lists at once, so fonts.get(0) belongs to finished.get(0).
        final List<Integer> finished = new ArrayList<>();
        final List<MrswFontComponents> fonts = new ArrayList<>();
        // The last argument is the controller's path for the reader's font table, which leads to
        // the fonts.txt copied above.
        MrswFontManager.initialize(app, controller.getColorMode(), controller.getOrientation(), controller.getLanguage(),
                controller.resolvePath(controller.getReader().getFontTables().getFont()), new MrswFontManager.DownloadListener() {
                    @Override public void onFinish(MrswFontComponents components, int result) {
                        fonts.add(components);
                        finished.add(result);
                    }

                    // Progress counts are ignored; only the final result is asserted.
                    @Override public void onProgressUpdate(MrswFontComponents components, int count) {
                    }
                });
        // MeCL must already exist after initialize, since the downloaded font is handed to it.
        assertTrue(MrswMeCLSupporter.getInstance().isCreateMeCL());
        // Allows up to 500 rounds of 10 ms of looper time plus a 10 ms real sleep, about 5 to 10
        // seconds. The sleep lets the download and server threads work, and idleFor runs what they
        // post to the main thread. The loop ends as soon as onFinish has fired.
        for (int i = 0; i < 500 && finished.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        // Comparing the list's text checks count and value together: "[]" means the wait timed
        // out, and two entries mean onFinish fired twice.
        assertEquals("[0]", finished.toString());
        MrswFontComponents font = fonts.get(0);
        assertEquals("Test Sans", font.getName());
        assertTrue(font.isAllDownloaded());
        assertTrue(MrswFontManager.isAllDownloaded());
        MrswMeCLSupporter.DownloadFontComponents parts = font.getDownloadFontComponents();
        // All part files share this base name, and the .dat file must lie in the font's download
        // folder under it.
        String hash = "dc2e76c97d66e44e645121a06caff6cc";
        assertEquals(new File(font.getDownloadFontPath(), hash + ".dat").getPath(), parts.getPathDat());
        // The expected lengths are those the check sizes give for each part, so a partly written
        // file fails here.
        assertEquals(4, new File(parts.getPathDat()).length());
        assertEquals(3, new File(parts.getPathTmh()).length());
        assertEquals(3, new File(parts.getPathTmv()).length());
        assertEquals(3, new File(parts.getPathPit()).length());
        // The .chk file gets no size check, only that its path is set and names a regular file.
        assertNotNull(parts.getPathChk());
        assertTrue(new File(parts.getPathChk()).isFile());
    }
}
