/*
 * Tests deep links in two ways: delivering ACTION_VIEW intents to a running MainActivity through
 * onNewIntent, and launching the app from a resolved browsable intent. start gives each test a
 * fresh process, device and stub server and waits for the shelf. open pushes a link and idles the
 * main thread. Each assertion then checks a visible effect: the activity started, the ViewPager
 * tab, the latest dialog or fragment, a toast, the current issue, or the server's location log.
 */
package jp.co.dalvozo.newsstand.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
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

import app.config.PolicyManager;
import app.notification.NotificationPrefs;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.map.MapActivity;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.co.dalvozo.newsstand.main.StartDriver;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import stubs.server.StubServer;

/**
 * Links into the app (ACTION_VIEW with the app's scheme, BaseMainActivity.handleUriScheme): from
 * outside, a link starts the app; in the running app, each host the code handles is opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class DeepLinkTest {
    /** The app's link scheme (the manifest's VIEW filter of MainActivity). */
    private static final String SCHEME = "newsstand://";

    private StubServer server;

    @After public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static void open(Activity main, String link) throws Exception {
        // onNewIntent is protected on Activity, so it is called by reflection. This hands the link
        // to the running activity as a new intent, without starting another activity.
        Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(main, new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + link)));
        // Ten idle rounds let what the link handler posts, and what those posts queue in turn, run
        // before the caller checks.
        for (int i = 0; i < 10; i++) {
            StartDriver.idle();
        }
    }

    private static int currentTab(Activity main) {
        return ((ViewPager) main.findViewById(R.id.view_viewpager)).getCurrentItem();
    }

    /**
     * Joining with " | " lets a failure message show every text in the dialog.
     */
    private static String dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        StartDriver.collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    /** A new device with the stand-in server; the app started with the intent, up to its shelf. */
    private StartDriver start(Intent intent) throws Exception {
        // Process and device are reset before the server starts and the app launches, so nothing
        // from an earlier test answers the start-up.
        StartDriver.freshProcess();
        StartDriver.prepareDevice();
        server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        StartDriver driver = new StartDriver();
        driver.launch(intent);
        // The driver's log is the failure message, so a shelf that never appears within 90 seconds
        // shows how far start-up got.
        assertTrue(driver.log.toString(), driver.runUntil(StartDriver.SHELF_SHOWN, 90000));
        driver.settle(500);
        return driver;
    }

    @Test public void eachHostOpensWhatItNames() throws Exception {
        StartDriver driver = start(StartDriver.launcherIntent());
        FragmentActivity main = driver.activity;
        ShadowActivity shadow = shadowOf(main);
        // Drains the started-activity queue, so later getNextStartedActivity calls see only what
        // the links start.
        while (shadow.getNextStartedActivity() != null) {
            // what the start opened
        }

        open(main, "openConfigView");
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The settings screen must be started for a result with request code 10301.
        assertEquals(10301, settings.requestCode);

        // The catalogue enables the map (Draw), as for the drawer's map item.
        open(main, "openMapView");
        assertEquals(MapActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        open(main, "openStoreView");
        // Store is tab 1, back numbers tab 2 and shelf tab 0. Ending on the shelf means each link
        // actually moves the pager.
        assertEquals(1, currentTab(main));
        open(main, "openBackNumberView?category=0");
        assertEquals(2, currentTab(main));
        open(main, "openShelfView");
        assertEquals(0, currentTab(main));

        open(main, "showAlert?title=Stars&message=Look%20up%20tonight");
        // The message comes from the link percent-decoded, with each %20 turned into a space.
        assertTrue(dialogTexts(ShadowDialog.getLatestDialog()), dialogTexts(ShadowDialog.getLatestDialog()).contains("Look up tonight"));
        ShadowDialog.getLatestDialog().dismiss();

        // The latest issue with its purchase dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // The dialog before this link was saved above, so the check can tell a new purchase dialog
        // from the one already dismissed.
        open(main, "openSubscriptionView");
        assertEquals(1, currentTab(main));
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        open(main, "openEulaView");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EulaFragment"));

        // Digital IDs are offered (Basic): the purchase state dialog on its digital-ID page.
        open(main, "openDigitalIdView?id=digital1&password=pw");
        // The purchase state dialog is taken as the last fragment in the support manager, and the
        // digital ID page is looked up in its child manager.
        List<android.support.v4.app.Fragment> fragments = main.getSupportFragmentManager().getFragments();
        android.support.v4.app.Fragment state = fragments.get(fragments.size() - 1);
        assertEquals("DialogPurchaseState", state.getTag());
        assertNotNull(state.getChildFragmentManager().findFragmentByTag("DigitalIdFragment"));
        ((android.support.v4.app.DialogFragment) state).dismiss();

        // An unknown uid must end in the R.string.message_url_scheme_open_preflight toast.
        open(main, "openPreflight?host=127.0.0.1:18080&uid=unknown");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_url_scheme_open_preflight),
                ShadowToast.getTextOfLatestToast());

        open(main, "openViewer?issue_id=issue001&page_no=p2");
        // openViewer sets the current issue from issue_id; page_no is not checked.
        assertEquals("issue001", AppApplication.getCurrentIssue().getId());
    }

    @Test public void aLinkFromOutsideStartsTheAppOnWhatItNames() throws Exception {
        // a browser's link: the package manager finds the app's main screen for it
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "openBackNumberView?issue_id=issue001"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity matches the link against the manifest's filters. Setting the found class
        // name makes the launch go to that activity.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), found.activityInfo.name);
        link.setClassName(found.activityInfo.packageName, found.activityInfo.name);

        // after the start, the issue's detail screen opens
        StartDriver driver = start(link);
        // driver.started collects activities started after the shelf appears. The first must be
        // the detail screen, with the id under "issueId" inside the "bundle" extra.
        assertTrue(driver.log.toString(), driver.runUntil(d -> !d.started.isEmpty(), 10000));
        Intent detail = driver.started.get(0);
        assertEquals(BackIssueDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("issue001", detail.getBundleExtra("bundle").getString("issueId"));

        // a viewer link without an issue does nothing
        while (shadowOf(driver.activity).getNextStartedActivity() != null) {
            // what was opened so far
        }
        // The current issue is cleared first, so null afterwards shows that openViewer without
        // issue_id set nothing.
        AppApplication.setCurrentIssueAndUpdateRequired(null, false);
        open(driver.activity, "openViewer");
        driver.settle(300);
        assertNull(AppApplication.getCurrentIssue());
        assertNull(shadowOf(driver.activity).getNextStartedActivity());
    }

    @Test public void openingAnIssueSendsTheDevicesLocationOnlyWhenAllowed() throws Exception {
        StartDriver driver = start(StartDriver.launcherIntent());
        // issue001 is looked up in the loaded catalogue and put on the shelf before the viewer
        // links name it.
        ShelfRepository.saveShelfItem(PolicyManager.getInstance().findPage("issue001"), 1);

        // the device knows where it is, and the app may use the location
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted and a fix is simulated, so only the Send location setting decides
        // whether anything is sent.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.25);
        here.setLongitude(139.5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // "Send location" off: the issue opens and nothing is sent
        NotificationPrefs.getInstance().setSendLocation(false);
        open(driver.activity, "openViewer?issue_id=issue001");
        assertTrue(driver.runUntil(d -> !d.started.isEmpty(), 30000));
        driver.settle(500);
        // Even after the viewer has started and 500 ms have passed, the server's location log must
        // still be empty.
        assertTrue(server.getState().logs("location").isEmpty());

        // on: opening it sends where the device is
        NotificationPrefs.getInstance().setSendLocation(true);
        open(driver.activity, "openViewer?issue_id=issue001");
        // Waits on the server's log itself, since a started activity says nothing about whether
        // the location arrived.
        assertTrue(driver.runUntil(d -> !server.getState().logs("location").isEmpty(), 30000));
        // Exactly one entry: issue id, a flag, then latitude and longitude with six decimals, so
        // 35.25 appears as 35.250000. The open with sending off added nothing.
        assertEquals("[issue001|false|35.250000|139.500000]", server.getState().logs("location").toString());
    }
}
