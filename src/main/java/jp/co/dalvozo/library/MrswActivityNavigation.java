/*
 * Hosts a tabbed navigation screen. onCreate reads sheetNumber and position from the intent's
 * "args" bundle, then posts setupToolbar, which posts setupViewPager, which posts
 * restoreCurrentPage, so each step runs on a later pass of the handler's message loop. The pager
 * adapter creates one fragment per tab and keeps references to three of them, so a configuration
 * change can pass new layout values to those fragments. A one-shot global layout listener on the
 * tab strip moves the pager and the tab indicator to the saved position once the tabs are laid
 * out. Analytics menu start and end calls bracket page selection, window focus changes and
 * finishing.
 */
package jp.co.dalvozo.library;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import app.zalvovex.AnalyticsLogger;
import app.panel.ContentListFragment;
import app.panel.HotspotListFragment;
import app.panel.SheetGridFragment;
import app.panel.ThumbnailGridFragment;
import app.util2.ColorUtils;
import app.util2.ColumnCalculator;
import app.util2.CompatUtils;
import app.util2.DisplayUtils;

public class MrswActivityNavigation extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener, ColumnCalculator.PageListener {
    private NavigationPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Stays -1 only until onCreate overwrites it, and is passed to the sheet grid and thumbnail
     * grid fragments under the key "position"; position is the tab index to open.
     */
    private int sheetNumber = -1;
    private int position = 0;

    @Override
    protected void finishWithResult(Bundle data) {
        super.finishWithResult(data);
        // Ends the analytics menu session with false, whereas losing window focus ends it with
        // true.
        AnalyticsLogger.logMenuEnd(getApplicationContext(), null, false);
        finish();
    }

    protected void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringIds.navigationTitle);
            actionBar.setHomeAsUpIndicator(ColorUtils.loadTintedDrawable(getApplicationContext(), DrawableIds.ic_action_back));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setElevation(0.0f);
        }

        // Posted rather than called directly, so the pager is built on a later message-loop turn,
        // after the toolbar setup has returned.
        handler.post(new Runnable() {
            public void run() {
                setupViewPager();
            }
        });
    }

    protected void setupViewPager() {
        // The adapter reads pagerCount from the same intent bundle, so the tab count is fixed by
        // the caller.
        pagerAdapter = new NavigationPagerAdapter(getSupportFragmentManager());

        // obtain the view pager
        viewPager = (ViewPager)findViewById(ViewIds.viewPager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // do nothing
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // do nothing
                }

                @Override
                public void onPageSelected(int position) {
                    // Closes the session for the page being left before opening one for the new
                    // page; for example, swiping from tab 0 to tab 2 logs an end, then a start
                    // under getListName(2).
                    AnalyticsLogger.logMenuEnd(getApplicationContext(), null, false);
                    AnalyticsLogger.logMenuStart(getApplicationContext(), AnalyticsLogger.getListName(position));
                }
            });

            // obtain the tab layout
            tabLayout = (TabLayout)findViewById(ViewIds.tabLayout);
            if (tabLayout != null) {
                // Tab titles come from getPageTitle once setupWithViewPager links the strip to the
                // pager.
                tabLayout.bringToFront();
                tabLayout.setupWithViewPager(viewPager);

                // listen for layout changes (change the current tab programatically by [position])
                tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                restoreCurrentPage();
            }
        });
    }

    protected void restoreCurrentPage() {
        // The analytics start uses the index the pager reports after the change, not the requested
        // value, so the log names the page that is actually shown.
        viewPager.setCurrentItem(position);
        AnalyticsLogger.logMenuStart(getApplicationContext(), AnalyticsLogger.getListName(viewPager.getCurrentItem()));
    }

    @Override
    public void onResult(Bundle data) {
        finishWithResult(data);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Fragments are resized before the superclass handles the change.
        pagerAdapter.applyConfiguration(newConfig);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutMain);

        final Bundle args = getIntent().getBundleExtra("args");
        // Bundle.getInt returns 0 for a missing key, so without "sheetNumber" the value becomes 0
        // rather than -1, and without "position" the first tab opens.
        sheetNumber = args.getInt("sheetNumber");
        position = args.getInt("position");

        // The toolbar and pager setup are deferred until after onCreate has returned.
        handler.post(new Runnable() {
            public void run() {
                setupToolbar();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onGlobalLayout() {
        // Jumps without smooth scrolling; setScrollPosition with offset 0 and true moves the tab
        // indicator and the selected tab together.
        viewPager.setCurrentItem(position, false);
        tabLayout.setScrollPosition(position, 0.0f, true);

        // clean up [tabLayout] listener
        CompatUtils.removeGlobalLayoutListener(tabLayout.getViewTreeObserver(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like back, so both paths finish through
        // finishWithResult(null).
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // viewPager is null until setupViewPager has run, so focus gained earlier logs
            // nothing.
            if (viewPager != null) {
                AnalyticsLogger.logMenuStart(getApplicationContext(), AnalyticsLogger.getListName(viewPager.getCurrentItem()));
            }
        } else {
            AnalyticsLogger.logMenuEnd(getApplicationContext(), null, true);
        }
    }

    /**
     * The fragment fields stay null until getItem creates their page, which is why each use below
     * checks them first.
     */
    class NavigationPagerAdapter extends FragmentPagerAdapter {
        private SheetGridFragment sheetFragment;
        private ThumbnailGridFragment positionFragment;
        /**
         * positionFragment holds the thumbnail grid at index 2 and thumbnailFragment holds the
         * hotspot list at index 3.
         */
        private HotspotListFragment thumbnailFragment;
        private final int pagerCount;

        private final Runnable refreshFragments = new Runnable() {
            public void run() {
                if (sheetFragment != null) {
                    sheetFragment.refreshAdapter();
                }
                if (positionFragment != null) {
                    positionFragment.refreshAdapter();
                }
                if (thumbnailFragment != null) {
                    thumbnailFragment.refreshAdapter();
                }
            }
        };

        NavigationPagerAdapter(FragmentManager fm) {
            super(fm);

            // retrieve the number of pages
            Intent intent = getIntent();
            Bundle args = intent.getBundleExtra("args");
            pagerCount = args.getInt("pagerCount");
        }

        private void applyConfiguration(Configuration config) {
            // The screen layout type and the column count computed from it go to both grids, but
            // the hotspot list only gets its spacing.
            int layoutType = DisplayUtils.getScreenLayoutType(config);
            int columns = ColumnCalculator.computeWidth(MrswActivityNavigation.this, layoutType);

            if (sheetFragment != null) {
                sheetFragment.updateLayout(layoutType, columns);
            }
            if (positionFragment != null) {
                positionFragment.updateLayout(layoutType, columns);
            }
            if (thumbnailFragment != null) {
                thumbnailFragment.updateSpacing(columns);
            }

            // onConfigurationChanged runs on the UI thread, and runOnUiThread executes immediately
            // there, so the refresh happens synchronously after the updates.
            runOnUiThread(refreshFragments);
        }

        @Override
        public int getCount() {
            return pagerCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(StringIds.tabSheets);

                case 1:
                    return getString(StringIds.tabContents);

                case 2:
                    return getString(StringIds.tabThumbnails);

                case 3:
                    return getString(StringIds.tabHotspots);
            }

            // Titles and fragments exist only for indices 0 to 3; any other index gets an empty
            // title.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args;
            switch (position) {
                case 0:
                    args = new Bundle();
                    // The sheet grid is sized by the reader's total page count.
                    args.putInt("sheetCount", sharedLicenseManager.getReader().getPageTotal());
                    args.putInt("position", sheetNumber);
                    return (sheetFragment = SheetGridFragment.newInstance(args));

                case 1:
                    // The contents list is not stored, so applyConfiguration never updates it.
                    return (ContentListFragment.newInstance());

                case 2:
                    args = new Bundle();
                    args.putInt("position", sheetNumber);
                    return (positionFragment = ThumbnailGridFragment.newInstance(args));

                case 3:
                    return (thumbnailFragment = HotspotListFragment.newInstance());
            }

            return null;
        }
    }
}
