/*
 * Shows the open book's sections as a vertical list, or an empty-state message when there are
 * none. The host context is captured in onAttach if it implements ColumnCalculator.PageListener
 * and is handed to the adapter in onCreateView. Attaching therefore has to happen before the view
 * is built for clicks to reach the host.
 */
package app.panel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.document.BookSettings;
import app.util2.ColumnCalculator;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class ContentListFragment extends Fragment {

    private ColumnCalculator.PageListener listener;

    public static ContentListFragment newInstance() {
        // No arguments are set; all data comes from the shared reader when the view is created.
        ContentListFragment f = new ContentListFragment();

        return f;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        // A host that does not implement the interface leaves listener null, and the adapter then
        // receives null.
        if (c instanceof ColumnCalculator.PageListener) {
            listener = (ColumnCalculator.PageListener) c;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        ReaderController reader = ReaderController.getInstance();
        // Fetched again each time the view is created, so a recreated view reflects the reader's
        // current sections.
        ArrayList<BookSettings.PageTable.PageInfo> pageList = reader.getReader().getAllSections();

        if (0 == pageList.size()) {

            v = inflater.inflate(LayoutIds.panelEmpty, container, false);
            TextView tv = (TextView) v.findViewById(ViewIds.emptyText);
            tv.setText(StringIds.contentListEmpty);

        } else {

            v = inflater.inflate(LayoutIds.panelRecyclerView, container, false);
            RecyclerView rv = (RecyclerView) v.findViewById(ViewIds.recyclerView);

            // Declares that adapter content changes do not change the RecyclerView's own size.
            rv.setHasFixedSize(true);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setAdapter(new ContentsAdapter(getActivity().getBaseContext(), pageList, listener));

            LinearLayoutManager llm = new LinearLayoutManager(getActivity().getBaseContext());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            llm.setReverseLayout(false);
            rv.setLayoutManager(llm);
        }

        return v;
    }
}
