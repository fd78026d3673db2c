/*
 * Shows one issue's search hits for a keyword, with the issue id, title and keyword read from the
 * "bundle" extra. A tabbed ViewPager holds a word-list page and a thumbnail-grid page when
 * SearchIndex reports the issue as indexed. Otherwise it holds only the grid, and the tab strip is
 * hidden. On configuration change the pager adapter recomputes the column count and thumbnail
 * width, applies them to the fragments it created, and refreshes them on the UI thread.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import app.main.BaseMainActivity;
import app.main.ConfigUtils;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.util2.ColumnCalculator;
import index.SearchIndex;
import app.search.PageResultsFragment;
import app.search.WordResultsFragment;

public class UnownedSearchDetailsActivity extends BaseMainActivity {

    private DetailsPagerAdapter pagerAdapter;
    
    /**
     * True by default. The pager adapter clears it when the issue is not indexed, and page 0 then
     * becomes the grid.
     */
    private boolean listEnabled;
    
    private String searchWords = null;

    private String issueId = null;

    private String issueTitle = null;

    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, UnownedSearchDetailsActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    /**
     * The caller's bundle is wrapped under the "bundle" extra that onCreate and getItem read back.
     */
    public static void start2(Activity activity, Bundle bundle) {
        activity.startActivity(createIntent(activity, bundle));
    }

    public UnownedSearchDetailsActivity() {
        super();
        listEnabled = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The adapter is updated before the superclass handles the change.
        pagerAdapter.updateLayout(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        //get data from Intent
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null) {
            // Missing keys read as empty strings; with no bundle at all the fields stay null.
            searchWords = bundle.getString("SearchWords", "");
            issueId = bundle.getString("issueId", "");
            issueTitle = bundle.getString("issueTitle", "");
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(issueTitle);
            actionBar.setSubtitle(getString(R.string.search_details_subtitle_format, searchWords));
        }
        
        // Built only after issueId is read, because the constructor checks that id against
        // SearchIndex.
        pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager());
        ViewPager pager =  (ViewPager)findViewById(R.id.view_viewpager);
        if (pager != null) {
            pager.setAdapter(pagerAdapter);
            TabLayout tabLayout =  (TabLayout)findViewById(R.id.widget_tablayout);
            if (tabLayout != null) {
            	tabLayout.setupWithViewPager(pager);
            	// With a single page the tab strip adds nothing, so it is hidden.
            	if(tabLayout.getTabCount()==1){
            		tabLayout.setVisibility(View.GONE);
            	}
            }
            pager.setCurrentItem( 0 );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private class DetailsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Two pages (list and grid), or one when the issue is not indexed.
         */
        private int pageCount = 2;
        
        private WordResultsFragment listFragment;
        
        private PageResultsFragment gridFragment;
        
        DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
            if (!SearchIndex.getInstance().isIndexed(issueId)) {
                pageCount--;
                listEnabled = false;
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            int resId = 0;
            switch (position) {
            case 0:
                // When the list is disabled, page 0 is the grid and takes the thumbnail title.
                resId =  (listEnabled) ? R.string.mrsw_search_section_list_view : R.string.mrsw_search_section_thumbnail_view;
                break;
            case 1:
                resId = R.string.mrsw_search_section_thumbnail_view;
                break;
            default:
                // Positions past the known pages get an empty title.
                return "";
            }
            return UnownedSearchDetailsActivity.this.getString(resId);
        }

        @Override
        public Fragment getItem(int position) {
            // Every call reuses the same Bundle from the intent, and spanCount is written into it
            // before it is handed on.
            Intent intent = getIntent();
            Bundle bundle = intent.getBundleExtra("bundle");
            switch (position) {
            case 0:
                if (listEnabled) {
                    listFragment = WordResultsFragment.newInstance(bundle);
                    return listFragment;
                } else {
                    // The grid's column count comes from the current configuration when the
                    // fragment is created.
                    bundle.putInt("spanCount", ConfigUtils.getColumnCount(getResources().getConfiguration()));
                    gridFragment = PageResultsFragment.newInstance(bundle);
                    return gridFragment;
                }
            case 1:
                bundle.putInt("spanCount", ConfigUtils.getColumnCount(getResources().getConfiguration()));
                gridFragment = PageResultsFragment.newInstance(bundle);
                return gridFragment;
            }
            // Positions past the known pages get an empty fragment.
            return new Fragment();
        }

        public void updateLayout(Configuration newConfig) {
            int spanCount = ConfigUtils.getColumnCount(newConfig);
            // The thumbnail width is derived from the new column count and passed to both
            // fragments.
            int size = ColumnCalculator.computeWidth(UnownedSearchDetailsActivity.this, spanCount);
            if (listFragment != null) {
                listFragment.applyThumbnailSize(size);
            }
            // Either fragment may be absent, so each is checked before its layout is applied.
            if (gridFragment != null) {
                gridFragment.applyLayout(spanCount, size);
            }
            //再レイアウト処理を実施
            runOnUiThread(refreshRunnable);
        }

        /**
         * Refreshes only the fragments this adapter has created; either may still be null.
         */
        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (listFragment != null) {
                    listFragment.refresh();
                }
                if (gridFragment != null) {
                    gridFragment.refresh();
                }
            }
        };
    }
}
