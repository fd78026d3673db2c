/*
 * Single thumbnail cell in the page strip. It loads the content of its page's elements through the
 * reader controller, merges them into one bitmap off the UI thread, and draws the result scaled
 * into the padded cell. scheduleLoading and scheduleRelease post showRunnable or hideRunnable,
 * each cancelling the other, and the loading flag keeps requests and releases from repeating.
 * PageLoadCallback marks elements as they finish; once all are marked, LoadPageTask combines them
 * on a new thread and ApplyBitmapTask installs the result back on the UI thread. Drawing and taps
 * share fitScale and baseScale, so highlight rectangles and tap points use one conversion between
 * page and cell.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

import app.bitmap.BitmapLoader;
import app.document.Document;
import app.util2.DensityUtil;
import app.util2.DisplayUtils;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.ReaderController;
import app.callback.LoadCallback;
import widget.LoadingLayout;

class PageThumbnailView extends LoadingLayout
{
    final PageStripListener listener;

    private final Paint paint = new Paint();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();

    /**
     * pageBounds is the page rectangle from the reader; cellBounds is the 0,0,width,height cell
     * from the strip, used for the fit scale and the placeholder.
     */
    final Rect pageBounds;
    final Rect cellBounds;
    final ReaderController library = ReaderController.getInstance();
    private final int pageIndex;
    final int padX;
    final int padY;
    /**
     * Names of the page's elements, in the order combinePages receives them; pageLoaded holds one
     * completion flag per name.
     */
    final String[] pageNames;
    final boolean[] pageLoaded;

    /* 描画 */
    Bitmap bitmap = null;
    /**
     * fitScale multiplies bitmap size into cell pixels in dispatchDraw; baseScale relates the
     * bitmap to pageBounds. Both stay 1 until a bitmap is applied.
     */
    float baseScale = 1;
    float fitScale = 1;
    private final ArrayList<Document.Page.Layout.MediaObject> pageFiles;
    /* 状態 */
    private boolean loading = false;
    /**
     * Rectangle in page coordinates to mark, or null for no selection.
     */
    private Rect highlight = null;

    private GestureDetector gestureDetector = null;

    public PageThumbnailView(Context context, int pageIndex, Rect page, Rect bounds, int padX, int padY, PageStripListener listener)
    {
        super(context);
        this.pageIndex = pageIndex;
        this.pageBounds = page;
        this.cellBounds = bounds;
        this.padX = padX;
        this.padY = padY;
        this.listener = listener;

        this.library.getStoreId();
        pageFiles = this.library.getReader().getPageElements(pageIndex);
        pageNames = this.library.getReader().toStringArray(pageFiles);
        pageLoaded = new boolean[pageNames.length];

        showLoading(this);

        setBackgroundResource(DrawableIds.thumbnailBackground);
    }

    /**
     * Requests every element; each completion arrives in loadCallback.onLoaded.
     */
    private void loadPages()
    {
        for (String pageFile : pageNames) {
            library.loadContent(pageFile, PageView.THUMBNAIL_BASE_INDEX, loadCallback);
        }
    }

    final LoadCallback loadCallback = new PageThumbnailView.PageLoadCallback(this);

    private final Runnable showRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Guarded so that a repeated post does not request the content twice.
            if (!loading) {
                loading = true;
                loadPages();
            }
        } };

    private final Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Undoes showRunnable: recycles the bitmap, returns to the loading state and stops
            // receiving completions. Because loading goes false, a later scheduleLoading requests
            // everything again.
            if (loading) {
                loading = false;
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                    postInvalidate();
                }
                showLoading(PageThumbnailView.this);

                library.unregisterCallback(loadCallback);
            }
        } };

    static class PageLoadCallback implements LoadCallback
    {
        private final PageThumbnailView view;

        PageLoadCallback(PageThumbnailView view) {
            this.view = view;
        }

        @Override
        public void onLoaded(String pageName, int priority, int errorCode)
        {
            // errorCode == 0 is handled as completion of pageName. Names that belong to no file in
            // this view are ignored.
            if (errorCode == 0) {
                // Marks the first name equal to pageName, then checks that every flag is set; the
                // combine starts only then. Flags stay set after a release, so on a later load the
                // first completion already finds all of them set.
                boolean loaded = true;
                int index = -1;
                for (int k = 0; k < view.pageNames.length; k++) {
                    if (pageName.equals(view.pageNames[k])) {
                        index = k;
                        break;
                    }
                }
                if (index != -1) {
                    view.pageLoaded[index] = true;
                    for (int k = 0; k < view.pageLoaded.length; k++) {
                        if (view.pageLoaded[k])
                            continue;
                        loaded = false;
                        break;
                    }
                    if (loaded) {
                        new Thread(new LoadPageTask(this, pageName)).start();
                    }
                }
            }
            else {
                // On a non-zero code, the code itself is passed to the listener's onPageChanged
                // and the loading indicator is hidden; no bitmap is built.
                view.listener.onPageChanged(errorCode);
                view.hideLoading();
            }
        }

        /**
         * Runs on its own thread: combines the content of all element names at scale 1.0 with the
         * current layout mode and posts the result to the view's UI thread.
         */
        static class LoadPageTask implements Runnable
        {
            final PageLoadCallback callback;
            final String pageName;

            LoadPageTask(PageLoadCallback callback, String pageName) {
                this.callback = callback;
                this.pageName = pageName;
            }

            @Override
            public void run()
            {
                Bitmap bitmap = BitmapLoader.getInstance().combinePages(callback.view.library.getContentDir(), callback.view.pageNames, 1.0F, callback.view.library.getLayoutMode());
                callback.view.post(new ApplyBitmapTask(this, bitmap));
            }

            /**
             * Runs on the UI thread through post, so the bitmap and scales change only on the
             * thread where dispatchDraw reads them.
             */
            static class ApplyBitmapTask implements Runnable {
                final LoadPageTask task;
                final Bitmap bitmap;

                ApplyBitmapTask(LoadPageTask task, Bitmap bitmap) {
                    this.task = task;
                    this.bitmap = bitmap;
                }

                @Override
                public void run()
                {

                    try {
                        PageThumbnailView view = task.callback.view;

                        view.bitmap = this.bitmap;
                        if (view.bitmap != null) {
                            // Each scale takes the smaller of its width and height results, so the
                            // bitmap fits the padded cell on both axes.
                            view.fitScale = Math.min(
                                    DensityUtil.ratio(view.bitmap.getWidth(), view.cellBounds.width() - view.padX * 2),
                                    DensityUtil.ratio(view.bitmap.getHeight(), view.cellBounds.height() - view.padY * 2));
                            view.baseScale = Math.min(DensityUtil.ratio(view.bitmap.getWidth(), view.pageBounds.width()),
                                    DensityUtil.ratio(view.bitmap.getHeight(), view.pageBounds.height()));

                            view.postInvalidate();
                            view.hideLoading();
                            view.refresh();
                        }
                        else {
                            // A null bitmap sends a new content request for the name that
                            // completed last, so the callback path runs again.
                            view.library.loadContent(task.pageName, PageView.THUMBNAIL_BASE_INDEX, task.callback.view.loadCallback);
                        }
                    } catch (OutOfMemoryError e) { }

                }
            }
        }
    }

    /**
     * Draws the selection background, then the bitmap or a white placeholder inset by the padding,
     * then the highlight clipped to that same area.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        if(highlight != null) {
            canvas.drawColor(ContextCompat.getColor(getContext(), ColorIds.ViewerPlusXColorCNPThumbnailSelect));
        }

        if (bitmap != null) {
            paint.reset();
            paint.setFilterBitmap(true);
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The destination is the bitmap size times fitScale, moved in by the padding; e.g. a
            // 200 x 300 bitmap with fitScale 0.3 fills 60 x 90 pixels starting at 8, 8.
            dstRect.set(0, 0, Math.round(srcRect.width() * fitScale), Math.round(srcRect.height() * fitScale));
            dstRect.offset(padX, padY);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }
        else {
            paint.reset();
            paint.setColor(Color.WHITE);
            dstRect.set(cellBounds.left + padX, cellBounds.top + padY,
                    cellBounds.right - padX, cellBounds.bottom - padY);
            canvas.drawRect(dstRect, paint);
        }

        if (highlight != null && highlight.width() > 0 && highlight.height() > 0) {
            canvas.save();
            // The clip must be taken before dstRect is overwritten below, so the highlight stays
            // inside the drawn page.
            canvas.clipRect(dstRect);
            // Converts the page-space highlight with the factor fitScale / baseScale; the tap
            // handler applies the inverse.
            DisplayUtils.scaleRectF(dstRect, highlight, fitScale / baseScale, 0, 0);
            dstRect.offset(padX, padY);

            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(ContextCompat.getColor(getContext(), ColorIds.ViewerPlusXColorCNPThumbnailSelectPage));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(dstRect, paint);
            canvas.restore();
        }
    }

    /**
     * Cancels a pending release and posts the load request after delayMs.
     */
    public void scheduleLoading(long delayMs)
    {
        removeCallbacks(hideRunnable);
        postDelayed(showRunnable, delayMs);
    }

    public void setHighlight(Rect rect)
    {
        highlight = rect;
        postInvalidate();
    }

    /**
     * Always returns true so the whole gesture stays with this view; the detector is built on
     * first use, and only a single tap leads to a callback.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        event.getActionMasked();

        if(gestureDetector == null)
        {
            GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent event) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent event)
                {
                    // Maps the touch point back by baseScale / fitScale; e.g. x 40 with fitScale
                    // 0.3 and baseScale 1 gives round(133.3) = 133.
                    int x = Math.round(event.getX() * baseScale / fitScale);
                    int y = Math.round(event.getY() * baseScale / fitScale);
                    return listener.onPageTap(pageIndex, x, y);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent event) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            };

            gestureDetector = new GestureDetector(getContext(), gestureListener);
        }

        gestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Cancels a pending load request and posts the release after delayMs.
     */
    public void scheduleRelease(long delayMs)
    {
        removeCallbacks(showRunnable);
        postDelayed(hideRunnable, delayMs);
    }

    public void refresh()
    {

    }

    public boolean isLoading()  { return loading; }
}
