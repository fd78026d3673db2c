/*
 * Flattens one search result into a row per word match, each showing its page's thumbnail and the
 * match in context with a styled prefix, match and suffix. The constructor walks every page of the
 * SearchIndex result for the issue and copies each match, with its page id and thumbnail URL, into
 * its own list. Unlike the page adapter, the row set is therefore fixed at construction.
 * loadThumbnail supplies the placeholder that bind passes to the image loader, and holders are
 * blanked on creation and on recycling. A click anywhere on a row opens the detail screen for the
 * issue.
 */
package app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import app.config.PolicyManager;
import app.core.AppContext;
import app.issue.Issue;
import app.util.BitmapUtils;
import com.SeibundoShinkosha.android.tenmonguide.R;
import app.base.FragmentCallbacks;
import index.SearchIndex;
import index.SearchResult;
import subscription.ContextServices;

import java.util.ArrayList;

class WordResultsAdapter extends RecyclerView.Adapter<WordResultsAdapter.WordViewHolder> {

    //
    // data members
    //
    private final Context context;
    private final String issueId;
    private final FragmentCallbacks navigator;
    /**
     * Holds one entry per match in page order. A page with three matches yields three consecutive
     * entries sharing its id and thumbnail, and a page with no matches yields none.
     */
    private final ArrayList<WordItem> items;
    private Drawable thumbnail;
    /**
     * A single span instance per role is reused by every row's builder. otherSpan and
     * secondarySpan are separate instances built from the same style resource, so prefix and
     * suffix look alike.
     */
    private final TextAppearanceSpan otherSpan;
    private final TextAppearanceSpan matchSpan;
    private final TextAppearanceSpan secondarySpan;

    //
    // types
    //
    private class WordItem {
        /**
         * bind and toString read these fields directly, and they are not changed after
         * construction.
         */
        private String pageId;
        private String thumbnailUrl;
        private SearchResult.WordMatch hit;
        WordItem(String id, String thumbnail, SearchResult.WordMatch hit) {
            pageId = id;
            thumbnailUrl = thumbnail;
            this.hit = hit;
        }
        @Override
        public String toString() {
            // Shows the page id and thumbnail URL but not the match text.
            return "{ pageId=" + pageId + ", thumbnail=" + thumbnailUrl + " }";
        }
    }

    //
    // constructor
    //
    WordResultsAdapter(Context context, String issueId, FragmentCallbacks navigator) {
        this.context = context;
        this.issueId = issueId;
        this.navigator = navigator;
        this.items = new ArrayList<>();

        // The outer loop follows the result's page order and the inner loop each page's match
        // order, which fixes the row order.
        for (SearchResult.PageResult page : SearchIndex.getInstance().getResult(this.issueId).getPages()) {
            for (SearchResult.WordMatch hit : page.getMatches()) {
                WordItem item = new WordItem(page.getPageId(), page.getThumbnail(), hit);
                this.items.add(item);
            }
        }

        Context appContext = context.getApplicationContext();
        this.matchSpan = new TextAppearanceSpan(appContext, R.style.Mrsw_TextAppearance_SearchResult_Match);
        this.otherSpan = new TextAppearanceSpan(appContext, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
        this.secondarySpan = new TextAppearanceSpan(appContext, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
    }

    private WordItem getItem(int position) {
        return this.items.get(position);
    }

    //
    // RecyclerView.Adapter overrides
    //
    @Override
    public void onBindViewHolder(WordViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Decodes the bundled default thumbnail and scales it to targetWidth. Only rows bound after
     * this call receive the new drawable.
     */
    public void loadThumbnail(int targetWidth) {
        Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.thumbnail_default), targetWidth);
        this.thumbnail = new BitmapDrawable(AppContext.getInstance().getContext().getResources(), bitmap);
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView attaches the row itself while the parent's
        // layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mrsw_viewholder_search_words, parent, false);
        return new WordViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(WordViewHolder holder) {
        // Adds nothing to the default behaviour.
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(WordViewHolder holder) {
        // Clearing the row before it returns to the pool means it carries no old image or text
        // into its next bind.
        holder.reset();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    // ------------------------------------------------------------------------
    // inner classes
    // ------------------------------------------------------------------------

    public class WordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        //
        // data members
        //
        private ImageView pageImage;
        private LinearLayout pagesLayout;
        private ImageView leftImage;
        private ImageView rightImage;
        private TextView resultText;

        //
        // constructor
        //
        public WordViewHolder(final View view) {
            super(view);
            // The listener is on the whole row, so a tap on either the thumbnail or the text
            // counts.
            view.setOnClickListener(this);

            this.pageImage = (ImageView)view.findViewById(R.id.mrsw_image_page);
            this.pagesLayout = (LinearLayout)view.findViewById(R.id.mrsw_layout_pages);
            this.leftImage = (ImageView)view.findViewById(R.id.mrsw_image_pages_left);
            this.rightImage = (ImageView)view.findViewById(R.id.mrsw_image_pages_right);
            this.resultText = (TextView)view.findViewById(R.id.mrsw_text_result);

            // Blanking at construction puts a fresh holder in the same state as a recycled one.
            reset();
        }

        void bind(int position) {
            final WordItem item = WordResultsAdapter.this.getItem(position);

            // Loads the match's page thumbnail URL, shows the scaled default until it arrives, and
            // asks for no transformation of the loaded image.
            ContextServices.with(WordResultsAdapter.this.context.getApplicationContext())
                    .load(item.thumbnailUrl)
                    .placeholder(WordResultsAdapter.this.thumbnail)
                    .dontTransform()
                    .into(this.pageImage);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Prefix and suffix are appended only when TextUtils.isEmpty is false, which treats
            // null and "" alike, while the match is always appended. For example, prefix "the ",
            // match "moon" and an empty suffix give "the moon", with the other style on 0 to 4 and
            // the match style on 4 to 8.
            if (!TextUtils.isEmpty(item.hit.getPrefix())) {
                int start = ssb.length();
                ssb.append(item.hit.getPrefix());
                ssb.setSpan(WordResultsAdapter.this.otherSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            {
                int start = ssb.length();
                ssb.append(item.hit.getMatch());
                // EXCLUSIVE_EXCLUSIVE keeps the suffix appended next from extending this span.
                ssb.setSpan(WordResultsAdapter.this.matchSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!TextUtils.isEmpty(item.hit.getSuffix())) {
                int start = ssb.length();
                ssb.append(item.hit.getSuffix());
                ssb.setSpan(WordResultsAdapter.this.secondarySpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            this.resultText.setText(ssb);
            // Stores the page id as the row view's tag, replaced on each bind.
            this.itemView.setTag(item.pageId);
        }

        void reset() {
            this.pageImage.setImageDrawable(null);
            this.leftImage.setImageDrawable(null);
            this.rightImage.setImageDrawable(null);
            // The pages strip is hidden and its images are cleared on every reset.
            this.pagesLayout.setVisibility(View.GONE);
            this.resultText.setText(null);
        }

        // ------------------------------------------------------------------------
        // View.OnClickListener overrides
        // ------------------------------------------------------------------------

        @Override
        public void onClick(View v) {
            // With no navigator, the click does nothing.
            if (WordResultsAdapter.this.navigator != null) {
                PolicyManager policyManager = PolicyManager.getInstance();
                Issue issue = policyManager.findAnyPage(WordResultsAdapter.this.issueId);

                if (issue != null) {
                    Bundle arguments = new Bundle();
                    arguments.putString("parentName", AppContext.getInstance().getContext().getString(R.string.search_details_result));

                    // Article issues are addressed by their sort title plus the issue's index
                    // under that key, while other issues are addressed by issue id and category
                    // id. Each branch passes its own screen code.
                    if (issue.isArticles()) {
                        final String titleKey = issue.getSortTitle();
                        arguments.putString("issueId", titleKey);

                        PolicyManager policy = PolicyManager.getInstance();
                        int index = policy.indexOfKey(titleKey, issue.getId());
                        arguments.putInt("index", index);

                        WordResultsAdapter.this.navigator.openDetailActivity(5, arguments, null);
                    }
                    else {
                        arguments.putString("issueId", issue.getId());
                        arguments.putString("categoryId", issue.getCategoryId());
                        WordResultsAdapter.this.navigator.openDetailActivity(3, arguments, null);
                    }
                }
            }
        }
    }
}
