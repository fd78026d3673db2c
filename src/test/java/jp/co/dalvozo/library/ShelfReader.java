package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.config.PolicyManager;
import app.issue.Issue;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.StartDriver;
import jp.co.dalvozo.newsstand.main.issue.StubCatalogue;

/**
 * An issue of the stand-in server's catalogue (the server running on its default port) got onto
 * the shelf and read as the shelf's Read reads it: the start's first steps (server settings,
 * catalogue, content engine), then BaseMainActivity.openViewer's MagazineManager.openContent. Gives
 * the viewer's intent that the content loader started once the book was downloaded.
 */
final class ShelfReader {
    private ShelfReader() {
    }

    static Intent read(TemporaryFolder tmp, String issueId) throws Exception {
        // Fresh process and device first, so the server settings, catalogue and engine start from
        // nothing.
        StartDriver.freshProcess();
        StartDriver.prepareDevice();
        AppApplication.getServerInfoStore().loadFromAssets(RuntimeEnvironment.getApplication());
        StubCatalogue.load(tmp);
        // The content engine must start (result 0) before openContent can use it.
        assertEquals(0, AppApplication.getDataStore().initialize());
        Issue issue = PolicyManager.getInstance().findPage(issueId);
        ShelfRepository.saveShelfItem(PolicyManager.getInstance().findPage(issueId), 1);
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> results = new ArrayList<>();
        // results collects what the open reports, for the failure message below.
        assertEquals(0, AppApplication.getDataStore().openContent(shelf, 10001, issue, false, results::add));
        Intent started = null;
        // At most 400 rounds: about 20 s of looper time and 4 s of real sleep for the download to
        // finish.
        for (int i = 0; i < 400 && started == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            started = shadowOf(shelf).getNextStartedActivity();
        }
        // When no activity started, the message shows what the open reported.
        assertNotNull(results.toString(), started);
        return started;
    }
}
