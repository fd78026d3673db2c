/*
 * Builds the help screen as tabbed pages, one tab per help section available to the reader.
 * HelpPagerAdapter collects tab titles in its constructor from ReaderController feature checks.
 * getItem then maps each title back to a section type and creates a HelpItemFragment for it. The
 * tab strip is bound to the pager, so its labels come from getPageTitle.
 */
package help;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class HelpPagerFragment extends Fragment {
    /*
     *****************************************************************************
     * Static Final
     *****************************************************************************
     */
    public static final String TAG = "b";

    /*
     *****************************************************************************
     * Create Fragment
     *****************************************************************************
     */
    public static HelpPagerFragment newInstance() {
        // Takes no arguments; the set of tabs is derived from ReaderController when the view is
        // built.
        return new HelpPagerFragment();
    }

    /*
     *****************************************************************************
     * Life Cycle Event Handler
     *****************************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     *****************************************************************************
     * Create View
     *****************************************************************************
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.helpPagerLayout, container, false);

        // 各ページのタイトルを取得
        HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter(getChildFragmentManager());
        // The adapter was given the child fragment manager, so the section fragments belong to
        // this fragment rather than to the activity.
        ViewPager viewPager = (ViewPager) rootView.findViewById(ViewIds.helpViewPager);
        viewPager.setAdapter(helpPagerAdapter);
        // At most five tabs exist, so a limit of five pages on each side keeps every section's
        // view alive while switching tabs.
        viewPager.setOffscreenPageLimit(5);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(ViewIds.helpTabLayout);
        // Raises the tab strip above its siblings in the parent's drawing order.
        tabLayout.bringToFront();
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    private class HelpPagerAdapter extends FragmentPagerAdapter {
        /*
         *****************************************************************************
         * Variable
         *****************************************************************************
         */
        private List<String> titles = new ArrayList<>();

        /*
         *****************************************************************************
         * Constructor
         *****************************************************************************
         */
        public HelpPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

            // 機能の有無に応じてタブのタイトルを追加する
            titles.add(getString(StringIds.helpTabBasic));
            // Basic is always first. The others follow in a fixed order, each only if its feature
            // check passes, so positions shift when one is off.
            ReaderController reader = ReaderController.getInstance();
            if (reader.isSpeechEnabled())
                titles.add(getString(StringIds.helpTabEdit));
            if (reader.isTextViewable())
                titles.add(getString(StringIds.helpTabTts));
            if (reader.isPremium())
                titles.add(getString(StringIds.helpTabTweet));
            if (reader.isNightMode())
                titles.add(getString(StringIds.helpTabCrop));

        }

        /*
         *****************************************************************************
         * Override Method
         *****************************************************************************
         */
        @Override
        public int getCount() {
            // The pager position indexes titles, so the page count is the number of enabled
            // sections, from one to five.
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The type is found by comparing the label with each section's string: for example a
            // label equal to helpTabTts gives 3. A label matching none stays type 1, the basic
            // section.
            String value = titles.get(position);
            int type = 1;
            if (value.equals(getString(StringIds.helpTabEdit))) {
                type = 2;
            }
            if (value.equals(getString(StringIds.helpTabTts))) {
                type = 3;
            }
            if (value.equals(getString(StringIds.helpTabTweet))) {
                type = 4;
            }
            if (value.equals(getString(StringIds.helpTabCrop))) {
                type = 5;
            }
            return HelpItemFragment.newInstance(type);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is the same string that getItem() matches on.
            String value = titles.get(position);
            return value;
        }

    }
}
