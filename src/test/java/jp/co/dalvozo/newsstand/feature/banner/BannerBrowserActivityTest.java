/*
 * Runs a banner tap in the listener's order: record the tap in BannerTapLog, then start
 * BannerBrowserActivity from a plain activity. The test launches the intent captured from that
 * activity and checks that the WebView loaded the banner URL. It then checks the upload payload
 * built from the log, and how handleUploadResponse keeps or clears that log.
 */
package jp.co.dalvozo.newsstand.feature.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.banner.BannerTapLog;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.issue.StubCatalogue;

import com.SeibundoShinkosha.android.tenmonguide.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What a tap on an internal recommend banner of the Latest tab does (LatestIssueFragment's
 * listener): the tap is logged for BannerLogUpload.php and the banner's page opens in the banner
 * browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class BannerBrowserActivityTest {

    @Test public void bannerTapIsLoggedAndItsPageOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shipped settings are loaded first; the payload below must carry book_id "sample",
        // the book id those settings give.
        AppApplication.getServerInfoStore().loadFromAssets(context);
        // Any plain activity serves as the caller, since launch only needs something to start the
        // browser from.
        Activity latest = Robolectric.buildActivity(Activity.class).setup().get();

        BannerTapLog.recordBannerTap(7);
        Bundle args = new Bundle();
        args.putString("url", "http://127.0.0.1:18080/recommend/7.html");
        BannerBrowserActivity.launch(latest, args);

        Intent intent = shadowOf(latest).getNextStartedActivity();
        // The captured intent is launched as is, so the url in the args reaches the browser
        // exactly as sent.
        BannerBrowserActivity browser = StubCatalogue.launch(BannerBrowserActivity.class, intent);
        WebView web = (WebView) browser.findViewById(R.id.view_web);
        // getLastLoadedUrl shows the page loaded is the url from the args.
        assertEquals("http://127.0.0.1:18080/recommend/7.html", shadowOf(web).getLastLoadedUrl());

        JSONObject payload = new JSONObject(BannerTapLog.buildUploadPayload());
        assertEquals("sample", payload.getString("book_id"));
        JSONArray taps = payload.getJSONArray("tap");
        // One recorded tap gives one entry, carrying banner id 7.
        assertEquals(1, taps.length());
        assertEquals(7, taps.getJSONObject(0).getInt("banner_id"));

        // The server's "result 0" clears the log; another answer keeps it for the next upload.
        BannerTapLog.handleUploadResponse("{\"result\":1}");
        // A result of 1 leaves the single tap in place for the next upload.
        assertEquals(1, new JSONObject(BannerTapLog.buildUploadPayload()).getJSONArray("tap").length());
        BannerTapLog.handleUploadResponse("{\"result\":0}");
        // After result 0 there is nothing left to upload, so buildUploadPayload returns null.
        assertNull(BannerTapLog.buildUploadPayload());
    }
}
