/*
 * Horizontal scrolling strip of page thumbnails, sized from each page's bounds, that creates and
 * loads thumbnail views lazily around the visible area. The constructor computes every cell's
 * width and left offset up front and sizes one FrameLayout container to their sum. It then creates
 * only the first and last thumbnails. Scrolling, setPage and scheduleUpdate post updateRunnable,
 * which walks all offsets, creates missing views near the viewport and schedules their loading or
 * release. Taps and notices from thumbnails pass straight to the listener given at construction.
 * The current highlight is kept in selectedIndex and selectedRect so that thumbnails created later
 * can pick it up.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.ReaderController;

public class PageStripView extends HorizontalScrollView implements PageStripListener
{
    private final ReaderController library = ReaderController.getInstance();
    private final int pageCount;

    /**
     * Per-page cell width and left edge in container pixels, filled once in the constructor and
     * indexed by page; layout and visibility tests read these instead of measuring child views.
     */
    private final int[] thumbWidths;
    private final int[] thumbOffsets;
    /**
     * Sparse by page index: entries stay null until createThumbnail runs for that page.
     */
    private final PageThumbnailView[] thumbnails;

    private final PageEventListener pageListener;
    private final FrameLayout container;

    private int currentPage;
    /**
     * Page whose thumbnail carries the highlight, starting at -1 for none; selectedRect is the
     * rectangle handed to that thumbnail.
     */
    private int selectedIndex = -1;
    private Rect selectedRect = null;

    /**
     * Horizontal over-scroll limit in pixels, recomputed in onLayout as a quarter of the strip
     * width and substituted in overScrollBy.
     */
    int overScrollDistance = 0;

    /**
     * True when the strip's left or right edge lies past the container's edge once the container
     * is shifted by the current scroll.
     */
    private boolean isOutOfView()
    {
        return getLeft() < container.getLeft() - getScrollX()
                || getRight() > container.getRight() - getScrollX();
    }

    /**
     * Bounds-checked lookup: returns null for an out-of-range index such as the initial -1, and
     * for a page whose view is not created yet.
     */
    private PageThumbnailView getThumbnail(int page)
    {
        return 0 <= page && page < thumbnails.length? thumbnails[page] : null;
    }

    /**
     * True when the content is wider than the strip and so can scroll.
     */
    private boolean isOverflowing()
    {
        return container.getWidth() > getWidth();
    }

    public PageStripView(Context context, int startPage, PageEventListener pageListener)
    {
        super(context);
        this.pageListener = pageListener;
        this.pageCount = library.getReader().getPageCount();
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);

        thumbnails = new PageThumbnailView[pageCount];
        thumbWidths = new int[pageCount];
        thumbOffsets = new int[pageCount];

        // Each cell keeps its page's aspect ratio within height minus 8, then adds 8 back; e.g.
        // height 100 and a 600 x 800 page give ratio 92 / 800 = 0.115 and width round(69.0) + 8 =
        // 77.
        int height = getResources().getDimensionPixelSize(DimenIds.thumb_height);
        int x = 0;
        int valueTmp;
        int orgX;
        int orgY;
        float ratio;
        // With a non-zero layout mode, offsets are assigned from the last page down, so the last
        // page sits at x = 0 and page 0 at the right end; otherwise page 0 is leftmost. Either way
        // x ends as the total content width.
        if (library.getLayoutMode() != 0) {
            for (int i = pageCount - 1; i >= 0; i--) {
                thumbOffsets[i] = x;
                Rect thumb = library.getReader().getPageBounds(i);

                valueTmp = height;
                // A page with empty bounds falls back to a square cell of the strip height.
                if (thumb.width() > 0 && thumb.height() > 0) {
                    orgX = thumb.width();
                    orgY = thumb.height();

                    ratio = (float)(height - 8) / orgY;
                    valueTmp = Math.round(orgX * ratio) + 8;
                }

                x += valueTmp;
                thumbWidths[i] = valueTmp;
            }

        }
        else {
            for (int i = 0; i < pageCount; i++) {
                thumbOffsets[i] = x;
                Rect thumb = library.getReader().getPageBounds(i);

                valueTmp = height;
                if (thumb.width() > 0 && thumb.height() > 0) {
                    orgX = thumb.width();
                    orgY = thumb.height();

                    ratio = (float)(height - 8) / orgY;
                    valueTmp = Math.round(orgX * ratio) + 8;
                }

                x += valueTmp;
                thumbWidths[i] = valueTmp;
            }
        }

        container = new FrameLayout(context);
        // The container gets the full computed width so each thumbnail can be placed by left
        // margin alone, even before the others exist.
        addView(container, new FrameLayout.LayoutParams(x, FrameLayout.LayoutParams.MATCH_PARENT));

        // Creates the two end thumbnails right away; this indexes pages 0 and pageCount - 1, so
        // the reader is expected to report at least one page.
        createThumbnail(0);
        createThumbnail(pageCount - 1);

        // Only recorded here; the scroll to this page happens in onLayout once the strip has a
        // size.
        currentPage = startPage;

        requestLayout();
    }

    /**
     * Classifies each cell by its distance from the viewport. With a 1000 px strip scrolled to
     * 500, a cell at x = 600 loads at once, one at x = 1600 loads after 200 ms, and one at x =
     * 3000 is released after 200 ms if it is loading.
     */
    private final Runnable updateRunnable = new Runnable()
    {
        public void run()
        {
            // Drops other queued copies so a burst of scroll events collapses into one pass.
            removeCallbacks(updateRunnable);

            // While the content overflows and the edges disagree as tested in isOutOfView, the
            // pass is re-posted instead of run.
            if (isOverflowing() && isOutOfView()) {
                removeCallbacks(updateRunnable);
                postDelayed(updateRunnable, 0);
                return;
            }

            int viewWidth = getWidth();
            int scrollX = getScrollX();
            boolean create;
            long delay;
            for (int i = 0; i < thumbnails.length; i++) {
                int w = thumbWidths[i];
                int x = thumbOffsets[i];
                if ((x + w - scrollX >= 0 && x - scrollX < viewWidth)) {
                    create = true;
                    delay = 0;
                }
                else if ((x + w - scrollX >= -viewWidth && x - scrollX < viewWidth * 2)) {
                    create = true;
                    delay = 200;
                }
                else {
                    create = false;
                    delay = 200;
                }

                PageThumbnailView view = thumbnails[i];
                if (create) {
                    if (view == null)
                        view = createThumbnail(i);

                    // Views already loading keep their state; scheduleLoading also cancels a
                    // pending release.
                    if (!view.isLoading()) {
                        view.scheduleLoading(delay);
                    }
                }
                else if (view != null && view.isLoading()) {
                    view.scheduleRelease(200);
                }
            }
        } };

    /**
     * Places a new view at the page's precomputed offset and width, with padding 8 on both axes,
     * and records it in thumbnails. It re-applies the highlight when this page is the selected
     * one, because setPage may have chosen it before the view existed.
     */
    private PageThumbnailView createThumbnail(int pageIndex)
    {
        Rect rcPage = library.getReader().getPageBounds(pageIndex);
        int w = thumbWidths[pageIndex];
        int h = getResources().getDimensionPixelSize(DimenIds.thumb_height);

        Rect rcVwSrc = new Rect(0, 0, w, h);
        PageThumbnailView view = new PageThumbnailView(getContext(), pageIndex, rcPage, rcVwSrc, 8, 8, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = thumbOffsets[pageIndex];
        container.addView(view, params);

        thumbnails[pageIndex] = view;

        if (pageIndex == selectedIndex && selectedRect != null) {
            view.setHighlight(selectedRect);
        }

        return view;
    }

    @Override
    public boolean onPageTap(int pageIndex, int x, int y)
    {
        return pageListener.onPageTap(pageIndex, x, y);
    }

    @Override
    public void onPageChanged(int selectedPage)
    {
        pageListener.onPageChanged(selectedPage);
    }

    /**
     * Maps index to a strip page through the reader using spreadMode. A valid page that differs
     * from currentPage becomes current, and the strip refreshes (when shown) and scrolls to it.
     * The highlight moves in either case: it is cleared on the old thumbnail and set on the new
     * one, using page bounds in spread mode and element bounds otherwise.
     */
    public void setPage(int index, boolean spreadMode)
    {
        int page = library.getReader().getPageIndex(index, spreadMode);
        if (page >= 0 && page < pageCount && page != currentPage) {
            currentPage = page;

            if (isShown())
                scheduleUpdate();

            scrollToPage(true);
        }

        /*
         * ハイライト表示
         */
        PageThumbnailView view = getThumbnail(selectedIndex);
        if (view != null) {
            view.setHighlight(null);
        }
        // Stored even when the page has no view yet, so createThumbnail can apply it later.
        selectedIndex = page;
        selectedRect = spreadMode? library.getReader().getPageBounds(index) : library.getReader().getElementBounds(index);
        view = getThumbnail(page);
        if (view != null) {
            view.setHighlight(selectedRect);
        }
    }

    public void scrollToPage(boolean animated)
    {
        if (0 <= currentPage && currentPage < pageCount) {
            // Centres the cell in the strip; e.g. offset 770, width 77 and a 1000 px strip give
            // 770 + 38 - 500 = 308. HorizontalScrollView clamps this to its scroll range.
            int x = thumbOffsets[currentPage] + thumbWidths[currentPage] / 2 - getMeasuredWidth() / 2;
            if (animated && isShown())
                smoothScrollTo(x, 0);
            else
                scrollTo(x, 0);
        }
    }

    public void scheduleUpdate()
    {
        postDelayed(updateRunnable, 0);
    }

    public void refreshThumbnail(int page)
    {
        PageThumbnailView view = getThumbnail(page);
        if (view != null)
            view.refresh();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        overScrollDistance = getWidth() / 4;

        /*
         * スクロールできるようになったらコンテナをぴったり合わせる
         */
        int align = !isOverflowing() ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Layout params are rewritten only when gravity actually changes, since setLayoutParams
        // requests another layout pass.
        if (params.gravity != align) {
            params.gravity = align;
            container.setLayoutParams(params);
        }

        // Snaps to the current page without animation whenever the bounds changed.
        if (changed) {
            scrollToPage(false);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // Thumbnail loading is driven only while the strip is shown.
        if(isShown()) {
            scheduleUpdate();
        }
    }

    @Override
    protected boolean overScrollBy(
            int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
            int maxOverScrollY, boolean isTouchEvent)
    {
        // Replaces the caller's horizontal limit with overScrollDistance, letting the strip bounce
        // a quarter of its width past each end.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, overScrollDistance,
                maxOverScrollY, isTouchEvent);
    }
}
