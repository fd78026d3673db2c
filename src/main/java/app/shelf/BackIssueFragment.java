/*
 * Shows the back issues of the category given by the "categoryId" argument in a grid backed by
 * BackIssueAdapter, or an empty-state message when the policy manager has no pages for it. Views
 * are built in onCreateView, and onViewCreated then calls reload; reload does nothing until both
 * views exist. Each reload installs a new adapter and grid layout manager while keeping the scroll
 * position. Configuration changes only update the grid's column count, and the click listener
 * comes from the hosting activity in onAttach.
 */
package app.shelf;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.ArrayList;

import app.config.AppConfig;
import app.config.PolicyManager;
import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.base.FragmentCallbacks;

public class BackIssueFragment extends BaseIssueListFragment {
    /**
     * This container receives the empty-state layout in onCreateView, and reload sets its message.
     */
    private ViewGroup emptyView;
    private RecyclerView recyclerView;
    /**
     * Stays null unless the host is a BaseMainActivity, so the adapter's click handling checks it
     * before use.
     */
    private FragmentCallbacks listener;

    public static BackIssueFragment newInstance(Bundle args) {
        BackIssueFragment fragment = new BackIssueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void reload() {
        if (recyclerView != null && emptyView != null) {
            // Relies on the arguments holding the category id, as newInstance supplies them.
            String categoryId = getArguments().getString("categoryId");
            ArrayList<AppConfig.Shelves.Shelf> pages = PolicyManager.getInstance().getPagesFor(categoryId);
            if (pages.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                View view = emptyView.findViewById(R.id.empty_view_text);
                if (view instanceof TextView) {
                    ((TextView) view).setText(R.string.message_empty_purchase_item);
                }
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // Scroll state is captured from the old layout manager before it is replaced.
                // GridLayoutManager is a LinearLayoutManager, so later reloads pass this check,
                // and with no laid-out child both values stay 0. Example: first visible item 6
                // whose view top is 40 px under 16 px padding gives top 6 and offset 24.
                int top = 0;
                int offset = 0;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    View child = recyclerView.getChildAt(0);
                    if (child != null) {
                        top = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        offset = child.getTop() - recyclerView.getPaddingTop();
                    }
                }
                // A fresh adapter and layout manager are installed on every reload, so the column
                // count follows the current configuration.
                recyclerView.setAdapter(new BackIssueAdapter(categoryId, pages, listener));
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                        ConfigUtils.getColumnCount(getResources().getConfiguration())));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                // Restores the captured position on the new grid, for example
                // scrollToPositionWithOffset(6, 24).
                layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(top, offset);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseMainActivity) {
            listener = (FragmentCallbacks) context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the span count changes here, so the adapter and scroll position stay as they are.
        // Before the view exists this does nothing.
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                gridLayoutManager.setSpanCount(ConfigUtils.getColumnCount(newConfig));
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview, container, false);
        recyclerView = view.findViewById(R.id.widget_recyclerview);
        emptyView = view.findViewById(R.id.emptyView);
        // The empty-state layout is inflated separately and added to the container, and reload
        // later finds its text view by id.
        View child = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
        emptyView.addView(child);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has assigned both views, so reload's null check passes.
        reload();
    }
}
