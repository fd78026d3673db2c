/*
 * Hosts WordResultAdapter in a single-column list for one issue. The configuration's column count
 * is used only to size thumbnails. Once the view exists, the host receives request 60 with the
 * fragment's arguments. Matches arrive through showItems, which hands them to the adapter on the
 * UI thread.
 */
package app.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.ArrayList;

import app.base.FragmentCallbacks;
import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.util2.ColumnCalculator;

public class WordResultFragment extends Fragment {

    private FragmentCallbacks listener;
    private WordResultAdapter adapter;

    public static WordResultFragment newInstance(Bundle params) {
        WordResultFragment fragment = new WordResultFragment();
        fragment.setArguments(params);
        return fragment;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void updateThumbWidth(int thumbWidth) {
        if (adapter != null) {
            adapter.setThumbWidth(thumbWidth);
        }
    }

    public void showItems(final ArrayList<SearchItem> items) {
        // Callers may be on any thread, but adapter changes belong on the UI thread. The fragment
        // must be attached and past onCreateView, since getActivity and adapter are used directly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addItems(items);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a BaseMainActivity host becomes the listener; other hosts leave it null and no
        // requests are sent.
        if (context instanceof BaseMainActivity) {
            listener = (FragmentCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

        String issueId = getArguments().getString("issueId", "");
        int readingDirection = getArguments().getInt("spine", -1);

        Configuration config = getResources().getConfiguration();
        int columnCount = ConfigUtils.getColumnCount(config);
        // The width is computed for a grid of columnCount columns, even though this list has one
        // column.
        int thumbWidth = ColumnCalculator.computeWidth(getActivity(), columnCount);

        adapter = new WordResultAdapter(issueId, readingDirection, listener);
        // Stable ids must be set before setAdapter, because RecyclerView rejects the change once
        // the adapter has observers.
        adapter.setHasStableIds(true);

        LinearLayoutManager layoutManager = new GridLayoutManager(container.getContext(), 1);
        layoutManager.setOrientation(1);
        layoutManager.setReverseLayout(false);

        // Builds the placeholder before the adapter is attached, so the first rows to attach
        // already have one.
        updateThumbWidth(thumbWidth);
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
            listener.handleRequest(60, getArguments());
        }
    }
}
