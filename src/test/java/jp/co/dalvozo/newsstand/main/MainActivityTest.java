/*
 * Runs the app's start from the launcher under Robolectric, with StartDriver playing the user and
 * a StubServer serving catalogue data, then checks the driver's log, the activity's views, the
 * server's recorded state and the stored settings. Before each test, @Before resets the process
 * and device through StartDriver; each test then calls serve (directly or with a copy from
 * dataWith) before started() launches a driver and runs it until the shelf shows. The server field
 * is shared between serve and the @After hook, which stops it. The static helpers locate pager
 * fragments, select tabs and gather on-screen text so that assertions can compare titles and
 * labels.
 */
package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConfig;
import app.config.PolicyManager;
import app.core.AppSettings;
import app.shelf.BackIssueFragment;
import app.shelf.LatestIssueFragment;
import app.shelf.ShelfFragment;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;
import stubs.server.StubServer;
import stubs.server.StubState;

/**
 * The app as it starts itself from the launcher, against the stand-in server (stubs/server: issue003
 * latest and paid, issue002 paid, issue001 free in the second category), with a user answering
 * (StartDriver). One test per job of the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class MainActivityTest {
    /**
     * Expected title of the newest issue as the Latest page and the shelf display it; the
     * back-number test also uses it to show this issue is absent from the second category.
     */
    private static final String LATEST_TITLE = "星空ガイド 秋号";
    /**
     * Expected among the texts of the second category's back-number grid.
     */
    private static final String FREE_TITLE = "星空ガイド 春号";

    /**
     * A new folder per test, removed afterwards, so edits made by dataWith and replaceIn never
     * touch stubs/server/data.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private Context context;

    /**
     * Runs before every test; the application context is read only after StartDriver has reset the
     * process and prepared the device.
     */
    @Before public void newDevice() throws Exception {
        StartDriver.freshProcess();
        StartDriver.prepareDevice();
        context = RuntimeEnvironment.getApplication();
    }

    @After public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void serve(File data) throws Exception {
        server = new StubServer(StubServer.DEFAULT_PORT, data, "reader", "stubpass", "sample");
        server.start();
    }

    /** A copy of the server's data with one text replaced in one catalogue file. */
    private File dataWith(String file, String from, String to) throws Exception {
        // The source path is relative to the working directory, and TemporaryFolder.newFolder
        // throws if "data" already exists, so dataWith can run only once per test.
        Path source = Paths.get("stubs/server/data");
        Path target = tmp.newFolder("data").toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk yields the root first and each directory before its contents;
                // relativizing the root gives an empty path that resolves to target itself, and a
                // file such as catalog/IssueList.xml lands at target/catalog/IssueList.xml after
                // its folder is created.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy);
                }
            }
        }
        // A null file name gives a plain copy, which a test can edit later while the server is
        // reading it.
        if (file != null) {
            replaceIn(new File(target.toFile(), "catalog/" + file), from, to);
        }
        return target.toFile();
    }

    /**
     * The assertion, with from as its message, fails the test when the pattern is absent, so stale
     * data cannot pass unnoticed. String.replace changes every occurrence, so callers widen the
     * pattern when only one entry must change.
     */
    private static void replaceIn(File file, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(from, text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call builds a new driver, so a test can start the app twice. The log becomes the
     * failure message if the shelf is not reached within 90000, and settle(500) runs before the
     * driver is returned.
     */
    private StartDriver started() throws Exception {
        StartDriver driver = new StartDriver();
        driver.launch();
        boolean reached = driver.runUntil(StartDriver.SHELF_SHOWN, 90000);
        assertTrue(driver.log.toString(), reached);
        driver.settle(500);
        return driver;
    }

    /**
     * Matches on the line's prefix and returns the first hit. An absent step throws with the whole
     * log rather than returning -1, so the order comparisons in the first test never compare
     * against a missing index.
     */
    private static int indexOf(List<String> log, String start) {
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).startsWith(start)) {
                return i;
            }
        }
        throw new AssertionError("no \"" + start + "\" in " + log);
    }

    /**
     * Matches a substring anywhere in any line, unlike indexOf's prefix match; an empty log gives
     * false.
     */
    private static boolean logged(List<String> log, String part) {
        for (String line : log) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fragments with a null view are skipped. A null categoryId accepts the first fragment of the
     * type; otherwise the fragment's "categoryId" argument must equal it, for example "2" for the
     * second category's BackIssueFragment.
     */
    private static <T extends Fragment> T page(StartDriver driver, Class<T> type, String categoryId) {
        for (Fragment fragment : driver.activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null && (categoryId == null
                    || categoryId.equals(fragment.getArguments().getString("categoryId")))) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    /**
     * drawFrame runs after the selection so the pager has moved before callers read views.
     * getTabAt returns null for an out-of-range index, so a category title missing from tabTitles
     * ends in a NullPointerException here.
     */
    private static void selectTab(StartDriver driver, int index) throws Exception {
        ((TabLayout) driver.activity.findViewById(R.id.widget_tablayout)).getTabAt(index).select();
        driver.drawFrame();
    }

    /**
     * Tabs and pager pages share indices; the back-number test relies on this when it checks that
     * selecting tab n makes page n current.
     */
    private static int currentTab(StartDriver driver) {
        return ((ViewPager) driver.activity.findViewById(R.id.view_viewpager)).getCurrentItem();
    }

    /**
     * Collects into a new list each time, so results from earlier calls never mix.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        StartDriver.collectTexts(view, texts);
        return texts;
    }

    /** The device's account buys a monthly subscription, and the user restores purchases in the settings. */
    private void subscribeAndRestore(final StartDriver driver) throws Exception {
        // The purchase is bound to the device's decrypted purchase account and covers the whole
        // book, hence the empty issueId and the "subs" type; its validity end is derived from the
        // same now as its purchase time.
        StubState.Purchase purchase = new StubState.Purchase();
        long now = System.currentTimeMillis();
        purchase.googleId = AppSettings.getInstance().getDecryptedPurchaseAccount();
        purchase.bookId = "sample";
        purchase.issueId = "";
        purchase.purchaseType = "subs";
        purchase.productId = "sample.sub.monthly";
        purchase.orderId = "GPA.0000-0000-0000-00001";
        purchase.purchaseToken = "token-monthly";
        purchase.packageName = context.getPackageName();
        purchase.notificationId = "";
        purchase.developerPayload = "";
        purchase.purchaseTime = now;
        purchase.validUntilTime = StubState.validUntil(now, "0");
        server.getState().register(purchase);

        ((NavigationView) driver.activity.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_item_settings, 0);
        assertTrue(driver.runUntil(new StartDriver.Until() {
            @Override
            public boolean reached(StartDriver d) {
                return !d.started.isEmpty();
            }
        }, 10000));
        // Removing the settings intent leaves started empty, so a later wait for a started
        // activity, and started.get(0), see only the viewer's intent.
        Intent settings = driver.started.remove(driver.started.size() - 1);
        // Handing RESULT_OK back to the main activity stands for the user returning from settings
        // after choosing to restore purchases.
        Shadows.shadowOf(driver.activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Waiting for no open dialogs as well ensures the restore has finished showing its
        // messages, not only placed issue003 on the shelf.
        boolean restored = driver.runUntil(new StartDriver.Until() {
            @Override
            public boolean reached(StartDriver d) {
                return ShelfRepository.isOnShelf("issue003") && d.openDialogs().isEmpty();
            }
        }, 30000);
        // The message carries both the client log and the server state, so a failed restore shows
        // what each side saw.
        assertTrue(driver.log + "\n" + server.getState().dump(), restored);
        driver.settle(300);
    }

    /**
     * Reuses the shipped data unchanged, so the catalogue's defaults decide the tabs, flags and
     * buttons checked below.
     */
    @Test public void startsFromTheLauncherToTheLatestIssue() throws Exception {
        serve(new File("stubs/server/data"));
        StartDriver driver = started();

        // EULA, permission notice, the accounts permission, the account, the first-run settings.
        assertTrue(driver.log.toString(), driver.log.contains("EULA: Terms of use"));
        // Each index lookup fails outright if its step never ran, and the chained comparisons then
        // require EULA, notice, accounts permission, account choice and first-run settings dialog
        // in that order.
        int eula = indexOf(driver.log, "agreed to the EULA");
        int notice = indexOf(driver.log, "dialog: " + context.getString(R.string.confirm_permissions_message));
        int accounts = indexOf(driver.log, "allowed android.permission.GET_ACCOUNTS");
        int account = indexOf(driver.log, "chose the account");
        int settings = indexOf(driver.log, "dialog: " + context.getString(R.string.app_name) + " | "
                + context.getString(R.string.start_up_message));
        assertTrue(driver.log.toString(), eula < notice && notice < accounts && accounts < account && account < settings);
        assertEquals(View.GONE, driver.activity.findViewById(R.id.image_splash).getVisibility());
        // The device's push token is registered with the server.
        assertEquals("sample", server.getState().pushRegistrations().get(app.notification.NotificationHelper.getRegistrationId()));
        // The catalogue offers beacons: the beacon screen is switched on.
        assertTrue(AppSettings.getInstance().isBeaconEnabled());

        // Shelf and Latest come first, then one tab per category in the order copySections
        // iterates, so the expected list follows whatever categories the catalogue defines.
        List<String> tabs = new ArrayList<>(Arrays.asList(context.getString(R.string.tab_name_shelf), context.getString(R.string.tab_name_latest)));
        for (AppConfig.Categories.Category category : PolicyManager.getInstance().copySections().values()) {
            tabs.add(category.getName());
        }
        assertEquals(tabs, driver.tabTitles());

        // The first start opens on Latest: the newest issue with its trial and purchase buttons.
        assertEquals(1, currentTab(driver));
        View latest = page(driver, LatestIssueFragment.class, null).getView();
        assertEquals(LATEST_TITLE, ((TextView) latest.findViewById(R.id.text_title)).getText().toString());
        TextView trial = (TextView) latest.findViewById(R.id.button_action_sub);
        // With no purchase, the secondary button offers the trial read, purchase is offered, and
        // the main read button is hidden.
        assertEquals(View.VISIBLE, trial.getVisibility());
        assertEquals(context.getString(R.string.action_read_trial), trial.getText().toString());
        assertEquals(View.VISIBLE, latest.findViewById(R.id.button_action_purchase).getVisibility());
        assertEquals(View.GONE, latest.findViewById(R.id.button_action_main).getVisibility());
    }

    /**
     * Four launches in one test, each refusing a different step; the shelf is never expected, so
     * runUntil's result is ignored and its limit only bounds the wait.
     */
    @Test public void decliningAStepOfTheStartEndsTheApp() throws Exception {
        serve(new File("stubs/server/data"));

        StartDriver leaveEula = new StartDriver();
        leaveEula.agreeToEula = false;
        leaveEula.launch();
        leaveEula.runUntil(StartDriver.SHELF_SHOWN, 60000);
        assertTrue(leaveEula.log.toString(), leaveEula.activity.isFinishing());
        // Leaving at the EULA keeps consent pending.
        assertTrue(PolicyManager.getInstance().needsConsent());

        StartDriver quitNotice = new StartDriver();
        quitNotice.agreeToPermissions = false;
        quitNotice.launch();
        quitNotice.runUntil(StartDriver.SHELF_SHOWN, 60000);
        assertTrue(quitNotice.log.toString(), quitNotice.activity.isFinishing());
        // Agreeing to the EULA but quitting at the notice clears the need for consent while
        // leaving the permissions unconfirmed.
        assertFalse(PolicyManager.getInstance().needsConsent());
        assertFalse(AppSettings.getInstance().isConfirmedPermissions());

        StartDriver denyAccounts = new StartDriver();
        denyAccounts.allowPermissions = false;
        denyAccounts.launch();
        denyAccounts.runUntil(StartDriver.SHELF_SHOWN, 60000);
        assertTrue(denyAccounts.log.toString(), denyAccounts.activity.isFinishing());
        // Denying the accounts permission must both end the app and log the permission error.
        assertTrue(denyAccounts.log.toString(), logged(denyAccounts.log, context.getString(R.string.message_error_permission)));

        StartDriver quitSettings = new StartDriver();
        quitSettings.startAfterSettings = false;
        quitSettings.launch();
        quitSettings.runUntil(StartDriver.SHELF_SHOWN, 60000);
        assertTrue(quitSettings.log.toString(), quitSettings.activity.isFinishing());
        // Quitting at the first-run settings leaves the initial configuration unmarked.
        assertFalse(AppSettings.getInstance().isInitialConfigDone());
    }

    /**
     * The tab is found by the title of section "2"; an absent title gives -1, which fails in
     * selectTab.
     */
    @Test public void backNumberTabShowsTheCategorysIssues() throws Exception {
        serve(new File("stubs/server/data"));
        StartDriver driver = started();

        // The second category holds the free spring issue.
        int index = driver.tabTitles().indexOf(PolicyManager.getInstance().getSection("2").getName());
        selectTab(driver, index);
        assertEquals(index, currentTab(driver));
        RecyclerView grid = (RecyclerView) page(driver, BackIssueFragment.class, "2").getView().findViewById(R.id.widget_recyclerview);
        List<String> shown = texts(grid);
        assertTrue(shown.toString(), shown.contains(FREE_TITLE));
        // The free annotation must appear next to the issues in this grid.
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.annotation_free)));
        assertFalse(shown.toString(), shown.contains(LATEST_TITLE));
    }

    /**
     * A fresh start has an empty shelf, so the empty view and its first message show.
     */
    @Test public void anEmptyShelfSendsToLatest() throws Exception {
        serve(new File("stubs/server/data"));
        StartDriver driver = started();

        selectTab(driver, 0);
        View shelf = page(driver, ShelfFragment.class, null).getView();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.emptyView).getVisibility());
        assertEquals(context.getString(R.string.shelf_empty_message1), ((TextView) shelf.findViewById(R.id.text_title)).getText().toString());
        // The guide button must move the pager back to Latest, index 1.
        shelf.findViewById(R.id.button_guide).performClick();
        driver.settle(300);
        assertEquals(1, currentTab(driver));
    }

    @Test public void theDrawerOpensWithItsItems() throws Exception {
        serve(new File("stubs/server/data"));
        StartDriver driver = started();

        // Opened without animation, so a short settle is enough before the state check.
        DrawerLayout drawer = (DrawerLayout) driver.activity.findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START, false);
        driver.settle(500);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The expected items are built from the same policy flags the app reads: info always
        // first, search when any flag is set, map when trial, beacon when subscribed, then
        // settings and help.
        PolicyManager policy = PolicyManager.getInstance();
        List<String> items = new ArrayList<>(Arrays.asList(context.getString(R.string.drawer_info)));
        if (policy.hasAnyFlag()) {
            items.add(context.getString(R.string.drawer_search));
        }
        if (policy.isTrial()) {
            items.add(context.getString(R.string.drawer_map));
        }
        if (policy.isSubscribed()) {
            items.add(context.getString(R.string.drawer_beacon));
        }
        items.add(context.getString(R.string.drawer_settings));
        items.add(context.getString(R.string.feature_help));
        assertEquals(items, driver.drawerItems());

        View header = ((NavigationView) driver.activity.findViewById(R.id.navigation_view)).getHeaderView(0);
        // The header's publisher-name field shows the policy's footer text.
        assertEquals(policy.getFooter(), ((TextView) header.findViewById(R.id.text_publisher_name)).getText().toString());
    }

    /**
     * Downloading needs the subscription restored first, which switches the secondary button to
     * the download label.
     */
    @Test public void downloadsTheLatestIssueOntoTheShelf() throws Exception {
        serve(new File("stubs/server/data"));
        StartDriver driver = started();
        subscribeAndRestore(driver);
        assertTrue(AppSettings.getInstance().isSubscriptionUnpurchased());

        selectTab(driver, 1);
        View latest = page(driver, LatestIssueFragment.class, null).getView();
        TextView download = (TextView) latest.findViewById(R.id.button_action_sub);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(context.getString(R.string.action_download), download.getText().toString());
        download.performClick();
        // Success is the download-success toast with no dialog still open; the "progress: " log
        // lines show that progress was reported during the download.
        boolean reached = driver.runUntil(new StartDriver.Until() {
            @Override
            public boolean reached(StartDriver d) {
                return context.getString(R.string.message_download_success).equals(ShadowToast.getTextOfLatestToast())
                        && d.openDialogs().isEmpty();
            }
        }, 60000);
        assertTrue(driver.log.toString(), reached);
        assertTrue(driver.log.toString(), logged(driver.log, "progress: "));
        // The data store must hold issue003 complete, and the shelf tab must then list its title.
        assertTrue(AppApplication.getDataStore().isComplete("issue003"));

        selectTab(driver, 0);
        List<String> shelf = texts(page(driver, ShelfFragment.class, null).getView().findViewById(R.id.widget_recyclerview));
        assertTrue(shelf.toString(), shelf.contains(LATEST_TITLE));
    }

    /**
     * With the subscription restored, the main button shows the read label.
     */
    @Test public void readingOpensTheViewer() throws Exception {
        serve(new File("stubs/server/data"));
        StartDriver driver = started();
        subscribeAndRestore(driver);

        selectTab(driver, 1);
        View read = page(driver, LatestIssueFragment.class, null).getView().findViewById(R.id.button_action_main);
        assertEquals(View.VISIBLE, read.getVisibility());
        assertEquals(context.getString(R.string.action_read), ((TextView) read).getText().toString());
        read.performClick();
        boolean reached = driver.runUntil(new StartDriver.Until() {
            @Override
            public boolean reached(StartDriver d) {
                return !d.started.isEmpty();
            }
        }, 60000);
        assertTrue(driver.log.toString(), reached);
        // Index 0 is the viewer's intent because subscribeAndRestore already removed the settings
        // intent.
        Intent viewer = driver.started.get(0);
        // issue003 is the speech book: it opens in the speech reader
        assertEquals(jp.co.dalvozo.library.ViewerActivity2.class.getName(), viewer.getComponent().getClassName());
        assertEquals(AppApplication.LaunchMode.ViewerStart, AppApplication.getLaunchMode());

        // The activity class is loaded from the intent's component name and built with that
        // intent, to show the viewer stays open once created.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(viewer.getComponent().getClassName());
        Activity opened = org.robolectric.Robolectric.buildActivity(type, viewer).setup().get();
        StartDriver.idle();
        assertFalse(opened.isFinishing());
    }

    /**
     * Pointing issue003's extracted URL at issue001's content in both catalogues makes it open in
     * MrswActivityMain. The BackIssueList pattern includes the following issue003 cover line,
     * because replace changes every match and only issue003's entry may change.
     */
    @Test public void theReadingIsLoggedAndUploadedWhenTheViewerCloses() throws Exception {
        // issue003 with the page book's content, read in the page viewer
        File data = dataWith("IssueList.xml", "issue002/</McmExtractedUrl>", "issue001/</McmExtractedUrl>");
        replaceIn(new File(data, "catalog/BackIssueList.xml"), "issue002/</McmExtractedUrl>\n   <CoverArtUrl>{{base}}/catalog/covers/issue003",
                "issue001/</McmExtractedUrl>\n   <CoverArtUrl>{{base}}/catalog/covers/issue003");
        serve(data);
        StartDriver driver = started();
        subscribeAndRestore(driver);
        // Log sending is enabled before reading so that closing the viewer leads to an upload.
        app.notification.NotificationPrefs.getInstance().setSendLog(true); // the user's opt-in

        selectTab(driver, 1);
        page(driver, LatestIssueFragment.class, null).getView().findViewById(R.id.button_action_main).performClick();
        assertTrue(driver.log.toString(), driver.runUntil(new StartDriver.Until() {
            @Override
            public boolean reached(StartDriver d) {
                return !d.started.isEmpty();
            }
        }, 60000));
        Intent viewer = driver.started.remove(0);
        assertEquals(jp.co.dalvozo.library.MrswActivityMain.class.getName(), viewer.getComponent().getClassName());
        Activity opened = org.robolectric.Robolectric.buildActivity(jp.co.dalvozo.library.MrswActivityMain.class, viewer).setup().get();
        StartDriver.idle();
        // Closing the viewer with back must leave reading rows for issue003 in the local logs
        // table.
        opened.onBackPressed();
        StartDriver.idle();
        assertFalse(app.store.CacheHelper.exportLogsCsv(context, "issue003").isEmpty());

        // back on the shelf, the reading log goes to the server and leaves the logs table
        Shadows.shadowOf(driver.activity).receiveResult(viewer, Shadows.shadowOf(opened).getResultCode(), Shadows.shadowOf(opened).getResultIntent());
        // Done only when the server holds app logs and the local export for issue003 is empty, so
        // the rows are both uploaded and removed.
        assertTrue(driver.runUntil(new StartDriver.Until() {
            @Override
            public boolean reached(StartDriver d) {
                return !server.getState().logs("app").isEmpty() && app.store.CacheHelper.exportLogsCsv(context, "issue003").isEmpty();
            }
        }, 20000));
        String line = server.getState().logs("app").get(0);
        // Each uploaded line begins with the issue id and a bar, and carries the id again among
        // its comma-separated fields.
        assertTrue(line, line.startsWith("issue003|") && line.contains(",issue003,"));
    }

    @Test public void anOfflineStartUsesTheStoredCatalogue() throws Exception {
        serve(new File("stubs/server/data"));
        StartDriver online = started();
        List<String> tabs = online.tabTitles();

        // Clearing the field after stopping keeps the @After hook from stopping the server twice.
        server.stop();
        server = null;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the second start see the device as offline.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline, the second start must still reach the shelf with the same tabs and the same
        // latest title, without the contents-data error.
        StartDriver offline = started();
        assertEquals(tabs, offline.tabTitles());
        assertFalse(offline.log.toString(), logged(offline.log, context.getString(R.string.message_error_get_contents_data)));
        View latest = page(offline, LatestIssueFragment.class, null).getView();
        assertEquals(LATEST_TITLE, ((TextView) latest.findViewById(R.id.text_title)).getText().toString());
    }

    @Test public void aNewFreeIssueIsNotified() throws Exception {
        // A plain copy, so BackIssueList.xml can be edited between the two starts.
        File data = dataWith(null, null, null);
        serve(data);
        // The first start takes in the catalogue as shipped, so the edited one differs from what
        // is stored.
        started();

        // The catalogue gains a free issue marked for notice in the second category.
        String newIssue = " <Issue Id=\"issue004\" Title=\"星空ガイド 冬号\" Pages=\"3\" ExpandSize=\"4096\" CategoryId=\"2\" hasStrings=\"true\" hasSearchIndex=\"true\" Index=\"004\" Notice=\"true\">\n"
                + "   <ContentType>MCM</ContentType>\n   <ProductId>0</ProductId>\n   <GooglePlayProductId>0</GooglePlayProductId>\n"
                + "   <Updated>2024-12-01T00:00:00+09:00</Updated>\n   <EnableDate>2024-01-01T00:00:00+09:00</EnableDate>\n"
                + "   <DisableDate>2099-12-31T23:59:59+09:00</DisableDate>\n   <Released>2024-12-01T00:00:00+09:00</Released>\n"
                + "   <McmExtractedUrl>{{base}}/contents/{{bookId}}/issue001/</McmExtractedUrl>\n"
                + "   <CoverArtUrl>{{base}}/catalog/covers/issue001.png</CoverArtUrl>\n   <Summary>Free winter issue.</Summary>\n  </Issue>\n </IssueList>";
        // Inserts the new issue just before the closing tag; replaceIn fails the test if that tag
        // text is absent.
        replaceIn(new File(data, "catalog/BackIssueList.xml"), " </IssueList>", newIssue);

        // The second start must notice the added free issue and post notification 998 with the
        // free-contents message and the new title in its expanded text.
        started();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = Shadows.shadowOf(manager).getNotification(998);
        assertNotNull(notice);
        Bundle extras = notice.extras;
        assertEquals(context.getString(R.string.message_add_contents_free), String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(String.valueOf(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains("星空ガイド 冬号"));
    }

    @Test public void anOldAppVersionIsSentToTheStore() throws Exception {
        // The raised minimum app version makes the installed app too old, so the shelf is never
        // expected.
        serve(dataWith("IssueList.xml", "<AndroidAppMinVersion>1.0</AndroidAppMinVersion>", "<AndroidAppMinVersion>9.9</AndroidAppMinVersion>"));
        StartDriver driver = new StartDriver();
        driver.launch();
        driver.runUntil(StartDriver.SHELF_SHOWN, 60000);

        // The app must log the need-update error, finish, and start a view intent whose data names
        // this package.
        assertTrue(driver.log.toString(), logged(driver.log, context.getString(R.string.message_error_need_update_application)));
        assertTrue(driver.activity.isFinishing());
        Intent store = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(String.valueOf(store.getData()), String.valueOf(store.getData()).contains(context.getPackageName()));
    }
}
