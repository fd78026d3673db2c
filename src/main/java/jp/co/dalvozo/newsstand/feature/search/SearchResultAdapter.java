/*
 * Binds a list of issues to grid cards. The list is the fragment's results list, kept by
 * reference, so the fragments append to it and notify this adapter themselves. Each card shows a
 * cover thumbnail, the title, and a background colour for shelf, free or purchasable issues. A tap
 * returns the card's Issue, stored as the view tag, through OnIssueClickListener.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.List;

import jp.co.dalvozo.newsstand.app.AppApplication;
import app.issue.Issue;
import app.shelf2.ShelfRepository;

class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    private OnIssueClickListener listener;
    
    /**
     * Held by reference; clearItems empties the caller's list too.
     */
    private final List<Issue> items;

    SearchResultAdapter(List<Issue> items, OnIssueClickListener listener) {
        super();
        this.items = items;
        this.listener = listener;
    }
 
    @Override
    public void onViewRecycled(SearchResultViewHolder holder) {
        // Clears the cover and texts so a reused card does not show the previous issue while the
        // next thumbnail loads.
        holder.reset();
        super.onViewRecycled(holder);
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot, not the issue.
        return position;
    }

    protected void clearItems() {
    	items.clear();
       	notifyDataSetChanged();
    }
    
    @Override
    public void onBindViewHolder(final SearchResultViewHolder holder, final int position) {
        holder.bind(position);
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.viewholder_search, parent, false);
        return new SearchResultViewHolder(view);
    }

    public interface OnIssueClickListener {
        void onIssueClick(Issue issue);
    }

    public class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView coverImage;
        private TextView titleView;
        private TextView subView;
        private View container;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            container = itemView.findViewById(R.id.layout_container);
            coverImage = (ImageView) itemView.findViewById(R.id.image_cover);
            titleView = (TextView) itemView.findViewById(R.id.text_title);
            subView = (TextView) itemView.findViewById(R.id.text_sub);
            // The sub text stays hidden for every card.
            subView.setVisibility(View.INVISIBLE);
            reset();
        }

        public void reset() {
            coverImage.setImageDrawable(null);
            titleView.setText(null);
            subView.setText(null);
        }

        public void bind(int position) {
            Issue issue = items.get(position);
            // The tag is set on each bind, so onClick always reports the issue currently shown.
            itemView.setTag(issue);
            
            AppApplication.getStorageHelper().loadThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), coverImage);

            // The shelf is checked first, so an issue on the shelf gets the shelf colour even when
            // it is free.
            if (ShelfRepository.isOnShelf(issue.getId())) {
                container.setBackgroundResource(R.color.content_shelf_background);
            } else if (issue.isFree()) {
                container.setBackgroundResource(R.color.content_free_background);
            } else {
                container.setBackgroundResource(R.color.content_purchase_background);
            }

            titleView.setText(issue.getTitle());
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
            	Issue issue = (Issue) view.getTag();
                listener.onIssueClick(issue);
            }
        }
    }
}
