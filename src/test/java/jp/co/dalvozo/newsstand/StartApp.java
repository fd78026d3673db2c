package jp.co.dalvozo.newsstand;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.StartDriver;
import stubs.server.StubServer;

/**
 * Starts the program: the stand-in server on port 18080 (where assets/info.dat points), then the
 * manifest's launcher activity with the launcher's intent under the manifest's Application. The
 * start-up chain runs while a user answers it (EULA, permission notice, permissions, account,
 * first-run settings, messages); then the texts on the screen are printed and the screen is
 * written to target/start.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's Application class must be the one @Config names, or start-up would run
        // under a different Application.
        assertEquals("the manifest's Application", app.getApplicationInfo().className, app.getClass().getName());

        StubServer server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        try {
            StartDriver.prepareDevice();
            StartDriver driver = new StartDriver();
            driver.launch();
            // The result is printed rather than asserted, so a start that stops early still prints
            // its log and writes the screenshot.
            boolean shown = driver.runUntil(StartDriver.SHELF_SHOWN, 90000);
            // Two more seconds let late posted steps draw before the texts and the screen are
            // read.
            driver.settle(2000);

            for (String line : driver.log) {
                System.out.println("[start] " + line);
            }
            System.out.println("[start] " + (shown ? "the shelf is shown" : "the shelf did not come up"));
            System.out.println("[start] tabs: " + driver.tabTitles());
            System.out.println("[start] drawer: " + driver.drawerItems());
            System.out.println("[start] screen:");
            for (String text : driver.screenTexts()) {
                System.out.println("[start]   " + text);
            }
            // The screenshot is written into target, which may not exist yet.
            new File("target").mkdirs();
            driver.screenshot("target/start.png", 480, 800);
            System.out.println("[start] screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }
}
