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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.store.CacheHelper;
import app.util2.ColumnCalculator;
import app.util2.DisplayUtils;

import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

/**
 * Shows a grid of thumbnails for the page ids that CacheHelper reports as valid for the reader's
 * current store id. When there are none, an empty-state screen with an image is shown instead. The
 * column count comes from the screen layout type and the item width from ColumnCalculator. Both
 * are applied through updateLayout, which the host can call again later. The "position" argument
 * is passed to the adapter as the current page index, and unlike the sheet grid nothing is
 * scrolled here.
 */
public class ThumbnailGridFragment extends Fragment {

    private ColumnCalculator.PageListener listener;

    private PageGridAdapter adapter;
    private GridLayoutManager layoutManager;

    public static ThumbnailGridFragment newInstance(Bundle args) {
        ThumbnailGridFragment f = new ThumbnailGridFragment();
        f.setArguments(args);
        return f;
    }

    public void refreshAdapter() {
        if (null != adapter)
            adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing before a grid has been built, since both fields start null.
     */
    public void updateLayout(int columnCount, int spacing) {
        if (layoutManager != null)
            layoutManager.setSpanCount(columnCount);

        if (adapter != null) {
            Resources res = getResources();
            adapter.setThumbnailLayout(columnCount, spacing, res.getDimensionPixelSize(DimenIds.panelTextSize));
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
        View v = null;
        ReaderController reader = ReaderController.getInstance();
        String storeId = reader.getStoreId();
        // The id list depends on the store id held by the ReaderController singleton at the time
        // the view is created.
        ArrayList<Integer> ids = CacheHelper.getValidPageIds(getActivity().getApplicationContext(), storeId);

        // On the empty path the adapter and layout manager are not created, so refreshAdapter and
        // updateLayout do nothing on a first creation.
        if (0 == ids.size()) {

            v = inflater.inflate(LayoutIds.panelEmptyWithImage, container, false);
            TextView tv = (TextView) v.findViewById(ViewIds.emptyTitle);
            tv.setText(StringIds.thumbnailGridEmptyTitle);
            tv = (TextView) v.findViewById(ViewIds.emptyMessage);
            tv.setText(StringIds.thumbnailGridEmptyMessage);
            ImageView iv = (ImageView) v.findViewById(ViewIds.emptyImage);
            iv.setImageResource(DrawableIds.thumbnailGridEmpty);

        } else {

            v = inflater.inflate(LayoutIds.panelRecyclerView, container, false);
            // A missing "position" argument reads as 0.
            int pageIndex = getArguments().getInt("position");
            Configuration config = getResources().getConfiguration();
            int columnCount = DisplayUtils.getScreenLayoutType(config);
            int spacing = app.util2.ColumnCalculator.computeWidth(getActivity(), columnCount);
            adapter = new PageGridAdapter(ids, pageIndex, listener);

            layoutManager = new GridLayoutManager(getActivity().getBaseContext(), columnCount);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            layoutManager.setReverseLayout(false);

            // Runs after both the adapter and layout manager exist, so the span count and the
            // thumbnail layout are both applied.
            updateLayout(columnCount, spacing);

            RecyclerView rv = (RecyclerView) v.findViewById(ViewIds.recyclerView);
            rv.setHasFixedSize(true);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setAdapter(adapter);
            rv.setLayoutManager(layoutManager);
        }

        return v;
    }
}
