/*
 * Builds the home list from ListItems of four kinds: an expandable latest-issue card, section
 * headers with a see-more button, back-issue tiles and a sized footer. Each item's ItemType value
 * is its view type, and the same checks pick the holder in onCreateViewHolder and the cast in
 * onBindViewHolder, so the two must stay in step. Every user action is sent to the
 * FragmentCallbacks as a request code with a Bundle of ids. setScreenSize must be called before an
 * issue card binds, and a static flag shared by all instances decides whether the card starts
 * expanded.
 */
package app.shelf;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.LinkedHashMap;
import java.util.List;

import app.config.AppConfig;
import app.config.PolicyManager;
import app.core.AppContext;
import app.core.AppSettings;
import app.issue.Issue;
import app.main.ConfigUtils;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import listeners.ProximityListener;
import app.base.FragmentCallbacks;

/* package */ class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Being static, this is shared by every HomeAdapter in the process. It starts true, a bind
     * that finds filtered pages clears it, and it is set false after each card's expandable setup.
     * So only the first card bound since the class loaded can start expanded.
     */
    private static boolean expandDefault = true;

    private final Context context;
    private final FragmentCallbacks listener;
    private final List<BaseIssueListFragment.ListItem> items;
    /**
     * The latest-issue bind reads this for the landscape check and the cover sizing; it stays null
     * until setScreenSize is called.
     */
    private Point screenSize;
    /**
     * Optional: it is attached to the card's expandable layout only when set.
     */
    private ProximityListener expandListener = null;

    /**
     * Keeps the given list and reads it by position; the context is used only to build the issue
     * info text.
     */
    HomeAdapter(Context context, List<BaseIssueListFragment.ListItem> items, FragmentCallbacks listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public BaseIssueListFragment.ListItem getItem(int position) {
        return items.get(position);
    }

    public void setScreenSize(Point screenSize) {
        this.screenSize = screenSize;
    }

    public void setExpandListener(ProximityListener expandListener) {
        this.expandListener = expandListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the ItemType's int value, for example 1 for a Section row, which
        // onCreateViewHolder maps back to a holder.
        return getItem(position).getType().getValue();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast matches the holder created for the same type, and a value that passes none of
        // the three checks is treated as a footer.
        if (BaseIssueListFragment.ItemType.isIssueDetails(getItemViewType(position))) {
            ((LatestIssueViewHolder) holder).bind(position);
        } else if (BaseIssueListFragment.ItemType.isSection(getItemViewType(position))) {
            ((SectionViewHolder) holder).bind(position);
        } else if (BaseIssueListFragment.ItemType.isFeatured(getItemViewType(position))) {
            ((BackIssueViewHolder) holder).bind(position);
        } else {
            ((FooterViewHolder) holder).bind(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (BaseIssueListFragment.ItemType.isIssueDetails(viewType)) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_latest_issue,
                    parent,
                    false);
            return new LatestIssueViewHolder(view);
        } else if (BaseIssueListFragment.ItemType.isSection(viewType)) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_featured_section,
                    parent,
                    false);
            return new SectionViewHolder(view);
        } else if (BaseIssueListFragment.ItemType.isFeatured(viewType)) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_back_issue,
                    parent,
                    false);
            return new BackIssueViewHolder(view);
        } else {
            // footer
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_latest_issue_footer,
                    parent,
                    false);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only these two holders load images or keep texts that must be reset; the section and
        // footer binds set everything they show.
        if (holder instanceof LatestIssueViewHolder) {
            ((LatestIssueViewHolder) holder).clear();
        } else if (holder instanceof BackIssueViewHolder) {
            ((BackIssueViewHolder) holder).clear();
        }
        super.onViewRecycled(holder);
    }

    /**
     * Card for the latest issue, with cover, three action buttons, texts and an expandable
     * chapters section. All views are found once and cleared at construction.
     */
    private class LatestIssueViewHolder extends RecyclerView.ViewHolder {
        View spaceLeft, spaceRight;
        ImageView cover;
        AppCompatButton subButton, mainButton, purchaseButton;
        TextView title, summary, description, chapters;

        LatestIssueViewHolder(View itemView) {
            super(itemView);
            spaceLeft = itemView.findViewById(R.id.view_space_left);
            spaceRight = itemView.findViewById(R.id.view_space_right);
            cover = itemView.findViewById(R.id.image_cover);
            subButton = itemView.findViewById(R.id.button_action_sub);
            mainButton = itemView.findViewById(R.id.button_action_main);
            purchaseButton = itemView.findViewById(R.id.button_action_purchase);
            title = itemView.findViewById(R.id.text_title);
            summary = itemView.findViewById(R.id.text_summary);
            description = itemView.findViewById(R.id.text_description);
            chapters = itemView.findViewById(R.id.text_chapters);
            clear();
        }

        private boolean hasUnpurchasedItems() {
            // true when at least one product is not expired
            PolicyManager policyManager = PolicyManager.getInstance();
            // Walks the product map in insertion order and returns true at the first product whose
            // expiration isWithinPeriod rejects. A null map, or no such product, gives false.
            LinkedHashMap<String, AppConfig.Products.Product> backIssues = policyManager.getItems();
            if (backIssues != null) {
                for (AppConfig.Products.Product backIssue : backIssues.values()) {
                    if (!policyManager.isWithinPeriod(backIssue.getExpiration())) {
                        return true;
                    }
                }
            }
            return false;
        }

        public void bind(int currentPosition) {
            final AppConfig.Shelves.Shelf issue = getItem(currentPosition).getIssueEntry();
            if (issue != null) {
                final AppSettings settings = AppSettings.getInstance();
                // The card has two layouts: read and download when the issue is on the shelf or
                // this subscription flag is set, and trial and buy otherwise.
                final boolean notPurchased = settings.isSubscriptionUnpurchased();
                if (ShelfRepository.isOnShelf(issue.getId()) || notPurchased) {
                    mainButton.setVisibility(View.VISIBLE);
                    mainButton.setText(R.string.action_read);
                    mainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                final Bundle args = new Bundle();
                                args.putString("issueId", issue.getId());
                                listener.handleRequest(2, args);
                            }
                        }
                    });

                    // Download (request code 3) is offered only while the data store reports the
                    // issue incomplete; once it is complete the button is hidden.
                    subButton.setText(R.string.action_download);
                    if (!AppApplication.getDataStore().isComplete(issue.getId())) {
                        subButton.setVisibility(View.VISIBLE);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    final Bundle args = new Bundle();
                                    args.putString("issueId", issue.getId());
                                    listener.handleRequest(3, args);
                                }
                            }
                        });
                    } else {
                        subButton.setVisibility(View.GONE);
                    }

                    // Here the purchase button (request code 8) appears only when the subscription
                    // flag is off and some product fails the period check.
                    if (!notPurchased && hasUnpurchasedItems()) {
                        purchaseButton.setVisibility(View.VISIBLE);
                        purchaseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    final Bundle args = new Bundle();
                                    args.putString("issueId", issue.getId());
                                    listener.handleRequest(8, args);
                                }
                            }
                        });
                    } else {
                        purchaseButton.setVisibility(View.GONE);
                    }
                } else {
                    // When the issue is not on the shelf, the main button is hidden and the sub
                    // button becomes either a read action or a trial action.
                    subButton.setVisibility(View.VISIBLE);
                    mainButton.setVisibility(View.GONE);

                    final PolicyManager policyManager = PolicyManager.getInstance();
                    String targetId = policyManager.getPageName(issue.getId());
                    // A page name that Issue.isZero accepts gives the read request (code 2). Any
                    // other name, or none, gives the trial request (code 1).
                    if (targetId != null && Issue.isZero(targetId)) {
                        subButton.setText(R.string.action_read);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    final Bundle args = new Bundle();
                                    args.putString("issueId", issue.getId());
                                    listener.handleRequest(2, args);
                                }
                            }
                        });
                    } else {
                        subButton.setText(R.string.action_read_trial);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    final Bundle args = new Bundle();
                                    args.putString("issueId", issue.getId());
                                    listener.handleRequest(1, args);
                                }
                            }
                        });
                    }

                    // Always shown in this branch, labelled "get" for free issues and "purchase"
                    // otherwise; both send code 8.
                    purchaseButton.setVisibility(View.VISIBLE);
                    purchaseButton.setText(issue.isFree() ? R.string.action_get : R.string.action_purchase);
                    purchaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                final Bundle args = new Bundle();
                                args.putString("issueId", issue.getId());
                                listener.handleRequest(8, args);
                            }
                        }
                    });
                }

                // The side spacers are shown only when the screen is wider than tall, as in
                // 1920x1080. clear hides them again, so a recycled card starts without them.
                boolean landscape = screenSize.x > screenSize.y;
                if (landscape) {
                    spaceLeft.setVisibility(View.VISIBLE);
                    spaceRight.setVisibility(View.VISIBLE);
                }

                // OnClickListener
                cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the cover opens the detail view with code 0, passing the
                        // latest-tab name, the title, the cover URL, the update date and the
                        // tapped view.
                        if (listener != null) {
                            final Bundle args = new Bundle();
                            args.putString("parentName", AppContext.getInstance().getContext().getString(R.string.tab_name_latest));
                            args.putString("issueTitle", issue.getTitle());
                            args.putString("url", issue.getCoverArtUrl());
                            args.putString("date", issue.getUpdated());
                            listener.openDetailActivity(0, args, v);
                        }
                    }
                });

                // The cover is sized from the screen dimensions before the thumbnail is loaded
                // into it.
                ConfigUtils.resizeCover(screenSize.x, screenSize.y, cover);
                AppApplication.getStorageHelper().loadThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), cover);

                // texts
                title.setText(issue.getTitle());
                summary.setText(issue.getSummary());
                description.setText(issue.buildInfoText(context));
                String text = issue.getDescriptionText();
                // An empty description hides the whole chapters block instead of leaving an empty
                // text view.
                if (TextUtils.isEmpty(text)) {
                    itemView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
                } else {
                    chapters.setText(text);
                }

                // update expandDefault
                LinkedHashMap<String, AppConfig.Categories.Category> sections = PolicyManager.getInstance().copySections();
                // Any section with at least one filtered page clears the shared flag, so the card
                // starts collapsed whenever other sections have content. A null section map leaves
                // the flag unchanged.
                if (sections != null) {
                    for (AppConfig.Categories.Category category : sections.values()) {
                        if (PolicyManager.getInstance().getFilteredPages(category.getId(), false).size() > 0) {
                            expandDefault = false;
                        }
                    }
                }

                // ExtendedExpandableLayout
                ExtendedExpandableLayout expandableLayout = itemView.findViewById(R.id.layout_expandable);
                // The listener is attached only when one was given to the adapter.
                if (expandListener != null) {
                    expandableLayout.setOnExpandListener(expandListener);
                }
                final AppCompatButton button = itemView.findViewById(R.id.button_expand_collapse);
                ConfigUtils.setupExpandable(expandableLayout, button, expandDefault);
                // Cleared after setup, so every later bind, including a rebind of this card after
                // recycling, starts collapsed.
                expandDefault = false;
            }
        }

        /**
         * Hides the spacers and empties the image and texts; it runs at construction and on
         * recycle.
         */
        void clear() {
            spaceLeft.setVisibility(View.GONE);
            spaceRight.setVisibility(View.GONE);
            cover.setImageDrawable(null);
            title.setText(null);
            summary.setText(null);
            description.setText(null);
            chapters.setText(null);
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        AppCompatButton seeMoreButton;

        SectionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_title);
            seeMoreButton = itemView.findViewById(R.id.button_see_more);
        }

        public void bind(int currentPosition) {
            AppConfig.Categories.Category category = getItem(currentPosition).getCategoryEntry();
            title.setText(category.getName());
            // The category id rides on the button's tag and is read back in the click, which sends
            // request code 6 with it.
            seeMoreButton.setTag(category.getId());
            seeMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("categoryId", (String) v.getTag());
                    listener.handleRequest(6, args);
                }
            });
        }
    }

    /**
     * Unlike the back-issue grid, this tile tags its view with the whole ListItem, because the
     * click needs the parent category's name and id as well as the issue id.
     */
    private class BackIssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView cover;
        private TextView title;
        private TextView subtitle;
        private View container;
        private View space;

        BackIssueViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target and reads the tag that bind stores on it.
            itemView.setOnClickListener(this);
            cover = itemView.findViewById(R.id.image_cover);
            container = itemView.findViewById(R.id.layout_container);
            title = itemView.findViewById(R.id.text_title);
            subtitle = itemView.findViewById(R.id.text_sub);
            space = itemView.findViewById(R.id.view_space);
            clear();
        }

        public void bind(int position) {
            Issue issue = getItem(position).getIssueEntry();
            if (issue != null) {
                // set tag
                itemView.setTag(getItem(position));

                // bind cover image
                AppApplication.getStorageHelper().loadThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), cover);

                // set text
                title.setText(issue.getTitle());

                // apply issue status
                issue.applyStateStyle(container, subtitle, space);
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
                // Expects a ListItem built with both a shelf entry and its parent category. The
                // bundle is sent with request code 3 and the cover view.
                BaseIssueListFragment.ListItem item = (BaseIssueListFragment.ListItem) v.getTag();
                Bundle args = new Bundle();
                args.putString("parentName", item.getCategoryEntry().getName());
                args.putString("categoryId", item.getCategoryEntry().getId());
                args.putString("issueId", item.getIssueEntry().getId());
                View coverImage = v.findViewById(R.id.image_cover);
                listener.openDetailActivity(3, args, coverImage);
            }
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        View footer;

        FooterViewHolder(View itemView) {
            super(itemView);
            footer = itemView.findViewById(R.id.footerContent);
        }

        public void bind(int currentPosition) {
            // The ListItem's position value becomes the footer height in pixels: a footer item
            // built with 120 gives a full-width block 120 px tall.
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getItem(currentPosition).getPosition());
            footer.setLayoutParams(layoutParams);
        }
    }
}
