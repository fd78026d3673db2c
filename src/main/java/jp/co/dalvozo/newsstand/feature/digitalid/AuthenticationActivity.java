package jp.co.dalvozo.newsstand.feature.digitalid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;

import jp.co.dalvozo.newsstand.app.AppApplication;
import subscription.SubscriptionApi;

/**
 * NicoNico ID sign-in (digital ID auth type 1), started by BaseMainActivity for result 10401. Opens
 * the digital-ID server's NicoNico issue list for this book in a web view; the server leads through
 * its sign-in pages and ends on its JSON reply, which goes back as RESULT_OK with the extra
 * "response" (read by DigitalIdAuthHelper.processNiconicoResponse). Back leaves with RESULT_CANCELED.
 */
public class AuthenticationActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page, the sign-in pages included; onPageText alone decides
                // which page ends the flow.
                view.evaluateJavascript("document.body.innerText", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        onPageText(value);
                    }
                });
            }
        });
        setContentView(webView);

        String bookId = AppApplication.getServerInfoStore().getBookId();
        webView.loadUrl(SubscriptionApi.buildUrlWithBookId("GetNiconicoIssueList.php", bookId));
    }

    /** The sign-in pages are HTML; the page whose text is a JSON object is the server's reply. */
    private void onPageText(String value) {
        String text;
        try {
            // evaluateJavascript hands the text over as a JSON string literal
            text = new JSONArray("[" + value + "]").optString(0, "").trim();
        } catch (JSONException e) {
            return;
        }
        // Any other text, such as an HTML page, leaves the view open for the next page.
        if (text.startsWith("{")) {
            Intent data = new Intent();
            data.putExtra("response", text);
            // The result is set before finish so the caller receives the reply in
            // onActivityResult.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed along with the activity so that the web view stops loading pages afterwards.
        webView.destroy();
        super.onDestroy();
    }
}
