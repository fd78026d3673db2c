package subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.banner.BannerTapLog;
import app.callback.BooleanCallback;
import app.callback.ResponseCallback;
import app.core.AppContext;
import app.core.AppSettings;
import app.notification.NotificationPrefs;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;
import stubs.server.StubState;

/**
 * Every SubscriptionApi call against the stand-in server at the address the app's info.dat names
 * (127.0.0.1:18080), and where each answer lands: the subscription state in AppSettings, the
 * restore reply in AppApplication, shelf rows and accounts, the server's own state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class SubscriptionApiTest {
    private static final String ACCOUNT = "reader@example.com";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private StubServer server;
    private HttpServer canned;
    private Locale locale;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        AppApplication.getServerInfoStore().loadFromAssets(context);
        locale = Locale.getDefault();
        // With US formatting, decimals use '.', which the location log check (35.500000) depends
        // on. The original locale is restored in tearDown.
        Locale.setDefault(Locale.US);
        // The shelf database handle and its DAOs are process-wide; each test starts on its own file.
        Class<?> database = Class.forName("app.shelf2.ShelfDatabase");
        // These static fields are cleared by name. A renamed field makes getDeclaredField throw,
        // failing every test here.
        for (String name : new String[] {"mDb", "shelfDao", "locationDao", "accountDao"}) {
            Field field = database.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Reopens the database on this test's own file after the reset.
        ShelfRepository.openDatabase(context);
        jp.co.dalvozo.newsstand.main.issue.StubCatalogue.load(tmp);
        AppSettings.getInstance().setPurchaseAccount(ACCOUNT);
        AppSettings.getInstance().setSubscriptionPurchaseState(3);
        // Settings start empty, so the restore test can tell that its preset was cleared.
        AppApplication.setSettings(null);
        NotificationPrefs.getInstance().setSendLog(true);
        NotificationPrefs.getInstance().setSendLocation(true);
    }

    @After public void tearDown() {
        if (server != null) server.stop();
        // stop(0) closes at once without waiting for open exchanges.
        if (canned != null) canned.stop(0);
        Locale.setDefault(locale);
    }

    private void startServer() throws Exception {
        // Port 18080 must match the address in info.dat. The canned server binds the same port, so
        // each test starts only one of them.
        server = new StubServer(18080, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
    }

    /** Runs the main looper (where HttpRequestTask delivers its answer) until the value is set. */
    private static <T> T await(AtomicReference<T> value) throws Exception {
        // The 20 s deadline fails with "no answer" instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (value.get() == null) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }

    private static BooleanCallback into(final AtomicReference<Boolean> result) {
        return new BooleanCallback() {
            @Override public void onResult(boolean success) {
                result.set(success);
            }
        };
    }

    @Test public void pushLogsLocationAndPreviewReachTheServer() throws Exception {
        startServer();
        StubState state = server.getState();

        Hashtable<String, String> push = new Hashtable<>();
        push.put("regId", "reg-1");
        push.put("bookId", "sample");
        assertTrue(SubscriptionApi.pushRegister(push));
        assertTrue(state.pushRegistrations().containsKey("reg-1"));
        assertTrue(SubscriptionApi.pushUnregister(push));
        assertFalse(state.pushRegistrations().containsKey("reg-1"));

        SubscriptionApi.uploadDeviceInfo();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. The format gives four year digits and two
        // month digits.
        String month = String.format(Locale.US, "%04d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        // This is bounded at 2000 × 10 ms, about 20 s. The loop itself never fails; the
        // assertEquals below does.
        for (int i = 0; i < 2000 && !month.equals(NotificationPrefs.getInstance().getDeviceInfoActionDate()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(month, NotificationPrefs.getInstance().getDeviceInfoActionDate());
        assertEquals(1, state.logs("device").size());

        BannerTapLog.recordBannerTap(7);
        SubscriptionApi.uploadBannerLog();
        // This only waits on the server's state and does not idle the looper, so the upload must
        // arrive without the main thread.
        for (int i = 0; i < 2000 && state.logs("banner").isEmpty(); i++) Thread.sleep(10);
        assertTrue(state.logs("banner").get(0).contains("\"banner_id\":7"));

        // the location step after Play services handed over a fix
        SubscriptionApi.uploadLocation("sample", "issue001", false, 35.5, 139.7,
                new LocationUploadCallback(new LocationConnectionCallbacks("issue001", 0, false)));
        // Waits until the viewer location is no longer new, which happens when the answer is
        // delivered on the main looper.
        for (int i = 0; i < 2000 && ShelfRepository.isViewerLocationNew("issue001", 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // %f in the server log gives six decimals, so 35.5 appears as 35.500000.
        assertEquals("[issue001|false|35.500000|139.700000]", state.logs("location").toString());
        assertFalse(ShelfRepository.isViewerLocationNew("issue001", 0));

        AtomicReference<String> preview = new AtomicReference<>();
        SubscriptionApi.verifyMcmUser("preview-uid", "127.0.0.1:18080", new ResponseCallback() {
            @Override public void onResponse(String result) {
                preview.set(String.valueOf(result));
            }
        });
        // The second await returns at once, since the value is already set.
        assertTrue(await(preview), await(preview).contains("/contents/sample/issue001/"));
    }

    @Test public void oddServerRepliesStillCallBack() throws Exception {
        // a server that answers restores with a non-numeric code and accepts any registration
        canned = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 18080), 0);
        canned.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the restore endpoint gets the non-numeric "NG". Every other path gets code
            // "00".
            byte[] body = (path.endsWith("AndroidRestoreReceipt.php") ? "{\"resultCode\":\"NG\"}"
                    : "{\"resultCode\":\"00\",\"validUntilTime\":4102444800000}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        canned.start();

        // The preset settings are what the failed restore is expected to clear.
        AppApplication.setSettings(new app.issue.SubscriptionResponse("{\"resultCode\":\"00\",\"subs\":[],\"inapp\":[]}"));
        AtomicReference<Boolean> restored = new AtomicReference<>();
        SubscriptionApi.restoreReceipt(into(restored));
        assertFalse(await(restored));
        assertNull(AppApplication.getSettings());
    }
}
