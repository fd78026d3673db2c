package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.TestBook;

/**
 * The reader's bars as MrswActivityMain drives them: ViewerChrome over the viewer_chrome views
 * labels the current page, hides and shows both bars and reports each change.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerChromeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void chromeShowsAndHidesItsBars() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
        ReaderController.create(context, TestBook.viewerData(base), TestBook.content(base));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before setContentView so the layout is inflated with it.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        activity.setContentView(R.layout.viewer_chrome);
        View root = activity.getWindow().getDecorView();

        final List<String> calls = new ArrayList<>();
        ViewerChrome chrome = new ViewerChrome(root, 0, 1, false, new ViewerChrome.ChromeListener() {
            @Override public void onChromeHidden() { calls.add("hidden"); }
            @Override public void onLeadingButtonClick() { calls.add("leading"); }
            @Override public void onPagePreview(int previewIndex) { }
            @Override public void onNavigationClick() { calls.add("navigation"); }
            @Override public void onPageSelected(int pageIndex, boolean spreadMode, boolean navigate, boolean animate) { calls.add("page " + pageIndex); }
            @Override public void onChromeShown() { calls.add("shown"); }
        });
        // Runs the work posted during construction before the label is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Page 2", ((TextView) root.findViewById(R.id.page_label)).getText().toString());

        chrome.hideChrome();
        // The one-second advance lets the hide finish before the bars' visibility is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(chrome.isChromeVisible());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.bottom_bar).getVisibility());

        chrome.toggleChrome();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(chrome.isChromeVisible());
        assertEquals(View.VISIBLE, root.findViewById(R.id.bottom_bar).getVisibility());
        // This checks exact order and count: one hide, then one show, and no page or navigation
        // calls in between.
        assertEquals("[hidden, shown]", calls.toString());

        // performClick calls the listener synchronously, so no idle is needed before the check.
        root.findViewById(R.id.leading_button).performClick();
        assertTrue(calls.contains("leading"));
    }
}
