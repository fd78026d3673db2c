/*
 * Shows a book's pages as a grid of thumbnails, where each cell holds either one page image or a
 * left/right pair, depending on how many media objects the page has. Every adapter position goes
 * through mapPosition; when readingDirection is 1, each row is mirrored and getItemCount pads the
 * last row so the mirroring stays aligned, and the padding cells are hidden. onBindViewHolder
 * draws the images and label, onViewAttachedToWindow sets the cache-status icons and content
 * badges, and onViewRecycled clears the cell. A press tints the touched image, and a release
 * restores it, logs the tag and sends a Bundle to the listener. setThumbLayout must run before
 * layout, because columnCount is a divisor in the mirrored mode.
 */
package app.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import app.document.Document.Page.Layout.MediaObject;
import app.store.CacheHelper;
import app.util2.ColumnCalculator;
import app.util2.ColumnCalculator.PageListener;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.PageThumbHolder> {

    /**
     * One grid cell; the single image and both pair images share this holder as their touch
     * listener.
     */
    public class PageThumbHolder
        extends RecyclerView.ViewHolder
        implements View.OnTouchListener
    {
        private ImageView primaryImage;
        private ImageView singleStatusIcon;
        private ImageView singleStatusIconReversed;
        private LinearLayout pairLayout;
        private ImageView pairLeftImage;
        private ImageView pairRightImage;
        private ImageView leftStatusIcon;
        private ImageView rightStatusIcon;
        private TextView pageLabel;
        private ImageView markBadge;
        private ImageView noteBadge;
        private ImageView extraBadge;
        /**
         * Bitmap the touched view showed before tinting, kept across the events of one gesture so
         * it can be restored; null between gestures.
         */
        private Bitmap originalBitmap = null;

        /**
         * Looks up every child view, then starts with images cleared and every icon and badge
         * hidden.
         */
        public PageThumbHolder(View view) {
            super(view);
            primaryImage = (ImageView) view.findViewById(ViewIds.primaryImage);
            primaryImage.setOnTouchListener(this);
            singleStatusIcon = (ImageView) view.findViewById(ViewIds.singleStatusIcon);
            singleStatusIconReversed = (ImageView) view.findViewById(ViewIds.singleStatusIconReversed);
            pairLayout = (LinearLayout) view.findViewById(ViewIds.pairLayout);
            pairLeftImage = (ImageView) view.findViewById(ViewIds.pairLeftImage);
            pairLeftImage.setOnTouchListener(this);
            pairRightImage = (ImageView) view.findViewById(ViewIds.pairRightImage);
            pairRightImage.setOnTouchListener(this);
            leftStatusIcon = (ImageView) view.findViewById(ViewIds.leftStatusIcon);
            rightStatusIcon = (ImageView) view.findViewById(ViewIds.rightStatusIcon);
            pageLabel = (TextView) view.findViewById(ViewIds.pageLabel);
            markBadge = (ImageView) view.findViewById(ViewIds.markBadge);
            noteBadge = (ImageView) view.findViewById(ViewIds.noteBadge);
            extraBadge = (ImageView) view.findViewById(ViewIds.extraBadge);
            clearViews();
            hideAllImages();
        }

        /**
         * Undoes a previous bind (background highlight, images, label) so a reused holder does not
         * show another page; status icons and badges are left to bindBadges.
         */
        void clearViews() {
            View container = this.itemView;
            container.setBackgroundColor(
                ContextCompat.getColor(container.getContext(), ColorIds.colorNormal));
            primaryImage.setImageDrawable(null);
            primaryImage.setVisibility(View.GONE);
            pairLeftImage.setImageDrawable(null);
            pairRightImage.setImageDrawable(null);
            pairLayout.setVisibility(View.GONE);
            pageLabel.setText(null);
        }

        /**
         * bindBadges calls this first, so each bind starts with no icon or badge visible.
         */
        void hideAllImages() {
            singleStatusIcon.setVisibility(View.GONE);
            singleStatusIconReversed.setVisibility(View.GONE);
            leftStatusIcon.setVisibility(View.GONE);
            rightStatusIcon.setVisibility(View.GONE);
            markBadge.setVisibility(View.GONE);
            noteBadge.setVisibility(View.GONE);
            extraBadge.setVisibility(View.GONE);
        }

        private ArrayList<MediaObject> getItemsAt(int page){
            return pageStore.getPageElements(page);
        }

        private Document.Page getPageAt(int page){
            return pageStore.getPage(page);
        }

        /**
         * Status icons appear where CacheHelper.hasValidPage reports the page as valid for
         * bookPath; badges come from the page's video/audio flags or the store's
         * special/restricted checks.
         */
        public void bindBadges(int position) {
            hideAllImages();
            int mappedPos = mapPosition(position);
            // Padding cell: nothing is shown.
            if (mappedPos == -1) {
                return;
            }
            ArrayList<MediaObject> items = getItemsAt(mappedPos);
            if (items != null) {
                int count = items.size();
                // Lists of any size other than 1 or 2 get no status icon.
                if (count == 1) {
                    MediaObject obj = items.get(0);
                    int pageNum = obj.getPageNumber();
                    if (CacheHelper.hasValidPage(itemView.getContext(), bookPath, pageNum, false)) {
                        if (readingDirection == 1) {
                            singleStatusIconReversed.setVisibility(View.VISIBLE);
                        } else {
                            singleStatusIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (count == 2) {
                    // Mirrors bindImages: item 0 is drawn on the right, so its status goes to the
                    // right icon and item 1's to the left.
                    if (readingDirection == 1) {
                        MediaObject rightObj = items.get(1);
                        if (CacheHelper.hasValidPage(itemView.getContext(), bookPath, rightObj.getPageNumber(), false)) {
                            leftStatusIcon.setVisibility(View.VISIBLE);
                        }
                        MediaObject leftObj = items.get(0);
                        if (CacheHelper.hasValidPage(itemView.getContext(), bookPath, leftObj.getPageNumber(), false)) {
                            rightStatusIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        MediaObject leftObj = items.get(0);
                        if (CacheHelper.hasValidPage(itemView.getContext(), bookPath, leftObj.getPageNumber(), false)) {
                            leftStatusIcon.setVisibility(View.VISIBLE);
                        }
                        MediaObject rightObj = items.get(1);
                        if (CacheHelper.hasValidPage(itemView.getContext(), bookPath, rightObj.getPageNumber(), false)) {
                            rightStatusIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Badges are checked even when the element list is null.
            Document.Page pageInfo = getPageAt(mappedPos);
            if (pageInfo != null) {
                if (pageInfo.hasVideo() || pageStore.hasSpecialContent(mappedPos)) {
                    markBadge.setVisibility(View.VISIBLE);
                }
                if (pageInfo.hasAudio() || pageStore.hasRestrictedContent(mappedPos)) {
                    noteBadge.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Draws the thumbnails and label; the background is only ever set to the current colour
         * here, and it returns to normal through clearViews.
         */
        public void bindImages(int position) {
            int mappedPos = mapPosition(position);
            if (mappedPos == -1) {
                // INVISIBLE rather than GONE keeps the padding cell's space so the other cells in
                // the row keep their columns.
                this.itemView.setVisibility(View.INVISIBLE);
                return;
            }
            this.itemView.setVisibility(View.VISIBLE);
            // Both values are page indices, so the highlight follows the page and not the grid
            // slot.
            if (mappedPos == currentPage) {
                View container = this.itemView;
                container.setBackgroundColor(
                    ContextCompat.getColor(container.getContext(), ColorIds.colorCurrent));
            }
            ArrayList<MediaObject> items = getItemsAt(mappedPos);
            if (items != null) {
                int count = items.size();
                if (count == 1) {
                    String primaryId = items.get(0).getId();
                    ColumnCalculator.showThumbnail(primaryId, primaryImage, thumbWidth, thumbHeight);
                } else if (count == 2) {
                    // Mirrored mode puts item 0 on the right so the pair reads right to left.
                    if (readingDirection == 1) {
                        String rightId = items.get(0).getId();
                        ColumnCalculator.showThumbnail(rightId, pairRightImage, thumbWidth, thumbHeight);
                        String leftId = items.get(1).getId();
                        ColumnCalculator.showThumbnail(leftId, pairLeftImage, thumbWidth, thumbHeight);
                    } else {
                        String leftId = items.get(0).getId();
                        ColumnCalculator.showThumbnail(leftId, pairLeftImage, thumbWidth, thumbHeight);
                        String rightId = items.get(1).getId();
                        ColumnCalculator.showThumbnail(rightId, pairRightImage, thumbWidth, thumbHeight);
                    }
                    pairLayout.setVisibility(View.VISIBLE);
                }
                String label = ColumnCalculator.buildPageLabel(readingDirection, items);
                pageLabel.setText(label);
            }
        }

        /**
         * Each event tints a fresh RGB_565 copy of the saved bitmap with colorTouch. DOWN and MOVE
         * show the copy, UP restores the image and reports the view's tag, and any other action
         * only restores. Returning true consumes every event so the later events of the gesture
         * keep arriving here.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView imgView = (ImageView) v;
            Bitmap modifiedBitmap = null;
            try {
                // Captured only once per gesture: after DOWN the view shows the tinted copy, so
                // capturing again would restore a tinted image.
                if (originalBitmap == null) {
                    BitmapDrawable bmpDrawable = (BitmapDrawable) imgView.getDrawable();
                    if (bmpDrawable != null) {
                        originalBitmap = bmpDrawable.getBitmap();
                    }
                }
                if (originalBitmap != null) {
                    modifiedBitmap = originalBitmap.copy(Bitmap.Config.RGB_565, true);
                    Canvas drawCanvas = new Canvas(modifiedBitmap);
                    Rect dstRect = new Rect(0, 0,
                        modifiedBitmap.getWidth(), modifiedBitmap.getHeight());
                    Paint colorPaint = new Paint();
                    colorPaint.setColor(
                        ContextCompat.getColor(imgView.getContext(), ColorIds.colorTouch));
                    colorPaint.setStyle(Paint.Style.FILL);
                    drawCanvas.drawRect(dstRect, colorPaint);
                }
            } catch (OutOfMemoryError oom) {
                // no highlight when memory runs out
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (modifiedBitmap != null) {
                        imgView.setImageBitmap(modifiedBitmap);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    imgView.setImageBitmap(originalBitmap);
                    // Cleared so the next gesture captures the image again.
                    originalBitmap = null;
                    // String.valueOf turns a null tag into "null" rather than throwing.
                    String tag = String.valueOf(imgView.getTag());
                    AnalyticsLogger.logMenu(imgView.getContext(),
                        49,
                        tag);
                    Bundle argsBundle = new Bundle();
                    argsBundle.putInt("fragmentId", 4097);
                    argsBundle.putString("pageId", tag);
                    listener.onResult(argsBundle);
                    break;
                // Covers cancel and other actions: restore without reporting.
                default:
                    imgView.setImageBitmap(originalBitmap);
                    originalBitmap = null;
                    break;
            }
            return true;
        }
    }

    /**
     * Page index highlighted by bindImages.
     */
    private final int currentPage;
    /**
     * Number of real pages; grid positions at or above it are padding.
     */
    private final int pageCount;
    /**
     * A value of 1 mirrors each row and pads the item count.
     */
    private final int readingDirection;
    /**
     * Store id handed to CacheHelper for the status icons.
     */
    private final String bookPath;
    private final BookAccessor pageStore;
    private final PageListener listener;

    /**
     * Zero until setThumbLayout runs.
     */
    private int columnCount;
    private int thumbWidth;
    private int thumbHeight;

    /**
     * Reads the reader, store id and layout mode from the ReaderController singleton once; later
     * changes there do not reach this adapter.
     */
    ThumbnailAdapter(int total, int current, PageListener pageListener) {
        ReaderController controller = ReaderController.getInstance();
        pageStore = controller.getReader();
        bookPath = controller.getStoreId();
        readingDirection = controller.getLayoutMode();
        pageCount = total;
        currentPage = current;
        listener = pageListener;
    }

    private int getPageCount() {
        return pageCount;
    }

    /**
     * With 4 columns, position 4 gives 4/4*4 + (4-0) - 1 = 7, and position 5 gives 4 + 3 - 1 = 6,
     * so row 4..7 becomes 7..4.
     */
    private int mapPosition(int position) {
        int result = position;
        if (readingDirection == 1) {
            // reverse the order within each row
            int mappedPos = result / columnCount * columnCount + (columnCount - result % columnCount) - 1;
            result = mappedPos;
        }
        // -1 marks a padding cell; with 6 pages, positions 4 and 5 map to 7 and 6 and are hidden.
        return (result < getPageCount()) ? result : -1;
    }

    public void setThumbLayout(int columns, int width, int height) {
        columnCount = columns;
        thumbWidth = width;
        thumbHeight = height;
    }

    /**
     * Badges are rebound each time a cell comes on screen, so the cache status is refreshed
     * without a full bind.
     */
    @Override
    public void onViewAttachedToWindow(PageThumbHolder holder) {
        holder.bindBadges(holder.getAdapterPosition());
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(PageThumbHolder holder, int position) {
        holder.bindImages(position);
    }

    @Override
    public void onViewRecycled(PageThumbHolder holder) {
        holder.clearViews();
        super.onViewRecycled(holder);
    }

    /**
     * In mirrored mode, 10 pages in 4 columns gives 10 % 4 = 2, so 2 padding cells are added for
     * 12; other modes return the page count unchanged.
     */
    @Override
    public int getItemCount() {
        int count = getPageCount();
        if (readingDirection == 1) {
            // pad the last row to a full row
            if (count % columnCount != 0) {
                count += columnCount - count % columnCount;
            }
        }
        return count;
    }

    @Override
    public PageThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext())
            .inflate(LayoutIds.layoutThumbnail, parent, false);
        PageThumbHolder holder = new PageThumbHolder(v);
        return holder;
    }
}
