/*
 * Lists the sub-pages of the issue named by the "issueId" argument in a fast-scroll grid, or shows
 * a fixed message when there are none. onCreateView nests the empty-text layout inside the
 * emptyView frame. reload, run from onViewCreated, shows either that frame or the grid depending
 * on PolicyManager.hasItems. Each reload builds a new ArticleAdapter and GridLayoutManager, and
 * later rotations only change the manager's column count.
 */
package app.articles;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.base.FragmentCallbacks;
import app.config.PolicyManager;
import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.shelf.BaseIssueListFragment;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class ArticleListFragment extends BaseIssueListFragment
{
    private FragmentCallbacks listener;
    private GridLayoutManager layoutManager;

    public static ArticleListFragment newInstance(Bundle args)
    {
        ArticleListFragment fragment = new ArticleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void reload()
    {
        View view = getView();
        if(view != null)
        {
            String issueId = getArguments().getString("issueId");
            String parentName = getArguments().getString("parentName");

            PolicyManager manager = PolicyManager.getInstance();
            if(manager.hasItems(issueId))
            {
                view.findViewById(R.id.emptyView)
                        .setVisibility(View.GONE);
                view.findViewById(R.id.widget_recyclerview)
                        .setVisibility(View.VISIBLE);

                // A new adapter is how the grid picks up changed pages, since ArticleAdapter reads
                // its list once. listener is passed as it is now; if the host is not a
                // BaseMainActivity it is null and card taps do nothing.
                ArticleAdapter adapter = new ArticleAdapter(issueId, parentName, listener);
                // The column count comes from the current configuration here and from the new one
                // in onConfigurationChanged, which keeps the grid in step across rotations.
                int numColumn = ConfigUtils.getColumnCount(getResources().getConfiguration());
                layoutManager = new GridLayoutManager(getActivity(), numColumn);

                FastScrollRecyclerView target = view.findViewById(R.id.widget_recyclerview);
                target.setAdapter(adapter);
                target.setLayoutManager(layoutManager);
                target.setItemAnimator(new DefaultItemAnimator());
            }
            else
            {
                view.findViewById(R.id.widget_recyclerview)
                        .setVisibility(View.GONE);
                view.findViewById(R.id.emptyView)
                        .setVisibility(View.VISIBLE);

                final TextView emptyViewWithText = view.findViewById(R.id.empty_view_text);
                // The empty message goes into the shared empty layout added in onCreateView.
                emptyViewWithText.setText(R.string.message_empty_purchase_item);
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof BaseMainActivity)
            listener = (FragmentCallbacks) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // layoutManager is null until a reload finds items, so rotating an empty list changes
        // nothing.
        if(layoutManager != null)
        {
            int numColumn = ConfigUtils.getColumnCount(newConfig);
            layoutManager.setSpanCount(numColumn);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview, container, false);

        View emptyView = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
        FrameLayout emptyContainer = view.findViewById(R.id.emptyView);
        // The empty layout is added once per view; reload only toggles visibility, so it relies on
        // this having run first.
        emptyContainer.addView(emptyView);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            Activity activity = getActivity();
            // This is a plain finish(), without the shared-element return the detail screen uses.
            activity.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // reload does nothing while getView() is null, so calling it here, once the view exists,
        // is what first fills the grid.
        reload();
    }
}
