/*
 * Shows the sub-pages of one issue as a grid of cards with a fast-scroll section label, and turns
 * a tap on a card into a request to open that page's detail screen. The page list is read from
 * PolicyManager once in the constructor and not refreshed, so a changed list needs a new adapter.
 * Each holder stores the bound item's id as its view tag. The click handler maps that id back to
 * an index with PolicyManager.indexOfKey and passes issueId, parentName and the index to the
 * callbacks.
 */
package app.articles;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.base.FragmentCallbacks;
import app.config.AppConfig.Groups;
import app.config.PolicyManager;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppApplication;

class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> implements FastScrollRecyclerView.SectionedAdapter
{
    private final String issueId, parentName;
    private final ArrayList<Groups.GroupItem> articles;
    private final FragmentCallbacks listener;

    ArticleAdapter(String issueId, String parent, FragmentCallbacks listener)
    {
        this.issueId = issueId;
        parentName = parent;

        PolicyManager manager = PolicyManager.getInstance();
        // getItemCount and every bind read this one list, so counts and rows stay consistent until
        // the adapter is rebuilt.
        articles = manager.getSortedSubPages(issueId);

        this.listener = listener;
    }

    private Groups.GroupItem getArticle(int position)
    {
        // An out-of-range position throws from ArrayList.get rather than returning null; the null
        // checks in callers only cover null entries.
        return articles.get(position);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder viewHolder, int i)
    {
        viewHolder.bind(i);
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.viewholder_articles, viewGroup, false);

        return new ArticleViewHolder(view);
    }

    @Override
    public void onViewRecycled(ArticleViewHolder holder)
    {
        // Clears the cover and texts before reuse, so stale content is not shown until the next
        // bind.
        holder.reset();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount()
    {
        return articles.size();
    }

    @Override
    public String getSectionName(int position)
    {
        // The fallback label is the position number, for example "7" for position 7, and is used
        // when the entry is null.
        String name = String.valueOf(position);

        Groups.GroupItem issue = getArticle(position);
        if(issue != null)
        {
            PolicyManager manager = PolicyManager.getInstance();
            name = issue.formatReleasedDate(manager.isLevelOk());
        }

        return name;
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private View container;
        private ImageView coverImage;
        private TextView titleView, subView;
        private View spaceView;

        public ArticleViewHolder(View view)
        {
            super(view);
            // The whole card is the click target, so onClick receives this view and reads the tag
            // set in bind.
            view.setOnClickListener(this);

            coverImage = view.findViewById(R.id.image_cover);
            container = view.findViewById(R.id.layout_container);
            titleView = view.findViewById(R.id.text_title);
            subView = view.findViewById(R.id.text_sub);
            spaceView = view.findViewById(R.id.view_space);

            reset();
        }

        void bind(int position)
        {
            Groups.GroupItem issue = getArticle(position);
            if(issue != null)
            {
                // The tag is only set for non-null items, and onClick reads it back to find the
                // item's index.
                itemView.setTag(issue.getId());
                AppApplication.getStorageHelper().loadThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), coverImage);
                titleView.setText(issue.getTitle());
                issue.applyStateStyle(container, subView, spaceView);
            }
        }

        void reset()
        {
            coverImage.setImageDrawable(null);
            titleView.setText(null);
            subView.setText(null);
        }

        @Override
        public void onClick(View v)
        {
            if(listener != null)
            {
                Bundle args = new Bundle();
                args.putString("parentName", parentName);
                args.putString("issueId", issueId);

                PolicyManager manager = PolicyManager.getInstance();
                // The index is looked up by id, and ArticleDetailFragment passes it to
                // getSubPageAt to fetch the same sub-page.
                int index = manager.indexOfKey(issueId, (String) v.getTag());
                args.putInt("index", index);

                // The cover image is handed over as the shared view for the transition into the
                // detail screen.
                View sharedView = v.findViewById(R.id.image_cover);
                listener.openDetailActivity(5, args, sharedView);
            }
        }
    }
}
