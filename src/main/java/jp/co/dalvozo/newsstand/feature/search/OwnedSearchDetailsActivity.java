/*
 * Runs a search inside one issue and spreads the hits over two tabs. The intent's bundle carries
 * the words, issue id, title and url; onCreate reads them for the toolbar, and the pager adapter
 * hands the same bundle to both fragments. Requests from the fragments pass through handleRequest,
 * which counts ready signals and starts the data store's fetch with this activity as the callback.
 * Batches of hits then arrive in onPagesLoaded, which groups them by page for later and forwards
 * each batch to the list at once, and onSearchFinished hands the grouped map to the grid.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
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
import android.view.ViewGroup;

import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.search.OwnedPagesFragment;
import app.search.ResultsCallback;
import app.search.SearchItem;
import app.search.WordResultFragment;
import app.util2.ColumnCalculator;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.dalvozo.newsstand.app.AppApplication;

/**
 * Shows the search hits inside one issue on the shelf, as tabs for the word list and the page
 * thumbnails. The issue is searched again through the book searcher once both tabs can show hits
 * (event 60 from each); a tapped hit opens the viewer at its page (event 34, BaseMainActivity).
 */
public class OwnedSearchDetailsActivity extends BaseMainActivity implements ResultsCallback {

    /**
     * Made in onCreate; onConfigurationChanged assumes it and both of its fragment fields are
     * already set.
     */
    private DetailsPagerAdapter pagerAdapter;

    /**
     * These four stay null when the intent has no bundle; with a bundle, a missing key becomes an
     * empty string.
     */
    private String searchWords = null;

    private String issueId = null;

    private String issueTitle = null;

    private String url = null;

    /**
     * Counts code 60 requests against getCount, which is 2: the first makes 1 and waits, the
     * second makes 2 and starts the fetch, and a third would make 3 and not fetch again. It is
     * never reset, and a recreated activity starts again from 0.
     */
    private int readyCount = 0;

    /**
     * Hits by sheet, in hit order; the grid gets them in one go when the search has ended, as its
     * adapter appends every call.
     */
    private final LinkedHashMap<Integer, ArrayList<SearchItem>> sections = new LinkedHashMap<Integer, ArrayList<SearchItem>>();

    /**
     * The whole bundle travels under the key "bundle", which onCreate and the adapter's getItem
     * both read back.
     */
    private static Intent createIntent(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, OwnedSearchDetailsActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    public static void start(Activity activity, Bundle bundle) {
        activity.startActivity(createIntent(activity, bundle));
    }

    /**
     * The layout is redone before super runs; Android only calls this for configuration changes
     * the activity declares it handles itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        pagerAdapter.updateLayout(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Without this bundle the subtitle is formatted with a null searchWords and the fragments
        // get a null bundle.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            searchWords = bundle.getString("SearchWords", "");
            issueId = bundle.getString("issueId", "");
            issueTitle = bundle.getString("issueTitle", "");
            url = bundle.getString("url", "");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(issueTitle);
            actionBar.setSubtitle(getString(R.string.search_details_subtitle_format, searchWords));
        }

        // The pager creates or restores the fragments once it has the adapter, which fills the
        // adapter's fragment fields.
        pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.view_viewpager);
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.widget_tablayout)).setupWithViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleRequest(int code, Bundle args) {
        if (code == 60) {
            // The fetch waits until the count reaches the number of tabs, so neither fragment can
            // miss hits.
            if (++readyCount == pagerAdapter.getCount()) {
                AppApplication.getDataStore().fetchList(issueId, url, searchWords, this);
            }
            return;
        }
        super.handleRequest(code, args);
    }

    /**
     * Comes from the searcher's thread; the word list posts its update itself.
     */
    @Override
    public void onPagesLoaded(String issueId, ArrayList<SearchItem> list) {
        // Groups hits by page index in the order first seen: pages 3, 3, 5 give {3: [a, b], 5:
        // [c]}. A later batch with a page 3 hit appends to the existing list, and the key keeps
        // its place.
        for (SearchItem item : list) {
            ArrayList<SearchItem> section = sections.get(item.getPageIndex());
            if (section == null) {
                section = new ArrayList<SearchItem>();
                sections.put(item.getPageIndex(), section);
            }
            section.add(item);
        }
        // The list gets only the new batch, while the map keeps growing across batches.
        pagerAdapter.listFragment.showItems(list);
    }

    /**
     * The search of the issue has ended (0) or stopped with an error code; the hits found so far
     * go to the grid.
     */
    @Override
    public void onSearchFinished(int resultCode) {
        // The grid gets the whole map whatever resultCode is, so an error still shows the hits
        // found before it.
        pagerAdapter.gridFragment.showPages(sections);
    }

    /**
     * Position 0 is the word list and 1 the thumbnail grid.
     */
    private class DetailsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Set by both getItem and instantiateItem; null until the pager has made position 0.
         */
        private WordResultFragment listFragment;

        private OwnedPagesFragment gridFragment;

        DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString((position == 0) ? R.string.mrsw_search_section_list_view : R.string.mrsw_search_section_thumbnail_view);
        }

        @Override
        public Fragment getItem(int position) {
            // Both fragments read the same intent bundle, so they search the same words in the
            // same issue.
            Bundle bundle = getIntent().getBundleExtra("bundle");
            if (position == 0) {
                listFragment = WordResultFragment.newInstance(bundle);
                return listFragment;
            }
            gridFragment = OwnedPagesFragment.newInstance(bundle);
            return gridFragment;
        }

        /**
         * After the activity is recreated, the FragmentManager gives back the saved fragments and
         * getItem is not called, so the fields are refreshed from whatever super returns.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                listFragment = (WordResultFragment) fragment;
            } else {
                gridFragment = (OwnedPagesFragment) fragment;
            }
            return fragment;
        }

        /**
         * Column count comes from the new configuration and the thumbnail width is computed for
         * that count; the list gets the width and the grid both values, and each is redrawn.
         */
        void updateLayout(Configuration newConfig) {
            int columnCount = ConfigUtils.getColumnCount(newConfig);
            int thumbWidth = ColumnCalculator.computeWidth(OwnedSearchDetailsActivity.this, columnCount);
            listFragment.updateThumbWidth(thumbWidth);
            listFragment.refresh();
            gridFragment.updateColumns(columnCount, thumbWidth);
            gridFragment.notifyDataChanged();
        }
    }
}
