/*
 * Hosts OwnedPagesAdapter in a vertical grid whose column count and thumbnail width come from the
 * current configuration. Its arguments supply the issue id and reading direction. A host that
 * implements FragmentCallbacks receives request 60 with those arguments once the view exists.
 * Results arrive through showPages, which drops them until onCreateView has built the adapter.
 */
package app.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.base.FragmentCallbacks;
import app.main.ConfigUtils;
import app.util2.ColumnCalculator;

public class OwnedPagesFragment extends Fragment {

    private FragmentCallbacks listener;
    private OwnedPagesAdapter adapter;
    private GridLayoutManager layoutManager;

    public static OwnedPagesFragment newInstance(Bundle params) {
        OwnedPagesFragment fragment = new OwnedPagesFragment();
        fragment.setArguments(params);
        return fragment;
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the grid's span count and the adapter's columnCount in step. Either one may still be
     * null before onCreateView, and the adapter is not refreshed here.
     */
    public void updateColumns(int columnCount, int thumbWidth) {
        if (layoutManager != null) {
            layoutManager.setSpanCount(columnCount);
        }
        if (adapter != null) {
            adapter.setGridSize(columnCount, thumbWidth);
        }
    }

    public void showPages(final HashMap<Integer, ArrayList<SearchItem>> sections) {
        if (adapter != null) {
            adapter.addSections(sections);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null when the host does not implement FragmentCallbacks, and requests are
        // then skipped.
        if (context instanceof FragmentCallbacks) {
            this.listener = (FragmentCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

        String issueId = getArguments().getString("issueId", "");
        // A missing "spine" gives -1, which lays pages out left to right.
        int readingDirection = getArguments().getInt("spine", -1);
        // listener is already set here, since onAttach runs before onCreateView.
        adapter = new OwnedPagesAdapter(issueId, readingDirection, listener);

        Configuration config = getResources().getConfiguration();
        int columnCount = ConfigUtils.getColumnCount(config);
        int thumbWidth = ColumnCalculator.computeWidth(getActivity(), columnCount);

        layoutManager = new GridLayoutManager(getContext(), columnCount);
        // 1 is the vertical orientation.
        layoutManager.setOrientation(1);
        layoutManager.setReverseLayout(false);
        // Must run before the adapter is attached, because with readingDirection 1 the adapter
        // divides by the column count when it is counted.
        updateColumns(columnCount, thumbWidth);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (listener != null) {
            // Request 60 carries the fragment's own arguments to the host once the view, and so
            // the adapter, exists.
            listener.handleRequest(60, getArguments());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
