/*
 * ViewPager placed inside an OverScrollContainer with horizontal over-scroll, which tells the
 * container when the pager is on its first or last page.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MrswOverScrollViewPager extends OverScrollContainer<ViewPager> {

	public MrswOverScrollViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MrswOverScrollViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected boolean isAtEnd() {
		ViewPager view = getOverScrollView();
		PagerAdapter adapter = view.getAdapter();
		// The end needs at least one page: with 3 pages, item 2 is the end. A missing or empty
		// adapter never counts as the end.
		if (adapter != null && adapter.getCount() > 0) {
			if (view.getCurrentItem() == adapter.getCount() - 1) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean isAtStart() {
		ViewPager view = getOverScrollView();
		PagerAdapter adapter = view.getAdapter();
		// Only needs an adapter to exist: current item 0 counts as the start even when the adapter
		// has no pages.
		if (adapter != null) {
			if (view.getCurrentItem() == 0) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected ViewPager createOverScrollView() {
		ViewPager view = new ViewPager(getContext());
		return view;
	}

	@Override
	protected OverScrollDirection getOverScrollDirection() {
		return OverScrollDirection.Horizontal;
	}

}
