/*
 * Shows text sheets of one article in a floating window as swipeable pages, with pinch zoom of the
 * character size, two-finger panning, long-press text selection with a magnifier and a context
 * menu, and highlighting that follows speech playback. setupWindow requests up to six setting
 * resources through settingsCallback. Once all six are counted, reloadSettings sets the character
 * size and loads the source content. On success the window is resized, and scheduleRelayout posts
 * refreshRunnable, which runs setupPager to lay out text from topTextNo and build a fresh
 * SheetPagerAdapter whose pages render bitmaps on worker threads. Every call into meclSupporter is
 * made while holding its monitor, so worker threads and the UI thread take turns on it;
 * highlightRects has its own lock.
 */
package jp.co.dalvozo.viewer.floatwindows;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewerPreferences;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetInfo;
import app.callback.LoadCallback;
import app.book.MediaModes;
import app.speech.SpeechCallback;
import app.speech.SpeechManager;
import app.util2.FileUtils;

/**
 * Layout, rendering and hit-testing all go through meclSupporter under its lock, while the fields
 * below carry the state shared by the pager pages, the selection overlay and the speech callback.
 */
public class FloatSheetView extends BaseFloatWindow
{
    /**
     * One paint is shared by the drawHighlights of every page, which is why drawing locks it and
     * resets it before use.
     */
    private final Paint highlightPaint = new Paint();
    /**
     * tmpRect, tmpRectF and clipPath are scratch objects reused on each draw of selection rects
     * and handles, so no objects are allocated per frame.
     */
    private final Rect tmpRect = new Rect();
    private final RectF tmpRectF = new RectF();
    private final Path clipPath = new Path();
    /**
     * Reused by renderMagnifier on each touch move; every field is overwritten before it is passed
     * to drawSheet.
     */
    private final SheetDrawUtils.SheetDrawParams drawParams = new SheetDrawUtils.SheetDrawParams();
    /**
     * Set once the source content reports result 0; scheduleHide posts a relayout only after that.
     */
    private boolean sheetLoaded = false;
    /**
     * Cache for renderMagnifier; it is re-fetched when the shown sheet number changes and cleared
     * by setupPager, because a new layout can change sheet contents.
     */
    private SheetInfo currentSheetInfo = null;
    /**
     * viewWidth and viewHeight mirror the size of the last rect given to applyRect and are the
     * page size used to lay out and render sheets.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Text position that anchors layout: set from the reader in setupWindow, moved to the middle
     * of the settled page when the pager goes idle, and to the spoken position while following
     * speech.
     */
    private int topTextNo = -1;
    /**
     * Text range reported by onProsodyChanged; resetHighlights sets both ends to -1, and
     * refreshHighlights acts only while start < end.
     */
    private int highlightStart = 0;
    private int highlightEnd = 0;
    /**
     * Cached highlight rects keyed by a page's 1-based sheet number; a missing key makes
     * drawHighlights compute the rects again.
     */
    private final SparseArray<Rect[]> highlightRects = new SparseArray<>();
    private final int selectionColor;
    /**
     * Zero-based sheet index of the latest spoken position.
     */
    private int pendingSheetIndex = -1;
    /**
     * While true, speech progress moves the pager. A user drag clears it; it is set again when
     * speech reaches the shown page or playback is restarted.
     */
    private boolean followPage = true;
    private SelectionOverlay selectionOverlay = null;
    /**
     * Selection menu currently open; showSelectionMenu and clearSelection dismiss it, so at most
     * one is kept.
     */
    private NewsstandData contextMenu = null;
    private MeCLTables meclTables = null;
    /**
     * settingsTotal matches the six setting getters checked in setupWindow and settingsCallback;
     * settingsLoaded counts those that loaded or were skipped because their id is empty.
     */
    private int settingsTotal = 6;
    private int settingsLoaded = 0;
    /**
     * touchSelecting is true while a finger drags a selection end. touchOnSelection marks a
     * gesture that began on a selection handle, and handleTap then ignores the tap.
     */
    private boolean touchSelecting = false;
    private boolean touchOnSelection = false;
    /**
     * Added to touch points before they reach the selection, so a dragged handle keeps the
     * selection end a handle's size away from the finger; it is (0, 0) for a long-press selection.
     */
    private Point scrollOffset = new Point();
    /**
     * Pixel size of the selection handles and the distance used by scrollOffset.
     */
    private final int handleSize;
    /**
     * Set the first time setupPager finishes in animateResize mode; later rebuilds only refresh
     * highlights instead of starting speech again.
     */
    public boolean sheetReady = false;
    // last ViewPager scroll state (0 = idle)
    private int pagerScrollState = 0;
    /**
     * Replaced on every setupPager run, with the page count taken from the spine.
     */
    private SheetPagerAdapter pagerAdapter;

    public FloatSheetView(Context context)
    {
        super(context);
        selectionColor = ContextCompat.getColor(context, R.color.mrvle_vloupe_select);
        handleSize = getResources().getDimensionPixelSize(R.dimen.mrvle_ep_a2);
        // Hides the spine arrows when a gesture ends. Returning false leaves the event to the
        // normal touch handling.
        touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (spineLayout != null)
                            spineLayout.hideArrows();
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
    }

    /**
     * Serves two kinds of loads: the source content (id equals the source id), which triggers the
     * window layout, and the six setting resources, which are counted until reloadSettings can
     * run.
     */
    private final LoadCallback settingsCallback = new LoadCallback() {
        @Override
        public void onLoaded(String id, int charNo, int result)
        {
            boolean loaded = false;

            if (id.equals(source.getId()))
            {
                // Result 0 means the content loaded. The window is then resized to fit while it
                // keeps its automatic layout (reversed, cleared by a move or resize);
                // animStartRect records the old rect only if none was pending and the size
                // actually changed.
                if (result == 0)
                {
                    loaded = sheetLoaded = true;
                    workRect.set(currentRect);
                    if (reversed)
                    {
                        computeDefaultRect(workRect);
                        if (animStartRect == null && ! workRect.equals(currentRect))
                            animStartRect = new Rect(currentRect);
                    }
                    applyRect(workRect, false);
                    // With a single page or animateResize, layout goes through scheduleRelayout →
                    // scheduleHide → refreshRunnable → setupPager. Otherwise the text is laid out
                    // once at half the minimum window size from topTextNo, and speech starts
                    // directly.
                    if (isSinglePage() || animateResize)
                        scheduleRelayout(0);
                    else
                    {
                        synchronized (meclSupporter)
                        {
                            meclSupporter.getSheetInfoByTextPosition(source.getId(), source.getMeclTables(), minWidth / 2, minHeight / 2, topTextNo);
                            showSheetMenu();
                        }
                    }
                }
                else
                    windowListener.onPageChanged(result);
            }

            // Reached for setting resources, and for a source-content result that was not 0. Each
            // successful id that matches one of the six getters counts once. For example, if the
            // viewer setting and font ids were empty, setupWindow already counted 2, and four
            // successful loads bring the count to 6.
            if (! loaded && meclTables != null && settingsLoaded != settingsTotal)
            {
                if (result == 0)
                {
                    if (id.equals(meclTables.getViewerSetting()) || id.equals(meclTables.getFormSetting())
                        || id.equals(meclTables.getCompSetting()) || id.equals(meclTables.getParagStyle())
                        || id.equals(meclTables.getCharStyle()) || id.equals(meclTables.getFont()))
                        settingsLoaded++;

                    // The count reaches settingsTotal only once, because the outer check stops
                    // counting after that, so reloadSettings runs a single time from this
                    // callback.
                    if (settingsLoaded == settingsTotal)
                        reloadSettings();
                }
            }
        }
    };

    /**
     * Pushes the preferred character size into meclSupporter before the source content is
     * requested, so the layout done in the success branch of settingsCallback uses it.
     */
    private void reloadSettings()
    {
        synchronized (meclSupporter)
        {
            meclSupporter.setCharSize(settings.getPreferences().getCharSize());
        }
        settings.loadContent(source.getId(), 30000, settingsCallback);
    }

    /**
     * The layout query for topTextNo runs on a new thread under the meclSupporter lock. The UI
     * work is posted as a runnable, which runs later on the UI thread after the lock has been
     * released. Nothing is built if no sheet comes back.
     */
    private void setupPager()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (meclSupporter)
                {
                    // Uses the field sizes kept in sync by applyRect, so the layout matches the
                    // current window rect.
                    final SheetInfo sheetInfo = meclSupporter.getSheetInfoByTextPosition(source.getId(), source.getMeclTables(), viewWidth, viewHeight, topTextNo);
                    post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (sheetInfo != null)
                            {
                                // The spine is created once and reused by later rebuilds; its
                                // direction string depends only on whether the article direction
                                // is 1.
                                if (spineLayout == null)
                                {
                                    String direction = meclSupporter.getArticleDirection() == 1 ? "right" : "top";
                                    spineLayout = new SpineLayout(getContext(), direction);
                                    containerLayout.addView(spineLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                }
                                spineLayout.setMaxPosition(meclSupporter.getArticleSheetCount());
                                // The spine position is zero-based: the sheet number of topTextNo
                                // minus 1, so sheet 3 gives position 2.
                                spineLayout.setCurrentPosition(meclSupporter.getSheetNoFromTextPosition(sheetInfo.getTopTextNo()) - 1);
                                // The pager is rebuilt from scratch, so the scroll state and
                                // cached sheet info from the old adapter are dropped.
                                pagerScrollState = 0;
                                currentSheetInfo = null;
                                pagerAdapter = new SheetPagerAdapter(spineLayout.getMaxPosition(), spineLayout.isReversed());
                                spineLayout.attachPager(pagerAdapter, pageChangeListener);
                                // The overlay is created once and keeps the article direction that
                                // was current at that moment.
                                if (selectionOverlay == null)
                                {
                                    selectionOverlay = new SelectionOverlay(getContext());
                                    selectionOverlay.setDirection(meclSupporter.getArticleDirection());
                                }
                                spineLayout.setViewPagerVisibility(View.VISIBLE);
                                // Runs after a short delay because getPage returns null until the
                                // pager has instantiated the page, and in that case no links are
                                // reported.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        // toRawPosition turns the pager item into a zero-based
                                        // sheet index, and +1 gives the sheet number used as the
                                        // adapter key.
                                        final int sheetNo = spineLayout.toRawPosition(spineLayout.getCurrentItem()) + 1;
                                        final SheetPageView child = pagerAdapter.getPage(sheetNo);
                                        if (child != null)
                                        {
                                            ArrayList<String> links = settings.getReader().findByteItems(titleText, child.topTextNo, child.lastTextNo);
                                            windowListener.onLinkRequested(titleText, links);
                                        }
                                    }
                                }, settings.shortAnimTime);
                                updateScrollBar();
                                // In animateResize mode the first completed layout starts speech
                                // through showSheetMenu, and later ones only recompute the
                                // highlight rects of the pages they rebuild.
                                if (animateResize)
                                {
                                    if (sheetReady)
                                        refreshHighlights();
                                    else
                                    {
                                        sheetReady = true;
                                        showSheetMenu();
                                    }
                                }
                                if (windowListener != null)
                                    windowListener.onShown();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Computes where the window should go when its size is set automatically: a fitted text box
     * when one fits, else 80% of the bounds, centered on the current center and clamped. Example:
     * bounds 1000x800 with edgeMargin 10 give a 780x620 fallback; a fit of 400x300 with status 0
     * gives a 400x300 rect around the same center.
     */
    @Override
    protected void computeDefaultRect(Rect rect)
    {
        boolean setOnce = false;
        // These locals hide the viewWidth and viewHeight fields; the fields are not changed here.
        int viewWidth = (int)(viewBounds.width() * 0.8f) - edgeMargin * 2;
        int viewHeight = (int)(viewBounds.height() * 0.8f) - edgeMargin * 2;

        if (isSinglePage() || animateResize)
        {
            int minBoxWidth = BaseFloatWindow.minWidth / 2;
            int minBoxHeight = BaseFloatWindow.minHeight / 2;
            synchronized (meclSupporter)
            {
                int[] pageSize = new int[]{minBoxWidth, minBoxHeight};
                // Done once for each state reported by isFitSizeCalculatedOnce: a fit pass with
                // the minimum box as both bounds, then a layout from text position 0, before the
                // real fit query below.
                if (! meclSupporter.isFitSizeCalculatedOnce())
                {
                    meclSupporter.getArticleFitSize(source.getId(), source.getMeclTables(), minBoxWidth, minBoxHeight, minBoxWidth, minBoxHeight, 4, pageSize);
                    meclSupporter.getSheetInfoByTextPosition(source.getId(), source.getMeclTables(), minBoxWidth, minBoxHeight, 0);
                }
                // The fitted size is used only if the query returns 0 and the size is strictly
                // smaller than the fallback on both axes; otherwise the 80% rect is kept.
                if (meclSupporter.getArticleFitSize(source.getId(), source.getMeclTables(), minBoxWidth, minBoxHeight, viewWidth, viewHeight, 4, pageSize) == 0 && pageSize[0] < viewWidth && pageSize[1] < viewHeight)
                {
                    int x = currentRect.centerX() - pageSize[0] / 2;
                    int y = currentRect.centerY() - pageSize[1] / 2;
                    rect.set(x, y, x + pageSize[0], y + pageSize[1]);
                    setOnce = true;
                }
            }
        }
        if (! setOnce)
        {
            int left = currentRect.centerX() - viewWidth / 2;
            int top = currentRect.centerY() - viewHeight / 2;
            rect.set(left, top, left + viewWidth, top + viewHeight);
        }

        clampRect(rect);
    }

    /**
     * Called before any page, layout or gesture change so that an old selection, and its menu,
     * cannot stay on a page that no longer matches it.
     */
    @Override
    protected void prepareChange()
    {
        if (selectionOverlay != null)
            selectionOverlay.clearSelection();
    }

    /**
     * With forceHide, the pager is hidden behind the loading indicator. Once content is loaded and
     * the window sized, a pager rebuild is posted.
     */
    protected void scheduleHide(long delay, boolean forceHide)
    {
        if (forceHide)
        {
            if (spineLayout != null)
                spineLayout.setViewPagerVisibility(View.INVISIBLE);
            showLoading(containerLayout);
        }
        if (sheetLoaded && sized)
        {
            // Removing the pending runnable first debounces the rebuild: several calls within the
            // delay lead to a single setupPager.
            removeCallbacks(refreshRunnable);
            postDelayed(refreshRunnable, delay);
        }
    }

    /**
     * Renders the shown sheet and its two neighbours again after a short delay; sheet numbers
     * outside 1..count are skipped, and pages the adapter has not created are ignored by loadPage.
     */
    public void prefetchNeighbors()
    {
        if ((isSinglePage() || animateResize))
            postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    final int sheetNo = spineLayout.toRawPosition(spineLayout.getCurrentItem()) + 1;
                    // For current sheet 1 this visits 0, 1 and 2, and 0 is dropped by the range
                    // check.
                    for (int i = sheetNo - 1; i <= sheetNo + 1; i++)
                    {
                        if (1 <= i && i <= pagerAdapter.getCount())
                            pagerAdapter.loadPage(i);
                    }
                }
            }, settings.shortAnimTime);
    }

    /**
     * Stops settings callbacks from reaching this window and stops any speech that is playing or
     * paused.
     */
    public void release()
    {
        settings.unregisterCallback(settingsCallback);
        endSelectionMode();
    }

    /**
     * Besides moving the window, records the new size, which every later layout and render uses as
     * the page size.
     */
    @Override
    protected void applyRect(Rect rect, boolean final2)
    {
        super.applyRect(rect, final2);
        this.viewWidth = rect.width();
        this.viewHeight = rect.height();
    }

    /**
     * Acts only while speech is playing or paused. In animateResize mode the highlights are
     * cleared after a short delay, following the stop.
     */
    public void endSelectionMode()
    {
        if (SpeechManager.isAvailable() && (SpeechManager.isPlaying() || SpeechManager.isPaused()))
        {
            SpeechManager.stop();
            if (animateResize)
                postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        resetHighlights();
                    }
                }, settings.shortAnimTime);
        }
    }

    /**
     * Restarts speech with (0, 0) as its range and turns page following back on; in animateResize
     * mode the pager is scrolled back to the spine's current position.
     */
    public void clearSelectionMode()
    {
        if (SpeechManager.isAvailable())
        {
            followPage = true;
            prepareChange();
            SpeechManager.play(getContext(), 0, 0);
            if (animateResize)
                spineLayout.setPagePosition(spineLayout.getCurrentPosition(), true);
        }
    }

    /**
     * Setting both ends to -1 makes the range empty, so when the invalidated pages redraw,
     * drawHighlights computes their rects again with no highlight.
     */
    protected void resetHighlights()
    {
        highlightStart = -1;
        highlightEnd = -1;
        synchronized (highlightRects)
        {
            highlightRects.clear();
        }
        prefetchSheets(1);
    }

    /**
     * Only acts in animateResize mode, while speech is playing or paused and the range is not
     * empty. Clearing the cache makes the shown page and its neighbours compute their rects again
     * on their next draw.
     */
    public void refreshHighlights()
    {
        if (animateResize)
            if ((SpeechManager.isPlaying() || SpeechManager.isPaused()) && highlightStart < highlightEnd)
            {
                synchronized (highlightRects)
                {
                    highlightRects.clear();
                }
                prefetchSheets(1);
            }
    }

    @Override
    public boolean canMove() { return true; }
    @Override
    public boolean canResize() { return true; }

    /**
     * Runs on a worker thread that instantiateItem starts for a new page: it fetches the sheet's
     * info under the lock and hands it to the UI thread.
     */
    private class PageLoader implements Runnable
    {
        final int sheetIndex;
        final SheetPageView page;

        PageLoader(int sheetIndex, SheetPageView page)
        {
            this.sheetIndex = sheetIndex;
            this.page = page;
        }

        @Override
        public void run()
        {
            // The applier is posted while the lock is held, but it runs later on the UI thread
            // after the lock has been released.
            synchronized (meclSupporter)
            {
                final SheetInfo sheetInfo = meclSupporter.getSheetInfoByIndex(sheetIndex);
                post(new PageInfoApplier(this, sheetInfo));
            }
        }
    }

    /**
     * Runs on the UI thread. It stores the sheet's text range on the page, then either renders
     * right away or requests every gaiji image, with the page itself as the load callback.
     */
    private class PageInfoApplier implements Runnable
    {
        final PageLoader loader;
        final SheetInfo sheetInfo;

        PageInfoApplier(PageLoader loader, SheetInfo sheetInfo)
        {
            this.loader = loader;
            this.sheetInfo = sheetInfo;
        }

        @Override
        public void run()
        {
            if (sheetInfo != null)
            {
                loader.page.topTextNo = sheetInfo.getTopTextNo();
                loader.page.lastTextNo = sheetInfo.getLastTextNo();

                int gaijiCount = sheetInfo.getGaijiCount();
                boolean loaded = true;
                // Each gaiji id is the image file joined under key, the folder part of the source
                // id; it is marked as not loaded before its request so that SheetPageView.onLoaded
                // accepts the reply.
                for (int i = 0; i < gaijiCount; i++)
                {
                    String id = FileUtils.joinPath(key, sheetInfo.getGaijiInfo(i).getpImgFile());
                    loader.page.gaijiStates.put(id, false);
                    settings.loadContent(id, 30000 + i, loader.page);
                    loaded = false;
                }
                // without gaiji the sheet can be rendered right away
                if (loaded)
                    loader.page.loadSheetImage(sheetInfo.getSheetNo());
            }
        }
    }

    /**
     * Maps pager positions to sheets and keeps the pages it creates, keyed by 1-based sheet
     * number. That key is also the page's position, used for highlights and selection.
     */
    class SheetPagerAdapter extends PagerAdapter
    {
        private final SparseArray<SheetPageView> pages = new SparseArray<>();
        private final boolean reversed;
        private final int count;

        public SheetPagerAdapter(int count, boolean reversed)
        {
            this.count = count;
            this.reversed = reversed;
        }

        @Override
        public int getCount()
        {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            // In reversed mode position 0 is the last sheet: with count 5, position 0 gives index
            // 4 and sheet 5.
            int sheetIndex = reversed ? count - 1 - position : position;
            SheetPageView child = new SheetPageView(getContext(), sheetIndex + 1);
            pages.put(sheetIndex + 1, child);
            container.addView(child);
            new Thread(new PageLoader(sheetIndex + 1, child)).start();
            return child;
        }

        /**
         * Frees the page's bitmap before the view is removed, so off-screen pages do not hold
         * sheet images.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            if (object instanceof SheetPageView)
                ((SheetPageView)object).recycleImage();
            container.removeView((View)object);
        }

        /**
         * Returns null for sheet numbers the pager has not instantiated yet.
         */
        protected SheetPageView getPage(int sheetIndex)
        {
            return pages.get(sheetIndex);
        }

        protected void loadPage(int sheetIndex)
        {
            SheetPageView child = pages.get(sheetIndex);

            if (child != null)
                child.loadSheetImage(sheetIndex);
        }
    }

    /**
     * One pager page. It renders its sheet into a bitmap on a worker thread, draws highlights and
     * the selection under the image, and turns touches into taps, long-press selection, two-finger
     * zoom or pan.
     */
    class SheetPageView extends AppCompatImageView implements LoadCallback
    {
        /**
         * Sheet number actually rendered. It can differ from position after a render with basePage
         * -1 or a changed character size lays out from a text position.
         */
        private int pageIndex = -1;
        protected int topTextNo = -1;
        protected int lastTextNo = -1;
        private GestureDetector gestureDetector;
        private final PointF pinchCenter = new PointF();
        /**
         * Pinch baseline recorded on ACTION_POINTER_DOWN: zoomBy measures the change in finger
         * distance from startDistance and adds it to baseCharSize.
         */
        private float startDistance = 0;
        private int baseCharSize = -1;
        private int charSize = -1;
        /**
         * Two-finger mode chosen once per gesture: selecting means zooming and scrolling means
         * panning. ACTION_UP or ACTION_CANCEL clears both.
         */
        private boolean selecting = false;
        private boolean scrolling = false;
        private Bitmap bitmap = null;
        /**
         * At most one render runs at a time. A request made meanwhile is stored in the pending
         * fields, replacing any earlier pending one, and is started when the running render
         * completes.
         */
        private boolean rendering = false;
        private final int position;
        private int pendingSheet = -1;
        private int pendingTextNo = -1;
        private int pendingCharSize = -1;
        /**
         * Keyed by gaiji image id, with true once that image loaded successfully.
         */
        HashMap<String, Boolean> gaijiStates = new HashMap<>();

        public SheetPageView(Context context, int position)
        {
            super(context);
            gestureDetector = null;
            this.position = position;
        }

        /**
         * Renders the given sheet number at the preferred character size; -1 as text position
         * means no relayout is requested.
         */
        final void loadSheetImage(int sheetNo)
        {
            renderSheet(sheetNo, -1, settings.getPreferences().getCharSize());
        }

        /**
         * On a worker thread under the lock: when the character size differs from meclSupporter's,
         * it is applied. When basePage is -1 or the size changed, the text is laid out again from
         * topTextNo and that sheet is drawn. For example, zoomBy's renderSheet(-1, topTextNo, 12)
         * draws whichever sheet now holds topTextNo.
         */
        private void renderSheet(final int basePage, final int topTextNo, final int charSize)
        {
            if (rendering)
            {
                pendingSheet = basePage;
                pendingTextNo = topTextNo;
                pendingCharSize = charSize;
            }
            else
            {
                rendering = true;

                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        synchronized (meclSupporter)
                        {
                            // When the size has changed, the layout query below runs even though a
                            // base page was given, because the page boundaries move with the size.
                            boolean changed = charSize != meclSupporter.getCharSize();
                            if (changed)
                                meclSupporter.setCharSize(charSize);

                            // If the layout query returns null, basePage is rendered, which can be
                            // -1.
                            SheetInfo info = (basePage == -1 || changed) ? meclSupporter.getSheetInfoByTextPosition(source.getId(), source.getMeclTables(), viewWidth, viewHeight, topTextNo) : null;
                            final int targetPage = info != null ? info.getSheetNo() : basePage;
                            final Bitmap bitmap = meclSupporter.getSheetBitmap(targetPage, viewWidth, viewHeight);
                            cacheTextRanges(targetPage);
                            post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    pageIndex = targetPage;
                                    SheetPageView.this.bitmap = bitmap;
                                    setImageBitmap(SheetPageView.this.bitmap);
                                    hideLoading();
                                    rendering = false;
                                    // The stored values are passed as arguments before the fields
                                    // are reset, so the replay uses the request that was waiting.
                                    // The condition requires a stored character size.
                                    if ((pendingSheet != -1 || pendingTextNo != -1) && pendingCharSize != -1)
                                    {
                                        renderSheet(pendingSheet, pendingTextNo, pendingCharSize);
                                        pendingSheet = pendingTextNo = pendingCharSize = -1;
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }

        /**
         * Highlights and selection rects are painted first and the sheet image is drawn over them
         * by super.onDraw; nothing extra is drawn until a drawable is set.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            if (getDrawable() != null)
            {
                drawHighlights(canvas);
                selectionOverlay.drawSheetSelection(canvas, position);
            }
            super.onDraw(canvas);
        }

        /**
         * Computes the rects lazily: when resetHighlights or refreshHighlights cleared this page's
         * entry, its next draw computes it again from pageIndex. The rects are filled with
         * selectionColor.
         */
        private void drawHighlights(Canvas canvas)
        {
            boolean cached;
            synchronized (highlightRects)
            {
                cached = highlightRects.indexOfKey(position) >= 0;
            }
            // cacheTextRanges takes the meclSupporter lock and then the highlightRects lock, the
            // same order renderSheet's worker uses, so the check above is done outside both.
            if (! cached)
                cacheTextRanges(pageIndex);

            Rect[] areas;
            synchronized (highlightRects)
            {
                areas = highlightRects.get(position);
            }

            if (areas != null && areas.length > 0)
                synchronized (highlightPaint)
                {
                    highlightPaint.reset();
                    for (Rect area : areas)
                    {
                        highlightPaint.setColor(selectionColor);
                        canvas.drawRect(area, highlightPaint);
                    }
                }
        }

        /**
         * Ignored in animateResize mode while speech is playing. Otherwise it blocks the pager
         * from intercepting, so the drag stays on this page, and starts or moves the selection at
         * the touch point shifted by scrollOffset.
         */
        private void startLongPressSelection(MotionEvent e)
        {
            if (! animateResize || ! SpeechManager.isPlaying())
            {
                touchSelecting = true;
                // Arrows are hidden in a posted runnable, after the current touch dispatch.
                spineLayout.setInterceptDisallowed(true);
                post(new Runnable() {
                    @Override
                    public void run()
                    {
                        spineLayout.hideArrows();
                    }
                });

                int x = (int)e.getX();
                int y = (int)e.getY();
                selectionOverlay.updateTouchPoint(x, y);
                selectionOverlay.moveSelectionTo(x + scrollOffset.x, y + scrollOffset.y);
            }
        }

        public boolean isSelecting() { return selecting; }

        /**
         * Only single taps, two-finger scrolls and long presses are handled; the other callbacks
         * return false or do nothing.
         */
        private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return false;
            }
            @Override
            public void onShowPress(MotionEvent e)
            {

            }
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return handleTap(e);
            }

            // Only acts on two-finger moves and always reports the event as consumed.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                if (e2.getPointerCount() >= 2)
                {
                    if (! selecting && ! scrolling)
                    {
                        float dist2 = getPinchDistance(e2);
                        float delta = Math.abs(dist2 - startDistance);
                        float centerDistance = distance(pinchCenter.x, pinchCenter.y, getPinchCenterX(e2), getPinchCenterY(e2));
                        // Distances are divided by density. Example: with density 2, fingers
                        // spreading 70 px give 35 > 30, which picks zoom. A pinch that keeps its
                        // spread but moves its center more than 15 picks pan. Below both
                        // thresholds the mode stays undecided.
                        if (delta / density > 30)
                        {
                            selecting = true;
                            spineLayout.hideArrows();
                        }
                        else
                        if (centerDistance / density > 15)
                        {
                            scrolling = true;
                            spineLayout.hideArrows();
                        }
                    }

                    if (selecting)
                        zoomBy(getPinchDistance(e2));
                    else
                    if (scrolling)
                        panBy((int)(getPinchCenterX(e2) - pinchCenter.x), (int)(getPinchCenterY(e2) - pinchCenter.y));
                }
                return true;
            }

            // Starts a fresh selection with no handle offset. It is skipped while a handle drag
            // has already put the view into selection mode.
            @Override
            public void onLongPress(MotionEvent e)
            {
                if (!touchSelecting)
                {
                    selectionOverlay.clearSelection();
                    scrollOffset.set(0, 0);
                    startLongPressSelection(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                return false;
            }
        };

        /**
         * Each 30 density units of spread change the character size by one step from baseCharSize,
         * clamped to 6..14. Example with density 2 and base 10: +130 px gives 65/30 = 2, so size
         * 12; -130 px truncates toward zero to -2, so size 8. The value is saved and the page is
         * rendered again only when the size changes.
         */
        private boolean zoomBy(float distance)
        {
            prepareChange();
            float delta = distance - startDistance;
            int size = (int)(delta / density) / 30;
            size = baseCharSize + size;
            // Bounds of the character size that pinch zoom can reach.
            size = size > 14 ? 14 : size < 6 ? 6 : size;

            if (size != charSize)
            {
                charSize = size;
                settings.setCharSize(size);
                renderSheet(-1, FloatSheetView.this.topTextNo, size);
            }
            return true;
        }

        /**
         * Receives the total offset of the pinch center since the pinch began, not the change
         * since the last event, and clears any selection first.
         */
        private boolean panBy(int x, int y)
        {
            selectionOverlay.clearSelection();
            moveBy(x, y);
            return true;
        }

        /**
         * Called from renderSheet's worker thread and from onDraw on the UI thread. It loads the
         * sheet's info first, then stores the rects of the current highlight range under this
         * page's position.
         */
        private void cacheTextRanges(int sheetNo)
        {
            synchronized (meclSupporter)
            {
                meclSupporter.getSheetInfoByIndex(sheetNo);
                Rect[] areas = meclSupporter.getTextRangeArea(sheetNo, highlightStart, highlightEnd, null, null);
                synchronized (highlightRects)
                {
                    highlightRects.put(position, areas);
                }
            }
        }

        /**
         * Every double-tap callback returns false, so single taps are handled through
         * onSingleTapUp.
         */
        private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                return false;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                return false;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                return false;
            }
        };
        /**
         * Tap order: a tap that began on a handle is consumed; a tap on an anchor is reported;
         * with a selection, the tap only clears it; otherwise it turns the page. The half of the
         * window that was tapped, along the spine orientation, gives the direction.
         */
        private boolean handleTap(MotionEvent e)
        {
            final AnchorInfo anchorInfo;

            // The gesture started on a selection handle, so the tap is consumed.
            if (touchOnSelection)
                return true;

            synchronized (meclSupporter)
            {
                final int sheetNo = spineLayout.toRawPosition(spineLayout.getCurrentItem()) + 1;
                meclSupporter.getSheetInfoByIndex(sheetNo);
                anchorInfo = meclSupporter.getAnchorInfo(sheetNo, (int)e.getX(), (int)e.getY());
            }

            if (anchorInfo != null)
                windowListener.onAnchorSelected(anchorInfo);
            else
            if (! selectionOverlay.hasSelection())
            {
                // With orientation 0 and a width of 600, a tap at x = 100 gives offset 1, which
                // moves to position - 1 when not reversed and to position + 1 when reversed; any
                // orientation other than 0 or 1 gives 0, so the page does not move.
                int direction = spineLayout.getOrientation();
                final int offset;

                if (direction == 1)
                    offset = e.getY() < currentRect.height() / 2 ? 1 : -1;
                else
                if (direction == 0)
                    offset = e.getX() < currentRect.width() / 2 ? 1 : -1;
                else
                    offset = 0;

                // A target outside 0..max - 1 returns false and leaves the page where it is.
                int nextPosition = spineLayout.getCurrentPosition() + (spineLayout.isReversed() ? offset : offset * -1);
                if (nextPosition >= 0 && nextPosition < spineLayout.getMaxPosition())
                {
                    spineLayout.setCurrentPosition(nextPosition);
                    spineLayout.setPagePosition(nextPosition, true);
                }
                else
                    return false;
            }
            else
                prepareChange();

            return true;
        }

        /**
         * Every event goes through the gesture detector first. While a selection end is dragged,
         * moves update the selection and up finishes it. Otherwise a down on a handle starts a
         * handle drag, up and cancel end two-finger modes, and a second finger records the pinch
         * baseline.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e)
        {
            int action = e.getActionMasked();
            int x = (int)e.getX();
            int y = (int)e.getY();

            // touchOnSelection is cleared at the start of each gesture and only a down on a handle
            // sets it again.
            if (action == MotionEvent.ACTION_DOWN)
                touchOnSelection = false;

            // The detector is created on first touch and kept for later gestures.
            if (gestureDetector == null)
            {
                gestureDetector = new GestureDetector(getContext(), gestureListener);
                gestureDetector.setOnDoubleTapListener(doubleTapListener);
            }
            gestureDetector.onTouchEvent(e);
            // The up event clears touchSelecting and passes finished = true, which frees the
            // magnifier and opens the menu or a toast.
            if (touchSelecting)
            {
                selectionOverlay.updateTouchPoint(x, y);
                switch (action)
                {
                    case MotionEvent.ACTION_UP:
                        touchSelecting = false;
                        selectionOverlay.updateSelection(x + scrollOffset.x, y + scrollOffset.y, true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        selectionOverlay.updateSelection(x + scrollOffset.x, y + scrollOffset.y, false);
                        break;
                }
            }
            else
                switch (action & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                        spineLayout.setInterceptDisallowed(false);
                        post(new Runnable() {
                            @Override
                            public void run()
                            {
                                spineLayout.updateArrows();
                            }
                        });
                        // Hit areas come from isOnStartHandle and isOnEndHandle, which widen each
                        // handle rect on all sides.
                        boolean startHandle = selectionOverlay.isOnStartHandle(x, y);
                        boolean endHandle = selectionOverlay.isOnEndHandle(x, y);
                        if (startHandle || endHandle)
                        {
                            touchOnSelection = true;
                            int direction;
                            synchronized (meclSupporter)
                            {
                                direction = meclSupporter.getArticleDirection();
                            }
                            // scrollOfs is the same object as scrollOffset, so one axis is set
                            // here and the other is replaced below. With handleSize 20 and
                            // direction 1, the start handle gives (-20, 20) and the end handle
                            // gives (-20, -20).
                            Point scrollOfs = scrollOffset;
                            if (direction == 1)
                            {
                                scrollOfs.set(-handleSize, 0);
                                if (startHandle)
                                    scrollOffset.y = handleSize;
                                else
                                if (endHandle)
                                    scrollOffset.y = -handleSize;
                            }
                            else
                            {
                                scrollOfs.set(0, -handleSize);
                                if (startHandle)
                                    scrollOffset.x = handleSize;
                                else
                                if (endHandle)
                                    scrollOffset.x = -handleSize;
                            }
                            // The magnifier point is kept in this view's coordinates, so the
                            // container's offset is added.
                            selectionOverlay.magnifierPoint.set(x + Math.round(containerLayout.getX()), y + Math.round(containerLayout.getY()));
                            startLongPressSelection(e);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Ending a pinch-zoom gesture requests a pager rebuild, which lays out
                        // every page at the new character size.
                        if (selecting)
                            scheduleHide(0, false);
                        // Arrows are hidden on a real up but left alone on cancel.
                        if (action != MotionEvent.ACTION_CANCEL)
                            post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    spineLayout.hideArrows();
                                }
                            });
                        selecting = scrolling = touchSelecting = false;
                        break;
                    // A second finger sets the pinch baseline: the midpoint, the distance and the
                    // current preferred character size.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pinchCenter.set(getPinchCenterX(e), getPinchCenterY(e));
                        startDistance = getPinchDistance(e);
                        charSize = baseCharSize = settings.getPreferences().getCharSize();
                        break;
                }
            // Returns true for every event, so this page consumes all touches it receives.
            return true;
        }

        /**
         * The drawable is detached before the bitmap is recycled so the view cannot draw a
         * recycled bitmap.
         */
        public void recycleImage()
        {
            setImageDrawable(null);
            if (this.bitmap != null)
            {
                this.bitmap.recycle();
                this.bitmap = null;
            }
        }

        /**
         * Replies for ids not registered in gaijiStates are ignored. The page's sheet is rendered
         * again after each registered reply, whether or not the load succeeded, so it is redrawn
         * once per gaiji.
         */
        @Override
        public void onLoaded(String gaijiId, int charNo, int result)
        {
            if (gaijiStates != null)
                if (gaijiStates.get(gaijiId) != null)
                {
                    if (result == 0)
                        gaijiStates.put(gaijiId, true);
                    loadSheetImage(position);
                }
        }
    }

    /**
     * Invalidates the shown page and its adjacent pages so their onDraw recomputes cached
     * highlights or selection. With a radius of 0 only the shown page is redrawn.
     */
    private void prefetchSheets(int pageRadius)
    {
        if (spineLayout != null)
        {
            int sheetNo = spineLayout.toRawPosition(spineLayout.getCurrentItem()) + 1;
            invalidateSheet(sheetNo);
            for (int i = 1; i <= pageRadius; i++)
            {
                invalidateSheet(sheetNo - 1);
                invalidateSheet(sheetNo + 1);
            }
        }
    }

    /**
     * postInvalidate can be called from any thread; a missing adapter or page is ignored.
     */
    private void invalidateSheet(int sheetNo)
    {
        if (pagerAdapter != null)
        {
            View page = pagerAdapter.getPage(sheetNo);
            if (page != null)
                page.postInvalidate();
        }
    }

    /**
     * The runnable that scheduleHide posts and removes, which keeps the debounce working on a
     * single shared instance.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run()
        {
            setupPager();
        }
    };

    /**
     * Receives speech progress: a text position to follow, a highlight range, and playback states
     * that are forwarded as fixed codes to the window listener.
     */
    private final SpeechCallback speechCallback = new SpeechCallback() {
        @Override
        public void onErrorCode(final int textNo)
        {
            if (windowListener != null)
            {
                ArrayList<String> links = settings.getReader().findByteItems(titleText, textNo, textNo);
                windowListener.onLinkRequested(titleText, links);
            }
            // The pager is moved only while it is idle and the shown page is not pinch-zooming, so
            // speech does not fight a user gesture.
            if (pagerScrollState == 0 && spineLayout != null)
            {
                final int sheetNo = spineLayout.toRawPosition(spineLayout.getCurrentItem()) + 1;
                final SheetPageView child = pagerAdapter.getPage(sheetNo);
                if (child != null && ! child.isSelecting())
                    synchronized (meclSupporter)
                    {
                        // Sheet numbers are 1-based: text on sheet 4 gives pendingSheetIndex 3.
                        // When that equals the spine's current position, following turns back on
                        // after a user drag.
                        int pageNo = meclSupporter.getSheetNoFromTextPosition(textNo);
                        if (pageNo >= 0)
                        {
                            pendingSheetIndex = pageNo - 1;
                            if (spineLayout.getCurrentPosition() == pendingSheetIndex)
                                followPage = true;
                            if (followPage)
                            {
                                spineLayout.setCurrentPosition(pendingSheetIndex);
                                spineLayout.setPagePosition(pendingSheetIndex, true);
                                topTextNo = textNo;
                            }
                        }
                    }
            }
        }

        // Only acts in animateResize mode and when the range changes; a repeated range causes no
        // redraw.
        @Override
        public void onProsodyChanged(int start, int end)
        {
            if (animateResize && (highlightStart != start || highlightEnd != end))
            {
                highlightStart = start;
                highlightEnd = end;
                refreshHighlights();
            }
        }

        // The listener gets a different code and follow-up depending on animateResize; in
        // animateResize mode the highlights are cleared as well.
        @Override
        public void onUnavailable()
        {
            if (windowListener != null)
            {
                if (animateResize)
                {
                    windowListener.onPositionSelected(2);
                    resetHighlights();
                }
                else
                {
                    windowListener.onPositionSelected(1);
                    windowListener.onShown();
                    windowListener.onTap();
                }
            }
        }

        @Override
        public void onReady()
        {
            if (windowListener != null)
                windowListener.onPositionSelected(2);
        }

        @Override
        public void onDone()
        {
            if (windowListener != null)
                windowListener.onPositionSelected(4);
        }
    };

    /**
     * The overlay is drawn after the children, so handles and the magnifier appear above every
     * page.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (selectionOverlay != null)
            selectionOverlay.drawOverlay(canvas);
    }

    /**
     * Keeps the scroll bar and spine in step with the pager and reacts to drag, settle and idle
     * states; currentPage is the last position seen by onPageScrolled.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        private int currentPage;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            currentPage = position;
            float scrolled = position + positionOffset;
            // Reversed mode mirrors the fractional position: with 5 sheets, scrolled 1.5 becomes 5
            // - 1.5 - 1 = 2.5.
            float updatedPosition = spineLayout.isReversed() ? spineLayout.getMaxPosition() - scrolled - 1 : scrolled;
            updateScrollBarPosition(updatedPosition);
        }

        // Both dragging and settling clear the selection; only dragging stops speech from moving
        // the pager.
        @Override
        public void onPageScrollStateChanged(int state)
        {
            pagerScrollState = state;

            switch (state)
            {
                case 1: // dragging
                    spineLayout.updateArrows();
                    prepareChange();
                    followPage = false;
                    break;
                case 2: // settling
                    spineLayout.hideArrows();
                    prepareChange();
                    break;
                case 0: // idle
                    spineLayout.hideArrows();
                    // On idle the settled page reports its links, becomes the spine's current
                    // position and moves topTextNo to the middle of its text range. For example,
                    // top 100 and last 180 give 140, so a later relayout stays near that page.
                    final int sheetNo = spineLayout.toRawPosition(currentPage) + 1;
                    SheetPageView child = pagerAdapter.getPage(sheetNo);
                    if (child != null)
                    {
                        ArrayList<String> links = settings.getReader().findByteItems(titleText, child.topTextNo, child.lastTextNo);
                        windowListener.onLinkRequested(titleText, links);
                    }
                    // Same mirroring as onPageScrolled, so the spine position is a sheet index
                    // rather than a pager position.
                    int current = spineLayout.isReversed() ? spineLayout.getMaxPosition() - currentPage - 1 : currentPage;
                    if (current >= 0 && current < spineLayout.getMaxPosition())
                        spineLayout.setCurrentPosition(current);
                    if (spineLayout != null)
                    {
                        child = pagerAdapter.getPage(sheetNo);
                        if (child != null)
                            topTextNo = child.topTextNo + (child.lastTextNo - child.topTextNo) / 2;
                    }
                    updateScrollBar();
                    break;
            }
        }

        @Override
        public void onPageSelected(int position)
        {

        }
    };

    /**
     * Despite its name it opens no menu: when speech is available it turns following back on,
     * clears the selection and starts speech over the reader's range for the current title.
     */
    public void showSheetMenu()
    {
        if (SpeechManager.isAvailable())
        {
            followPage = true;
            prepareChange();
            int topTextNo = settings.getReader().getByteOrIdValue(titleText, subtitleText);
            int lastTextNo = settings.getReader().getByteValue(titleText, null);
            SpeechManager.play(getContext(), topTextNo, lastTextNo);
        }
    }

    /**
     * A configuration change ends any handle drag and clears the selection before the base class
     * reacts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        touchSelecting = false;
        prepareChange();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * When the window is hidden, any handle drag ends and the selection and its menu are cleared.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility)
        {
            case VISIBLE:
                break;
            case INVISIBLE:
            case GONE:
                touchSelecting = false;
                prepareChange();
                break;
        }
    }

    /**
     * Every relayout goes through the forced path, which hides the pager and shows the loading
     * indicator until setupPager runs.
     */
    @Override
    protected void scheduleRelayout(long delay)
    {
        scheduleHide(delay, true);
    }

    /**
     * Finds the source for the title, records the starting text position and starts loading. In
     * the non-single-page case without animateResize, only the source content is loaded and no
     * settings are requested. With no source, the current rect is applied as it is.
     */
    @Override
    public void setupWindow(MediaModes mediaModes, int mediaType, Rect currentRect, Rect targetRect, boolean animate, int position, FloatWindowListener actionListener)
    {
        super.setupWindow(mediaModes, mediaType, currentRect, targetRect, animate, position, actionListener);

        containerLayout.setBackgroundColor(settings.getPreferences().getCompositionColor());
        source = settings.getReader().findFirstItem(titleText);
        if (source != null)
        {
            topTextNo = settings.getReader().getByteOrIdValue(titleText, subtitleText);
            String id = source.getId();
            // key keeps the folder part of the source id and later prefixes gaiji image ids;
            // without a separator it is left unchanged.
            int folderEnd = id.lastIndexOf(File.separator);
            boolean loadRequired = true;

            if (folderEnd != -1)
                key = id.substring(0, folderEnd);

            // Speech is enabled and routed to this window only for multi-page content.
            if (! isSinglePage())
            {
                SpeechManager.setDisabled(false);
                SpeechManager.setListener(speechCallback);
                loadRequired = animateResize;
                if (! loadRequired)
                    settings.loadContent(id, 30000, settingsCallback);
            }
            if (loadRequired)
            {
                showLoading(containerLayout);

                // Each of the six settings is either requested or, when its id is empty, counted
                // at once; if all six are empty, reloadSettings runs immediately below.
                meclTables = source.getMeclTables();

                if (! TextUtils.isEmpty(meclTables.getViewerSetting()))
                    settings.loadContent(meclTables.getViewerSetting(), 30000, settingsCallback);
                else
                    settingsLoaded++;

                if (! TextUtils.isEmpty(meclTables.getFormSetting()))
                    settings.loadContent(meclTables.getFormSetting(), 30000, settingsCallback);
                else
                    settingsLoaded++;

                if (! TextUtils.isEmpty(meclTables.getCompSetting()))
                    settings.loadContent(meclTables.getCompSetting(), 30000, settingsCallback);
                else
                    settingsLoaded++;

                if (! TextUtils.isEmpty(meclTables.getParagStyle()))
                    settings.loadContent(meclTables.getParagStyle(), 30000, settingsCallback);
                else
                    settingsLoaded++;

                if (! TextUtils.isEmpty(meclTables.getCharStyle()))
                    settings.loadContent(meclTables.getCharStyle(), 30000, settingsCallback);
                else
                    settingsLoaded++;

                if (! TextUtils.isEmpty(meclTables.getFont()))
                    settings.loadContent(meclTables.getFont(), 30000, settingsCallback);
                else
                    settingsLoaded++;
                if (settingsLoaded == settingsTotal)
                    reloadSettings();
            }
        }
        else
            applyRect(this.currentRect, false);
    }

    /**
     * Holds at most one selection, on the page selectedPage. Its rects are in page coordinates;
     * handles and the magnifier are drawn in this view's coordinates by adding the container's
     * position.
     */
    private class SelectionOverlay
    {
        private int direction = 1;
        private int selectedPage = -1;
        /**
         * selectedText and textRange are output arrays filled by getSelectedArea: the selected
         * string, and the start and end text positions, in either order.
         */
        private String[] selectedText = new String[1];
        private int[] textRange = new int[2];
        private Rect[] selectionRects = null;
        private Rect startHandleRect = new Rect();
        private Rect endHandleRect = new Rect();
        private Point startPoint = new Point();
        private Point endPoint = new Point();
        private Point magnifierPoint = new Point();
        private Bitmap magnifierBitmap = null;
        private Bitmap magnifierFrame = null;
        /**
         * Alpha value of each pixel of the mask drawable, in the same row-major layout as the
         * magnifier bitmap.
         */
        private int[] alphaMask = null;
        private final int magnifierWidth;
        private final int magnifierHeight;
        private final int magnifierGap;
        private Paint selectionPaint = new Paint();
        private Paint handlePaint = new Paint();
        private Toast toast = null;

        /**
         * Makes this window's own background transparent and reads the magnifier size and gap and
         * the colours used for selection rects and handles.
         */
        public SelectionOverlay(Context context)
        {
            FloatSheetView.this.setBackgroundColor(Color.TRANSPARENT);
            magnifierWidth = FloatSheetView.this.getResources().getDimensionPixelSize(R.dimen.mrvle_ep_a6);
            magnifierHeight = FloatSheetView.this.getResources().getDimensionPixelSize(R.dimen.mrvle_ep_a4);
            magnifierGap = FloatSheetView.this.getResources().getDimensionPixelSize(R.dimen.mrvle_ep_a5);

            selectionPaint.setColor(ContextCompat.getColor(context, R.color.mrvle_vloupe_select_trans));

            handlePaint.reset();
            handlePaint.setAntiAlias(true);
            handlePaint.setColor(ContextCompat.getColor(context, R.color.mrvle_eb_03));
            handlePaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Creates the magnifier bitmap, frame and mask lazily. The bitmap is created again after
         * recycleMagnifier; the frame and mask are decoded once. The mask must decode to at least
         * magnifierWidth x magnifierHeight, or getPixels throws.
         */
        private void prepareBitmaps(int w, int h)
        {
            if (magnifierBitmap == null)
                magnifierBitmap = Bitmap.createBitmap(magnifierWidth, magnifierHeight, Bitmap.Config.ARGB_8888);

            if (magnifierFrame == null)
                magnifierFrame = BitmapFactory.decodeResource(FloatSheetView.this.getContext().getResources(), R.drawable.mrvle_vloupe_02);

            // Only the alpha channel is kept, and the decoded mask bitmap is recycled straight
            // away.
            if (alphaMask == null)
            {
                Bitmap bitmap = BitmapFactory.decodeResource(FloatSheetView.this.getContext().getResources(), R.drawable.mrvle_vloupe_mask);
                alphaMask = new int[magnifierWidth * magnifierHeight];
                bitmap.getPixels(alphaMask, 0, magnifierWidth, 0, 0, magnifierWidth, magnifierHeight);
                for (int i = 0; i < alphaMask.length; i++)
                    alphaMask[i] = Color.alpha(alphaMask[i]);
                bitmap.recycle();
            }
        }

        /**
         * Scales one handle rect, shifts it by (dx, dy), and fills a closed path made of an arc
         * and lines back to its start corner; the flags choose which rect and which arc is traced.
         */
        private void drawHandle(Canvas canvas, int dx, int dy, float scale, boolean start, boolean shadow)
        {
            clipPath.reset();
            if (start)
            {
                if (shadow)
                {
                    tmpRectF.set(startHandleRect.left * scale, startHandleRect.top * scale, startHandleRect.right * scale, startHandleRect.bottom * scale);
                    tmpRectF.offset(dx, dy);
                    clipPath.moveTo(tmpRectF.left, tmpRectF.bottom);
                    clipPath.addArc(tmpRectF, 90, -270);
                    clipPath.lineTo(tmpRectF.left, tmpRectF.bottom);
                    canvas.drawPath(clipPath, handlePaint);
                }
                else
                {
                    tmpRectF.set(endHandleRect.left * scale, endHandleRect.top * scale, endHandleRect.right * scale, endHandleRect.bottom * scale);
                    tmpRectF.offset(dx, dy);
                    clipPath.moveTo(tmpRectF.left, tmpRectF.top);
                    clipPath.addArc(tmpRectF, 270, 270);
                    clipPath.lineTo(tmpRectF.left, tmpRectF.top);
                    canvas.drawPath(clipPath, handlePaint);
                }
            }
            else
            if (shadow)
            {
                tmpRectF.set(startHandleRect.left * scale, startHandleRect.top * scale, startHandleRect.right * scale, startHandleRect.bottom * scale);
                tmpRectF.offset(dx, dy);
                clipPath.moveTo(tmpRectF.right, tmpRectF.top);
                clipPath.addArc(tmpRectF, 270, -270);
                clipPath.lineTo(tmpRectF.right, tmpRectF.top);
                canvas.drawPath(clipPath, handlePaint);
            }
            else
            {
                tmpRectF.set(endHandleRect.left * scale, endHandleRect.top * scale, endHandleRect.right * scale, endHandleRect.bottom * scale);
                tmpRectF.offset(dx, dy);
                clipPath.moveTo(tmpRectF.left, tmpRectF.top);
                clipPath.addArc(tmpRectF, 270, 270);
                clipPath.lineTo(tmpRectF.left, tmpRectF.top);
                canvas.drawPath(clipPath, handlePaint);
            }
        }

        /**
         * Nothing is drawn without a selection. The article direction chooses the arc shapes, and
         * the flags choose which handles appear.
         */
        private void drawHandles(Canvas canvas, int dx, int dy, float scale)
        {
            if (! hasSelection())
                return;
            else
            {
                boolean startSelection = true;
                boolean endSelection = true;

                // During a long-press drag (offset 0, 0) no handle is shown. During a handle drag
                // only one handle is shown, chosen by the order of the two text-range ends.
                if (touchSelecting)
                {
                    if (scrollOffset.equals(0, 0))
                    {
                        startSelection = false;
                        endSelection = false;
                    }
                    else
                    {
                        startSelection = textRange[0] < textRange[1];
                        endSelection = textRange[0] >= textRange[1];
                    }
                }

                if (direction == 1)
                {
                    if (startSelection)
                        drawHandle(canvas, dx, dy, scale, true, true);
                    if (endSelection)
                        drawHandle(canvas, dx, dy, scale, true, false);
                }
                else
                {
                    if (startSelection)
                        drawHandle(canvas, dx, dy, scale, false, true);
                    if (endSelection)
                        drawHandle(canvas, dx, dy, scale, false, false);
                }
            }
        }

        /**
         * A null bitmap makes drawMagnifier draw nothing, and prepareBitmaps creates a new one for
         * the next selection.
         */
        private void recycleMagnifier()
        {
            if (magnifierBitmap != null)
            {
                magnifierBitmap.recycle();
                magnifierBitmap = null;
            }
            postInvalidate();
        }

        /**
         * Places the magnifier centered above the touch point, moves it below the point when it
         * would leave the top, and clamps it horizontally. Example: width 500, bitmap 200 and x
         * 450 give left 350, which is at least 300, so it becomes 299.
         */
        private void drawMagnifier(Canvas canvas)
        {
            if (magnifierBitmap != null)
            {
                int w = magnifierBitmap.getWidth();
                int h = magnifierBitmap.getHeight();
                int canvasWidth = getWidth();
                int vLeft = magnifierPoint.x - w / 2;
                int vTop = magnifierPoint.y - h - magnifierGap;
                if (vTop < 0)
                    vTop = magnifierPoint.y + magnifierGap;
                if (vLeft < 0)
                    vLeft = 0;
                else
                if (vLeft >= canvasWidth - w)
                    vLeft = canvasWidth - w - 1;
                canvas.drawBitmap(magnifierBitmap, vLeft, vTop, null);
            }
        }

        /**
         * Each rect is scaled first and then offset, so the same method serves the page at scale 1
         * and the magnifier at 1.5.
         */
        private void drawSelectionRects(Canvas canvas, int dx, int dy, float scale)
        {
            if (hasSelection())
            {
                for (Rect rect : selectionRects)
                {
                    tmpRect.set(rect);
                    tmpRect.set(Math.round(tmpRect.left * scale) + dx, Math.round(tmpRect.top * scale) + dy, Math.round(tmpRect.right * scale) + dx, Math.round(tmpRect.bottom * scale) + dy);
                    canvas.drawRect(tmpRect, selectionPaint);
                }
            }
        }

        /**
         * Draws the area around the touch point at 1.5x into the magnifier bitmap: background,
         * selection rects, sheet and handles, then masks the outline and draws the frame. This
         * requires prepareBitmaps to have run since the last recycleMagnifier.
         */
        private void renderMagnifier(int touchX, int touchY)
        {
            int width = Math.round(containerLayout.getWidth());
            int height = Math.round(containerLayout.getHeight());
            Canvas canvas2 = new Canvas(magnifierBitmap);

            ViewerPreferences prefs = ReaderController.getInstance().getPreferences();
            canvas2.drawColor(prefs.isColorTypeCustom()? prefs.getCompositionBackColor()
                    : prefs.isColorTypeBlack()? Color.BLACK: Color.WHITE);

            drawParams.width = magnifierWidth;
            drawParams.height = magnifierHeight;
            // The offset puts the scaled touch point at the bitmap center. Touch (100, 80) with a
            // 200x120 bitmap gives offsets (-50, -60). Touch (20, 20) gives 70 for x, which the
            // clamp below turns into 0.
            drawParams.offsetX = Math.round(- touchX * 1.5f) + magnifierWidth / 2;
            drawParams.offsetY = Math.round(- touchY * 1.5f) + magnifierHeight / 2;
            drawParams.scalingFactor = 1.5f;

            // Offsets are clamped so the magnified region stays within the container scaled by
            // 1.5.
            if (drawParams.offsetX > 0)
                drawParams.offsetX = 0;
            else
            if (drawParams.offsetX < - width * 1.5f + magnifierWidth)
                drawParams.offsetX = Math.round(- width * 1.5f) + magnifierWidth;
            if (drawParams.offsetY > 0)
                drawParams.offsetY = 0;
            else
            if (drawParams.offsetY < - height * 1.5f + magnifierHeight)
                drawParams.offsetY = Math.round(- height * 1.5f) + magnifierHeight;

            drawSelectionRects(canvas2, drawParams.offsetX, drawParams.offsetY, drawParams.scalingFactor);
            synchronized (meclSupporter)
            {
                int sheetNo = spineLayout.toRawPosition(spineLayout.getCurrentItem()) + 1;
                if (currentSheetInfo == null || currentSheetInfo.getSheetNo() != sheetNo)
                    currentSheetInfo = meclSupporter.getSheetInfoByIndex(sheetNo);
                meclSupporter.drawSheet(canvas2, currentSheetInfo, viewWidth, viewHeight, drawParams);
            }

            drawHandles(canvas2, drawParams.offsetX, drawParams.offsetY, drawParams.scalingFactor);
            // Pixels where the mask alpha is below 128 become transparent, which cuts the bitmap
            // to the mask's shape before the frame is drawn on top.
            int[] pixels = new int[magnifierWidth * magnifierHeight];
            magnifierBitmap.getPixels(pixels, 0, magnifierWidth, 0, 0, magnifierWidth, magnifierHeight);
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = alphaMask[i] < 128 ? Color.TRANSPARENT: pixels[i];
            magnifierBitmap.setPixels(pixels, 0, magnifierWidth, 0, 0, magnifierWidth, magnifierHeight);
            canvas2.drawBitmap(magnifierFrame, 0, 0, null);
            postInvalidate();
        }

        /**
         * Starts from an inverted rect (right and bottom at 0) so the first min and max take the
         * selection's values, extends it vertically to both handles, and moves it to this view's
         * coordinates. With no selection the inverted rect is returned as it is.
         */
        private Rect getSelectionBounds()
        {
            // getWidth and getHeight are this window's size, so rects beyond it still widen the
            // bounds.
            Rect area = new Rect(getWidth(), getHeight(), 0, 0);
            if (selectionRects != null && selectionRects.length != 0)
            {
                for (Rect rect : selectionRects)
                {
                    area.left = Math.min(area.left, rect.left);
                    area.top = Math.min(area.top, rect.top);
                    area.right = Math.max(area.right, rect.right);
                    area.bottom = Math.max(area.bottom, rect.bottom);
                }
                area.top = Math.min(area.top, startHandleRect.top);
                area.bottom = Math.max(area.bottom, startHandleRect.bottom);
                area.top = Math.min(area.top, endHandleRect.top);
                area.bottom = Math.max(area.bottom, endHandleRect.bottom);
                area.offset((int)containerLayout.getX(), (int)containerLayout.getY());
            }
            return area;
        }

        /**
         * Moves the selection end, recomputes the selected rects, text and range on the shown
         * sheet, places the handles, and refreshes the magnifier. On finish it frees the
         * magnifier, opens the menu for 1..100 characters and shows a toast if needed.
         */
        private void updateSelection(int touchX, int touchY, boolean finished)
        {
            endPoint.set(touchX, touchY);
            synchronized (meclSupporter)
            {
                selectedPage = spineLayout.toRawPosition(spineLayout.getCurrentItem()) + 1;
                meclSupporter.getSheetInfoByIndex(selectedPage);
                selectionRects = meclSupporter.getSelectedArea(selectedPage, startPoint.x, startPoint.y, endPoint.x, endPoint.y, selectedText, textRange);
                // Handles sit at the outer corners of the first and last rects. Direction 1 with
                // first rect (10, 40, 30, 60) and handleSize 20 puts the start handle at (30, 20,
                // 50, 40).
                if (selectionRects != null && selectionRects.length > 0)
                {
                    Rect first = selectionRects[0];
                    Rect last = selectionRects[selectionRects.length - 1];
                    if (direction == 1)
                    {
                        startHandleRect.set(first.right, first.top - handleSize, first.right + handleSize, first.top);
                        endHandleRect.set(last.right, last.bottom, last.right + handleSize, last.bottom + handleSize);
                    }
                    else
                    {
                        startHandleRect.set(first.left - handleSize, first.bottom, first.left, first.bottom + handleSize);
                        endHandleRect.set(last.right, last.bottom, last.right + handleSize, last.bottom + handleSize);
                    }
                }
                else
                {
                    // With no rects, both handles are placed at Integer.MAX_VALUE, so any draw of
                    // them lands outside the canvas.
                    startHandleRect.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
                    endHandleRect.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
                }
                renderMagnifier(touchX, touchY);
                // The menu opens only for a selection of 1 to 100 characters; showCharCountToast
                // then handles the over-limit and gaiji cases.
                if (finished)
                {
                    recycleMagnifier();

                    final int selectedLength = getSelectedLength();
                    if (selectedLength > 0 && selectedLength <= 100)
                        showSelectionMenu();
                    showCharCountToast();
                }
            }
            postInvalidate();
            prefetchSheets(0);
        }

        /**
         * Gives 0 when there is no selection or its text is empty.
         */
        private int getSelectedLength()
        {
            String selectedText = getSelectedText();
            return ! TextUtils.isEmpty(selectedText)? selectedText.length(): 0;
        }

        /**
         * Cancels the previous toast, then warns either that the selection is longer than 100
         * characters or, when the range covers a gaiji on the shown sheet, with one of two
         * messages chosen by whether the length is 0. At most one toast is shown per call.
         */
        private void showCharCountToast()
        {
            if (toast != null)
                toast.cancel();
            int length = getSelectedLength();
            // Over 100 characters the message lists the limit and the actual length, and the gaiji
            // check is skipped.
            if (100 < length)
            {
                String content = getContext().getString(R.string.mrvle_snackBar_b1, getContext().getString(R.string.mrvle_snackBar_d1), 100, length);
                toast = Toast.makeText(getContext(), content, Toast.LENGTH_LONG);
                toast.show();
            }
            else
                synchronized (meclSupporter)
                {
                    int sheetNo = spineLayout.toRawPosition(spineLayout.getCurrentItem()) + 1;
                    SheetInfo sheet = meclSupporter.getSheetInfoByIndex(sheetNo);
                    if (sheet != null)
                    {
                        // The range ends are ordered first, because textRange can run backwards
                        // when the selection is dragged upward.
                        int start = Math.min(textRange[0], textRange[1]);
                        int end = Math.max(textRange[0], textRange[1]);
                        for (int i = 0, imax = sheet.getGaijiCount(); i < imax; i++)
                            {
                                int gaijiNo = sheet.getGaijiInfo(i).getTextNo();
                                if (start <= gaijiNo && gaijiNo <= end)
                                {
                                    toast = length == 0? Toast.makeText(getContext(), R.string.mrvle_snackBar_c1, Toast.LENGTH_LONG): Toast.makeText(getContext(), R.string.mrvle_snackBar_z1, Toast.LENGTH_LONG);
                                    toast.show();
                                    break;
                                }
                            }
                    }
                }
        }

        /**
         * Builds the selection menu. Copy and share are always added; search needs a search URL
         * template and lookup needs an app version. Each item checks the text again, reports the
         * over-100 message through onTextChanged, or acts and clears the selection.
         */
        private void showSelectionMenu()
        {
            NewsstandData.Advertisement copyItem = new NewsstandData.Advertisement();
            copyItem.title = getContext().getString(R.string.mrvle_pmenu_b);
            copyItem.listener = new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    String selectedText = getSelectedText();
                    if (! TextUtils.isEmpty(selectedText))
                    {
                        String message = null;
                        if (selectedText.length() > 100)
                        {
                            message = getContext().getString(R.string.mrvle_pmenu_b);
                            message = getContext().getString(R.string.mrvle_snackBar_b1, message, 100, selectedText.length());
                            windowListener.onTextChanged(message);
                        }
                        else
                        {
                            ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData.Item content = new ClipData.Item(selectedText);
                            ClipData data = new ClipData("data", new String[] {"text/plain"}, content);
                            clipboard.setPrimaryClip(data);
                            message = selectedText;
                            // Long texts are shortened for the toast: a 20-character
                            // "abcdefghijklmnopqrst" shows as "abcde...pqrst"; texts of up to 11
                            // characters are shown whole.
                            if (message.length() > 11)
                                message = message.substring(0, 5) + "..." + message.substring(message.length() - 5, message.length());
                            Toast.makeText(getContext(), getContext().getString(R.string.mrvle_snackBar_a1, message), Toast.LENGTH_SHORT).show();
                            clearSelection();
                        }
                    }
                }
            };
            NewsstandData.Advertisement shareItem = new NewsstandData.Advertisement();
            shareItem.title = getContext().getString(R.string.mrvle_pmenu_i);
            shareItem.listener = new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    String selectedText = getSelectedText();
                    if (! TextUtils.isEmpty(selectedText))
                        if (selectedText.length() > 100)
                        {
                            String message = getContext().getString(R.string.mrvle_pmenu_i);
                            message = getContext().getString(R.string.mrvle_snackBar_b1, message, 100, selectedText.length());
                            windowListener.onTextChanged(message);
                        }
                        else
                        {
                            windowListener.onItemSelected(1, selectedText);
                            clearSelection();
                        }
                }
            };
            NewsstandData.Advertisement searchItem = new NewsstandData.Advertisement();
            searchItem.title = getContext().getString(R.string.mrvle_pmenu_j);
            searchItem.listener = new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    String selectedText = getSelectedText();
                    if (! TextUtils.isEmpty(selectedText))
                        if (selectedText.length() > 100)
                        {
                            String message = getContext().getString(R.string.mrvle_pmenu_j);
                            message = getContext().getString(R.string.mrvle_snackBar_b1, message, 100, selectedText.length());
                            windowListener.onTextChanged(message);
                        }
                        else
                        {
                            windowListener.onItemSelected(3, selectedText);
                            clearSelection();
                        }
                }
            };
            NewsstandData.Advertisement lookupItem = new NewsstandData.Advertisement();
            lookupItem.title = getContext().getString(R.string.mrvle_pmenu_d);
            lookupItem.listener = new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    String selectedText = getSelectedText();
                    if (! TextUtils.isEmpty(selectedText))
                        if (selectedText.length() > 100)
                        {
                            String message = getContext().getString(R.string.mrvle_pmenu_d);
                            message = getContext().getString(R.string.mrvle_snackBar_b1, message, 100, selectedText.length());
                            windowListener.onTextChanged(message);
                        }
                        else
                        {
                            windowListener.onItemSelected(2, selectedText);
                            clearSelection();
                        }
                }
            };

            // An old menu is dismissed only if it is still showing, and is replaced in either
            // case.
            if (contextMenu != null && contextMenu.isShowing())
            {
                contextMenu.dismiss();
                contextMenu = null;
            }
            contextMenu = new NewsstandData(getContext(), containerLayout, getSelectionBounds());
            contextMenu.addItem(copyItem);
            contextMenu.addItem(shareItem);
            if (! TextUtils.isEmpty(settings.getSearchUrlTemplate()))
                contextMenu.addItem(searchItem);
            if (! TextUtils.isEmpty(settings.getAppVersion()))
                contextMenu.addItem(lookupItem);
            contextMenu.show();
        }

        public void setDirection(int direction)
        {
            this.direction = direction;
        }

        /**
         * Handles are drawn at scale 1, offset by the container's position, then the magnifier
         * goes on top.
         */
        public void drawOverlay(Canvas canvas)
        {
            drawHandles(canvas, Math.round(containerLayout.getX()), Math.round(containerLayout.getY()), 1);
            drawMagnifier(canvas);
        }

        /**
         * Page positions and selectedPage are both 1-based sheet numbers, so only the selected
         * page draws its rects.
         */
        public void drawSheetSelection(Canvas canvas, int page)
        {
            if (page == selectedPage)
                drawSelectionRects(canvas, 0, 0, 1);
        }

        protected boolean hasSelection()
        {
            return selectionRects != null && selectionRects.length != 0;
        }

        /**
         * The hit area grows by the larger side of the handle on every side, so a 20x20 handle
         * answers to a 60x60 square.
         */
        protected boolean isOnStartHandle(float x, float y)
        {
            if (hasSelection())
            {
                int marginX = Math.max(startHandleRect.width(), startHandleRect.height());
                if (x >= startHandleRect.left - marginX && x <= startHandleRect.right + marginX && y >= startHandleRect.top - marginX && y <= startHandleRect.bottom + marginX)
                    return true;
            }
            return false;
        }

        protected boolean isOnEndHandle(float x, float y)
        {
            if (hasSelection())
            {
                int marginX = Math.max(endHandleRect.width(), endHandleRect.height());
                int marginY = Math.max(endHandleRect.width(), endHandleRect.height());
                if (x >= endHandleRect.left - marginX && x <= endHandleRect.right + marginX && y >= endHandleRect.top - marginY && y <= endHandleRect.bottom + marginY)
                    return true;
            }
            return false;
        }

        /**
         * With no selection, it starts an empty one at the point. During a handle drag the end
         * nearer the touch becomes the moving end; either way the magnifier bitmaps are prepared
         * before the first update.
         */
        protected void moveSelectionTo(int x, int y)
        {
            if (selectionRects != null)
            {
                float d1 = (float)(Math.pow(x - startPoint.x, 2) + Math.pow(y - startPoint.y, 2));
                float d2 = (float)(Math.pow(x - endPoint.x, 2) + Math.pow(y - endPoint.y, 2));
                // keep the farther point as the anchor
                if (d1 < d2)
                    startPoint.set(endPoint.x, endPoint.y);
            }
            else
            {
                startPoint.set(x, y);
                endPoint.set(x, y);
            }
            prepareBitmaps(x, y);
            updateSelection(x, y, false);
        }

        /**
         * Converts a touch in page coordinates to this view's coordinates for the magnifier by
         * adding the container's position.
         */
        protected void updateTouchPoint(int x, int y)
        {
            int scrollX = Math.round(containerLayout.getX());
            int scrollY = Math.round(containerLayout.getY());
            magnifierPoint.set(x + scrollX, y + scrollY);
        }

        /**
         * Selection state is reset and redrawn only when a selection exists, but any open menu is
         * dismissed regardless.
         */
        protected void clearSelection()
        {
            if (selectionRects != null)
            {
                selectedPage = -1;
                selectionRects = null;
                startPoint.set(0, 0);
                endPoint.set(0, 0);
                postInvalidate();
                prefetchSheets(0);
            }

            if (contextMenu != null)
            {
                contextMenu.dismiss();
                contextMenu = null;
            }
        }

        /**
         * Returns null without a selection, so the callers' isEmpty checks fail.
         */
        private String getSelectedText()
        {
            return selectionRects != null? selectedText[0]: null;
        }
    }
}
