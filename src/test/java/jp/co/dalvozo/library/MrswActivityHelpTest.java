package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import help.HelpItemFragment;
import help.HelpPagerFragment;

/**
 * The viewer's help screen as MrswActivityMain opens it (drawer item 701, request code 4099, extra
 * "args" null): its tabs, and each help page looked up by resource name and loaded into the web
 * view. Waits for the viewer loop (ReaderController, BaseActivity) to come into the build.
 */
@RunWith(RobolectricTestRunner.class)
public class MrswActivityHelpTest {
    /**
     * The folder holds the book files for one test and is deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private File base;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
    }

    /** Opens the help screen the way MrswActivityMain.startActivityByCode(4099, null) does. */
    private MrswActivityHelp open(app.book.ViewerData viewerData) {
        // Each call replaces the shared controller, so the book's features decide which help tabs
        // exist.
        BaseActivity.sharedLicenseManager = ReaderController.create(context, viewerData, TestBook.content(base));
        Intent intent = new Intent(context, MrswActivityHelp.class);
        // The cast picks putExtra(String, Bundle); a bare null would be an ambiguous call. The
        // screen must accept "args" present but null.
        intent.putExtra("args", (Bundle) null);
        MrswActivityHelp activity = Robolectric.buildActivity(MrswActivityHelp.class, intent).setup().get();
        // Runs the fragment transactions so the pager and its views exist.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String loadedUrl(Fragment page) {
        WebView webView = (WebView) page.getView().findViewById(ViewIds.helpWebView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test public void basicTabListsPagesAndLoadsTheChosenOne() {
        MrswActivityHelp activity = open(TestBook.viewerData(base));

        Fragment pager = activity.getSupportFragmentManager().findFragmentByTag(HelpPagerFragment.TAG);
        assertTrue(pager instanceof HelpPagerFragment);
        ViewPager viewPager = (ViewPager) pager.getView().findViewById(ViewIds.helpViewPager);
        TabLayout tabs = (TabLayout) pager.getView().findViewById(ViewIds.helpTabLayout);
        // a book without notes, speech, share or crop has the basic tab only
        assertEquals(1, viewPager.getAdapter().getCount());
        assertEquals("Basics", tabs.getTabAt(0).getText().toString());

        // the basic page's own pager lives in the help fragment's child fragment manager
        Fragment basic = pager.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = (RecyclerView) basic.getView().findViewById(ViewIds.helpRecyclerView);
        // The first page's URL is loaded only after posted work runs. One second of looper time
        // covers it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("file:///android_asset/mrsw_help/basic00.html", loadedUrl(basic));

        // the titles come from mrsw_help_title_basicNN; a tap loads that page
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
        assertNotNull(row);
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        assertEquals(context.getString(context.getResources().getIdentifier("mrsw_help_title_basic02", "string", context.getPackageName())),
                ((android.widget.TextView) row.itemView.findViewById(ViewIds.helpItemTitle)).getText().toString());
        row.itemView.performClick();
        assertEquals("file:///android_asset/mrsw_help/basic02.html", loadedUrl(basic));
    }

    @Test public void everyTabFindsItsPageString() {
        // the tabs for notes, speech, share and crop show one page each, named by resource
        // (mrsw_help_url_edit00 ...); a missing string would throw here
        MrswActivityHelp activity = open(TestBook.viewerData(base));
        // Types 2 to 5 are the extra tabs; type 1 (basics) is covered by the test above.
        for (int type = 2; type <= 5; type++) {
            Fragment page = HelpItemFragment.newInstance(type);
            // commitNow creates the fragment's view at once, so the URL can be read on the next
            // line.
            activity.getSupportFragmentManager().beginTransaction().add(page, "type" + type).commitNow();
            String url = loadedUrl(page);
            assertTrue(url, url.startsWith("file:///android_asset/mrsw_help/"));
            String name = url.substring(url.lastIndexOf('/') + 1);
            // The relative path is resolved against the working directory, which must be the
            // module folder for the asset to be found.
            assertTrue(name, new File("src/main/assets/mrsw_help/" + name).isFile());
        }
    }
}
