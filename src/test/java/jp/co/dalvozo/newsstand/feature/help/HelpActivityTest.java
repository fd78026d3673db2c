/*
 * Drives the help screen through its sections. It checks the store menu item, a section that
 * expands, the privacy-policy link, and the widget-help and licence pages that replace the help
 * list and come back off the back stack. It also checks the EULA text, which is fetched from the
 * local server. A DrawerRig is started for each test on a temporary folder and stopped afterwards.
 */
package jp.co.dalvozo.newsstand.feature.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.AppContext;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.DrawerRig;

/**
 * The help screen as the drawer starts it (HelpActivity.start): its sections and links, the
 * widget help and licence pages in its container, and the EULA as the stand-in server serves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class HelpActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private DrawerRig rig;

    @Before public void setUp() throws Exception {
        rig = DrawerRig.start(tmp);
    }

    @After public void tearDown() {
        rig.stop();
    }

    /**
     * String.valueOf turns a null title into "null", so a missing title fails the comparison
     * instead of throwing.
     */
    private static String title(HelpActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /**
     * Reads the visibility of the store item in the toolbar's menu. The item is hidden while a
     * sub-page such as widget help is showing.
     */
    private static boolean storeItemShown(HelpActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_go_store).isVisible();
    }

    private static String page(HelpActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.view_web)).getLastLoadedUrl();
    }

    /**
     * Idles after going back so the popped page has been removed before the caller checks the
     * title.
     */
    private static void back(HelpActivity activity) {
        activity.onBackPressed();
        DrawerRig.idle();
    }

    @Test public void helpSectionsLinksWidgetHelpAndLicences() throws Exception {
        HelpActivity activity = DrawerRig.launch(DrawerRig.sentBy(HelpActivity::start));
        String help = rig.context.getString(R.string.feature_help);
        assertEquals(help, title(activity));
        assertTrue(storeItemShown(activity));

        activity.findViewById(R.id.text_title_purchase_info).performClick();
        // Tapping the purchase-info heading expands its layout in place; no new screen opens.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_purchase_info).getVisibility());

        // The catalogue's privacy policy opens in a custom tab.
        activity.findViewById(R.id.text_title_privacy_policy).performClick();
        assertEquals("http://127.0.0.1:18080/eula/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.text_title_how_to_add_widgets).performClick();
        // Idles so the page swap is done before the title and web view are read.
        DrawerRig.idle();
        assertEquals(rig.context.getString(R.string.fragment_title_widget), title(activity));
        assertEquals("file:///android_asset/help/widget.html", page(activity));
        // The store item is hidden on the widget page and shows again once back on the help list.
        assertFalse(storeItemShown(activity));
        back(activity);
        assertEquals(help, title(activity));

        activity.findViewById(R.id.text_title_license).performClick();
        DrawerRig.idle();
        assertEquals(rig.context.getString(R.string.help_license_header), title(activity));
        assertEquals("file:///android_asset/help/license.html", page(activity));
        back(activity);
        assertEquals(help, title(activity));
        assertTrue(storeItemShown(activity));

        shadowOf(activity).clickMenuItem(R.id.action_go_store);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store item opens the store URI held by AppContext in a view intent.
        assertEquals(AppContext.getInstance().getStoreUri(), store.getData());
    }

    @Test public void theEulaComesFromTheServer() throws Exception {
        final HelpActivity activity = DrawerRig.launch(DrawerRig.sentBy(HelpActivity::start));
        activity.findViewById(R.id.text_title_eula).performClick();
        DrawerRig.idle();
        assertEquals(rig.context.getString(R.string.help_eula_header), title(activity));
        // Read only: no agree button here.
        assertEquals(View.GONE, activity.findViewById(R.id.button_agree).getVisibility());
        // The EULA text arrives from the server after the page is shown, so this polls for up to
        // 10 000 ms instead of checking once.
        assertTrue(DrawerRig.runUntil(() -> ((TextView) activity.findViewById(R.id.text_eula)).getText().toString()
                .contains("These are the terms of the stub server."), 10000));

        back(activity);
        assertEquals(rig.context.getString(R.string.feature_help), title(activity));
    }
}
