/*
 * Opens a web page in a WebView: launch wraps the caller's bundle as the "bundle" extra, and
 * onCreate reads that bundle's "url" string and loads it into the layout's view_web WebView.
 */
package jp.co.dalvozo.newsstand.feature.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.SeibundoShinkosha.android.tenmonguide.R;

public class BannerBrowserActivity extends Activity {
    public static void launch(Activity parent, Bundle bundle) {
        parent.startActivity(createIntent(parent, bundle));
    }

    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, BannerBrowserActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Requires the bundle put there by createIntent; without that extra getBundleExtra returns
        // null, and a missing "url" entry yields a null string.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String url = bundle.getString("url");
        ((WebView)findViewById(R.id.view_web)).loadUrl(url);
    }
}
