/*
 * Shows a BackIssueFragment for the Bundle passed to startForResult, and reports what happened to
 * the launching activity through the "detail_after_type" result extra. refreshMainFragment reloads
 * the fragment in the container and sets RESULT_OK carrying ShelfAction.updateTab, but leaves the
 * screen open. onPurchaseComplete sets RESULT_OK carrying ShelfAction.purchase and then finishes.
 * The toolbar subtitle comes from the Bundle's "parentName" string.
 */
package jp.co.dalvozo.newsstand.main.issue;

import app.core.ShelfAction;
import app.issuelist.BackIssueFragment;
import app.main.BaseMainActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.SeibundoShinkosha.android.tenmonguide.R;

public class BackIssueDetailsActivity extends BaseMainActivity {

    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, BackIssueDetailsActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    public static void startForResult(Activity activity, int requestCode, Bundle bundle) {
        ActivityCompat.startActivityForResult(activity, createIntent(activity, bundle), requestCode, null);
    }

    @Override
    public void refreshMainFragment() {
        // Looked up by container id rather than by the "BIssueDetailsFragment" tag, so whichever
        // fragment occupies the container is checked; only a BackIssueFragment is reloaded.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        if(fragment != null && fragment instanceof BackIssueFragment) {
            ((BackIssueFragment)fragment).reload();
        }
        // The result is set even when no fragment was reloaded. A later setResult call, such as
        // the one in onPurchaseComplete, replaces it.
        Intent data = new Intent();
        data.putExtra("detail_after_type", ShelfAction.updateTab);
        setResult(Activity.RESULT_OK, data);
    }

    @Override
    public void onPurchaseComplete() {
        Intent data = new Intent();
        data.putExtra("detail_after_type", ShelfAction.purchase);
        setResult(Activity.RESULT_OK, data);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_actionbar);

        Bundle bundle = getIntent().getBundleExtra("bundle");

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.app_name);
            // bundle must be non-null here. getBundleExtra returns null when the activity was
            // started without the "bundle" extra, and this call would then throw a
            // NullPointerException.
            actionBar.setSubtitle(bundle.getString("parentName"));
        }

        if(savedInstanceState == null) {
            Fragment fragment = BackIssueFragment.newInstance(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "BIssueDetailsFragment").commit();
        }
    }

}
