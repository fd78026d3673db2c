package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.SeibundoShinkosha.android.tenmonguide.R;

/**
 * The drawer's search screen: a keyword box in the toolbar and two tabs, the issues on the shelf
 * (searched through the book searcher) and the issues not on the shelf (searched on the server).
 * A submitted keyword starts the search of the tab shown; the search box does not submit an empty
 * keyword.
 */
public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private ViewPager pager;
    private SearchPagerAdapter pagerAdapter;
    /**
     * Null until onCreateOptionsMenu has run, hence the check in onSearchStarted.
     */
    private SearchView searchView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }

    /**
     * Called by the search fragments when their search starts: the keyboard is put away so the
     * progress and the results can be seen.
     */
    public void onSearchStarted() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.drawer_search);
        }

        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.view_viewpager);
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.widget_tablayout)).setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Opened expanded, so the box takes typing without a tap on the icon first.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The fragment of the tab shown; the pager has already made it.
        BaseSearchFragment fragment = (BaseSearchFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        // The tab is reset before every search, even when the same keyword is submitted again.
        fragment.resetSearch();
        fragment.startSearch(query);
        // True marks the submit as handled, so the SearchView does not start a search intent of
        // its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing is left to the SearchView; nothing is searched until a keyword is submitted.
        return false;
    }

    /**
     * Position 0 searches the shelf, position 1 the issues not on it.
     */
    private class SearchPagerAdapter extends FragmentPagerAdapter {

        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString((position == 0) ? R.string.search_tab_owned : R.string.search_tab_unowned);
        }

        @Override
        public Fragment getItem(int position) {
            // The order must match getPageTitle and onQueryTextSubmit's use of the current item.
            return (position == 0) ? OwnedSearchFragment.newInstance() : UnownedSearchFragment.newInstance();
        }
    }
}
