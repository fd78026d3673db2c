/*
 * Provides a search screen. onCreate posts setupSearchView, which puts a SearchView into the
 * action bar and posts setupViewPager, which posts restoreQuery, so pagerAdapter and searchView
 * exist before a query is restored. Submitting a query stores it in sharedLicenseManager, clears
 * both result tabs and starts a SearchTask. The task's listener streams each page's hits into the
 * list and thumbnail tabs, then shows a toast with the outcome. searchTask holds the running task
 * so finishing can cancel it, and searchActive stops a focus loss that follows a submit from
 * ending the analytics session.
 */
package jp.co.dalvozo.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import app.zalvovex.AnalyticsLogger;
import app.bitmap.BookAccessor;
import app.document.TextRegions;
import app.model2.SearchHit;
import app.callback.CompletionListener;
import app.pages.LinearPageFragment;
import app.pages.PageGridFragment;
import app.async.HttpUtils;
import app.async.SearchTask;
import app.util2.ColorUtils;
import app.util2.ColumnCalculator;
import app.util2.DisplayUtils;
import app.util2.InputMethodUtils;

import java.util.ArrayList;

public class MrswActivitySearch extends BaseActivity implements ColumnCalculator.PageListener {
    private SearchPagerAdapter pagerAdapter;
    private SearchView searchView;
    private ViewPager viewPager;
    private SearchTask searchTask = null;
    /**
     * Set by search and reset when the window regains focus; while true, losing focus does not log
     * a menu end.
     */
    private boolean searchActive = false;

    private void search(String query) {
        // The query is stored before the task starts, so restoreQuery can find it later when no
        // args bundle is given.
        sharedLicenseManager.setSearchQuery(query);
        searchActive = true;
        pagerAdapter.clearResults();
        InputMethodUtils.hideKeyboard(getApplicationContext(), searchView);
        AnalyticsLogger.logMenu(getApplicationContext(), 65, query);

        String docPath = sharedLicenseManager.getBookRoot();
        // Without text regions no task is started and the user is told there are no results.
        TextRegions tr = sharedLicenseManager.getSearchResult();
        if (tr != null) {
            BookAccessor ba = sharedLicenseManager.getReader();
            CompletionListener listener = new CompletionListener() {
                // Counts hits for this one search only, since each search builds its own listener;
                // for example, batches of 3 and 2 hits lead to a toast reporting 5.
                private int hitCount = 0;

                @Override
                public void onComplete(int result) {
                    // Zero with hits shows the count, zero without hits shows the no-results
                    // message, and any non-zero result shows the failure message.
                    if (result == 0) {
                        if (hitCount != 0) {
                            showToastMessage(getString(StringIds.searchHitCount, String.valueOf(hitCount)));
                        } else {
                            showToastResource(StringIds.searchNoResults);
                        }
                    } else {
                        showToastResource(StringIds.searchFailed);
                    }

                    // Clearing the reference means finishWithResult will not cancel a task that
                    // has already completed.
                    searchTask = null;
                }

                @Override
                public void onPageHits(Pair<String, ArrayList<String>> subs, ArrayList<SearchHit> hits) {
                    pagerAdapter.showResults(subs, hits);

                    hitCount += hits.size();
                }
            };

            searchTask = new SearchTask(docPath, tr, ba, listener);
            // The query reaches the task as its execute parameter; the document path, regions and
            // reader go in through the constructor.
            HttpUtils.execute(searchTask, query);
        } else {
            showToastResource(StringIds.searchNoResults);
        }
    }

    @Override
    protected void finishWithResult(Bundle data) {
        super.finishWithResult(data);
        AnalyticsLogger.logMenuEnd(getApplicationContext(), null, false);
        // Any search still running is cancelled before the activity finishes.
        if (searchTask != null) {
            searchTask.cancel(false);
            searchTask = null;
        }
        finish();
    }

    @Override
    public void onResult(Bundle data) {
        finishWithResult(data);
    }

    protected void setupSearchView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(ColorUtils.loadTintedDrawable(getApplicationContext(), DrawableIds.ic_action_back));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setElevation(0.0f);

            // Inflated without a parent, because the action bar adopts it as its custom view
            // below.
            View view = getLayoutInflater().inflate(LayoutIds.layoutSearchView, null, false);
            searchView = (SearchView)view.findViewById(ViewIds.searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    search(query);
                    // Returning false leaves the SearchView free to run its default submit
                    // handling after search has started.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // clear the results when the text is changed / erased
                    pagerAdapter.clearResults();
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                private void showSoftInput(View view) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(view, 0 /*flags*/);
                    }
                }

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // findFocus returns the focused descendant of the search view, so the
                        // keyboard targets the actual input field.
                        showSoftInput(v.findFocus());
                    }
                }
            });

            // FILL_PARENT in both directions lets the search view span the whole action bar.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.FILL_PARENT,
                    ActionBar.LayoutParams.FILL_PARENT
            );
            actionBar.setCustomView(view, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        handler.post(new Runnable() {
            public void run() {
                setupViewPager();
            }
        });
    }

    protected void setupViewPager() {
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager)findViewById(ViewIds.viewPager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = (TabLayout)findViewById(ViewIds.tabLayout);
            if (tabLayout != null) {
                tabLayout.bringToFront();
                tabLayout.setupWithViewPager(viewPager);
            }

            // Searches always open on the list tab.
            viewPager.setCurrentItem(0);
        }

        handler.post(new Runnable() {
            public void run() {
                restoreQuery();
            }
        });
    }

    protected void restoreQuery() {
        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra("args");
        // When an args bundle exists, only its queryText is considered; the stored query is used
        // only when there is no bundle at all. For example, a bundle with an empty queryText leads
        // to focus and the keyboard even if a stored query exists.
        if (args != null) {
            String query = args.getString("queryText");
            if (! TextUtils.isEmpty(query)) {
                // Passing true submits the query, so it goes through onQueryTextSubmit and into
                // search; the text change also fires onQueryTextChange, which clears the results
                // first.
                searchView.setQuery(query, true);
                return;
            }
        } else {
            String query = sharedLicenseManager.getSearchQuery();
            if (! TextUtils.isEmpty(query)) {
                searchView.setQuery(query, true);
                return;
            }
        }

        // With no query to restore, the field takes focus and the keyboard opens after the medium
        // animation delay.
        searchView.requestFocus();
        InputMethodUtils.showKeyboardDelayed(getApplicationContext(), searchView.findFocus(), sharedLicenseManager.mediumAnimTime);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The fragments are relaid out before the superclass handles the change.
        pagerAdapter.applyConfiguration(newConfig);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutMain);

        handler.post(new Runnable() {
            public void run() {
                setupSearchView();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus always starts the "search" session and resets searchActive, so only the
        // first focus loss after a submit is skipped.
        if (hasFocus) {
            AnalyticsLogger.logMenuStart(getApplicationContext(), "search");
            searchActive = false;
        } else if (! searchActive) {
            AnalyticsLogger.logMenuEnd(getApplicationContext(), null, true);
        }
    }

    /**
     * Has a fixed two tabs: the hit list at index 0 and the page grid at index 1.
     */
    class SearchPagerAdapter extends FragmentPagerAdapter {
        private LinearPageFragment resultsFragment;
        private PageGridFragment gridFragment;

        private final Runnable refreshViews = new Runnable() {
            public void run() {
                resultsFragment.refresh();
                gridFragment.refresh();
            }
        };

        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The screen layout type serves as the span count and as the input to ColumnCalculator.
         */
        protected int computeSpanCount(Configuration config) {
            return DisplayUtils.getScreenLayoutType(config);
        }

        /**
         * Reads the current configuration, so a grid created later gets the span count in effect
         * at that moment.
         */
        private int getSpanCount() {
            return computeSpanCount(getResources().getConfiguration());
        }

        public void applyConfiguration(Configuration config) {
            int spanCount = computeSpanCount(config);
            int columns = ColumnCalculator.computeWidth(MrswActivitySearch.this, spanCount);
            resultsFragment.updateLayout(columns);
            gridFragment.updateLayout(spanCount, columns);

            runOnUiThread(refreshViews);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(StringIds.tabSearchList);

                case 1:
                    return getString(StringIds.tabSearchThumbnails);
            }

            return "";
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args;
            switch (position) {
                case 0:
                    return (resultsFragment = LinearPageFragment.newInstance());

                case 1:
                    args = new Bundle();
                    // Only the initial span count travels in the arguments; later changes arrive
                    // through updateLayout.
                    args.putInt("spanCount", getSpanCount());
                    return (gridFragment = PageGridFragment.newInstance(args));
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fields are reassigned here because the FragmentManager may hand back existing
            // fragments without calling getItem, and refreshViews, clearResults and showResults
            // all use these fields.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                resultsFragment = (LinearPageFragment) fragment;
            } else {
                gridFragment = (PageGridFragment) fragment;
            }
            return fragment;
        }

        public void clearResults() {
            resultsFragment.clear();
            // The list and the grid are both emptied, so the two tabs stay consistent.
            gridFragment.clearPages();

            runOnUiThread(refreshViews);
        }

        public void showResults(Pair<String, ArrayList<String>> subs, ArrayList<SearchHit> hits) {
            resultsFragment.setItems(hits);
            // Each call adds one page of matches to the grid and this batch's hits to the list.
            gridFragment.addPage(subs);

            // runOnUiThread makes the refresh execute on the UI thread whichever thread delivers
            // the hits, and immediately when that is already the UI thread.
            runOnUiThread(refreshViews);
        }
    }
}
