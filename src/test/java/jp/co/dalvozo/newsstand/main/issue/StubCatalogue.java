/*
 * Gives the detail-screen tests a loaded catalogue and a way to start screens. load copies the
 * catalogue XML files into a temporary folder, fills in their placeholders, and has PolicyManager
 * load the primary issue list and then the back-issue list. args and launch build the "bundle"
 * extra the screens read and start a screen with it. launch then drains the main looper so the
 * screen's posted work has run before the test reads it.
 */
package jp.co.dalvozo.newsstand.main.issue;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.config.PolicyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Test support for the detail screens: loads the stand-in server's catalogue
 * (stubs/server/data/catalog: issue003 paid, issue002 paid with the free article issue002-a1,
 * issue001 free) into PolicyManager as the start-up does, and starts a screen the way its starter
 * does (extra "bundle").
 */
public final class StubCatalogue {
    /**
     * This is a relative path, so it resolves against the working directory the tests run in.
     */
    private static final String CATALOG = "stubs/server/data/catalog/";

    private StubCatalogue() {
    }

    public static void load(TemporaryFolder tmp) throws Exception {
        PolicyManager policy = PolicyManager.getInstance();
        // Each load result is asserted, so an unreadable catalogue fails during setup and not
        // inside a test.
        assertTrue(policy.loadPrimary(served(tmp, "IssueList.xml")));
        assertTrue(policy.loadConfigFile(served(tmp, "BackIssueList.xml"), true));
    }

    /**
     * The placeholders are replaced in the text and written to a new temporary file, whose path is
     * returned. The source files themselves are never changed.
     */
    private static String served(TemporaryFolder tmp, String name) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get(CATALOG + name)), StandardCharsets.UTF_8)
                .replace("{{bookId}}", "sample").replace("{{base}}", "http://127.0.0.1:18080");
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    public static Bundle args(String issueId, String parentName) {
        Bundle bundle = new Bundle();
        bundle.putString("issueId", issueId);
        bundle.putString("parentName", parentName);
        return bundle;
    }

    public static <T extends Activity> T launch(Context context, Class<T> type, Bundle bundle) {
        return launch(type, new Intent(context, type).putExtra("bundle", bundle));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * idle() only runs tasks already due and does not move the clock forward, so delayed posts
     * stay pending.
     */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
