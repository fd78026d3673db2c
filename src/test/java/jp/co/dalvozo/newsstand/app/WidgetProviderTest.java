/*
 * Drives WidgetProvider through Robolectric's ShadowAppWidgetManager. The issue list is fetched
 * from the stub server into the app's files, a widget is created, and the test polls until the
 * cover bitmap arrives. A second update broadcast must keep the cover without waiting. A click on
 * the widget's layout must then start MainActivity.
 */
package jp.co.dalvozo.newsstand.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.newsstand.main.MainActivity;
import stubs.server.StubServer;

/**
 * The home-screen widget as the system updates it (APPWIDGET_UPDATE → onUpdate), with the
 * catalogue the start-up left in the app's files: the latest issue's cover comes from the
 * stand-in server, and a tap on the widget opens the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class WidgetProviderTest {

    @Test public void anUpdateShowsTheLatestCoverAndATapOpensTheApp() throws Exception {
        // The server is started before anything else, since the catalogue itself is downloaded
        // from it.
        StubServer server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The sample folder matches the book id the settings give.
            File issueList = new File(app.getFilesDir(), "sample/IssueList.xml");
            issueList.getParentFile().mkdirs();
            // The file is taken over HTTP, so it is exactly what the server serves.
            // REPLACE_EXISTING keeps a file left from an earlier run from failing the copy.
            try (InputStream in = new URL("http://127.0.0.1:18080/catalog/IssueList.xml").openStream()) {
                Files.copy(in, issueList.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            // createWidget inflates R.layout.widget for a new id and calls the provider's onUpdate
            // with it.
            int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
            View widget = shadowOf(manager).getViewFor(widgetId);

            ImageView cover = (ImageView) widget.findViewById(R.id.image_cover);
            // Allows up to 200 rounds with a 50 ms sleep, about 10 seconds. The view is read again
            // each round, so the check sees the widget as the manager holds it after any update.
            for (int i = 0; i < 200 && !(cover.getDrawable() instanceof BitmapDrawable); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                cover = (ImageView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.image_cover);
            }
            assertTrue("the cover was fetched", cover.getDrawable() instanceof BitmapDrawable);
            // The bitmap set must be 60 pixels wide, the width the test expects of the fetched
            // cover.
            assertEquals(60, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

            // the system's next update: the cover in memory comes at once and stays
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
            // A single idle with no sleep: the second update must put the cover back without a
            // network wait.
            shadowOf(Looper.getMainLooper()).idle();
            cover = (ImageView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.image_cover);
            assertTrue("the cover stays", cover.getDrawable() instanceof BitmapDrawable);

            // The click on layout_widget fires whatever click intent the provider set there, and
            // Robolectric records the resulting start on the application.
            shadowOf(manager).getViewFor(widgetId).findViewById(R.id.layout_widget).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull("a tap starts an activity", started);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        } finally {
            // The finally block frees the port even when an assertion fails.
            server.stop();
        }
    }
}
