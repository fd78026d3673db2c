package jp.co.dalvozo.newsstand.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.map.MapActivity;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import jp.co.dalvozo.newsstand.main.StartDriver;
import stubs.server.StubServer;

/**
 * Links into the app (ACTION_VIEW to the running MainActivity, BaseMainActivity.handleUriScheme):
 * the app is started from the launcher against the stand-in server, then each host the code
 * handles is opened. The scheme is not read, only the host and its parameters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class DeepLinkTest {
    private StubServer server;

    @After public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static void open(Activity main, String link) throws Exception {
        Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(main, new Intent(Intent.ACTION_VIEW, Uri.parse("newsstand://" + link)));
        for (int i = 0; i < 10; i++) {
            StartDriver.idle();
        }
    }

    private static int currentTab(Activity main) {
        return ((ViewPager) main.findViewById(R.id.view_viewpager)).getCurrentItem();
    }

    private static String dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        StartDriver.collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    @Test public void eachHostOpensWhatItNames() throws Exception {
        StartDriver.freshProcess();
        StartDriver.prepareDevice();
        server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        StartDriver driver = new StartDriver();
        driver.launch();
        assertTrue(driver.log.toString(), driver.runUntil(StartDriver.SHELF_SHOWN, 90000));
        driver.settle(500);
        FragmentActivity main = driver.activity;
        ShadowActivity shadow = shadowOf(main);
        while (shadow.getNextStartedActivity() != null) {
            // what the start opened
        }

        open(main, "openConfigView");
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(10301, settings.requestCode);

        // The catalogue enables the map (Draw), as for the drawer's map item.
        open(main, "openMapView");
        assertEquals(MapActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        open(main, "openStoreView");
        assertEquals(1, currentTab(main));
        open(main, "openBackNumberView?category=0");
        assertEquals(2, currentTab(main));
        open(main, "openShelfView");
        assertEquals(0, currentTab(main));

        open(main, "showAlert?title=Stars&message=Look%20up%20tonight");
        assertTrue(dialogTexts(ShadowDialog.getLatestDialog()), dialogTexts(ShadowDialog.getLatestDialog()).contains("Look up tonight"));
        ShadowDialog.getLatestDialog().dismiss();

        // The latest issue with its purchase dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        open(main, "openSubscriptionView");
        assertEquals(1, currentTab(main));
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        open(main, "openEulaView");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EulaFragment"));

        // Digital IDs are offered (Basic): the purchase state dialog on its digital-ID page.
        open(main, "openDigitalIdView?id=digital1&password=pw");
        List<android.support.v4.app.Fragment> fragments = main.getSupportFragmentManager().getFragments();
        android.support.v4.app.Fragment state = fragments.get(fragments.size() - 1);
        assertEquals("DialogPurchaseState", state.getTag());
        assertNotNull(state.getChildFragmentManager().findFragmentByTag("DigitalIdFragment"));
        ((android.support.v4.app.DialogFragment) state).dismiss();

        open(main, "openPreflight?host=127.0.0.1:18080&uid=unknown");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_url_scheme_open_preflight),
                ShadowToast.getTextOfLatestToast());

        open(main, "openViewer?issue_id=issue001&page_no=p2");
        assertEquals("issue001", AppApplication.getCurrentIssue().getId());
    }
}
