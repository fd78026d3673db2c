/*
 * Hosts an IssueDetailFragment under a toolbar for a shelf entry, and is launched for a result
 * through startForResult, which stores the caller's Bundle under the "bundle" extra. onCreate
 * reads that Bundle back and passes it to the fragment's factory. The fragment is added only on a
 * fresh start, so a restored instance keeps the fragment the manager brought back.
 * refreshMainFragment later finds the fragment by the same tag used when it was added and asks it
 * to rebuild its subscribe button.
 */
package jp.co.dalvozo.newsstand.main;

import app.main.BaseMainActivity;
import app.shelf.IssueDetailFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.SeibundoShinkosha.android.tenmonguide.R;

public class ShelfDetailActivity extends BaseMainActivity {

    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ShelfDetailActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    public static void startForResult(Activity activity, int requestCode, Bundle bundle) {
        ActivityCompat.startActivityForResult(activity, createIntent(activity, bundle), requestCode, null);
    }

    @Override
    public void refreshMainFragment() {
        // The tag must match the one passed to replace in onCreate; if the two differ, the lookup
        // returns null and the refresh is skipped without any error.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ShelfDetailFragment");

        if(fragment != null && fragment instanceof IssueDetailFragment) {
            ((IssueDetailFragment)fragment).setupSubscribeButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_actionbar);

        // The whole extras bundle is handed unchanged to the fragment; startForResult is the only shown way
        // to fill the "bundle" key.
        Bundle bundle = getIntent().getBundleExtra("bundle");

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(R.string.tab_name_shelf);

        }

        // savedInstanceState is non-null after recreation, when the fragment manager restores the
        // tagged fragment itself; calling replace again would swap it for a fresh instance and
        // lose its state.
        if(savedInstanceState == null) {
            Fragment fragment = IssueDetailFragment.newInstance(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "ShelfDetailFragment").commit();

        }
    }

}
