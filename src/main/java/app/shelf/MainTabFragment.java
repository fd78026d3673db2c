/*
 * Hosts the main tabbed screen: a ViewPager of issue-list pages with a TabLayout whose custom tab
 * views show an icon, a title and a "new" badge. loadTabs rebuilds the tab list in a fixed order:
 * the shelf, then latest or featured, then one back-number tab per category that has pages. It
 * compares each category's current issue ids with those TabIssueStore saved last time to flag new
 * content, then saves the new ids and redraws the tabs. The pager adapter reads the shared tabs
 * list to build each page and tab view, and selecting a page stores its index in AppApplication
 * and restyles the tabs.
 */
package app.shelf;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import app.config.AppConfig;
import app.config.PolicyManager;
import app.core.AppContext;
import app.core.ShelfTab;
import app.issue.Issue;
import app.util.DrawableUtils;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.MainActivity;

public class MainTabFragment extends Fragment {

    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Index of the first back-number tab in tabs. loadTabs sets it to 2, and it stays 0 until
     * then, which lets refreshShelfAndLatest tell whether tabs were loaded.
     */
    private int backNumberStart;
    /**
     * Shared with TabPagerAdapter, so position i in this list is both pager page i and tab i. It
     * is created empty in onCreate and refilled by loadTabs.
     */
    private List<TabInfo> tabs;

    public static MainTabFragment newInstance(){
        return new MainTabFragment();
    }

    /**
     * Only the selected tab gets the selected title colour and has its badge updated; every other
     * tab gets the unselected colour. Tabs without a custom view are skipped, so this has little
     * effect until loadTabs has set those views.
     */
    private void updateTabStyles(int tabItemIndex) {
        if(tabLayout == null)
            return;

        for(int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab == null)
                continue;

            View vtab = tab.getCustomView();
            if(vtab == null)
                continue;

            TextView textTitle = vtab.findViewById(R.id.text_title);
            Context ctx = AppContext.getInstance().getContext();

            if(tabItemIndex == i) {
                int color = ContextCompat.getColor(ctx, R.color.tab_accent_selected);
                textTitle.setTextColor(color);

                if(tabs.get(tabItemIndex).type.isShelf()) {
                    //本棚である場合は新着があれば、バッチを表示する
                    vtab.findViewById(R.id.image_badge).setVisibility(TabIssueStore.hasNewIssue() ? View.VISIBLE : View.GONE);
                }else if(tabs.get(tabItemIndex).type.isBackNumber()) {
                    //バックナンバーであれば既読状態にするためバッチを消す
                    vtab.findViewById(R.id.image_badge).setVisibility(View.GONE);
                    // Removing the category id from the application's set of new categories marks
                    // it read, so createTabView shows no badge for it when tab views are rebuilt.
                    AppApplication.removeId(tabs.get(tabItemIndex).category.getId());
                }

            } else {
                int color = ContextCompat.getColor(ctx, R.color.tab_accent_unselected);
                textTitle.setTextColor(color);
            }

            // アイコンに色を当てるメソッド
            ImageView icon = vtab.findViewById(R.id.image_icon);
            // The tint depends on whether the tab is the shelf, not on whether it is selected.
            // createTabView hides the icon on every other tab.
            icon.setImageDrawable(tabs.get(i).type.isShelf() ? DrawableUtils.tintDrawable(getContext(), R.drawable.ic_shelf, R.color.tab_accent_selected) : DrawableUtils.tintDrawable(getContext(), R.drawable.ic_shelf, R.color.tab_accent_unselected));

        }
    }

    /**
     * The shelf page is looked up using the ShelfTab.Shelf value as its position, which relies on
     * the shelf being first in tabs.
     */
    public void refreshShelf(){

        ShelfFragment fragment = (ShelfFragment) pagerAdapter.getFragmentAt(viewPager, ShelfTab.Shelf.getValue());
        if(fragment != null)
            fragment.onContentLoaded();
    }

    /**
     * Moves the pager to the requested tab, and bundle must be non-null. Shelf and Latest use
     * their enum value as the page index, with smoothScroll defaulting to true. BackNumber
     * searches the category tabs for the bundle's categoryId and does nothing if no tab matches.
     */
    public void selectTab(ShelfTab tab, Bundle bundle){
        if(viewPager == null)
            return;

        switch (tab){
            case Shelf:
            case Latest:
                boolean smoothScroll = bundle.getBoolean("smoothScroll", true);
                viewPager.setCurrentItem(tab.getValue(), smoothScroll);
                break;
            case BackNumber:

                String categoryId = bundle.getString("categoryId");
                for(int i = backNumberStart; i < tabs.size(); i++){
                    if(tabs.get(i).category.getId().equals(categoryId)){
                        viewPager.setCurrentItem(i, true);
                        break;
                    }
                }
                break;
        }
    }
    /**
     * Rebuilds tabs and flags categories that have new issues. For example, suppose the saved ids
     * are {c1:[a,b]} and category c1 now has pages a, b and c. Issue c is unseen, so c1 is added
     * to the new set, and c is listed in a notification if it is free and bookmarked. The saved
     * ids then become {c1:[a,b,c]}.
     */
    public void loadTabs(){

        // Holds this run's issue ids per category and replaces the saved file at the end, so
        // categories that no longer have pages drop out.
        HashMap<String, List<String>> ids = new HashMap<String, List<String>>();
        HashMap<String, List<String>> storeIds = TabIssueStore.loadIssues();

        tabs.clear();
        tabs.add(new TabInfo(getString(R.string.tab_name_shelf), ShelfTab.Shelf));
        backNumberStart = 1;

        if(PolicyManager.getInstance().isPrimary()){
            tabs.add(new TabInfo(getString(R.string.tab_name_latest), ShelfTab.Latest));
        }else{
            tabs.add(new TabInfo(getString(R.string.tab_name_featured), ShelfTab.Latest));
        }
        // The shelf and latest/featured tabs take positions 0 and 1, so category tabs start at 2.
        backNumberStart++;

        LinkedHashMap<String, AppConfig.Categories.Category> categories = PolicyManager.getInstance().copySections();
        if (Objects.nonNull(categories) && categories.size() > 0) {
            List<Issue> freeIssues = new ArrayList<>();

            for (AppConfig.Categories.Category category : categories.values()) {
                ArrayList<AppConfig.Shelves.Shelf> pages = PolicyManager.getInstance().getPagesFor(category.getId());

                // A category with no pages gets neither a tab nor an entry in ids.
                if(pages.isEmpty())
                    continue;

                tabs.add(new TabInfo(category.getName(), ShelfTab.BackNumber, category));
                List<String> catIds = new ArrayList<String>();

                for (Issue issue : pages) {
                    // If there is no saved data at all, every issue marks its category new. If
                    // there is saved data, a category is marked only when its saved list is
                    // non-empty and lacks this issue, so a category missing from the saved data is
                    // not flagged.
                    if (Objects.nonNull(storeIds) && storeIds.size() > 0) {
                        List<String> storeIdsList = storeIds.get(category.getId());
                        if (Objects.nonNull(storeIdsList) && storeIdsList.size() > 0 && !storeIdsList.contains(issue.getId())) {
                            AppApplication.addId(category.getId());
                            // Only unseen issues that are free, or a free product, and also
                            // bookmarked are announced.
                            if ((issue.isFree() || issue.isFreeProduct()) && issue.isBookmarked()) {
                                freeIssues.add(issue);
                            }
                        }
                    } else {
                        AppApplication.addId(category.getId());
                    }
                    catIds.add(issue.getId());
                }
                ids.put(category.getId(), catIds);
            }
            if (!freeIssues.isEmpty()) {

                // The body is the title followed by one line per issue: a space, the issue title,
                // and the category name in brackets when the category is known.
                String freeContentsTitle = getString(R.string.message_add_contents_free);
                StringBuilder body = new StringBuilder();
                body.append(freeContentsTitle);
                for (Issue issue : freeIssues) {
                    body.append(System.getProperty("line.separator"));
                    body.append(" ").append(issue.getTitle());
                    AppConfig.Categories.Category category = categories.get(issue.getCategoryId());
                    if(Objects.nonNull(category)){
                        body.append("[").append(category.getName()).append("]");
                    }
                }

                // The notification is shown only when this fragment is hosted by MainActivity.
                if (Objects.nonNull(getActivity()) && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showNotification(freeContentsTitle, body.toString(), 998);
                }
            }

        }
        TabIssueStore.saveIssues(ids);
        // When the adapter changes, a TabLayout set up with setupWithViewPager rebuilds its tabs
        // from the adapter titles and drops the custom views. The loop below therefore recreates
        // each tab's view from the new tabs list.
        pagerAdapter.notifyDataSetChanged();
        for(int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab == null)
                continue;

            tab.setCustomView(pagerAdapter.createTabView(i));
        }

        // Restores the styling for the index last stored by onPageSelected. If that tab is a
        // back-number tab, this also clears its badge.
        updateTabStyles(AppApplication.getSelectedIndex());


        refreshCurrentPage();
    }
    /**
     * Each page is fetched through instantiateItem, so this relies on every page being a
     * BaseIssueListFragment.
     */
    public void refreshAllPages() {
        for (int lp = 0; lp < pagerAdapter.getCount(); lp++) {
            ((BaseIssueListFragment) pagerAdapter.getFragmentAt(viewPager, lp)).reload();
        }
    }
    /**
     * Returns early if the view is not yet created, the fragment is detached, or no tabs are
     * loaded.
     */
    public void refreshCurrentPage() {
        if(Objects.isNull(tabs) || tabs.size() == 0 || !isAdded() || Objects.isNull(viewPager))
            return;
        int index = viewPager.getCurrentItem();
        BaseIssueListFragment fragment = (BaseIssueListFragment)pagerAdapter.getFragmentAt(viewPager, index);
        if(Objects.nonNull(fragment))
            fragment.reload();
    }

    /**
     * Reloads the shelf page, and also the latest page once loadTabs has run (backNumberStart
     * above 1). Each page is looked up using its enum value as the position.
     */
    public void refreshShelfAndLatest(){

        if(Objects.isNull(tabs) || tabs.size() == 0 || !isAdded() || Objects.isNull(viewPager))
            return;

        ShelfFragment shelfFragment = (ShelfFragment)pagerAdapter.getFragmentAt(viewPager, ShelfTab.Shelf.getValue());
        if(shelfFragment != null){
            shelfFragment.reload();
        }

        if(1 < backNumberStart){
            LatestIssueFragment latestFragment = (LatestIssueFragment)pagerAdapter.getFragmentAt(viewPager, ShelfTab.Latest.getValue());
            if(Objects.nonNull(latestFragment)){
                latestFragment.reload();
            }
        }
    }
    /**
     * Refreshes only the shelf tab's badge from TabIssueStore. Category badges are set in
     * createTabView and updateTabStyles.
     */
    public void updateBadge() {
        if (Objects.isNull(tabLayout) || tabLayout.getTabCount() <= 0)
            return;
        TabLayout.Tab tab = tabLayout.getTabAt(ShelfTab.Shelf.getValue());
        if(tab == null)
            return;
        View vtab = tab.getCustomView();
        if(vtab == null)
            return;
        vtab.findViewById(R.id.image_badge).setVisibility(TabIssueStore.hasNewIssue() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabs = new ArrayList<>();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_main, container, false);
    }
    @Override
    public void onResume() {
        super.onResume();
        updateBadge();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Before the adapter is attached, any fragments it already holds for the current tabs are
        // removed in one transaction, so getItem creates the pages again. When tabs is empty the
        // loop does nothing.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        viewPager = view.findViewById(R.id.view_viewpager);
        pagerAdapter = new TabPagerAdapter(fm);
        FragmentTransaction transaction = fm.beginTransaction();

        for (int lp = 0; lp < pagerAdapter.getCount(); lp++) {
            transaction.remove(pagerAdapter.getFragmentAt(viewPager, lp));
        }
        transaction.commit();
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
            @Override
            public void onPageSelected(int i) {
                // Storing the index lets loadTabs restore the same tab styling after it rebuilds
                // the tabs.
                AppApplication.setSelectedIndex(i);
                updateTabStyles(i);
            }
        });

        tabLayout = view.findViewById(R.id.widget_tablayout);
        // Links tabs to pager pages. The custom tab views are set only later, in loadTabs.
        tabLayout.setupWithViewPager(viewPager);

    }
    /**
     * Describes one tab. category is null for the shelf and latest tabs and set only for
     * back-number tabs, which is why selectTab, getItem and createTabView dereference it only for
     * those tabs.
     */
    private class TabInfo {
        public String title;
        public ShelfTab type;
        public AppConfig.Categories.Category category;

        TabInfo(String title, ShelfTab type) {
            this.title = title;
            this.type = type;
        }

        TabInfo(String title, ShelfTab type, AppConfig.Categories.Category category){
            this.title = title;
            this.type = type;
            this.category = category;
        }
    }

    /**
     * Pages and titles come from the enclosing fragment's tabs list, so that list must be updated
     * before notifyDataSetChanged is called.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return MainTabFragment.this.tabs.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position.
         * Back-number pages receive their category id in the argument bundle.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo info = tabs.get(position);
            switch (info.type){
                case Shelf:
                    return ShelfFragment.newInstance();
                case Latest:
                    return LatestIssueFragment.newInstance();
                case BackNumber:
                    Bundle params = new Bundle();
                    params.putString("categoryId", info.category.getId());
                    return BackIssueFragment.newInstance(params);
                default:
                    return null;
            }
        }

        /**
         * instantiateItem returns the fragment the FragmentManager already holds for this
         * position, or creates one through getItem, so callers can fetch pages that were never
         * shown.
         */
        Fragment getFragmentAt(ViewPager vp, int position) {
            return (Fragment)this.instantiateItem(vp, position);
        }
        /**
         * The title is limited to two lines with an ellipsis, and the icon is shown only on the
         * shelf tab. The badge shows on the shelf tab when TabIssueStore reports an unread issue,
         * or on a back-number tab whose category is in the new set.
         */
        View createTabView(int index) {
            View vtab = View.inflate(getContext(), R.layout.components_tab_with_icon, null);
            TextView title = vtab.findViewById(R.id.text_title);
            title.setText(getPageTitle(index));
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);

            ImageView badge = vtab.findViewById(R.id.image_badge);
            badge.setVisibility(View.GONE);

            //アイコンを消しておく
            ImageView icon = vtab.findViewById(R.id.image_icon);
            icon.setVisibility(View.GONE);

            if(tabs.get(index).type.isShelf()) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_shelf);

                badge.setImageResource(R.drawable.badge_new);
                badge.setVisibility(TabIssueStore.hasNewIssue() ? View.VISIBLE : View.GONE);

            }else if(tabs.get(index).type.isBackNumber()) {
                badge.setImageResource(R.drawable.badge_new);
                badge.setVisibility(AppApplication.containsId(tabs.get(index).category.getId()) ? View.VISIBLE : View.GONE);
            }
            return vtab;
        }
    }
}
