/*
 * Displays an ArticleListFragment for a Bundle. It is started with plain startActivity, so, unlike
 * the detail screens, it returns no result to its caller. The Bundle travels under the "bundle"
 * extra, supplies the toolbar title through "parentName", and is passed whole to the fragment's
 * factory.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import app.articles.ArticleListFragment;
import app.main.BaseMainActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.SeibundoShinkosha.android.tenmonguide.R;

public class ArticleListActivity extends BaseMainActivity {

    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ArticleListActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    /**
     * The activity serves both as the Context for the explicit Intent and as the launcher, so the
     * new screen joins the caller's task.
     */
    public static void start(Activity activity, Bundle bundle) {
        activity.startActivity(createIntent(activity, bundle));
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
            actionBar.setSubtitle(R.string.title_articles);
        }

        // A restored instance skips this step and keeps the fragment the manager brought back
        // under the "ArticleListFragment" tag.
        if(savedInstanceState == null) {
            Fragment fragment = ArticleListFragment.newInstance(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "ArticleListFragment").commit();
        }
    }

}
