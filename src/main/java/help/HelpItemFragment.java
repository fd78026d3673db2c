/*
 * Shows one help section: a WebView page loaded from a URL string resource and, for type 1 only, a
 * list of topic titles. newInstance fills the arguments with an item count and resource-name
 * format strings for types 1 to 5, and onCreateView reads them back. A tapped row reaches loadPage
 * through HelpItemAdapter's PageListener. loadPage then moves the highlight from the previous row
 * to the new one and loads that topic's URL. Other types hide the list and load the first page
 * directly.
 */
package help;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.util2.ColumnCalculator;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.ViewIds;

public class HelpItemFragment extends Fragment {
    private WebView webView;
    private RecyclerView recyclerView;

    /**
     * Position of the highlighted row, or -1 before the first load so that loadPage has no old row
     * to reset.
     */
    private int selectedIndex = -1;
    /**
     * Format string for URL resource names, read from the arguments in onCreateView before any
     * loadPage call.
     */
    private String urlFormat;

    /*
     *****************************************************************************
     * Create Fragment
     *****************************************************************************
     */
    public static HelpItemFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);

        // Only type 1 lists several topics; types 2 to 5 show a single page. Any other type stores
        // nothing but the type, leaving the format strings absent.
        switch (type) {
            case 1:
                args.putInt("itemCount", 5);
                args.putString("titleFormatString", "mrsw_help_title_basic%1$02d");
                args.putString("urlFormatString", "mrsw_help_url_basic%1$02d");
                break;
            case 2:
                args.putInt("itemCount", 1);
                args.putString("titleFormatString", "mrsw_help_title_edit%1$02d");
                args.putString("urlFormatString", "mrsw_help_url_edit%1$02d");
                break;
            case 3:
                args.putInt("itemCount", 1);
                args.putString("titleFormatString", "mrsw_help_title_tts%1$02d");
                args.putString("urlFormatString", "mrsw_help_url_tts%1$02d");
                break;
            case 4:
                args.putInt("itemCount", 1);
                args.putString("titleFormatString", "mrsw_help_title_tweet%1$02d");
                args.putString("urlFormatString", "mrsw_help_url_tweet%1$02d");
                break;
            case 5:
                args.putInt("itemCount", 1);
                args.putString("titleFormatString", "mrsw_help_title_crop%1$02d");
                args.putString("urlFormatString", "mrsw_help_url_crop%1$02d");
                break;
        }

        HelpItemFragment fragment = new HelpItemFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /*
     *****************************************************************************
     * WebViewにロードするページをセットする
     *****************************************************************************
     */
    private void loadPage(int position) {
        Resources resources = getResources();
        // Like the titles, the URL is a string resource found by name: for example
        // "mrsw_help_url_basic%1$02d" with 0 gives mrsw_help_url_basic00.
        int resourceId = resources.getIdentifier(String.format(urlFormat, position), "string", getActivity().getPackageName());
        String url = getString(resourceId);

        // The old row is restored to base colors before selectedIndex changes, since afterwards
        // its position is no longer known.
        if (recyclerView != null && selectedIndex >= 0) {
            final HelpItemAdapter.HelpItemViewHolder holder = (HelpItemAdapter.HelpItemViewHolder) recyclerView.findViewHolderForLayoutPosition(selectedIndex);
            holder.titleView.setBackgroundResource(ColorIds.helpItemBaseColor);
            holder.titleView.setTextColor(ContextCompat.getColor(this.getContext(), ColorIds.helpItemTextColor));
        }

        selectedIndex = position;

        // The new row gets inverted colors: the selected background with base-colored text.
        // recyclerView is null for single-page types, so this step is skipped there.
        if (recyclerView != null) {
            final HelpItemAdapter.HelpItemViewHolder holder = (HelpItemAdapter.HelpItemViewHolder) recyclerView.findViewHolderForLayoutPosition(selectedIndex);
            holder.titleView.setBackgroundResource(ColorIds.helpItemSelectedColor);
            holder.titleView.setTextColor(ContextCompat.getColor(this.getContext(), ColorIds.helpItemBaseColor));
        }

        webView.loadUrl(url);
        webView.getSettings().setBuiltInZoomControls(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     *****************************************************************************
     * Create View
     *****************************************************************************
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int type = getArguments().getInt("type");
        urlFormat = getArguments().getString("urlFormatString");
        View rootView = inflater.inflate(LayoutIds.helpItemLayout, container, false);
        webView = (WebView) rootView.findViewById(ViewIds.helpWebView);
        recyclerView = (RecyclerView) rootView.findViewById(ViewIds.helpRecyclerView);

        if (type == 1) {

            // リーダーの設定に応じてページ数を決める
            ReaderController readerController = ReaderController.getInstance();

            // RecyclerView Init
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            int itemCount = getArguments().getInt("itemCount");
            // Without the reserved preference one topic is dropped from the end. For example 5
            // becomes 4, so the title and URL for index 04 are never shown.
            if (!readerController.getPreferences().isReserved()) {
                --itemCount;
            }

            String formatString = getArguments().getString("titleFormatString");
            ColumnCalculator.PageListener listener = new ColumnCalculator.PageListener() {


                @Override
                public void onResult(Bundle bundle) {
                    int index = bundle.getInt("index", 0);
                    HelpItemFragment.this.loadPage(index);
                }

            };
            HelpItemAdapter adapter = new HelpItemAdapter(itemCount, formatString, listener);
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // loadPage looks up row holders by layout position, which needs the list to be laid
            // out. The first page is therefore loaded after the reader's medium animation time,
            // and only if the fragment is still added by then.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (HelpItemFragment.this.isAdded()) {
                        HelpItemFragment.this.loadPage(0);
                    }
                }
            }, readerController.mediumAnimTime);

        } else {
            recyclerView.setVisibility(View.GONE);
            // Nulling the field makes loadPage skip all highlighting for this single-page view.
            recyclerView = null;
            loadPage(0);
        }
        return rootView;
    }

}
