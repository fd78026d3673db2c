/*
 * Shows one locally stored HTML page in a web view under a toolbar whose up arrow closes the
 * screen. onCreate sets up the toolbar first and then loads the page from the path FilePaths
 * gives, and the activity keeps no state of its own beyond its views.
 */
package jp.co.dalvozo.newsstand.feature.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.FilePaths;

/**
 * The map page (drawer, deep link openMapView; offered when the catalogue enables the map): the
 * map.html the server keeps under Strings.getBasePath(2), shown in a web view.
 */
public class MapActivity extends AppCompatActivity {

    /**
     * Starts the screen with no extras and not for a result, so the caller gets nothing back.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MapActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // The title and up arrow are only set when the toolbar became the support action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.drawer_map);
        }

        ((WebView) findViewById(R.id.view_web)).loadUrl(FilePaths.getMapHtmlStoragePath());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up calls finish directly, closing the screen and returning to the one that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
