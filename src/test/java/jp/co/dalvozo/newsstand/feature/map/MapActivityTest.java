/*
 * Opens the map screen through MapActivity.start and checks its title and the address its web view
 * loads. It then requests that same address itself, to show the server answers it with the map
 * page.
 */
package jp.co.dalvozo.newsstand.feature.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.DrawerRig;

/**
 * The map page as the drawer starts it (MapActivity.start): the server's map.html under the map
 * base path of the settings file's server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class MapActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private DrawerRig rig;

    @Before public void setUp() throws Exception {
        rig = DrawerRig.start(tmp);
    }

    @After public void tearDown() {
        rig.stop();
    }

    @Test public void theServersMapPageIsShown() throws Exception {
        MapActivity activity = DrawerRig.launch(DrawerRig.sentBy(MapActivity::start));
        assertEquals(rig.context.getString(R.string.drawer_map), String.valueOf(activity.getSupportActionBar().getTitle()));
        String url = shadowOf((WebView) activity.findViewById(R.id.view_web)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/map/map.html", url);

        // What the web view gets at that address.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // response body as one string.
            assertTrue(text.useDelimiter("\\A").next().contains("<title>Star map</title>"));
        }
    }
}
