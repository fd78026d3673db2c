/*
 * Hosts WordResultsAdapter in a single-column vertical list and uses the configured column count
 * only to size the placeholder thumbnail. onAttach has to run before onCreateView so that the
 * adapter gets the navigation callback. refresh and applyThumbnailSize do nothing until
 * onCreateView has created the adapter.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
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

public class WordResultsFragment extends Fragment {

    //
    // data members
    //
    private WordResultsAdapter adapter;
    /**
     * Stays null unless the host is a BaseMainActivity, and in that case rows ignore clicks.
     */
    private FragmentCallbacks navigator;

    //
    // static methods
    //
    public static WordResultsFragment newInstance(Bundle arguments) {
        // Creating the fragment this way is what gives onCreateView non-null arguments. The bundle
        // should carry "issueId", and a missing key becomes an empty string.
        WordResultsFragment fragment = new WordResultsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void refresh() {
        if (this.adapter != null) {
            // Rebinding also hands rows a placeholder that applyThumbnailSize loaded after they
            // were first bound.
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Changes only the placeholder width. Rows already bound keep their old drawable until they
     * are bound again.
     */
    public void applyThumbnailSize(int thumbWidth) {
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
            this.navigator = (FragmentCallbacks)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);

        String issueId = getArguments().getString("issueId", "");

        int columnCount = ConfigUtils.getColumnCount(getResources().getConfiguration());
        // The width is computed with the grid's column count, so row thumbnails match what the
        // page grid uses for the same configuration.
        int thumbWidth = ColumnCalculator.computeWidth(getActivity(), columnCount);

        Context context = getContext();
        // Stops here rather than building an adapter without a context.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        this.adapter = new WordResultsAdapter(context, issueId, this.navigator);
        // A GridLayoutManager with one span lays out like a plain list. It is declared as its
        // superclass LinearLayoutManager.
        LinearLayoutManager layoutManager = new GridLayoutManager(container.getContext(), 1);

        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setReverseLayout(false);

        // This runs before setAdapter, so the first binds already see the placeholder.
        applyThumbnailSize(thumbWidth);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.mrsw_widget_recyclerview);
        SimpleItemAnimator animator = (SimpleItemAnimator)recyclerView.getItemAnimator();
        // With change animations off, the notifyDataSetChanged call in refresh rebinds rows in
        // place without a cross-fade.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }
}
