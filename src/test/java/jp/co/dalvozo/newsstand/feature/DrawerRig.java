package jp.co.dalvozo.newsstand.feature;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.StartDriver;
import jp.co.dalvozo.newsstand.main.issue.StubCatalogue;
import stubs.server.StubServer;

/**
 * Test support for the drawer's screens: a device and an app process as the start leaves them
 * (the settings file read, the stand-in server's catalogue loaded into PolicyManager, the server
 * running on the port info.dat names), and a screen started with the intent its starter sends.
 */
public final class DrawerRig {
    public final StubServer server;
    public final Context context;

    private DrawerRig(StubServer server) {
        this.server = server;
        this.context = RuntimeEnvironment.getApplication();
    }

    public static DrawerRig start(TemporaryFolder tmp) throws Exception {
        // The process is reset before the device is prepared, and both happen before the server
        // starts, in the order the start runs them.
        StartDriver.freshProcess();
        StartDriver.prepareDevice();
        // The server has to listen on the port that info.dat names, or the screens' requests reach
        // nothing.
        StubServer server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        DrawerRig rig = new DrawerRig(server);
        // The server info is read from the app's assets after the server is up, and before the
        // catalogue is loaded.
        AppApplication.getServerInfoStore().loadFromAssets(rig.context);
        StubCatalogue.load(tmp);
        return rig;
    }

    public void stop() {
        server.stop();
    }

    /** What a starter does on the screen it is called from. */
    public interface Starter {
        void start(Activity from);
    }

    /** The intent the starter sends from a screen of the app. */
    public static Intent sentBy(Starter starter) {
        // A plain Activity plays the calling screen. What the starter starts is read back from its
        // shadow and is not delivered.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        starter.start(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A starter that starts nothing fails here, not later as a null intent.
        if (intent == null) {
            throw new AssertionError("nothing was started");
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit. An implicit
        // intent has no component and throws here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // visible() attaches the window. idle() then runs what create, start and resume posted.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** Runs the main thread, its clock moved on a little (delayed posts, frames). */
    public static void idle() {
        // Each call moves the looper's clock on 50 ms, so posts delayed by more than that stay
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A condition awaited while the server and the app's worker threads answer. */
    public interface Condition {
        boolean holds();
    }

    /**
     * Polls by the wall clock, because the server and the worker threads run in real time. Each
     * round idles the main thread and then sleeps 30 ms. The condition is checked once more after
     * the deadline. A timeout returns false; it does not throw.
     */
    public static boolean runUntil(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(30);
        }
        idle();
        return condition.holds();
    }

    /** Lays the window out at a phone's size, so lists bind their rows. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Both specs are 480 by 800 pixels with EXACTLY, so the size does not depend on the device
        // configuration.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The first view of the type under the root. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search with the root itself checked first. Returns null when no view
        // matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
