/*
 * Hosts PageResultsAdapter in a vertical grid whose column count and placeholder width come from
 * the current configuration. onAttach picks up the navigation callback before onCreateView builds
 * the adapter, which receives that callback at construction. applyLayout can be called again to
 * change the span count and rescale the placeholder, and refresh rebinds the cells. Both do
 * nothing until onCreateView has created the adapter and the layout manager.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.util2.ColumnCalculator;
import com.SeibundoShinkosha.android.tenmonguide.R;
import app.base.FragmentCallbacks;

public class PageResultsFragment extends Fragment {

    //
    // data members
    //
    private GridLayoutManager layoutManager;
    private PageResultsAdapter adapter;
    private FragmentCallbacks navigator;

    //
    // static methods
    //
    public static PageResultsFragment newInstance(Bundle arguments) {
        // Creating the fragment this way is what gives onCreateView non-null arguments. The bundle
        // should carry "issueId", and a missing key becomes an empty string.
        PageResultsFragment fragment = new PageResultsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void refresh() {
        if (this.adapter != null) {
            // Rebinding also hands cells a placeholder that applyLayout loaded after they were
            // first bound.
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each step is skipped while its object is still null, that is, before onCreateView has run.
     */
    public void applyLayout(int columnCount, int thumbWidth) {
        if (this.layoutManager != null) {
            this.layoutManager.setSpanCount(columnCount);
        }
        if (this.adapter != null) {
            this.adapter.loadThumbnail(thumbWidth);
        }
    }

    // ------------------------------------------------------------------------
    // overrides
    // ------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // inject interactions from this fragment to parent activity
        if (context instanceof BaseMainActivity) {
            // For any other host, navigator stays null and the adapter then skips navigation.
            this.navigator = (FragmentCallbacks)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);

        String issueId = getArguments().getString("issueId", "");

        int columnCount = ConfigUtils.getColumnCount(getResources().getConfiguration());
        // The placeholder is scaled to the width ColumnCalculator returns for this activity and
        // column count.
        int thumbWidth = ColumnCalculator.computeWidth(getActivity(), columnCount);

        Context context = getContext();
        if (context == null) {
            // Stops here rather than building an adapter and layout manager without a context.
            throw new NullPointerException("context is null");
        }
        this.adapter = new PageResultsAdapter(context, issueId, this.navigator);
        this.layoutManager = new GridLayoutManager(context, columnCount);

        this.layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.layoutManager.setReverseLayout(false);

        // This runs after both objects exist, so the span count and the placeholder are set before
        // the RecyclerView first binds.
        applyLayout(columnCount, thumbWidth);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.mrsw_widget_recyclerview);
        SimpleItemAnimator animator = (SimpleItemAnimator)recyclerView.getItemAnimator();
        // With change animations off, the notifyDataSetChanged call in refresh rebinds cells in
        // place without a cross-fade.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(this.layoutManager);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing beyond the default is saved, so a recreated view rebuilds its list from
        // SearchIndex.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Nothing is restored beyond the default, and the adapter built in onCreateView supplies
        // the rows.
        super.onViewStateRestored(savedInstanceState);
    }
}
