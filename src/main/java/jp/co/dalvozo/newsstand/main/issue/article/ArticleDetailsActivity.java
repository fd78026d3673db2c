/*
 * Shows an ArticleDetailFragment for the Bundle given to startForResult. The toolbar is titled
 * with the Bundle's "parentName" string and carries a fixed articles subtitle. When
 * onPurchaseComplete runs, the fragment added under the "ArticleDetailsFragment" tag refreshes its
 * details in place; unlike the back-issue screen, this screen sets no result and stays open.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import app.articles.ArticleDetailFragment;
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

public class ArticleDetailsActivity extends BaseMainActivity {

    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ArticleDetailsActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    public static void startForResult(Activity activity, int requestCode, Bundle bundle) {
        ActivityCompat.startActivityForResult(activity, createIntent(activity, bundle), requestCode, null);
    }

    @Override
    public void onPurchaseComplete() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ArticleDetailsFragment");

        // Nothing happens if the fragment has not been added yet, or if a fragment of another type
        // holds this tag.
        if(fragment != null && fragment instanceof ArticleDetailFragment) {
            ((ArticleDetailFragment)fragment).refreshDetails();
        }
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
            actionBar.setTitle(bundle.getString("parentName"));
            actionBar.setSubtitle(R.string.category_articles);
        }

        // Runs only on first creation. After recreation the manager restores the tagged fragment,
        // so onPurchaseComplete still finds it under the same tag.
        if(savedInstanceState == null) {
            Fragment fragment = ArticleDetailFragment.newInstance(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "ArticleDetailsFragment").commit();
        }
    }

}
