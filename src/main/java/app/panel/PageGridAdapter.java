/*
 * Shows the book's pages as a grid of thumbnails, where each cell is one entry of pageNumbers and
 * holds either one image or a two-image spread. Construction reads the reader, store id and layout
 * mode from ReaderController; setThumbnailLayout must be called before the grid is laid out,
 * because columns feeds getItemCount and toPageNumber. In layout mode 1 each row is mirrored and
 * the count is padded to whole rows, with padding cells hidden. Binding draws thumbnails, the page
 * label and the current-page highlight; attaching to the window sets marks from the page cache;
 * touching an image shows a darkened copy while pressed and release sends the page to the
 * listener.
 */
package app.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.zalvovex.AnalyticsLogger;
import app.bitmap.BookAccessor;
import app.document.Document;
import app.store.CacheHelper;
import app.util2.ColumnCalculator;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

/**
 * 页码显示
 */

class PageGridAdapter extends RecyclerView.Adapter<PageGridAdapter.PageHolder> {

    private final ColumnCalculator.PageListener listener;
    private final BookAccessor pageSource;
    private final ArrayList<Integer> pageNumbers;
    private final int currentPage;
    private final String bookId;
    private final int layoutMode;
    /**
     * Thumbnail size passed to showThumbnail; both stay zero until setThumbnailLayout is called.
     */
    private int thumbWidth, thumbHeight;
    /**
     * In layout mode 1 this is used as a divisor, so it must be set to a non-zero count before the
     * first count or bind.
     */
    private int columns;

    PageGridAdapter(final ArrayList<Integer> pageNumbers, final int currentPageNumber,
                    final ColumnCalculator.PageListener listener) {
        ReaderController rc = ReaderController.getInstance();
        pageSource = rc.getReader();
        bookId = rc.getStoreId();
        layoutMode = rc.getLayoutMode();
        this.pageNumbers = pageNumbers;
        currentPage = currentPageNumber;
        this.listener = listener;
    }

    /**
     * Maps an adapter position to an index in pageNumbers. In mode 1 the order inside each row is
     * reversed: with 3 columns, positions 3, 4, 5 become indices 5, 4, 3 (for position 3: 1*3 + (3
     * - 0 - 1) = 5).
     */
    private int toPageNumber(final int index) {
        int result = index;
        if (layoutMode == 1) {
            // 在此布局模式下，每行内的顺序需要反转
            result = (index / columns) * columns + (columns - index % columns - 1);
        }

        // -1 marks a position past the end of the list, which only the mode 1 padding can produce;
        // callers hide or skip such cells.
        return result < pageCount() ? pageNumbers.get(result) : -1;
    }

    private int pageCount() {
        return this.pageNumbers.size();
    }

    private ArrayList<Document.Page.Layout.MediaObject> getPageItems(final int pageNumber) {
        return pageSource.getPageElements(pageNumber);
    }

    /**
     * 设置页码显示布局
     *
     * @param columns     列数
     * @param thumbWidth  缩略图宽
     * @param thumbHeight 缩略图高
     */
    public void setThumbnailLayout(final int columns, final int thumbWidth, final int thumbHeight) {
        this.columns = columns;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
    }

    @Override
    public void onViewAttachedToWindow(PageHolder holder) {
        // Cache marks are recomputed on every attach rather than once at bind, so they reflect the
        // cache state when the cell comes on screen.
        holder.showPageImages(holder.getAdapterPosition());
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(PageHolder pageHolder, int index) {
        pageHolder.bindPage(index);
    }

    @Override
    public void onViewRecycled(PageHolder holder) {
        holder.clearViews();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        int count = pageCount();
        // Mode 1 pads the last row to a full row so the mirroring lines up: 7 pages in 3 columns
        // gives 7 % 3 = 1, so 2 is added for 9 positions. Positions 6, 7, 8 map to indices 8, 7,
        // 6, so the real page lands on the row's last position and the other two cells get -1.
        if (layoutMode == 1 && count % columns != 0) {
            count += (columns - count % columns);
        }
        return count;
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        final View root = LayoutInflater.from(context).inflate(LayoutIds.thumbnailGridItem, parent, false);
        return new PageHolder(root);
    }

    public class PageHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

        private ImageView firstImage, secondImage, singleImage;
        private ImageView leftImage, rightImage;
        private TextView pageLabel;
        private LinearLayout spreadLayout;
        private ImageView firstMark, secondMark;
        /**
         * Holds the image's original bitmap for the length of one touch gesture so it can be put
         * back when the gesture ends.
         */
        private Bitmap backupBitmap = null;

        public PageHolder(final View view) {
            super(view);
            singleImage = view.findViewById(ViewIds.thumbnailImage);
            singleImage.setOnTouchListener(this);
            firstImage = view.findViewById(ViewIds.firstImage);
            secondImage = view.findViewById(ViewIds.secondImage);
            spreadLayout = view.findViewById(ViewIds.spreadLayout);
            leftImage = view.findViewById(ViewIds.leftImage);
            leftImage.setOnTouchListener(this);
            rightImage = view.findViewById(ViewIds.rightImage);
            rightImage.setOnTouchListener(this);
            firstMark = view.findViewById(ViewIds.firstMark);
            secondMark = view.findViewById(ViewIds.secondMark);
            pageLabel = view.findViewById(ViewIds.pageLabel);
            // A new holder is reset the same way a recycled one is, so every cell starts from the
            // same state.
            clearViews();
            hideImages();
        }

        // 恢复页码显示设置
        void clearViews() {
            // bindPage sets only the selected background and never clears it, so this reset to
            // cellBackground is what removes the highlight from a reused cell.
            itemView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(itemView.getContext(), ColorIds.cellBackground));
            singleImage.setImageDrawable(null);
            singleImage.setVisibility(View.GONE);
            leftImage.setImageDrawable(null);
            rightImage.setImageDrawable(null);
            spreadLayout.setVisibility(View.GONE);
            pageLabel.setText(null);
        }

        // 根据缓存状态显示标记
        public void showPageImages(final int index) {
            // Marks are hidden first so none from an earlier attach remain when one of the early
            // returns below is taken.
            hideImages();
            final int pageNumber = toPageNumber(index);
            if (pageNumber == -1) return;
            final ArrayList<Document.Page.Layout.MediaObject> pageLayout = getPageItems(pageNumber);
            if (pageLayout == null) return;

            ImageView flagImage = null;
            // Only layouts of one or two objects get a mark; any other size returns with
            // everything hidden.
            switch (pageLayout.size()) {
                case 1:
                    final Document.Page.Layout.MediaObject first = pageLayout.get(0);
                    // Checking the cache for a single page; if it is not cached no mark is shown.
                    if (!CacheHelper.hasValidPage(itemView.getContext(),
                            bookId, first.getPageNumber(), false)) return;
                    // Mode 1 flags a single page with secondImage, other modes with firstImage.
                    flagImage = layoutMode == 1 ? secondImage : firstImage;
                    break;
                case 2:
                    // In mode 1 the object order is reversed, matching bindPage, which puts object
                    // 0 on the right: firstMark follows object 1 and secondMark follows object 0.
                    // firstMark is shown on its own; secondMark only if its page is cached.
                    if (layoutMode == 1) {
                        if (CacheHelper.hasValidPage(itemView.getContext(),
                                bookId, pageLayout.get(1).getPageNumber(), false)) {
                            firstMark.setVisibility(View.VISIBLE);
                        }
                        if (!CacheHelper.hasValidPage(itemView.getContext(),
                                bookId, pageLayout.get(0).getPageNumber(), false)) return;
                        flagImage = secondMark;
                    } else {
                        if (CacheHelper.hasValidPage(itemView.getContext(),
                                bookId, pageLayout.get(0).getPageNumber(), false)) {
                            firstMark.setVisibility(View.VISIBLE);
                        }
                        if (!CacheHelper.hasValidPage(itemView.getContext(),
                                bookId, pageLayout.get(1).getPageNumber(), false)) return;
                        flagImage = secondMark;
                    }
                    break;
                default:
                    return;
            }

            // Every path that reaches this line has assigned flagImage, so it is not null here.
            flagImage.setVisibility(View.VISIBLE);
        }

        void hideImages() {
            firstImage.setVisibility(View.GONE);
            secondImage.setVisibility(View.GONE);
            firstMark.setVisibility(View.GONE);
            secondMark.setVisibility(View.GONE);
        }

        // 绑定页码信息
        public void bindPage(final int index) {
            final int pageNumber = toPageNumber(index);
            if (pageNumber == -1) {
                // INVISIBLE rather than GONE keeps the padding cell's space in the grid, so the
                // remaining cells of the row keep their places.
                itemView.setVisibility(View.INVISIBLE);
                return;
            } else {
                itemView.setVisibility(View.VISIBLE);
                // Only the current page gets the selected background; clearViews restores the
                // normal one when the cell is recycled.
                if (pageNumber == currentPage) {
                    itemView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(itemView.getContext(), ColorIds.cellBackgroundSelected));
                }
            }

            final ArrayList<Document.Page.Layout.MediaObject> pageLayout = getPageItems(pageNumber);
            if (pageLayout == null) return;
            // A single object goes to singleImage. Two objects fill the spread, with object 0 on
            // the right in mode 1 and on the left otherwise. Other sizes get no image but still
            // get a label.
            switch (pageLayout.size()) {
                case 1:
                    ColumnCalculator.showThumbnail(
                            pageLayout.get(0).getId(),
                            singleImage, thumbWidth, thumbHeight);
                    break;
                case 2:
                    if (layoutMode == 1) {
                        ColumnCalculator.showThumbnail(
                                pageLayout.get(0).getId(),
                                rightImage, thumbWidth, thumbHeight);
                        ColumnCalculator.showThumbnail(
                                pageLayout.get(1).getId(),
                                leftImage, thumbWidth, thumbHeight);
                    } else {
                        ColumnCalculator.showThumbnail(
                                pageLayout.get(0).getId(),
                                leftImage, thumbWidth, thumbHeight);
                        ColumnCalculator.showThumbnail(
                                pageLayout.get(1).getId(),
                                rightImage, thumbWidth, thumbHeight);
                    }
                    spreadLayout.setVisibility(View.VISIBLE);
                    break;
            }
            pageLabel.setText(ColumnCalculator.buildPageLabel(layoutMode, pageLayout));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final ImageView imageView = (ImageView) v;

            Bitmap result = null;

            try {
                // The original is captured only while backupBitmap is null, that is on the first
                // event of a gesture, so later MOVE events copy the original rather than the
                // already darkened image.
                if (backupBitmap == null) {
                    final BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                    if (drawable != null)
                        backupBitmap = drawable.getBitmap();
                }
                if (backupBitmap != null) {
                    // A mutable RGB_565 copy is made and the touchOverlay colour is painted over
                    // its whole area. If memory runs out, result stays null and the image is left
                    // unchanged.
                    result = backupBitmap.copy(Bitmap.Config.RGB_565, true);
                    final Canvas canvas = new Canvas(result);
                    final Rect dest = new Rect(0, 0, result.getWidth(), result.getHeight());
                    final Paint alpha = new Paint();
                    alpha.setColor(android.support.v4.content.ContextCompat.getColor(imageView.getContext(), ColorIds.touchOverlay));
                    alpha.setStyle(Paint.Style.FILL);
                    canvas.drawRect(dest, alpha);
                }
            } catch (OutOfMemoryError e) {
                // 内存不足时不显示按下效果
            }

            // DOWN and MOVE show the darkened copy; UP restores the original and opens the page;
            // any other action, such as a cancel, only restores. Clearing backupBitmap on UP and
            // the other actions lets the next gesture capture afresh.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (result != null) imageView.setImageBitmap(result);
                    break;
                case MotionEvent.ACTION_UP:
                    // restore image
                    imageView.setImageBitmap(backupBitmap);
                    backupBitmap = null;
                    // show page
                    final Object obj = imageView.getTag();
                    // The image's tag is turned into a string with String.valueOf, so a null tag
                    // is sent as "null".
                    final String id = String.valueOf(obj);
                    // Logged as menu event 49; the Bundle carries fragmentId 4099 and the page id
                    // under "pageId".
                    AnalyticsLogger.logMenu(imageView.getContext(), 49, id);
                    final Bundle bundle = new Bundle();
                    bundle.putInt("fragmentId", 4099);
                    bundle.putString("pageId", id);
                    listener.onResult(bundle);
                    break;
                default:
                    imageView.setImageBitmap(backupBitmap);
                    backupBitmap = null;
                    break;
            }

            // Returning true consumes every event, including DOWN, so this listener goes on to
            // receive the MOVE and UP events of the same gesture.
            return true;
        }

    }

}
