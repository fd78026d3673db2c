/*
 * Binds a list of issues into a RecyclerView, showing each issue's cover thumbnail, its title, an
 * unread badge and its download progress. It also supplies release-date section names to the
 * fast-scroll bar. Rows read from displayedIssues, a copy made at construction, so later changes
 * to the list passed in are not seen. Each bound row is tagged with its Issue, so a click can open
 * the detail screen through FragmentCallbacks with the issue id and the cover view.
 */
package app.shelf;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.base.FragmentCallbacks;
import app.config.PolicyManager;
import app.core.AppContext;
import app.issue.Issue;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;
import listener.DataChangeListener;

class ShelfAdapter extends RecyclerView.Adapter<ShelfAdapter.ShelfViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Kept as passed in; only its contents at construction time are copied into displayedIssues.
     */
    private final List<Issue> issues;
    private List<Issue> displayedIssues;
    private final FragmentCallbacks navigator;
    private final DataChangeListener downloadProgress;

    ShelfAdapter(List<Issue> list, FragmentCallbacks callbacks, DataChangeListener downloadObserver){
        issues = list;
        navigator = callbacks;
        downloadProgress = downloadObserver;
        displayedIssues = new ArrayList<>(issues);
    }
    @Override
    public int getItemCount() {
        return displayedIssues.size();
    }
    /**
     * Label for the fast-scroll bubble: the issue's formatted release date, with PolicyManager's
     * level check passed to the formatter. If the slot holds null, it falls back to the position
     * as text.
     */
    @Override
    public String getSectionName(int i) {
        Issue issue = getIssue(i);
        if (issue != null) {
            return issue.formatReleasedDate(PolicyManager.getInstance().isLevelOk());
        }
        return String.valueOf(i);
    }
    public Issue getIssue(int position){
        return displayedIssues.get(position);
    }
    @Override
    public void onBindViewHolder(ShelfViewHolder holder, int position) {
        holder.bind(position);
    }
    @Override
    public ShelfViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = inflater.inflate(R.layout.viewholder_shelf, viewGroup, false);
        return new ShelfViewHolder(itemView);
    }
    /**
     * Clears the cover, title and category state before the holder is reused, so a recycled row
     * shows no old cover while the new thumbnail loads.
     */
    @Override
    public void onViewRecycled(ShelfViewHolder holder){
        holder.reset();
        super.onViewRecycled(holder);
    }
    public class ShelfViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView coverView;
        private TextView titleView;
        private ProgressBar progressBar;
        private View categoryLayout;
        private ImageView favoriteIcon;

        public ShelfViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            coverView = itemView.findViewById(R.id.image_cover);
            titleView = itemView.findViewById(R.id.text_title);
            categoryLayout = itemView.findViewById(R.id.layout_category);
            progressBar = itemView.findViewById(R.id.progressbar_cache);
            favoriteIcon = itemView.findViewById(R.id.image_favorite);
            // The favourite icon's tint is set only once, here; bind keeps the icon hidden.
            favoriteIcon.setColorFilter(ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.label_accent_favorite));
            reset();
        }
        public void bind(int position) {
            Issue issue = getIssue(position);
            if (issue != null) {
                // onClick reads this tag to find the issue, so it must be set on every bind.
                itemView.setTag(issue);
                // The updated timestamp is passed to loadThumbnail together with the cover URL.
                AppApplication.getStorageHelper().loadThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), coverView);
                String issueId = issue.getId();
                String title = issue.getTitle();
                titleView.setText(title);

                final String lastReadDate = ShelfRepository.getLastReadDate(issueId);

                // 未読であればタイトルに新着バッジを付ける
                if (TextUtils.isEmpty(lastReadDate)) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_new, 0, 0, 0);
                    titleView.setCompoundDrawablePadding(8);
                } else {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    titleView.setCompoundDrawablePadding(0);
                }

                // Progress uses a 0–100 scale, filled from the data store's status for this issue
                // id.
                progressBar.setMax(100);
                int progress = AppApplication.getDataStore().queryStatus(issueId);
                progressBar.setProgress(progress);
                favoriteIcon.setVisibility(View.GONE);
            }
        }
        /**
         * Also run from the constructor, so a new holder starts blank. categoryLayout is always
         * left hidden.
         */
        void reset() {
            coverView.setImageDrawable(null);
            titleView.setText(null);
            categoryLayout.setVisibility(View.GONE);
            favoriteIcon.setTag(false);
        }
        @Override
        public void onClick(View view) {
            // Does nothing when there are no callbacks. The cover view is passed along with the
            // issue id in params.
            if (navigator != null) {
                final Issue tag = (Issue)view.getTag();
                Bundle params = new Bundle();
                params.putString("issueId", tag.getId());

                View cover = view.findViewById(R.id.image_cover);
                navigator.openDetailActivity(1, params, cover);
            }
        }
    }
}
