/*
 * Lists a book's readable text ranges, one row per range, and steps through them for speech.
 * loadPages creates a PageLoader per page that collects the page's link regions, keeps range items
 * and requests their content; when every loader has all its assets, a start page and row are
 * picked. Moves between rows go through selectPosition, which swaps in a page's rows, scrolls,
 * restarts or stops speech, refreshes the buttons and tells the listener. The listener does the
 * speaking; row text comes lazily from one static MeCL engine shared by all pages and panels.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.bitmap.BookAccessor;
import app.document.ContentInfo;
import app.document.Document.Page;
import app.document.Document.Page.Annotation;
import app.document.Document.Page.DestinationLink;
import app.document.Document.Page.Layout.MediaObject;
import app.document.Document.Page.MediaLink;
import app.document.Document.Page.PageLink;
import app.document.Document.Page.Region;
import app.callback.LoadCallback;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.MeCLTables;
import app.book.MediaModes;
import android.support.v4.content.res.ResourcesCompat;
import settings.SpeechSettingsDialog;
import app.settings.ToolbarDialog;
import app.speech.SpeechManager;
import app.util2.DisplayUtils;

/**
 * 読み上げナビゲーションパネル
 */
public class SpeechNavigationView extends LinearLayout implements View.OnClickListener {

    /**
     * 読み上げナビゲーションパネルのコールバック
     */
    public interface SpeechNavigationListener {
        /**
         * 読み上げポジション変更時にコールされる
         *
         * @param view ビュー
         */
        void onSelectionChanged(SpeechNavigationView view);
        /**
         * オブジェクトを読み上げる際にコールされる
         *
         * @param view 読み上げナビゲーションパネル
         * @param item 読み上げ対象
         */
        void onSpeakItem(SpeechNavigationView view, MediaModes item);
        /**
         * 読み上げ開始されたことを通知する
         */
        void onPlayStarted(SpeechNavigationView view);
        /**
         * 読み上げ開始前にコールされる
         *
         * @return falseを返すと読み上げ開始する
         */
        boolean onPlayRequested(SpeechNavigationView view);
        /**
         * 読み上げ一時停止前にコールされる
         *
         * @return falseを返すと読み上げ終了する
         */
        boolean onPauseRequested(SpeechNavigationView view);
        /**
         * 読み上げ一時停止が確定したことを通知する
         */
        void onPauseConfirmed(SpeechNavigationView view);
        /**
         * 読み上げ終了されたことを通知する
         */
        void onPlaybackEnded(SpeechNavigationView view, boolean requested);
    }

    /**
     * 読み上げ範囲の項目か判定
     *
     * @param item 読み上げオブジェクト情報
     *
     * @return 読み上げ範囲ならばtrue
     */
    public static boolean isRangeItem(MediaModes item) {
        // Only items of type 1 whose source is MeCL and whose range id is exactly "range1" count.
        // These are the only items that become rows in PageLoader.buildItems and the only ones
        // whose content startLoading requests.
        return item.getType() == 1 && item.isMecl() && item.getRangeId().equals("range1");
    }

    /**
     * 読み上げアイテム情報
     */
    public static class SpeechItem {
        /**
         * The link item handed to onSpeakItem, and the text shown in the row. The text is null
         * when no text could be extracted, and empty when the range's start and end values are
         * equal.
         */
        public final MediaModes item;
        public final String text;

        public SpeechItem(MediaModes item, String text) {
            this.item = item;
            this.text = text;
        }
    }

    /**
     * Set once at construction. The click paths test it for null, but selectPosition and the
     * end-of-playback branches call it directly.
     */
    private final SpeechNavigationListener listener;
    private final TextView pageLabel;
    private final ImageButton playButton;
    private final ImageButton nextItemButton;
    private final ImageButton previousItemButton;
    private final ImageButton highlightButton;
    private final ImageButton nextPageButton;
    private final ImageButton previousPageButton;
    private final ImageButton settingsButton;
    private final ListView itemList;
    private final ProgressBar loadingBar;
    /**
     * Fetched in loadPages. selectPosition and the page-load callback read the reader through it,
     * so they depend on loadPages having run.
     */
    private ReaderController appState;
    /**
     * Number of pages, or spreads in spread mode, as reported by the reader. Every page index used
     * by the find and get helpers is bounded by it.
     */
    private int pageCount;
    /**
     * One loader per page index, created by loadPages and set to null by releasePages. getItems
     * returns null while it is null.
     */
    private PageLoader[] pageLoaders = null;

    /**
     * Asset whose row should be selected once loading finishes. Null or empty means row 0.
     */
    private String targetAssetId = null;
    private boolean spreadMode = false;
    /**
     * Page whose rows are in currentItems, or -1 before loadPages. loadPages sets it before that
     * page's rows are loaded.
     */
    private int currentPage = -1;
    /**
     * Row selected within currentItems, or -1 for none. It is reset to -1 whenever the page
     * changes.
     */
    private int selectedIndex = -1;
    private List<SpeechItem> currentItems = null;
    /**
     * When true, any change of selection speaks the new row at once.
     */
    private boolean speaking = false;


    /**
     * ハイライトボタンのON/OFF状態（true:ON、false:OFF）
     */
    boolean highlightEnabled = false;

    /**
     * 読み上げアイテムリスト のクリックリスナ
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row selects it on the current page and speaks it immediately, whether or
            // not speaking was already on. Without a listener the tap does nothing.
            if (listener != null) {
                //選択した項目から読み上げを開始する
                selectPosition(currentPage, position);
                startSpeaking();
            }
        }
    };

    /**
     * 読み上げアイテムリストのアダプタ
     */
    private final BaseAdapter itemAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Stays empty until a page has been selected, so the list shows no rows before loading
            // finishes.
            if (currentItems == null) {
                return 0;
            }
            return currentItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (currentItems == null) {
                return null;
            }
            return currentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View output = convertView;
            // A recycled row is reused only if it is a LinearLayout, the type the item layout
            // produces; anything else is inflated afresh.
            if (!(output instanceof LinearLayout)) {
                output = View.inflate(getContext(), LayoutIds.speechNavigationItem, null);
            }

            View mainView = output.findViewById(ViewIds.speechItemText);
            if (mainView instanceof TextView) {
                SpeechItem item = currentItems.get(position);
                TextView textView = (TextView) mainView;
                textView.setText(item.text);
                // The selected row is marked only by its text color. selectPosition must therefore
                // call notifyDataSetChanged for the color to move.
                if (position == selectedIndex) {
                    //選択中のとき
                    textView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.speechItemSelectedText));
                }
                else {
                    //選択中以外のとき
                    textView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.speechItemText));
                }
            }

            return output;
        }
    };

    /**
     * 読み上げナビゲーションパネルを生成する
     *
     * @param context コンテキスト
     * @param listener コールバック
     */
    public SpeechNavigationView(Context context, SpeechNavigationListener listener) {
        super(context);

        // Inflates the panel layout into this LinearLayout itself, so every findViewById below
        // looks inside it.
        inflate(context, LayoutIds.speechNavigation, this);

        this.listener = listener;

        itemList = (ListView) findViewById(ViewIds.speechItemList);

        itemList.setAdapter(itemAdapter);
        itemList.setOnItemClickListener(itemClickListener);
        // Hides the list and all of its rows from accessibility services.
        itemList.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        pageLabel = (TextView) findViewById(ViewIds.speechPageLabel);
        playButton = (ImageButton) findViewById(ViewIds.speechPlayButton);
        // Every button starts disabled. updateButtons enables them, and it first runs when loading
        // completes.
        playButton.setEnabled(false);
        playButton.setOnClickListener(this);

        // Play and the two item-step buttons use the primary tint. The highlight, page and
        // settings buttons use the secondary tint, which the highlight toggle later swaps.
        ImageViewCompat.setImageTintList(playButton,
                ResourcesCompat.getColorStateList(getResources(), ColorIds.speechButtonTint, null));

        nextItemButton = (ImageButton) findViewById(ViewIds.speechNextItemButton);
        nextItemButton.setEnabled(false);
        nextItemButton.setOnClickListener(this);

        ImageViewCompat.setImageTintList(nextItemButton,
                ResourcesCompat.getColorStateList(getResources(), ColorIds.speechButtonTint, null));

        previousItemButton = (ImageButton) findViewById(ViewIds.speechPreviousItemButton);
        previousItemButton.setEnabled(false);
        previousItemButton.setOnClickListener(this);

        ImageViewCompat.setImageTintList(previousItemButton,
                ResourcesCompat.getColorStateList(getResources(), ColorIds.speechButtonTint, null));

        highlightButton = (ImageButton) findViewById(ViewIds.speechHighlightButton);
        highlightButton.setEnabled(false);
        highlightButton.setOnClickListener(this);

        ImageViewCompat.setImageTintList(highlightButton,
                ResourcesCompat.getColorStateList(getResources(), ColorIds.speechButtonTintSecondary, null));

        nextPageButton = (ImageButton) findViewById(ViewIds.speechNextPageButton);
        nextPageButton.setEnabled(false);
        nextPageButton.setOnClickListener(this);

        ImageViewCompat.setImageTintList(nextPageButton,
                ResourcesCompat.getColorStateList(getResources(), ColorIds.speechButtonTintSecondary, null));

        previousPageButton = (ImageButton) findViewById(ViewIds.speechPreviousPageButton);
        previousPageButton.setEnabled(false);
        previousPageButton.setOnClickListener(this);

        ImageViewCompat.setImageTintList(previousPageButton,
                ResourcesCompat.getColorStateList(getResources(), ColorIds.speechButtonTintSecondary, null));

        settingsButton = (ImageButton) findViewById(ViewIds.speechSettingsButton);
        settingsButton.setEnabled(false);
        settingsButton.setOnClickListener(this);

        ImageViewCompat.setImageTintList(settingsButton,
                ResourcesCompat.getColorStateList(getResources(), ColorIds.speechButtonTintSecondary, null));

        // Shown by loadPages and hidden in the posted step that makes the first selection.
        loadingBar = (ProgressBar) findViewById(ViewIds.speechProgress);
    }

    /**
     * Returns the first page after startPage that has rows. If loop is set, it then tries pages 0
     * up to startPage - 1. startPage itself is never tested, and -1 means none was found. Example:
     * with 5 pages, rows only on page 1 and a start of 3, no loop tests page 4 and returns -1;
     * with loop, pages 0 and 1 follow and 1 is returned. Each test may build that page's row text
     * for the first time.
     */
    private int findNextPage(int startPage, boolean loop) {
        int nextPage;

        for (nextPage = startPage + 1; nextPage < pageCount; ++nextPage) {
            if (hasItems(nextPage)) {
                return nextPage;
            }
        }

        if (loop) {
            for (nextPage = 0; nextPage < startPage; ++nextPage) {
                if (hasItems(nextPage)) {
                    return nextPage;
                }
            }
        }

        return -1;
    }


    /**
     * Moves the selection to row position of page. The page's rows are reloaded only when the page
     * differs or no rows are loaded yet; a page outside 0..pageCount-1 leaves the rows as they are
     * and changes only the index. When neither page nor index changes, nothing is refreshed,
     * spoken or reported.
     */
    private void selectPosition(int page, int position) {
        boolean dataChanged = false;

        if (!(currentPage == page && currentItems != null) && (page >= 0 && page < pageCount)) {
            currentPage = page;
            selectedIndex = -1;
            currentItems = getItems(page);
            pageLabel.setText(appState.getReader().getPageNumberLabel(getContext(), currentPage, spreadMode,
                    " - "));

            dataChanged = true;
        }

        // The page branch has already reset the index to -1, so on a new page any position other
        // than -1 is applied here.
        if (selectedIndex != position) {
            selectedIndex = position;
            dataChanged = true;
        }

        if (dataChanged) {
            itemAdapter.notifyDataSetChanged();

            // With position -1, as the page-load callback uses, the rows are refreshed without
            // scrolling and without starting or stopping speech.
            if (selectedIndex != -1) {
                // A row at or above the first visible one is pinned to the top of the list.
                if (selectedIndex <= itemList.getFirstVisiblePosition()) {
                    itemList.setSelectionFromTop(selectedIndex, 0);
                }
                else if (selectedIndex >= itemList.getLastVisiblePosition()) {
                    // A row at or below the last visible one gets a top offset of the list height
                    // minus the first child's height. Example: a list 600 high whose first visible
                    // row is 80 high gives an offset of 520. With no child views, the offset is
                    // the full height.
                    int firstHeight = 0;

                    if (itemList.getChildCount() > 0) {
                        View firstView = itemList.getChildAt(0);
                        if (firstView != null) {
                            firstHeight = firstView.getHeight();
                        }
                    }
                    itemList.setSelectionFromTop(selectedIndex, itemList.getHeight() - firstHeight);
                }

                // While speaking, the new row is spoken at once; otherwise SpeechManager is
                // stopped when the selection moves.
                if (speaking) {
                    // 読み上げ中なら新しい位置から読み上げる
                    startSpeaking();
                }
                else {
                    SpeechManager.stop();
                }
            }

            // Buttons and listener are updated after any change, including a page change with no
            // row selected.
            updateButtons();
            listener.onSelectionChanged(this);
        }
    }

    /**
     * True when a row is selected and it is not the last one. It is also true when it is the last
     * one and a later page, with no wrapping, has rows. False when nothing is selected.
     */
    private boolean hasNextItem() {
        if (selectedIndex >= 0 && currentItems != null) {
            if (selectedIndex == currentItems.size() - 1) {
                // 次のページにアイテムがあるか調べる
                int nextPage = findNextPage(currentPage, false);
                return nextPage != -1;
            }
            else {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors findNextPage. It scans down from startPage - 1 to 0, then, if loop is set, down from
     * the last page to startPage + 1; -1 means none. Example: with 5 pages, rows only on page 4
     * and a start of 1, no loop tests page 0 and returns -1; with loop, page 4 is tested next and
     * returned.
     */
    private int findPreviousPage(int startPage, boolean loop) {
        int previousPage;

        for (previousPage = startPage - 1; previousPage >= 0; --previousPage) {
            if (hasItems(previousPage)) {
                return previousPage;
            }
        }

        if (loop) {
            for (previousPage = pageCount - 1; previousPage > startPage; --previousPage) {
                if (hasItems(previousPage)) {
                    return previousPage;
                }
            }
        }

        return -1;
    }

    /**
     * True when a row is selected and it is not the first, or when it is the first and an earlier
     * page, with no wrapping, has rows.
     */
    private boolean hasPreviousItem() {
        if (selectedIndex >= 0 && currentItems != null) {
            if (selectedIndex == 0) {
                // 前のページにアイテムがあるか調べる
                int previousPage = findPreviousPage(currentPage, false);
                return previousPage != -1;
            }
            else {
                return true;
            }
        }

        return false;
    }

    /**
     * A page counts only if its row list exists and is non-empty. The first call for a page builds
     * its rows, including text extraction.
     */
    private boolean hasItems(int page) {
        List<SpeechItem> items = getItems(page);
        return (items != null && items.size() > 0);
    }

    /**
     * Null when pages are not loaded or page is outside 0..pageCount-1; otherwise the loader's
     * cached rows.
     */
    private List<SpeechItem> getItems(int page) {
        if (pageLoaders != null && (page >= 0 && page < pageCount)) {
            return pageLoaders[page].getItems();
        }
        else {
            return null;
        }
    }

    /**
     * A single text engine shared by every PageLoader and every panel in the process. It is
     * created on first use and cleared by releaseEngine.
     */
    private static MeCL meclInstance = null;

    /**
     * Builds the engine once from the controller's content dir, color mode, orientation and layout
     * tables, then initializes the document and applies the book form. Later calls return the same
     * instance and ignore width. Any exception releases a partly built engine and yields null, so
     * the next call tries again.
     */
    private static MeCL createEngine(int width) {
        if (meclInstance == null) {
            try {
                String fontPath = ReaderController.getInstance().getContentDir();

                int colorMode = ReaderController.getInstance().getColorMode();
                int orientation = ReaderController.getInstance().getOrientation();

                MeCLTables tables = ReaderController.getInstance().getReader().getLayoutTables();
                meclInstance = new MeCL(fontPath, width, colorMode, orientation, tables);
                meclInstance.initializeDoc();
                Bookform form = new Bookform(meclInstance.loadMccBookform());
                meclInstance.updateBookform(form);
            }
            catch (Exception e) {
                if (meclInstance != null) {
                    meclInstance.release();
                    meclInstance = null;
                }
            }
        }

        return meclInstance;
    }

    /**
     * MeCLインスタンスを解放する
     */
    public static void releaseEngine() {
        // The engine is static, so releasing it here affects every panel; the next row-text build
        // creates a new one.
        if (meclInstance != null) {
            meclInstance.release();
            meclInstance = null;
        }
    }

    /**
     * Holds one page's data. It builds the page's link items at construction, turns range items
     * into rows on demand, and tracks which of their assets have finished loading.
     */
    private static class PageLoader {
        public interface PageLoadListener {
            void onPageLoaded(PageLoader loader);
        }

        /**
         * Rows built from the link items on the first getItems call, then cached.
         */
        private List<SpeechItem> items = null;
        /**
         * Maps each requested asset id to whether its load has reported status 0. It is null until
         * startLoading runs, and allLoaded returns false while it is null.
         */
        private Map<String, Boolean> loadedAssets = null;
        /**
         * Created without a looper argument, so it uses the constructing thread's looper and load
         * callbacks are handled on that thread.
         */
        private final Handler handler = new Handler();
        private final PageLoadListener listener;
        private final ReaderController appState;
        private final LoadState state;

        /**
         * False until startLoading has run. After that it is true once every requested asset is
         * marked loaded, including when none was requested and the map is empty.
         */
        private boolean allLoaded() {
            if (loadedAssets == null) {
                return false;
            }

            Iterator<Map.Entry<String, Boolean>> iter = loadedAssets.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Boolean> entry = iter.next();
                // Only the Boolean.TRUE and Boolean.FALSE constants are ever stored, so comparing
                // by identity matches.
                if (entry.getValue() == Boolean.FALSE) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Geometry and link items for one page, filled by loadPage and then used by the item
         * builder.
         */
        private class LoadState {
            private PageInfo info;
            private PageRef ref;
            private ItemBuilder itemBuilder;

            /**
             * Collects the page's bounds and media elements, then the reader's page index, id and
             * viewport. The builder's coordinate conversions rely on these values, so loadPage
             * must run before buildItems.
             */
            private void loadPage(int page, boolean spread) {
                info = new PageInfo();
                ref = new PageRef();
                itemBuilder = new ItemBuilder();

                BookAccessor book = appState.getReader();

                // ページ情報の取得
                if (spread) {
                    // In spread mode, coordinates stay in page space and offsets stay 0.
                    info.bounds = book.getPageBounds(page);
                    info.entries = book.getPageElements(page);
                }
                else {
                    // A single page uses one element's bounds and keeps the element's left and
                    // top. resolveBounds subtracts them to make regions relative to the element;
                    // with no element, the offsets stay 0.
                    info.bounds = book.getElementBounds(page);
                    info.entries = new ArrayList<>();
                    MediaObject entry = book.getElementAt(page);
                    if (entry != null) {
                        info.entries.add(entry);
                        info.offsetX = entry.getLeft();
                        info.offsetY = entry.getTop();
                    }
                }

                info.index = page;
                info.spread = spread;

                // ページリファレンスの取得
                ref.pageIndex = book.getPageIndex(page, spread);
                // If the reader has no page at this index, pageId stays null and viewport stays
                // null.
                Page pageInfo = book.getPage(ref.pageIndex);

                if (pageInfo != null) {
                    ref.pageId = pageInfo.getId();
                    ref.viewport = pageInfo.getBounds();
                }
            }

            /**
             * Reference to the reader's page. pageIndex is -1 and viewport is null until loadPage
             * fills them.
             */
            private class PageRef {
                private int pageIndex;
                private String pageId;
                private Rect viewport;

                PageRef() {
                    pageIndex = -1;
                    viewport = null;
                }
            }

            private class ItemBuilder {
                private ArrayList<MediaModes> items = null;

                /**
                 * Maps a region id to a rectangle in this page's coordinate space, returning null
                 * for an empty id or an unknown region. Example: with z-index 1, a viewport of
                 * 1000x800 and a region at left 10, top 20, width 30, height 5, the result is
                 * (100, 160, 400, 200). Outside spread mode it is then shifted by the element
                 * offset.
                 */
                private Rect resolveBounds(String fragId) {
                    if (TextUtils.isEmpty(fragId)) {
                        return null;
                    }

                    Rect bounds = null;
                    Region fragment = appState.getReader().getPageFragment(ref.pageIndex, fragId);
                    if (fragment != null) {
                        if (fragment.getZIndex() == 1) {
                            // 百分率で指定された領域をピクセルに変換する
                            float width = ref.viewport.width();
                            float height = ref.viewport.height();

                            bounds = new Rect(Math.round(fragment.getLeft() * width / 100.0f), //
                                    Math.round(fragment.getTop() * height / 100.0f), //
                                    Math.round((fragment.getLeft() + fragment.getWidth()) * width / 100.0f), //
                                    Math.round((fragment.getTop() + fragment.getHeight()) * height / 100.0f));

                            // Subtracting the element's origin makes the rectangle relative to the
                            // single element. For example, an element at left 400 turns a region
                            // left of 500 into 100.
                            if (!info.spread) {
                                bounds.offset(-info.offsetX, -info.offsetY);
                            }
                        }
                        else {
                            // Other regions already carry a rectangle, which gets the same element
                            // offset in single-page mode.
                            bounds = fragment.getRect();

                            if (!info.spread) {
                                bounds.offset(-info.offsetX, -info.offsetY);
                            }
                        }
                    }
                    return bounds;
                }

                /**
                 * Runs once per builder. It collects items in this order: non-linear links, media
                 * links, page links, destination links. Leftover visible regions then go to the
                 * front of the list.
                 */
                private void buildItems() {
                    if (items != null) {
                        return;
                    }

                    items = new ArrayList<>();

                    // マークアップを検出し、見つからなかったマークアップの読み上げを前方に作成する
                    HashMap<String, Region> unrecognizedList = new HashMap<>();
                    // Every region of the page starts out unrecognized. Only the keys matter; the
                    // null values are placeholders.
                    HashMap<String, Region> fragmentMap = appState.getReader().getPageFragmentMap(ref.pageIndex);
                    if (fragmentMap != null) {
                        for (String key : fragmentMap.keySet()) {
                            unrecognizedList.put(key, null);
                        }
                    }

                    // Insertion point for leftover regions. Advancing it keeps them in iteration
                    // order, ahead of all link items.
                    int emojiIndex = 0;

                    // A page-sized rectangle at the origin. Only links whose region intersects it
                    // become items.
                    Rect pageRect = new Rect(0, 0, info.bounds.width(), info.bounds.height());

                    BookAccessor book = appState.getReader();

                    // ノンリニアリンク
                    ArrayList<Annotation> nonLinearLinks = book.getPageLinks(ref.pageIndex);
                    if (nonLinearLinks != null) {
                        for (Annotation entry : nonLinearLinks) {
                            // A link whose asset has no section is skipped before the removal
                            // below, so its region can still end up as a leftover item.
                            ContentInfo.PageInfo section = book.getSection(entry.getAsset());
                            if (section == null) {
                                continue;
                            }

                            Rect srcBounds = resolveBounds(entry.getRegion());
                            if (DisplayUtils.rectsIntersect(pageRect, srcBounds)) {
                                MediaModes item = new MediaModes();
                                item.setType(1);
                                item.setAssetId(entry.getAsset());
                                item.setRangeId(entry.getRange());
                                item.setRegionId(entry.getRegion());
                                item.setRegionRect(srcBounds);

                                Rect dstBounds = resolveBounds(entry.getDestination());
                                item.setDestinationRect(dstBounds);
                                item.setTarget(entry.getTarget());

                                // The item's source type is set from each object in turn, and the
                                // first acceptable object adds the item once. MeCL objects are
                                // accepted only when the controller reports first launch; unknown
                                // types are never accepted.
                                ArrayList<ContentInfo.PageInfo.PageObject> objects = section.getObjects();
                                if (objects != null) {
                                    for (ContentInfo.PageInfo.PageObject object : objects) {
                                        item.setSourceType(object.getType());
                                        if (item.isMecl()) {
                                            boolean firstLaunch = appState.isFirstLaunch();
                                            if (!firstLaunch) {
                                                continue;
                                            }
                                        }
                                        else if (item.isUnknown()) {
                                            continue;
                                        }

                                        items.add(item);
                                        break;
                                    }
                                }
                            }

                            // 見つかった場合はリストから除く
                            if (unrecognizedList.containsKey(entry.getRegion())) {
                                unrecognizedList.remove(entry.getRegion());
                            }
                        }
                    }
                    // メディアリンク
                    ArrayList<MediaLink> mediaLinks = book.getMediaLinks(ref.pageIndex);
                    if (mediaLinks != null) {
                        for (MediaLink entry : mediaLinks) {
                            ContentInfo.PageInfo section = book.getSection(entry.getAsset());
                            if (section == null) {
                                continue;
                            }

                            Rect srcBounds = resolveBounds(entry.getRegion());
                            // Media items take the first object whose type is not unknown, and the
                            // same item is added at most once.
                            if (DisplayUtils.rectsIntersect(pageRect, srcBounds)) {
                                MediaModes item = new MediaModes();
                                item.setType(2);
                                item.setAssetId(entry.getAsset());
                                item.setRegionId(entry.getRegion());
                                item.setRegionRect(srcBounds);

                                ArrayList<ContentInfo.PageInfo.PageObject> objects = section.getObjects();
                                if (objects != null) {
                                    for (ContentInfo.PageInfo.PageObject object : objects) {
                                        item.setSourceType(object.getType());
                                        if (!item.isUnknown()) {
                                            items.add(item);
                                            break;
                                        }
                                    }
                                }
                            }

                            // 見つかった場合はリストから除く
                            if (unrecognizedList.containsKey(entry.getRegion())) {
                                unrecognizedList.remove(entry.getRegion());
                            }
                        }
                    }
                    // ページリンク
                    ArrayList<PageLink> pageLinks = book.getPageHotspots(ref.pageIndex);
                    // Page links need no section lookup and are added whenever their region
                    // intersects the page.
                    if (pageLinks != null) {
                        for (PageLink entry : pageLinks) {
                            Rect srcBounds = resolveBounds(entry.getRegion());
                            if (DisplayUtils.rectsIntersect(pageRect, srcBounds)) {
                                MediaModes item = new MediaModes();
                                item.setType(3);
                                item.setPageId(entry.getPage());
                                item.setRegionId(entry.getRegion());
                                item.setRegionRect(resolveBounds(entry.getRegion()));
                                items.add(item);
                            }

                            // 見つかった場合はリストから除く
                            if (unrecognizedList.containsKey(entry.getRegion())) {
                                unrecognizedList.remove(entry.getRegion());
                            }
                        }
                    }
                    // デスティネーションリンク
                    ArrayList<DestinationLink> destinationLinks = book.getPageLayers(ref.pageIndex);
                    // Destination links record both the source region and the destination
                    // rectangle.
                    if (destinationLinks != null) {
                        for (DestinationLink entry : destinationLinks) {
                            Rect srcBounds = resolveBounds(entry.getRegion());
                            if (DisplayUtils.rectsIntersect(pageRect, srcBounds)) {
                                MediaModes item = new MediaModes();
                                item.setType(4);
                                item.setRegionId(entry.getRegion());
                                item.setRegionRect(resolveBounds(entry.getRegion()));
                                item.setDestinationRect(resolveBounds(entry.getDestination()));
                                items.add(item);
                            }

                            // 見つかった場合はリストから除く
                            if (unrecognizedList.containsKey(entry.getRegion())) {
                                unrecognizedList.remove(entry.getRegion());
                            }
                        }
                    }

                    // 残ったマークアップを先頭側に追加する
                    if (fragmentMap != null) {
                        // Keys come from fragmentMap, so the lookup below finds a region for each
                        // key. They are visited in HashMap order, which is unspecified, and only
                        // visible regions become items.
                        Set<String> keySet = unrecognizedList.keySet();
                        for (String k : keySet) {
                            if (fragmentMap.get(k).isVisible()) {
                                MediaModes item = new MediaModes();
                                item.setType(4);
                                item.setRegionId(k);
                                item.setRegionRect(resolveBounds(k));
                                // Inserting at emojiIndex and then incrementing it places the
                                // leftovers before the link items. For example, leftovers A and B
                                // followed by links L give A, B, L.
                                items.add(emojiIndex, item);
                                emojiIndex++;
                            }
                        }
                    }
                }
            }

            /**
             * Page geometry: the bounds of the page or element, the media elements, and for single
             * pages the element origin used as an offset.
             */
            private class PageInfo {
                private int index;
                private boolean spread = false;
                private Rect bounds = new Rect();
                private ArrayList<MediaObject> entries = null;
                private int offsetX = 0;
                private int offsetY = 0;
            }
        }

        /**
         * Marks an asset as loaded on status 0 and tells the panel once this loader has all its
         * assets. Any other status leaves the asset unmarked, so the panel keeps waiting.
         */
        private final LoadCallback downloadListener = new LoadCallback() {
            @Override
            public void onLoaded(final String assetId, int progress, final int status) {
                // The work is reposted to the handler, so map updates and the panel notification
                // happen on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            // Once the loader is complete, later callbacks return early, so the
                            // panel hears from this loader only once.
                            if (allLoaded()) {
                                return;
                            }

                            loadedAssets.put(assetId, Boolean.TRUE);

                            if (allLoaded()) {
                                if (listener != null) {
                                    listener.onPageLoaded(PageLoader.this);
                                }
                            }
                        }
                    }
                });
            }
        };

        /**
         * Builds the page's items immediately. Only the SpeechItem rows and the asset loading wait
         * for later calls.
         */
        public PageLoader(int page, boolean spread, PageLoadListener listener) {
            state = new LoadState();
            // appState must be set before loadPage, which reads the reader through it.
            appState = ReaderController.getInstance();
            state.loadPage(page, spread);
            state.itemBuilder.buildItems();
            this.listener = listener;
        }

        /**
         * The first call extracts the text of every range item on the page; later calls return the
         * same list.
         */
        public List<SpeechItem> getItems() {
            if (items == null) {
                items = buildItems(state.itemBuilder.items);
            }
            return items;
        }

        /**
         * Keeps only range items, in the builder's order, and reads each item's text from its
         * asset's first object between the range's start and end values. Items whose asset has no
         * first object, or whose extraction fails, are kept with null text.
         */
        public List<SpeechItem> buildItems(List<MediaModes> mediaItems) {
            List<SpeechItem> output = new ArrayList<>();

            ReaderController book = ReaderController.getInstance();
            for (MediaModes item : mediaItems) {
                if (item == null) {
                    continue;
                }

                if (!isRangeItem(item)) {
                    continue;
                }

                // This first-object id is the same one startLoading waits for.
                ContentInfo.PageInfo.PageObject firstItem = book.getReader().findFirstItem(item.getAssetId());
                String speechText = null;
                if (firstItem != null) {
                    // Start and end come from two separate reader lookups for the same asset and
                    // range.
                    int start = book.getReader().getByteOrIdValue(item.getAssetId(), item.getRangeId());
                    int end = book.getReader().getByteValue(item.getAssetId(), item.getRangeId());

                    // Passes width 320, but only the first creation of the shared engine uses it.
                    MeCL reader = createEngine(320);
                    if (reader != null) {
                        // Locks the shared engine, so the data source set here is still the one in
                        // use when the text is read.
                        synchronized (reader) {
                            try {
                                reader.setDataSourceMag(firstItem.getId());

                                // Equal start and end give an empty string without reading any
                                // text.
                                if (start == end) {
                                    speechText = "";
                                }
                                else {
                                    // 読み上げ範囲は2つずらして指定する
                                    speechText = reader.getReadableText(start + 2, end + 2, false, null);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }

                output.add(new SpeechItem(item, speechText));
            }

            return output;
        }

        /**
         * Requests the content behind every range item on the page. It must run once on each
         * loader before allLoaded can become true.
         */
        public void startLoading() {
            if (state.itemBuilder == null) {
                return;
            }

            if (state.itemBuilder.items == null) {
                return;
            }

            // A fresh map on each call. Its keys are first-object ids, so an asset shared by
            // several items is requested once.
            loadedAssets = new HashMap<>();

            if (state.itemBuilder.items != null) {
                ArrayList<MediaModes> mediaList = state.itemBuilder.items;
                for (MediaModes item : mediaList) {
                    if (item == null) {
                        continue;
                    }
                    if (!isRangeItem(item)) {
                        continue;
                    }

                    ContentInfo.PageInfo.PageObject firstItem = appState.getReader().findFirstItem(item.getAssetId());
                    if (firstItem != null) {
                        // Each asset starts unloaded, and allLoaded stays false until the callback
                        // marks it.
                        loadedAssets.put(firstItem.getId(), Boolean.FALSE);
                    }
                }
            }

            for (Map.Entry<String, Boolean> entry : loadedAssets.entrySet()) {
                // Each distinct asset is requested with the value 30000 and the shared callback;
                // completions arrive later through the handler.
                appState.loadContent(entry.getKey(), 30000, downloadListener);
            }
        }

        /**
         * Only unregisters the callback; rows and load marks are kept.
         */
        public void stopLoading() {
            appState.unregisterCallback(downloadListener);
        }
    }

    /**
     * ナビゲーションを前の項目に戻す
     */
    public void selectPreviousItem() {
        // Does nothing until a row is selected.
        if (currentPage == -1 || selectedIndex == -1 || currentItems == null) {
            return;
        }
        int index = selectedIndex - 1;
        if (index >= 0) {
            //一つ前のアイテムに移動
            selectPosition(currentPage, index);
        }
        else {
            //1つ前にページに移動
            int prevPage = findPreviousPage(currentPage, false);
            // Stepping back lands on the last row of the nearest earlier page with rows, skipping
            // empty pages, with no wrapping.
            if (prevPage != -1) {
                // 前のページにアイテムがあるので表示する
                List<SpeechItem> items = getItems(prevPage);
                if (items != null) {
                    selectPosition(prevPage, items.size() - 1);
                }
            }
            else {
                // 再生終了
                speaking = false;
                // At the first row of the first page with rows, playback ends with requested
                // false, and the list and buttons are refreshed to show the stopped state.
                listener.onPlaybackEnded(this, false);
                itemAdapter.notifyDataSetChanged();
                updateButtons();
            }
        }
    }

    /**
     * 選択中の項目を読み上げる
     */
    public void startSpeaking() {
        // Does nothing without a listener or without a valid selected row, for example after
        // selectPosition(page, -1).
        if (listener != null) {
            if (currentItems != null && (selectedIndex >= 0 && selectedIndex < currentItems.size())) {
                // speaking is set before onSpeakItem, so the listener sees isSpeaking() as true
                // during the call.
                speaking = true;

                SpeechItem item = currentItems.get(selectedIndex);
                listener.onSpeakItem(this, item.item);

                updateButtons();
            }
        }
    }

    /**
     * ボタンの状態を更新する
     */
    public void updateButtons() {
        // Play, highlight and settings are always enabled here. The play icon and its content
        // description follow the speaking flag.
        playButton.setEnabled(true);
        if (speaking) {
            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    DrawableIds.icSpeechPause));
            playButton.setContentDescription(getResources().getString(StringIds.speechPause));
        }
        else {
            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    DrawableIds.icSpeechPlay));
            playButton.setContentDescription(getResources().getString(StringIds.speechPlay));
        }

        // None of the step buttons wrap, because the helpers are called without loop.
        nextItemButton.setEnabled(hasNextItem());
        previousItemButton.setEnabled(hasPreviousItem());
        highlightButton.setEnabled(true);
        nextPageButton.setEnabled(findNextPage(currentPage, false) != -1);
        previousPageButton.setEnabled(findPreviousPage(currentPage, false) != -1);
        settingsButton.setEnabled(true);
    }

    /**
     * ページを読み込む
     *
     * @param startPage 開始ページ
     * @param spread 見開きモード
     * @param targetAssetId 選択するアセットID
     */
    public void loadPages(int startPage, boolean spread, String targetAssetId) {
        // Creates a loader for every page up front, and each one builds its items and requests its
        // assets, so the cost grows with pageCount.
        appState = ReaderController.getInstance();

        spreadMode = spread;
        this.targetAssetId = targetAssetId;
        pageCount = appState.getReader().getCount(spreadMode);
        pageLoaders = new PageLoader[pageCount];
        for (int page = 0; page < pageCount; ++page) {
            pageLoaders[page] = new PageLoader(page, spreadMode, pageLoadListener);
            pageLoaders[page].startLoading();
        }

        // currentPage is set before the callback below because the callback uses it to choose the
        // start page; its rows are not loaded until selectPosition.
        currentPage = startPage;

        loadingBar.setVisibility(View.VISIBLE);

        // 読み込み待ちのアセットが無い場合はここで完了を判定する
        pageLoadListener.onPageLoaded(null);
    }

    /**
     * Called by each loader when its assets complete, and once by loadPages. It acts only when
     * every loader is complete, and then chooses the start position.
     */
    private final PageLoader.PageLoadListener pageLoadListener = new PageLoader.PageLoadListener() {
        @Override
        public void onPageLoaded(PageLoader loader) {
            if (pageLoaders == null) {
                return;
            }

            boolean loaded = true;
            for (int page = 0; page < pageCount; ++page) {
                if (!pageLoaders[page].allLoaded()) {
                    loaded = false;
                    break;
                }
            }

            if (loaded) {
                int selectPage;
                int selectIndex = 0;

                // Starts on the requested page if it has rows, otherwise on the next page with
                // rows, wrapping around. If no page has rows, the requested page is kept.
                if (hasItems(currentPage)) {
                    selectPage = currentPage;
                }
                else {
                    selectPage = findNextPage(currentPage, true);
                    if (selectPage == -1) {
                        selectPage = currentPage;
                    }
                }

                // With a target asset, the first row on currentPage whose asset matches becomes
                // the start row; otherwise row 0 is used.
                if (!TextUtils.isEmpty(targetAssetId)) {
                    List<SpeechItem> items = getItems(currentPage);
                    if (items != null) {
                        int length = items.size();
                        for (int i = 0; i < length; ++i) {
                            SpeechItem item = items.get(i);
                            if (targetAssetId.equals(item.item.getAssetId())) {
                                selectIndex = i;
                                break;
                            }
                        }
                    }
                }

                updateButtons();

                final int selectedPage = selectPage;
                final int selectedIndex = selectIndex;

                // Selecting with -1 first loads the page's rows and label without scrolling or
                // touching speech.
                selectPosition(selectedPage, -1);

                // The actual row is chosen in a runnable that runs later on the UI message queue,
                // after the list has been told about its new rows.
                post(new Runnable() {

                    @Override
                    public void run() {
                        // Speech restarts only when auto play is enabled and SpeechManager reports
                        // that it is speaking.
                        selectPosition(selectedPage, selectedIndex);
                        // 設定に応じて読み上げを再開する
                        if (appState.getPreferences().isSpeechViewerAutoPlayEnabled() && SpeechManager.isSpeaking()) {
                            startSpeaking();
                        }
                        itemList.setVisibility(VISIBLE);
                        loadingBar.setVisibility(INVISIBLE);
                    }

                });
            }
        }
    };

    /**
     * Asset of the selected row, or null when no row is selected.
     */
    public String getCurrentAssetId() {
        if (currentItems != null && selectedIndex != -1) {
            SpeechItem item = currentItems.get(selectedIndex);
            if (item != null) {
                return item.item.getAssetId();
            }
        }

        return null;
    }

    public int getCurrentPageIndex() {
        return currentPage;
    }

    public boolean getSpreadMode() {
        return spreadMode;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.speechPlayButton) {
            if (listener != null) {
                // With a row selected, play toggles; with none, playback starts from row 0 of the
                // current page.
                if (selectedIndex != -1) {
                    // speaking is cleared before asking the listener, so the pause and end
                    // callbacks see isSpeaking() as false. If onPauseRequested returns true the
                    // playback is paused; if it returns false, playback ends with requested true.
                    if (speaking) {
                        // 一時停止
                        speaking = false;

                        if (listener.onPauseRequested(this)) {
                            listener.onPauseConfirmed(this);
                        }
                        else {
                            listener.onPlaybackEnded(this, true);
                        }
                    }
                    else {
                        // 再生中でない場合、読み上げを開始する
                        if (listener.onPlayRequested(this)) {
                            // If onPlayRequested returns true, only the flag is set and
                            // onPlayStarted is sent. If it returns false, the selected row is
                            // spoken through startSpeaking.
                            speaking = true;
                            listener.onPlayStarted(this);
                        }
                        else {
                            startSpeaking();
                        }
                    }
                }
                else {
                    // 読み上げ位置が未選択の場合、ページの先頭位置より再生を開始する
                    selectPosition(currentPage, 0);
                    // If the current page has no rows, startSpeaking finds no valid index and does
                    // nothing.
                    startSpeaking();
                }

                updateButtons();
            }
        }
        else if (id == ViewIds.speechPreviousItemButton) { //前の項目へ
            selectPreviousItem();
        }
        else if (id == ViewIds.speechNextItemButton) { //次の項目へ
            selectNextItem();
        }
        else if (id == ViewIds.speechHighlightButton) { //ハイライトボタンのON/OFF
            ColorStateList colorList;

            // 現在の設定をトグルする
            highlightEnabled = !highlightEnabled;

            // Toggling swaps both the icon and the tint, between primary and secondary.
            if (highlightEnabled) {
                highlightButton.setImageResource(DrawableIds.icSpeechHighlightOn);
                colorList = ContextCompat.getColorStateList(getContext(), ColorIds.speechButtonTint);
            }
            else {
                highlightButton.setImageResource(DrawableIds.icSpeechHighlightOff);
                colorList = ContextCompat.getColorStateList(getContext(), ColorIds.speechButtonTintSecondary);
            }

            ImageViewCompat.setImageTintList(highlightButton, colorList);
        }
        else if (id == ViewIds.speechPreviousPageButton) { //１つ前のページへ
            // The page buttons jump to row 0 of the nearest page with rows in that direction,
            // without wrapping. Speech follows only if already speaking.
            int target = findPreviousPage(currentPage, false);
            if (target != -1) {
                selectPosition(target, 0);
            }
        }
        else if (id == ViewIds.speechNextPageButton) { //１つ次のページへ
            int target = findNextPage(currentPage, false);
            if (target != -1) {
                selectPosition(target, 0);
            }
        }
        else if (id == ViewIds.speechSettingsButton) { //設定変更
            Context context = getContext();
            // The dialog needs an AppCompatActivity's fragment manager, so other contexts show
            // nothing. The listener given to it overrides no methods.
            if (context instanceof AppCompatActivity) {
                SpeechSettingsDialog dialog = new SpeechSettingsDialog();
                SpeechSettingsDialog.Listener listener = new SpeechSettingsDialog.Listener() {};
                dialog.setListener(listener);
                dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), ToolbarDialog.TAG);
            }
        }
    }

    /**
     * 読み上げページの開放
     */
    public void releasePages() {
        // Releasing the static engine affects other panels too; rows already built keep their
        // text.
        releaseEngine();

        if (pageLoaders != null) {
            for (int page = 0; page < pageLoaders.length; ++page) {
                if (pageLoaders[page] != null) {
                    // Each loader's load callback is unregistered. Once the array is null,
                    // pageLoadListener also returns early.
                    pageLoaders[page].stopLoading();
                    pageLoaders[page] = null;
                }
            }
            pageLoaders = null;
        }
    }

    /**
     * 読み上げ中か否か
     *
     * @return 読み上げ中はtrue
     */
    public boolean isSpeaking() {
        return speaking;
    }

    /**
     * ナビゲーションを次の項目に進める
     */
    public void selectNextItem() {
        // Does nothing until a row is selected.
        if (currentPage == -1 || selectedIndex == -1 || currentItems == null) {
            return;
        }
        int index = selectedIndex + 1;
        if (index < currentItems.size()) {
            selectPosition(currentPage, index);
        }
        else {
            // 次のページに進める
            int nextPage = findNextPage(currentPage, false);
            // Moves to the first row of the nearest later page with rows. At the end, playback
            // ends with requested false and the list and buttons are refreshed.
            if (nextPage != -1) {
                // 次のページにアイテムがあるので表示する
                selectPosition(nextPage, 0);
            }
            else {
                // 再生終了
                speaking = false;
                listener.onPlaybackEnded(this, false);
                itemAdapter.notifyDataSetChanged();
                updateButtons();
            }
        }
    }

}
