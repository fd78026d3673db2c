/*
 * Feeds a RecyclerView from a list of ListItem entries, each row's view type coming from the
 * item's ItemType value. onCreateViewHolder and onBindViewHolder choose among three inner holders:
 * a section header with a see-more button, a featured article card, and an issue-detail row with
 * cover, texts, action buttons and an expandable chapter area. Holders look items up by adapter
 * position through getItem. Each click becomes a Bundle handed to the FragmentCallbacks listener,
 * either through handleRequest with a numeric code or through openDetailActivity with a view.
 * setScreenSize must be called before issue rows are bound, and all issue rows share the collapsed
 * flag.
 */
package app.issuelist;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig.Shelves.Shelf;
import app.config.PolicyManager;
import app.core.AppContext;
import app.issue.Issue;
import app.main.ConfigUtils;
import app.shelf.BaseIssueListFragment.ItemType;
import app.shelf.BaseIssueListFragment.ListItem;
import app.shelf2.ShelfRepository;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.base.FragmentCallbacks;

import java.util.List;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;

class IssueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stored by reference as given, not copied. getItemCount and every holder read it by position.
     */
    private final List<ListItem> items;
    private final Context context;
    private final FragmentCallbacks listener;
    /**
     * Starts true and is set to false at the end of the first issue-row bind, so only that first
     * row can be set up collapsed; see IssueViewHolder.bind.
     */
    private boolean collapsed = true;
    /**
     * Null until setScreenSize runs. IssueViewHolder.bind reads its x and y, so the size has to be
     * set before any issue row is bound.
     */
    private Point screenSize;

    IssueAdapter(Context context, List<ListItem> items, FragmentCallbacks listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * No bounds check: an out-of-range position throws from List.get.
     */
    public ListItem getItem(int position) {
        return items.get(position);
    }

    public void setScreenSize(Point size) {
        screenSize = size;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the ItemType's integer value, which onCreateViewHolder and
        // onBindViewHolder decode again with the ItemType predicates.
        return getItem(position).getType().getValue();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Section rows get the header holder and featured rows the article card; every other type
        // falls to the issue-detail holder. The casts hold only while this method and
        // onCreateViewHolder test types in matching ways.
        if (ItemType.isSection(getItemViewType(position))) {
            FeaturedViewHolder sectionHolder = (FeaturedViewHolder) holder;
            sectionHolder.bind(position);
        } else if (ItemType.isFeatured(getItemViewType(position))) {
            ArticleViewHolder articleHolder = (ArticleViewHolder) holder;
            articleHolder.bind(position);
        } else {
            IssueViewHolder issueHolder = (IssueViewHolder) holder;
            issueHolder.bind(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;

        // Issue-detail types and any unrecognized type both get the back-issue layout and
        // IssueViewHolder. Testing this first makes that choice explicit ahead of the section and
        // featured checks.
        if (ItemType.isIssueDetails(viewType)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_back_issue_details, parent, false);
            return new IssueViewHolder(view);
        } else if (ItemType.isSection(viewType)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_featured_section, parent, false);
            return new FeaturedViewHolder(view);
        } else if (ItemType.isFeatured(viewType)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_articles, parent, false);
            return new ArticleViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_back_issue_details, parent, false);
            return new IssueViewHolder(view);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears texts and images so a recycled holder shows nothing stale before its next bind.
        // FeaturedViewHolder has no reset because bind rewrites its fixed title and its listener
        // every time.
        if (holder instanceof IssueViewHolder) {
            ((IssueViewHolder) holder).reset();
        } else if (holder instanceof ArticleViewHolder) {
            ((ArticleViewHolder) holder).reset();
        }
	
        super.onViewRecycled(holder);
    }

    /**
     * Header row with a constant title and a button that sends the listener request code 7 for the
     * row's issue entry.
     */
    private class FeaturedViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        AppCompatButton seeMoreButton;

        FeaturedViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.text_title);
            seeMoreButton = (AppCompatButton) itemView.findViewById(R.id.button_see_more);
        }

        public void bind(final int position) {
            titleView.setText(R.string.category_articles);
            // The listener keeps the bound position and reads the item again on click, so the
            // bundle reflects whatever entry sits at that position at click time.
            seeMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("parentName", getItem(position).getIssueEntry().getTitle());
                        bundle.putString("issueId", getItem(position).getIssueEntry().getId());
                        listener.handleRequest(7, bundle);
                    }
                }
            });
        }
    }

    /**
     * Article card. The whole row is clickable, and the item it shows reaches onClick through the
     * view tag set in bind.
     */
    private class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView coverImage;
        private View container;
        private TextView titleView;
        private TextView subView;
        private View spaceView;

        ArticleViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
						
            coverImage = (ImageView) itemView.findViewById(R.id.image_cover);
            container = itemView.findViewById(R.id.layout_container);
            titleView = (TextView) itemView.findViewById(R.id.text_title);
            subView = (TextView) itemView.findViewById(R.id.text_sub);
            spaceView = itemView.findViewById(R.id.view_space);

            reset();
        }

        public void bind(final int position) {
            Issue article = getItem(position).getFeaturedEntry();

            if (article != null) {
                // The tag is set only when a featured entry exists; onClick reads it back to build
                // the bundle.
                itemView.setTag(getItem(position));

                // Thumbnail loading gets the article's update value along with the URL.
                // applyStateStyle then styles the container, subtitle and spacer from the
                // article's state.
                AppApplication.getStorageHelper().loadThumbnail(article.getCoverArtUrl(), article.getUpdated(), coverImage);
                titleView.setText(article.getTitle());
                article.applyStateStyle(container, subView, spaceView);
            }
        }

        void reset() {
            coverImage.setImageDrawable(null);
            titleView.setText(null);
            subView.setText(null);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                ListItem item = (ListItem) v.getTag();
                Bundle bundle = new Bundle();

                bundle.putString("parentName", item.getFeaturedEntry().getTitle());
                bundle.putString("issueId", item.getFeaturedEntry().getSortTitle());
                bundle.putInt("index", PolicyManager.getInstance().indexOfKey(item.getFeaturedEntry().getSortTitle(), item.getFeaturedEntry().getId()));

                View coverView = v.findViewById(R.id.image_cover);

                listener.openDetailActivity(5, bundle, coverView);
            }
        }
    }

    /**
     * Detail row for one shelf entry. Its buttons depend on whether the issue is on the shelf and,
     * if not, whether it is free.
     */
    private class IssueViewHolder extends RecyclerView.ViewHolder {
        View leftSpace;
        View rightSpace;

        ImageView coverImage;

        AppCompatButton subButton;
        AppCompatButton mainButton;

        TextView titleView;
        TextView summaryView;
        TextView descriptionView;
        TextView chaptersView;

        IssueViewHolder(View itemView) {
            super(itemView);

            leftSpace = itemView.findViewById(R.id.view_space_left);
            rightSpace = itemView.findViewById(R.id.view_space_right);

            coverImage = (ImageView) itemView.findViewById(R.id.image_cover);

            subButton = (AppCompatButton) itemView.findViewById(R.id.button_action_sub);
            mainButton = (AppCompatButton) itemView.findViewById(R.id.button_action_main);

            titleView = (TextView) itemView.findViewById(R.id.text_title);
            summaryView = (TextView) itemView.findViewById(R.id.text_summary);
            descriptionView = (TextView) itemView.findViewById(R.id.text_description);
            chaptersView = (TextView) itemView.findViewById(R.id.text_chapters);

            reset();
        }

        public void bind(final int position) {
            final Shelf shelf = getItem(position).getIssueEntry();

            if (shelf != null) {
                // On the shelf, the main button reads the issue (code 2) and the sub button
                // downloads it (code 3), unless the data store reports it complete, which hides
                // the sub button. Off the shelf, a free issue offers read (code 2) and get (code
                // 5), while a paid one offers a trial read (code 1) and purchase (code 8).
                if (ShelfRepository.isOnShelf(shelf.getId())) {
                    mainButton.setVisibility(View.VISIBLE);
                    mainButton.setText(R.string.action_read);
                    mainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("issueId", shelf.getId());
                                listener.handleRequest(2, bundle);
                            }
                        }
                    });

                    // The download label is set before the completeness check so the text is
                    // already right whenever the button is shown.
                    subButton.setText(R.string.action_download);
                    if (AppApplication.getDataStore().isComplete(shelf.getId())) {
                        subButton.setVisibility(View.GONE);
                    } else {
                        subButton.setVisibility(View.VISIBLE);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", shelf.getId());
                                    listener.handleRequest(3, bundle);
                                }
                            }
                        });
                    }
                } else {
                    subButton.setVisibility(View.VISIBLE);
                    if (shelf.isFree()) {
                        subButton.setText(R.string.action_read);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", shelf.getId());
                                    listener.handleRequest(2, bundle);
                                }
                            }
                        });
                        mainButton.setText(R.string.action_get);
                        mainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", shelf.getId());
                                    listener.handleRequest(5, bundle);
                                }
                            }
                        });
                    } else {
                        subButton.setText(R.string.action_read_trial);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", shelf.getId());
                                    listener.handleRequest(1, bundle);
                                }
                            }
                        });
                        mainButton.setText(R.string.action_purchase);
                        mainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", shelf.getId());
                                    listener.handleRequest(8, bundle);
                                }
                            }
                        });
                    }
                }

                // Landscape, where width exceeds height (e.g. 1920 by 1080), shows the side
                // spacers. Nothing here hides them; their GONE state comes from reset, which runs
                // in the constructor and on recycle.
                if (screenSize.x > screenSize.y) {
                    leftSpace.setVisibility(View.VISIBLE);
                    rightSpace.setVisibility(View.VISIBLE);
                }

                // Cover taps open the detail view with code 0, passing the latest-tab name, title,
                // cover URL and update value, plus the tapped view.
                coverImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            Bundle bundle = new Bundle();

                            bundle.putString("parentName", AppContext.getInstance().getContext().getString(R.string.tab_name_latest));
                            bundle.putString("issueTitle", shelf.getTitle());
                            bundle.putString("url", shelf.getCoverArtUrl());
                            bundle.putString("date", shelf.getUpdated());

                            listener.openDetailActivity(0, bundle, view);
                        }
                    }
                });

                // The cover is sized from the screen dimensions before the thumbnail is loaded
                // into it.
                ConfigUtils.resizeCover(screenSize.x, screenSize.y, coverImage);

                AppApplication.getStorageHelper().loadThumbnail(shelf.getCoverArtUrl(), shelf.getUpdated(), coverImage);

                titleView.setText(shelf.getTitle());
                summaryView.setText(shelf.getSummary());

                // The info text needs the adapter's context.
                descriptionView.setText(shelf.buildInfoText(context));

                String chapters = shelf.getDescriptionText();

                // TextUtils.isEmpty treats null and "" alike, so either one hides the whole
                // chapters layout rather than showing an empty text.
                if (TextUtils.isEmpty(chapters)) {
                    itemView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.layout_chapters).setVisibility(View.VISIBLE);
                    chaptersView.setText(chapters);
                }

                // On the first bind collapsed is still true. If the entry has one or more sub
                // pages, the flag is cleared first and the section is set up with false; otherwise
                // it is set up with true. Either way the flag ends false, so every later issue row
                // is set up with false.
                if (PolicyManager.getInstance().countSubPages(shelf.getId()) > 0) {
                    collapsed = false;
                }

                ConfigUtils.setupExpandable(
                        (ExtendedExpandableLayout) itemView.findViewById(R.id.layout_expandable),
                        (AppCompatButton) itemView.findViewById(R.id.button_expand_collapse),
                        collapsed);

                collapsed = false;
            }
        }

        /**
         * Hides both spacers and clears all four texts. The cover image and buttons are left as
         * they are and get set again by bind.
         */
        void reset() {
            leftSpace.setVisibility(View.GONE);
            rightSpace.setVisibility(View.GONE);

            titleView.setText(null);
            summaryView.setText(null);
            descriptionView.setText(null);
            chaptersView.setText(null);
        }
    }
}
