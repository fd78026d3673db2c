/*
 * Checks the detail screen for an issue already on the shelf: the catalogue is loaded and issue001
 * is saved to the shelf before the screen starts, then the test reads the title, category,
 * sale-type and button labels from its fragment. It then checks that the options menu hides
 * favourite and share. Clicking the cover must start the cover screen for a result, carrying the
 * cover URL and title. Clicking Read must make issue001 the host's current issue.
 */
package jp.co.dalvozo.newsstand.main;

import static jp.co.dalvozo.newsstand.main.issue.StubCatalogue.args;
import static jp.co.dalvozo.newsstand.main.issue.StubCatalogue.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import app.config.PolicyManager;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.cover.CoverImageActivity;
import jp.co.dalvozo.newsstand.main.issue.StubCatalogue;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The owned-issue detail screen as a tap on the Shelf opens it (openDetailActivity 1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class ShelfDetailActivityTest {
    /**
     * Gives StubCatalogue.load a fresh folder per test for the catalogue files it writes, which
     * JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private Locale locale;

    /**
     * The default locale is saved before being pinned to US so that tearDown can put it back for
     * later tests in the same JVM.
     */
    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // Must run before the test body, because findPage("issue001") only finds pages that this
        // load put into PolicyManager.
        StubCatalogue.load(tmp);
    }

    @After public void tearDown() {
        Locale.setDefault(locale);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test public void ownedIssueShowsItsSaleTypeOpensItsCoverAndReads() {
        // Purchase type 1 is the value BackIssueDetailsActivityTest sees recorded when a free
        // issue is got. Saving before launch means the screen finds the issue owned when it is
        // created.
        ShelfRepository.saveShelfItem(PolicyManager.getInstance().findPage("issue001"), 1);
        // A null parentName is passed, unlike the back-issue screens, which receive the name of
        // the list they came from.
        ShelfDetailActivity activity = launch(context, ShelfDetailActivity.class, args("issue001", null));
        // This screen's content is reached by the fragment tag, not by the container id the
        // back-issue tests use.
        View root = activity.getSupportFragmentManager().findFragmentByTag("ShelfDetailFragment").getView();

        assertEquals("星空ガイド 春号", text(root, R.id.text_title));
        assertEquals("Star maps", text(root, R.id.text_category));
        assertEquals("Free", text(root, R.id.text_purchase_type));
        assertEquals("Read", text(root, R.id.button_action_main));
        assertEquals("Download", text(root, R.id.button_action_sub));
        // Share and favourite stay hidden on this screen.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_favorite).isVisible());
        assertFalse(menu.findItem(R.id.action_share).isVisible());

        root.findViewById(R.id.image_cover).performClick();
        ShadowActivity.IntentForResult cover = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CoverImageActivity.class.getName(), cover.intent.getComponent().getClassName());
        // The cover screen is started with request code 10102. The article detail screen is
        // started with 10101.
        assertEquals(10102, cover.requestCode);
        Bundle coverArgs = cover.intent.getBundleExtra("bundle");
        // The URL is the catalogue's cover path with its base placeholder filled in by
        // StubCatalogue.served.
        assertEquals("http://127.0.0.1:18080/catalog/covers/issue001.png", coverArgs.getString("url"));
        assertEquals("星空ガイド 春号", coverArgs.getString("issueTitle"));

        // Read hands the owned issue to the host without the update (trial) flag.
        root.findViewById(R.id.button_action_main).performClick();
        assertEquals("issue001", AppApplication.getCurrentIssue().getId());
        assertFalse(AppApplication.isUpdateRequired());
    }
}
