/*
 * Feeds a fast-scroll grid of back issues for one category. Each row binds a shelf entry's cover
 * thumbnail, title and state styling. The fast-scroll popup labels each position with the entry's
 * formatted release date. During bind a row's issue id is stored as the item view's tag and read
 * back on click, where the category is looked up again and the detail screen is opened through the
 * callbacks together with the cover view. Holders are cleared both when created and when recycled.
 */
package app.shelf;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

import app.config.AppConfig;
import app.config.PolicyManager;
import app.issue.Issue;
import jp.co.dalvozo.newsstand.app.AppApplication;
import app.base.FragmentCallbacks;

/* package */ class BackIssueAdapter extends RecyclerView.Adapter<BackIssueAdapter.IssueViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {
    private final FragmentCallbacks listener;
    private final String categoryId;
    /**
     * Entries are read by position: getItemCount, getSectionName and bind all index this list, so
     * its order is the on-screen order.
     */
    private final List<AppConfig.Shelves.Shelf> items;

    BackIssueAdapter(String categoryId, List<AppConfig.Shelves.Shelf> items, FragmentCallbacks listener) {
        this.categoryId = categoryId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onViewRecycled(IssueViewHolder holder) {
        // Clearing before reuse keeps a recycled holder from showing the previous entry's cover
        // and text until the next bind sets new ones.
        holder.clear();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public String getSectionName(int position) {
        Issue item = getItem(position);
        // This label is shown by the fast-scroll popup, and the date format depends on the policy
        // level flag. The position number is used only when the entry is null, so position 4
        // yields "4".
        if (item != null) {
            final PolicyManager policyManager = PolicyManager.getInstance();
            return item.formatReleasedDate(policyManager.isLevelOk());
        }
        return String.valueOf(position);
    }

    public AppConfig.Shelves.Shelf getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_back_issue, parent, false);
        return new IssueViewHolder(view);
    }

    public class IssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView cover;
        private TextView title;
        private TextView subtitle;
        private View container;
        private View space;

        public IssueViewHolder(View itemView) {
            super(itemView);
            // The whole row, not only the cover, is the click target, and onClick reads the id tag
            // that bind stores on this same view.
            itemView.setOnClickListener(this);
            container = itemView.findViewById(R.id.layout_container);
            cover = itemView.findViewById(R.id.image_cover);
            title = itemView.findViewById(R.id.text_title);
            subtitle = itemView.findViewById(R.id.text_sub);
            space = itemView.findViewById(R.id.view_space);
            clear();
        }

        public void bind(int position) {
            Issue item = getItem(position);
            if (item != null) {
                // set issue id as tag
                itemView.setTag(item.getId());

                // bind cover image
                AppApplication.getStorageHelper().loadThumbnail(item.getCoverArtUrl(),
                        item.getUpdated(),
                        cover);

                // set text
                title.setText(item.getTitle());

                // apply issue status
                item.applyStateStyle(container, subtitle, space);
            }
        }

        void clear() {
            cover.setImageDrawable(null);
            title.setText(null);
            subtitle.setText(null);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The category is fetched by the adapter's id at click time, and if the policy
                // manager returns null the click does nothing. Otherwise the bundle carries the
                // category name and id and the row's issue id, and is sent with request code 3 and
                // the cover view.
                AppConfig.Categories.Category category = PolicyManager.getInstance().getSection(categoryId);
                if (category != null) {
                    Bundle args = new Bundle();
                    args.putString("parentName", category.getName());
                    args.putString("categoryId", category.getId());
                    args.putString("issueId", (String) v.getTag());
                    View coverImage = v.findViewById(R.id.image_cover);
                    listener.openDetailActivity(3, args, coverImage);
                }
            }
        }
    }
}
