package app.panel;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util2.ColumnCalculator;
import app.util2.DisplayUtils;

import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;

/**
 * Shows a grid of sheet thumbnails whose span count follows the screen layout type, and scrolls it
 * to the current page. It needs the "sheetCount" and "position" arguments passed through
 * newInstance. updateLayout can be called again later to change both the span count and the
 * thumbnail size; before onCreateView it does nothing.
 */
public class SheetGridFragment extends Fragment {

    private ColumnCalculator.PageListener listener;

    private ThumbnailAdapter adapter;
    private GridLayoutManager layoutManager;

    public static SheetGridFragment newInstance(Bundle args) {
        SheetGridFragment f = new SheetGridFragment();
        f.setArguments(args);
        return f;
    }

    public void refreshAdapter() {
        if (null != adapter)
            adapter.notifyDataSetChanged();
    }

    /**
     * The null checks make this safe to call before the view exists; then neither the span count
     * nor the thumbnail size changes.
     */
    public void updateLayout(int columnCount, int spacing) {
        if (layoutManager != null)
            layoutManager.setSpanCount(columnCount);

        if (adapter != null) {
            Resources res = getResources();
            adapter.setThumbLayout(columnCount, spacing, res.getDimensionPixelSize(DimenIds.panelTextSize));
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        if (c instanceof ColumnCalculator.PageListener) {
            listener = (ColumnCalculator.PageListener) c;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.panelRecyclerView, container, false);

        // Bundle.getInt returns 0 for a missing key, which gives an empty grid scrolled to the
        // top.
        int sheetCount = getArguments().getInt("sheetCount");
        int pageIndex = getArguments().getInt("position");
        Configuration config = getResources().getConfiguration();
        int columnCount = DisplayUtils.getScreenLayoutType(config);
        int spacing = app.util2.ColumnCalculator.computeWidth(getActivity(), columnCount);

        adapter = new ThumbnailAdapter(sheetCount, pageIndex, listener);

        layoutManager = new GridLayoutManager(getActivity().getBaseContext(), columnCount);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);

        // Called once both fields are set so that both branches run; the span count it sets
        // matches the one given to the manager.
        updateLayout(columnCount, spacing);

        RecyclerView rv = (RecyclerView) v.findViewById(ViewIds.recyclerView);
        rv.setHasFixedSize(true);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);
        rv.setLayoutManager(layoutManager);

        // The page index is used directly as the adapter position to bring it into view.
        rv.scrollToPosition(pageIndex);

        return v;
    }
}
