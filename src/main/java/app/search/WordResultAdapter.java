/*
 * Lists the word matches for one issue, one row per SearchItem, with addItems appending batches.
 * bindWord styles the match with its surrounding text and tags the row with the page id.
 * Thumbnails are loaded separately in showThumbnails when the row is attached, starting from a
 * placeholder scaled by setThumbWidth. Tapping a row sends request 34 with issueId and that page
 * id.
 */
package app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import app.base.FragmentCallbacks;
import app.config.PolicyManager;
import app.core.AppContext;
import app.issue.Issue;
import app.util.BitmapUtils;
import jp.co.dalvozo.newsstand.app.AppApplication;

class WordResultAdapter extends RecyclerView.Adapter<WordResultAdapter.WordResultViewHolder> implements
        FastScrollRecyclerView.SectionedAdapter {

    private final ArrayList<SearchItem> items;
    private final String issueId;
    /**
     * Value 1 swaps the two thumbnails of a spread; other values keep page order from left to
     * right.
     */
    private final int readingDirection;
    private final TextAppearanceSpan matchSpan;
    private final TextAppearanceSpan prefixSpan;
    /**
     * prefixSpan and suffixSpan share a style but are separate objects. Setting a span object that
     * is already in a SpannableStringBuilder moves its range instead of adding a second one, so
     * one object could not cover both prefix and suffix.
     */
    private final TextAppearanceSpan suffixSpan;
    private int thumbWidth;
    /**
     * Null until setThumbWidth runs, so rows attached before then start with no image.
     */
    private Drawable placeholder;
    private final FragmentCallbacks listener;

    WordResultAdapter(String issueId, int readingDirection, FragmentCallbacks listener) {
        this.issueId = issueId;
        this.readingDirection = readingDirection;
        this.listener = listener;
        Context context = AppContext.getInstance().getContext();
        matchSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Match);
        prefixSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
        suffixSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
        items = new ArrayList<SearchItem>();
    }

    /**
     * Positions come straight from RecyclerView and stay below getItemCount, so no mirroring or
     * padding applies here.
     */
    private SearchItem itemAt(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(WordResultViewHolder holder, int position) {
        holder.bindWord(position);
    }

    @Override
    public WordResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_search_owned_words, parent, false);
        return new WordResultViewHolder(itemView);
    }

    @Override
    public void onViewAttachedToWindow(WordResultViewHolder holder) {
        // Thumbnails load on attach, from the pages that bindWord stored on the holder.
        holder.showThumbnails();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(WordResultViewHolder holder) {
        holder.resetViews();
        super.onViewRecycled(holder);
    }

    /**
     * Synchronized so that batches appended from different threads do not interleave. The notify
     * still needs the UI thread, which WordResultFragment.showItems provides.
     */
    synchronized void addItems(ArrayList<SearchItem> resultItems) {
        items.addAll(resultItems);
        notifyDataSetChanged();
    }

    /**
     * Decodes the default thumbnail and scales it to thumbWidth, building a new placeholder on
     * each call. Rows attached afterwards use the new one.
     */
    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
        Context context = AppContext.getInstance().getContext();
        Bitmap bitmap = BitmapUtils.scaleBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_default),
                this.thumbWidth);
        placeholder = new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * SearchItem does not override hashCode, so the id follows object identity, and an item keeps
     * its id while new batches are appended. This backs setHasStableIds in the fragment.
     */
    @Override
    public long getItemId(int position) {
        return itemAt(position).hashCode();
    }

    /**
     * Fast-scroll label: the page label for a text result, otherwise the formatted page id.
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

    public class WordResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView pageImage;
        private LinearLayout pagesLayout;
        private ImageView pagesLeftImage;
        private ImageView pagesRightImage;
        private TextView resultText;
        private ArrayList<SearchItem.SearchPage> pages;
        private Handler handler = new Handler(Looper.getMainLooper());

        public WordResultViewHolder(View itemView) {
            super(itemView);

            // The whole row is the click target, so onClick reads the page id that bindWord puts
            // in the row's tag.
            itemView.setOnClickListener(this);
            pageImage = (ImageView) itemView.findViewById(R.id.mrsw_image_page);
            pagesLayout = (LinearLayout) itemView.findViewById(R.id.mrsw_layout_pages);
            pagesLeftImage = (ImageView) itemView.findViewById(R.id.mrsw_image_pages_left);
            pagesRightImage = (ImageView) itemView.findViewById(R.id.mrsw_image_pages_right);
            resultText = (TextView) itemView.findViewById(R.id.mrsw_text_result);
            resetViews();
        }

        private void loadThumbnail(final SearchItem.SearchPage page, final ImageView target) {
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

        /**
         * Puts the placeholder in the visible image views, then posts the real loads. It does
         * nothing when pages is null, as after resetViews, and leaves rows with no pages or more
         * than two unchanged.
         */
        public void showThumbnails() {
            if (pages == null) {
                return;
            }

            switch (pages.size()) {
                case 1:
                    pageImage.setVisibility(View.VISIBLE);
                    pagesLayout.setVisibility(View.GONE);
                    pageImage.setImageDrawable(placeholder);
                    loadThumbnail(pages.get(0), pageImage);
                    break;

                case 2:
                    pageImage.setVisibility(View.GONE);
                    pagesLayout.setVisibility(View.VISIBLE);
                    pagesLeftImage.setImageDrawable(placeholder);
                    pagesRightImage.setImageDrawable(placeholder);
                    if (readingDirection != 1) {
                        loadThumbnail(pages.get(0), pagesLeftImage);
                        loadThumbnail(pages.get(1), pagesRightImage);
                    } else {
                        loadThumbnail(pages.get(0), pagesRightImage);
                        loadThumbnail(pages.get(1), pagesLeftImage);
                    }
            }
        }

        /**
         * Builds prefix, match and suffix into one styled string. An empty prefix or suffix is
         * skipped, while the match is always appended.
         */
        public void bindWord(int position) {
            SearchItem item = itemAt(position);
            if (item == null) {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }

            // Stored for showThumbnails, which runs when the row is attached.
            pages = item.pages;

            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(item.prefix)) {
                int start = sb.length();
                sb.append(item.prefix);
                sb.setSpan(prefixSpan, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int start = sb.length();
            sb.append(item.match);
            sb.setSpan(matchSpan, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!TextUtils.isEmpty(item.suffix)) {
                start = sb.length();
                sb.append(item.suffix);
                sb.setSpan(suffixSpan, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            resultText.setText(sb);
            itemView.setTag(item.pageId);
        }

        /**
         * Clears images and text and drops pages. It runs from the constructor and when the row is
         * recycled.
         */
        public void resetViews() {
            pages = null;
            itemView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.mrsw_thumbnail_other_sheet_background));
            pageImage.setImageDrawable(null);
            pageImage.setVisibility(View.GONE);
            pagesLeftImage.setImageDrawable(null);
            pagesRightImage.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);
            resultText.setText(null);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Bundle result = new Bundle();
                result.putString("issueId", issueId);
                result.putString("pageId", (String)v.getTag());
                listener.handleRequest(34, result);
            }
        }
    }
}
