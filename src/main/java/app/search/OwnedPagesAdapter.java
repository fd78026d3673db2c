/*
 * Lays out the search results for one issue as a fast-scroll grid. addSections records the page
 * ids of every result list in ownedPageIds and keeps each list's first item as a cell.
 * OwnedPageViewHolder shows each cell as a text result or as one or two page thumbnails and labels
 * their page numbers. Pages found in ownedPageIds get an asterisk and, once attached, a badge.
 * When readingDirection is 1, getItemCount pads the last row and itemAt mirrors each row.
 * Releasing a touched thumbnail or tapping a text result sends request 34 to the listener, if
 * there is one.
 */
package app.search;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.base.FragmentCallbacks;
import app.config.PolicyManager;
import app.core.AppContext;
import app.issue.Issue;
import jp.co.dalvozo.newsstand.app.AppApplication;

class OwnedPagesAdapter extends RecyclerView.Adapter<OwnedPagesAdapter.OwnedPageViewHolder> implements
        FastScrollRecyclerView.SectionedAdapter {

    private final ArrayList<SearchItem> items;
    /**
     * Used as a set: key and value are the same page id. addSections fills it, and buildLabel and
     * updateBadges check it to decide which pages get an asterisk and a badge.
     */
    private final HashMap<String, String> ownedPageIds;
    private final String issueId;
    /**
     * Value 1 mirrors grid rows, swaps the two thumbnails of a spread and reverses the page-number
     * label. Any other value, including the fragment's default of -1, keeps left-to-right order.
     */
    private final int readingDirection;
    private final FragmentCallbacks listener;
    /**
     * Set by setGridSize. With readingDirection 1, itemAt and getItemCount divide by it, so it
     * must be set before the adapter is counted or bound.
     */
    private int columnCount;
    private int thumbWidth;

    OwnedPagesAdapter(String issueId, int readingDirection, FragmentCallbacks listener) {
        this.issueId = issueId;
        this.readingDirection = readingDirection;
        this.listener = listener;
        items = new ArrayList<SearchItem>();
        ownedPageIds = new HashMap<String, String>();
    }

    private int itemCount() {
        return items.size();
    }

    /**
     * Maps a cell position to an item and returns null for padding cells past the last item.
     * Example with 4 columns: position 5 is in row 1, so it becomes 4 + (4 - 1 - 1) = 6. With 6
     * items that is past the end, so it gives null.
     */
    private SearchItem itemAt(int position) {
        if (readingDirection == 1) {
            // mirror the position within its row for right-to-left layouts
            position = (position / columnCount) * columnCount + (columnCount - position % columnCount - 1);
        }
        if (position >= itemCount()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(OwnedPageViewHolder holder, int position) {
        holder.bindPage(position);
    }

    @Override
    public OwnedPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_search_owned_pages, parent, false);
        return new OwnedPageViewHolder(itemView);
    }

    /**
     * Badges are set on attach, from the pages that bindPage stored on the holder.
     */
    @Override
    public void onViewAttachedToWindow(OwnedPageViewHolder holder) {
        holder.updateBadges();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(OwnedPageViewHolder holder) {
        holder.resetViews();
        super.onViewRecycled(holder);
    }

    /**
     * For each result list, every page id goes into ownedPageIds once, and only the first item
     * becomes a cell, so each list needs at least one item. Cells are appended to earlier ones in
     * the map's value order, which a HashMap does not tie to key order.
     */
    void addSections(HashMap<Integer, ArrayList<SearchItem>> sectionMap) {
        for (ArrayList<SearchItem> sectionList: sectionMap.values()) {
            for (SearchItem item: sectionList) {
                String pageId = item.pageId;
                if (!ownedPageIds.containsKey(pageId)) {
                    ownedPageIds.put(pageId, pageId);
                }
            }
            items.add(sectionList.get(0));
        }
        // The full refresh also rebinds existing cells, whose labels depend on the grown
        // ownedPageIds.
        notifyDataSetChanged();
    }

    /**
     * Does not notify. A new columnCount changes how cells are padded and mirrored, and thumbWidth
     * applies to later thumbnail loads.
     */
    public void setGridSize(int columnCount, int thumbWidth) {
        this.columnCount = columnCount;
        this.thumbWidth = thumbWidth;
    }

    /**
     * One grid cell. pageImage holds a single-page result, and pagesLayout with its left and right
     * images holds a two-page spread. positionText holds a text result, and pageNumberText labels
     * any of them.
     */
    public class OwnedPageViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener {

        private ImageView pageImage;
        private ImageView badgeLeft;
        private ImageView badgeRight;
        private LinearLayout pagesLayout;
        private ImageView pagesLeftImage;
        private ImageView pagesRightImage;
        private ImageView pagesBadgeLeft;
        private ImageView pagesBadgeRight;
        private TextView positionText;
        private TextView pageNumberText;
        private ArrayList<SearchItem.SearchPage> pages;
        /**
         * Unhighlighted bitmap of the view under a touch gesture, saved when the gesture starts
         * and put back when it ends. One field serves all three image views of the cell.
         */
        private Bitmap thumbBitmap = null;
        private Handler handler = new Handler(Looper.getMainLooper());

        public OwnedPageViewHolder(View itemView) {
            super(itemView);

            pageImage = (ImageView) itemView.findViewById(R.id.mrsw_image_page);
            pageImage.setOnTouchListener(this);
            badgeLeft = (ImageView) itemView.findViewById(R.id.mrsw_image_page_badge_left);
            badgeRight = (ImageView) itemView.findViewById(R.id.mrsw_image_page_badge_right);
            pagesLayout = (LinearLayout) itemView.findViewById(R.id.mrsw_layout_pages);
            pagesLeftImage = (ImageView) itemView.findViewById(R.id.mrsw_image_pages_left);
            pagesLeftImage.setOnTouchListener(this);
            pagesRightImage = (ImageView) itemView.findViewById(R.id.mrsw_image_pages_right);
            pagesRightImage.setOnTouchListener(this);
            pagesBadgeLeft = (ImageView) itemView.findViewById(R.id.mrsw_image_pages_badge_left);
            pagesBadgeRight = (ImageView) itemView.findViewById(R.id.mrsw_image_pages_badge_right);
            positionText = (TextView) itemView.findViewById(R.id.text_position);
            pageNumberText = (TextView) itemView.findViewById(R.id.mrsw_text_page_number);
            resetViews();
        }

        /**
         * Joins page numbers, shown as number + 1, with "  -  " and adds " *" to owned pages.
         * Example: numbers 4 and 5 with only the second owned give "5  -  6 *". With
         * readingDirection 1, each entry is inserted at the front instead, giving "6 *  -  5".
         */
        private String buildLabel(ArrayList<SearchItem.SearchPage> pageList) {
            StringBuilder buf = new StringBuilder();
            int i = 0;
            for (SearchItem.SearchPage page: pageList) {
                String textSuffix;
                String pageId = page.getPageId();
                if (ownedPageIds.containsKey(pageId)) {
                    textSuffix = " *";
                } else {
                    textSuffix = "";
                }

                if (readingDirection == 1) {
                    if (i != 0) {
                        buf.insert(0, "  -  ");
                    }
                    buf.insert(0, String.format("%s%s", page.getNumber() + 1, textSuffix));
                } else {
                    if (i != 0) {
                        buf.append("  -  ");
                    }
                    buf.append(String.format("%s%s", page.getNumber() + 1, textSuffix));
                }
                i++;
            }
            return buf.toString();
        }

        /**
         * Tags the view with the page id before posting the load, because onTouch reads that tag
         * on ACTION_UP to report the page. Nothing loads when PolicyManager finds no issue for
         * issueId.
         */
        private void loadThumbnail(final SearchItem.SearchPage page, final ImageView target) {
            target.setTag(page.getPageId());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Issue issue = PolicyManager.getInstance().findAnyPage(issueId);
                    if (issue != null) {
                        AppApplication.getDataStore().loadImage(
                                issueId,
                                page.getPageName(),
                                issue.getExtractedUrl(),
                                target,
                                thumbWidth);
                    }
                }
            });
        }

        public void hideBadges() {
            badgeLeft.setVisibility(View.GONE);
            badgeRight.setVisibility(View.GONE);
            pagesBadgeLeft.setVisibility(View.GONE);
            pagesBadgeRight.setVisibility(View.GONE);
        }

        /**
         * Badges the stored pages that are in ownedPageIds. It does nothing when pages is null, as
         * after resetViews, and cells with more than two pages get no badges.
         */
        public void updateBadges() {
            if (pages == null) {
                return;
            }

            switch (pages.size()) {
                case 1:
                    // A single owned page is badged on the left, or on the right when
                    // readingDirection is 1.
                    if (!ownedPageIds.containsKey(pages.get(0).getPageId())) {
                        return;
                    } else if (readingDirection != 1) {
                        badgeLeft.setVisibility(View.VISIBLE);
                        badgeRight.setVisibility(View.GONE);
                    } else {
                        badgeLeft.setVisibility(View.GONE);
                        badgeRight.setVisibility(View.VISIBLE);
                    }
                    break;

                case 2:
                    // With readingDirection 1 the second page is drawn on the left, so it drives
                    // the left badge and the first page drives the right one, matching bindPage.
                    // The early returns skip only the right badge.
                    if (readingDirection == 1) {
                        if (ownedPageIds.containsKey(pages.get(1).getPageId())) {
                            pagesBadgeLeft.setVisibility(View.VISIBLE);
                        }
                        if (!ownedPageIds.containsKey(pages.get(0).getPageId())) {
                            return;
                        }
                        pagesBadgeRight.setVisibility(View.VISIBLE);
                    } else {
                        if (ownedPageIds.containsKey(pages.get(0).getPageId())) {
                            pagesBadgeLeft.setVisibility(View.VISIBLE);
                        }
                        if (!ownedPageIds.containsKey(pages.get(1).getPageId())) {
                            return;
                        }
                        pagesBadgeRight.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Binds the item that itemAt picks for this cell, which may be mirrored. Padding cells
         * become invisible rather than gone, so they still take their grid slot.
         */
        public void bindPage(int position) {
            SearchItem item = itemAt(position);
            if (item == null) {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }
            itemView.setVisibility(View.VISIBLE);
            // Text results fill only positionText and pageNumberText and leave pages as it is,
            // which after resetViews means null and so no badges.
            if (item.textResult) {
                positionText.setTag(item.textPosition);
                positionText.setOnClickListener(this);
                positionText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                positionText.setText(item.title + System.getProperty("line.separator") + String.format("…%s", item.excerpt));
                pageNumberText.setText(String.format("%s", item.pageLabel));
            } else {
                // Stored for updateBadges, which runs when the view is attached.
                pages = item.pages;
                switch (pages.size()) {
                    case 1:
                        pageImage.setVisibility(View.VISIBLE);
                        pagesLayout.setVisibility(View.GONE);
                        badgeLeft.setVisibility(View.GONE);
                        badgeRight.setVisibility(View.GONE);
                        loadThumbnail(pages.get(0), pageImage);
                        break;

                    case 2:
                        pageImage.setVisibility(View.GONE);
                        pagesLayout.setVisibility(View.VISIBLE);
                        pagesBadgeLeft.setVisibility(View.GONE);
                        pagesBadgeRight.setVisibility(View.GONE);
                        if (readingDirection != 1) {
                            loadThumbnail(pages.get(0), pagesLeftImage);
                            loadThumbnail(pages.get(1), pagesRightImage);
                        } else {
                            loadThumbnail(pages.get(1), pagesLeftImage);
                            loadThumbnail(pages.get(0), pagesRightImage);
                        }
                        break;
                }
                pageNumberText.setText(String.format("%s", buildLabel(pages)));
            }

            pageNumberText.setVisibility(View.VISIBLE);
        }

        public void resetViews() {
            pages = null;
            itemView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.mrsw_thumbnail_other_sheet_background));
            pageImage.setImageDrawable(null);
            pageImage.setVisibility(View.GONE);
            pagesLeftImage.setImageDrawable(null);
            pagesRightImage.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);
            positionText.setText(null);
            pageNumberText.setText(null);
            hideBadges();
        }

        /**
         * Highlights a thumbnail while it is pressed and reports the page on release. A
         * highlighted copy of the original bitmap is rebuilt on every event and shown for
         * ACTION_DOWN and ACTION_MOVE.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Bitmap highlightedBitmap = null;
            ImageView target = (ImageView) v;

            try {
                // The original is read only once per gesture, since later events would otherwise
                // pick up the highlighted copy already on the view. It stays null when the view
                // has no drawable yet.
                if (thumbBitmap == null) {
                    BitmapDrawable drawable = (BitmapDrawable) target.getDrawable();
                    if (drawable != null) {
                        thumbBitmap = drawable.getBitmap();
                    }
                }

                if (thumbBitmap != null) {
                    // The Canvas needs a mutable copy to draw on. The fill covers the whole
                    // bitmap, so how much of the page shows through depends on the selection
                    // colour's alpha.
                    highlightedBitmap = thumbBitmap.copy(Bitmap.Config.RGB_565, true);
                    Canvas canvas = new Canvas(highlightedBitmap);
                    Rect rect = new Rect(0, 0, highlightedBitmap.getWidth(), highlightedBitmap.getHeight());
                    Paint p = new Paint();
                    p.setColor(android.support.v4.content.ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.mrsw_thumbnail_select_page_fill));
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rect, p);
                }
            } catch (OutOfMemoryError e1) {
                // ignore
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (highlightedBitmap != null) {
                        target.setImageBitmap(highlightedBitmap);
                    }
                    break;

                // Any other action, such as a cancel, puts the original back and clears
                // thumbBitmap so the next gesture reads a fresh one, without reporting a page.
                default:
                    target.setImageBitmap(thumbBitmap);
                    thumbBitmap = null;
                    break;

                // A release restores the original and sends request 34 with issueId and the page
                // id tagged by loadThumbnail.
                case MotionEvent.ACTION_UP:
                    target.setImageBitmap(thumbBitmap);
                    thumbBitmap = null;
                    if (listener != null) {
                        Bundle result = new Bundle();
                        result.putString("issueId", issueId);
                        result.putString("pageId", (String) v.getTag());
                        listener.handleRequest(34, result);
                    }
                    break;
            }
            return true;
        }

        /**
         * Handles taps on a text result. The tag check skips the request when no text position was
         * bound.
         */
        @Override
        public void onClick(View v) {
            if (listener != null && v.getTag() != null) {
                Bundle result = new Bundle();
                result.putString("issueId", issueId);
                result.putInt("textPosition", (Integer) v.getTag());
                listener.handleRequest(34, result);
            }
        }
    }

    /**
     * With readingDirection 1 the count is rounded up to whole rows. Example: 6 items in 4 columns
     * give 6 + (4 - 2) = 8. Positions 6 and 7 mirror to items 5 and 4, while positions 4 and 5
     * mirror to 7 and 6, which become invisible cells on the left.
     */
    @Override
    public int getItemCount() {
        int count = itemCount();
        // pad to full rows so mirrored positions stay in range
        if (readingDirection == 1 && count % columnCount != 0) {
            count = itemCount() + (columnCount - itemCount() % columnCount);
        }
        return count;
    }

    /**
     * Fast-scroll label for a cell: the page label for a text result, otherwise the formatted page
     * id. Padding cells give an empty string.
     */
    @Override
    public String getSectionName(int position) {
        SearchItem item = itemAt(position);
        if (item != null) {
            if (item.textResult) {
                return item.pageLabel;
            } else {
                return AppContext.getInstance().getContext().getString(R.string.mrsw_menu_page_format_number, item.pageId);
            }
        }
        return "";
    }
}
