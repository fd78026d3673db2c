/*
 * Checks the beacon page end to end against a local StubServer: setUp starts the server, downloads
 * the issue list and beacons.json into their local paths, and loads both before any page is built.
 * The beacon switch is set from the subscription state that the issue list just loaded. Each test
 * then enables or disables Robolectric's Bluetooth adapter, starts the page the way the drawer
 * does, and polls the page's web view until it loads the expected address. tearDown stops the
 * server so the next test can bind the same port.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

import app.beacon.BeaconManagerTest;
import app.config.PolicyManager;
import app.core.AppSettings;
import app.core.FilePaths;
import beacon.BeaconRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;
import stubs.server.StubServer;

/**
 * The beacon page as the drawer starts it (BeaconActivity.launch), after the start-up's beacon
 * step: the stand-in server's catalogue (Map Beacon="true") and beacons.json loaded. Bluetooth is
 * Robolectric's adapter; the iBeacon advertisement of the "observatory" group is fed to the scan
 * the page started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class BeaconActivityTest {
    /**
     * Every page the beacon screen loads in these tests sits under this path on the local server;
     * the group name and proximity state are appended to it.
     */
    private static final String BEACON_PAGES = "http://127.0.0.1:18080/beacon/";

    private StubServer server;
    private BluetoothAdapter adapter;

    @Before public void setUp() throws Exception {
        // The server serves files from stubs/server/data; the three strings are the values it is
        // built with, passed as given.
        server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        AppApplication.getServerInfoStore().loadFromAssets(context);
        // The issue list must be on disk before loadPrimary reads it from the same path, and
        // loadPrimary must succeed before isSubscribed can be read on the next line.
        download(FilePaths.getIssueListStoragePath(), FilePaths.getIssueListPath());
        assertTrue(PolicyManager.getInstance().loadPrimary(FilePaths.getIssueListPath()));
        AppSettings.getInstance().setBeaconEnabled(PolicyManager.getInstance().isSubscribed());
        download(FilePaths.getBeaconsStoragePath(), FilePaths.getBeaconsPath());
        assertTrue(BeaconRepository.getInstance().load());

        // Declares Bluetooth LE as a system feature, so the page sees a device that can scan.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        BeaconManagerTest.newAgent();
    }

    @After public void tearDown() {
        server.stop();
    }

    /**
     * Copies whatever the URL serves to the local path. The parent directories are made first so
     * the copy has somewhere to write, and REPLACE_EXISTING lets a file left by an earlier run be
     * overwritten instead of failing.
     */
    private static void download(String url, String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Goes through BeaconActivity.launch from a plain host activity and builds the page from the
     * intent it started, so the page gets the same intent and extras the drawer would send.
     * setup() takes it through create, start and resume.
     */
    private static BeaconActivity launch() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BeaconActivity.launch(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(BeaconActivity.class, intent).setup().get();
    }

    /** Runs the main thread until the page shows the address, for at most 10 s. */
    private static String pageOnceLoaded(BeaconActivity activity, String expected) throws Exception {
        WebView web = (WebView) activity.findViewById(R.id.view_web);
        String url = null;
        // Stops at 200 rounds of 50 ms each, which gives the 10 s limit. It returns the last URL
        // seen, possibly null, so a failing assertEquals shows what was actually loaded.
        for (int i = 0; i < 200 && !expected.equals(url); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(web).getLastLoadedUrl();
            Thread.sleep(50);
        }
        return url;
    }

    @Test public void enteringTheObservatoryLoadsItsNearPage() throws Exception {
        // With the adapter on, the page starts a scan instead of showing the unavailable page that
        // the second test checks.
        shadowOf(adapter).setEnabled(true);
        BeaconActivity activity = launch();
        assertEquals(activity.getString(R.string.feature_beacon), String.valueOf(activity.getSupportActionBar().getTitle()));

        // Returns the callback the page registered with the adapter; it is null when no scan was
        // started.
        BluetoothAdapter.LeScanCallback scan = BeaconManagerTest.awaitScan(adapter);
        assertNotNull("the page started a scan", scan);
        // The observatory group has a single member (uuid, major 2, minor 1).
        scan.onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), -60,
                BeaconManagerTest.iBeaconRecord(BeaconManagerTest.UUID_STUB, 2, 1, -59));
        Thread.sleep(1500); // the scanner's 1 s sweep ranges it
        // The planetarium's regions see nothing within their 3 s probe.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));

        // The expected address is passed twice: once as the polling target and once for the
        // assertion.
        assertEquals(BEACON_PAGES + "observatory/notification/proximity/near",
                pageOnceLoaded(activity, BEACON_PAGES + "observatory/notification/proximity/near"));
    }

    @Test public void withBluetoothOffTheUnavailablePageIsShown() throws Exception {
        shadowOf(adapter).setEnabled(false);
        BeaconActivity activity = launch();

        assertEquals(BEACON_PAGES + "generic/notification/proximity/unavailable",
                pageOnceLoaded(activity, BEACON_PAGES + "generic/notification/proximity/unavailable"));
    }
}
