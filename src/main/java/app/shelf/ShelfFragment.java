/*
 * Lists the shelf items from ShelfRepository in a grid, or shows an empty-state panel with a guide
 * button when there are none. onCreateView only builds the views, and reload, called from
 * onResume, fills them, building a new ShelfAdapter each time while keeping the scroll position. A
 * data change event from onResult only refreshes the current adapter on the UI thread, and an
 * orientation change only adjusts the grid's column count. Menu choices go as request codes to the
 * FragmentCallbacks activity taken in onAttach.
 */
package app.shelf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.List;

import app.base.FragmentCallbacks;
import app.core.ShelfTab;
import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.config.PolicyManager;
import app.shelf2.ShelfRepository;
import listener.DataChangeListener;

public class ShelfFragment extends BaseIssueListFragment implements DataChangeListener
{
	/**
	 * Null unless the host is a BaseMainActivity; menu requests are then not sent, and each new
	 * adapter is given null.
	 */
	private FragmentCallbacks listener;
	/**
	 * Kept after inflation, where it is always set hidden.
	 */
	private MenuItem filterItem = null;
	private RecyclerView recyclerView;
	private ViewGroup emptyView;
	/**
	 * Replaced on each non-empty reload; when the list turns empty it keeps its last value, still
	 * set on the hidden list, so onResult keeps notifying it.
	 */
	private ShelfAdapter adapter;

	public static ShelfFragment newInstance()
	{
		ShelfFragment fragment = new ShelfFragment();

		return fragment;
	}


	/**
	 * Returns without effect until onCreateView has stored both views.
	 */
	@Override
	public void reload()
	{
		// Return if views have not been created.
		if(recyclerView == null || emptyView == null) {
			return;
		}

		// Reload entire data.
		List items = ShelfRepository.getShelfItems();

		if(items.isEmpty() == true) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);

			// Show no items are found message.
			View view = emptyView.findViewById(R.id.text_title);
			if(view instanceof TextView) {
				((TextView)view).setText(getString(R.string.shelf_empty_message1));
			}

			view = emptyView.findViewById(R.id.text_description);
			if(view instanceof TextView) {
				((TextView)view).setText(getString(R.string.shelf_empty_message2));
			}

			view = emptyView.findViewById(R.id.button_guide);
			if(view instanceof Button) {
				// The button text depends on isPrimary, but the click always asks for the Latest
				// tab, and only when the activity is a BaseMainActivity.
				if(PolicyManager.getInstance().isPrimary()) {
					((Button)view).setText(getString(R.string.shelf_empty_button_subscribable));
				}
				else {
					((Button)view).setText(getString(R.string.shelf_empty_button_unsubscribable));
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(getActivity() instanceof BaseMainActivity) {
							((BaseMainActivity)getActivity()).showTab(ShelfTab.Latest, new Bundle());
						}
					}
				});
			}
		}
		else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);

			// Save current scroll position.
			RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
			View view;
			int index = 0;
			int offset = 0;
			// Position and pixel offset of the first visible child are taken before the layout
			// manager is replaced. A first item 6 whose top is at -40 with 16 px of top padding
			// gives index 6 and offset -56. With no children both stay 0, so the restore scrolls
			// to the top.
			if((layout instanceof LinearLayoutManager) && (view = recyclerView.getChildAt(0)) != null) {
				index = ((LinearLayoutManager)layout).findFirstVisibleItemPosition();
				offset = view.getTop() - recyclerView.getPaddingTop();
			}

			// Set adapter with items.
			adapter = new ShelfAdapter(items, listener, this);
			// A new adapter and a new GridLayoutManager with columns from the current
			// configuration are installed each time. GridLayoutManager is a LinearLayoutManager,
			// so the saved position can be reapplied just after.
			recyclerView.setAdapter(adapter);

			// Set layout manager to recycler-view.
			recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), ConfigUtils.getColumnCount(getResources().getConfiguration())));
			recyclerView.setItemAnimator(new DefaultItemAnimator());

			// Restore new scroll position.
			layout = recyclerView.getLayoutManager();
			if(layout instanceof LinearLayoutManager) {
				((LinearLayoutManager)layout).scrollToPositionWithOffset(index, offset);
			}

			// Notify that this content has loaded.
			onContentLoaded();
		}
	}


	public void onContentLoaded()
	{
		// Called after the items have been shown; does nothing here.
	}


	@Override
	public void onResult(int event, Bundle bundle)
	{
		final Activity activity = getActivity();

		if(activity != null) {
			// The adapter is notified on the UI thread, where RecyclerView updates must run; with
			// no attached activity the event is dropped.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reload all if adapter has already been set.
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Set activity as listener.
		if(context instanceof BaseMainActivity) {
			listener = (FragmentCallbacks)context;
		}
	}


	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// Update column count if recycler-view is not null.
		if(recyclerView != null) {
			RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
			// Only the span count changes; the adapter and its items stay as they are.
			if(layout instanceof GridLayoutManager) {
				((GridLayoutManager)layout).setSpanCount(ConfigUtils.getColumnCount(config));
			}
		}

		super.onConfigurationChanged(config);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Apply settings.
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.bar_shelf, menu);

		// Hide filter-item.
		filterItem = menu.findItem(R.id.action_filter_settings);
		filterItem.setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate list layout and add the empty-view content.
		View rootView = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview, container, false);
		recyclerView = (RecyclerView)rootView.findViewById(R.id.widget_recyclerview);
		emptyView = (ViewGroup)rootView.findViewById(R.id.emptyView);
		// The empty-state content is added to emptyView once here; reload only sets its texts,
		// click handler and visibility.
		View emptyContent = inflater.inflate(R.layout.fragment_empty_with_button, container, false);
		emptyView.addView(emptyContent);

		return rootView;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Without a listener both items fall through to the superclass result instead of being
		// consumed.
		if(listener != null) {
			if(id == R.id.action_show_bookmarks) {
				Bundle args = new Bundle();
				listener.handleRequest(31, args);
				return true;
			}
			else if(id == R.id.action_filter_settings) {
				Bundle args = new Bundle();
				listener.handleRequest(32, args);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// Reload all if adapter has already been set
		RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}

		reload();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
}
