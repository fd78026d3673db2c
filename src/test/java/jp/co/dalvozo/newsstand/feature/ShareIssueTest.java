/*
 * Loads the stub catalogue into a fresh process, puts issue001 on the shelf, opens its
 * ShelfDetailActivity and selects the share item on the detail fragment. The chooser intent that
 * starts is then unpacked. Its title, the wrapped ACTION_SEND intent's type, and that intent's
 * text must carry the issue's title and a store link built from the package name.
 */
package jp.co.dalvozo.newsstand.feature;

import static jp.co.dalvozo.newsstand.main.issue.StubCatalogue.args;
import static jp.co.dalvozo.newsstand.main.issue.StubCatalogue.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.config.PolicyManager;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.ShelfDetailActivity;
import jp.co.dalvozo.newsstand.main.issue.StubCatalogue;

/**
 * Sharing an issue: the share item of an issue's screen (request 10 to its host) hands the
 * issue's title and the app's store page to the system chooser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class ShareIssueTest {
    /**
     * Gives StubCatalogue.load a folder of its own for each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void setUp() throws Exception {
        // The process is reset before the catalogue loads, so the load starts from a clean state.
        jp.co.dalvozo.newsstand.main.StartDriver.freshProcess();
        StubCatalogue.load(tmp);
    }

    @Test public void theShareItemOpensTheChooserWithTheIssue() {
        Context context = RuntimeEnvironment.getApplication();
        // issue001 is taken from the loaded catalogue and put on the shelf before its detail
        // screen opens.
        ShelfRepository.saveShelfItem(PolicyManager.getInstance().findPage("issue001"), 1);
        ShelfDetailActivity activity = launch(context, ShelfDetailActivity.class, args("issue001", null));
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("ShelfDetailFragment");

        // A RoboMenuItem with the share id goes straight to the fragment's handler, so no menu has
        // to be inflated or shown.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose Share App", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must contain the issue's title as the catalogue gives it.
        assertTrue(text, text.contains("星空ガイド 春号"));
        // The package name is read from the context, so the expected link follows the build's
        // application id.
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
    }
}
