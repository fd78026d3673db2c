/*
 * Hosts a tabbed pager of settings pages as child fragments. With page options enabled, there are
 * three tabs: page mode, reader settings and toggles. With page options disabled, the page mode
 * tab is dropped and the other two shift to positions 0 and 1. The adapter's getItem and
 * getPageTitle follow the same position mapping, and the TabLayout reads its titles from it.
 */
package app.settings;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class TabbedSettingsFragment extends Fragment {
	@SuppressWarnings("unused")
	public static final String TAG = "s";
	
	/**
	 * The adapter is a non-static inner class, so its getPageTitle can call the enclosing
	 * fragment's getString.
	 */
	private class SettingsPagerAdapter extends FragmentPagerAdapter {
		private int pageCount = 3;
		/**
		 * Read once, when the adapter is built: 0 when page options are enabled and 1 when they
		 * are disabled, so the tabs do not follow later changes.
		 */
		private final int firstPageOffset = ReaderController.getInstance().getReader().getPageOptions().getEnabled() ? 0 : 1;

		public SettingsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// without page mode the page mode tab is left out and the other tabs move up
			switch (position) {
			case 0:
				return firstPageOffset > 0 ? ReaderSettingsFragment.newInstance() : PageModeFragment.newInstance();
			case 1:
				return firstPageOffset > 0 ? ToggleSettingsFragment.newInstance() : ReaderSettingsFragment.newInstance();
			case 2:
				return ToggleSettingsFragment.newInstance();
			}
			return null;
		}

		@Override
		public int getCount() {
			// For example, 3 minus an offset of 1 gives two tabs, so case 2 in getItem is reached
			// only when the offset is 0.
			return pageCount - firstPageOffset;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				// These titles must stay in step with getItem, or tabs would be labelled with the
				// wrong page.
				return getString(firstPageOffset > 0 ? StringIds.stringIdReaderSettingsTab : StringIds.stringIdPageModeTab);
			case 1:
				return getString(firstPageOffset > 0 ? StringIds.stringIdToggleSettingsTab : StringIds.stringIdReaderSettingsTab);
			case 2:
				return getString(StringIds.stringIdToggleSettingsTab);
			default:
				return "";
			}
		}
	}

	private TabLayout tabLayout;
	private ViewPager viewPager;

	public static TabbedSettingsFragment newInstance(Bundle args) {
		TabbedSettingsFragment fragment = new TabbedSettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewFragment = inflater.inflate(LayoutIds.layoutTabbed, container, false);
		// The child fragment manager is used because the pages are nested inside this fragment.
		SettingsPagerAdapter adapter = new SettingsPagerAdapter(getChildFragmentManager());
		viewPager = (ViewPager)viewFragment.findViewById(ViewIds.viewIdViewPager);
		viewPager.setAdapter(adapter);
		tabLayout = (TabLayout)viewFragment.findViewById(ViewIds.viewIdTabLayout);
		// The tab layout takes its tabs and titles from the adapter's getCount and getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
		return viewFragment;
	}
}
