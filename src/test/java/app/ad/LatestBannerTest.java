package app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.socdm.d.adgeneration.ADG;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.banner.RecommendAdapter;
import app.notification.NotificationPrefs;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.banner.BannerBrowserActivity;
import jp.co.dalvozo.newsstand.main.StartDriver;
import stubs.server.StubServer;

/**
 * The bottom of the Latest tab as the start-up leaves it, from the stand-in server's
 * Recommend_Android.xml: with its AdGeneration slot the banner view is placed and the ad SDK's
 * stand-in answers "no ad" (the tab stays as it is); with recommend pages only, the strip shows
 * their images, a tapped page opens in the banner browser and is in the banner log the next start
 * uploads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class LatestBannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static StartDriver start() throws Exception {
        StartDriver.freshProcess();
        StartDriver.prepareDevice();
        StartDriver driver = new StartDriver();
        driver.launch();
        assertTrue(driver.log.toString(), driver.runUntil(StartDriver.SHELF_SHOWN, 90000));
        driver.settle(500);
        return driver;
    }

    @Test public void theAdSlotAnswersNoAdAndTheTabStays() throws Exception {
        StubServer server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        try {
            StartDriver driver = start();
            ViewGroup slot = (ViewGroup) driver.activity.findViewById(R.id.layout_container_ad);
            assertEquals(1, slot.getChildCount());
            ADG banner = (ADG) slot.getChildAt(0);
            assertEquals("no ad was filled", 0, banner.getChildCount());
            // the tab's own list: the activity holds other tabs' widget_recyclerview too
            View tab = (View) slot.getParent().getParent().getParent();
            assertTrue(tab.findViewById(R.id.widget_recyclerview).isShown());
        } finally {
            server.stop();
        }
    }

    @Test public void theStripShowsTheRecommendPagesAndATapIsUploaded() throws Exception {
        // The server's data with recommend pages only (no Ad element).
        Path data = tmp.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Paths.get("stubs/server/data").relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
        }
        Path recommend = data.resolve("catalog/Recommend_Android.xml");
        String xml = new String(Files.readAllBytes(recommend), StandardCharsets.UTF_8);
        Files.write(recommend, xml.replaceAll("<Ad .*</Ad>", "").getBytes(StandardCharsets.UTF_8));

        StubServer server = new StubServer(StubServer.DEFAULT_PORT, data.toFile(), "reader", "stubpass", "sample");
        server.start();
        try {
            StartDriver driver = start();
            RecyclerView strip = (RecyclerView) driver.activity.findViewById(R.id.widget_recyclerview_recommend);
            assertEquals(View.VISIBLE, strip.getVisibility());
            assertTrue(strip.getAdapter().getItemCount() > 1);
            // the two banners' images are shown, each with a width of its own
            for (int i = 0; i < 2; i++) {
                ImageView image = (ImageView) strip.getChildAt(i).findViewById(R.id.image_recommend);
                assertTrue(image.getWidth() > 0);
                assertNotNull(image.getDrawable());
            }
            while (shadowOf(driver.activity).getNextStartedActivity() != null) {
                // what the start opened
            }
            // the internal page's banner: the strip turns on its own every few seconds
            View internal = null;
            for (int i = 0; i < strip.getChildCount(); i++) {
                if (strip.getChildAdapterPosition(strip.getChildAt(i)) % ((RecommendAdapter) strip.getAdapter()).getRealItemCount() == 0) internal = strip.getChildAt(i);
            }
            internal.findViewById(R.id.image_recommend).performClick();
            driver.settle(300);
            assertEquals(BannerBrowserActivity.class.getName(), shadowOf(driver.activity).getNextStartedActivity().getComponent().getClassName());

            // Log sending is opt-in (the first-run dialog leaves it off): the user turns it on.
            NotificationPrefs.getInstance().setSendLog(true);
            start(); // the next start uploads the tap log
            assertEquals(1, server.getState().logs("banner").size());
            assertTrue(server.getState().logs("banner").get(0).contains("\"banner_id\""));
        } finally {
            server.stop();
        }
    }
}
