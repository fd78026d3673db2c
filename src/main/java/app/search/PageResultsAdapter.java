/*
 * Shows every page of one search result as a grid cell with a thumbnail and page number, and turns
 * a completed touch on a thumbnail into navigation to the detail screen. The constructor takes the
 * page list reference from the SearchIndex result for the issue id, and getItem and getItemCount
 * read that same list. loadThumbnail has to run before cells are bound, because bind hands the
 * scaled default drawable to the image loader as its placeholder. Each holder is blanked when it
 * is created and again when it is recycled, so a reused cell starts empty before its next bind.
 */
package app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

class PageResultsAdapter extends RecyclerView.Adapter<PageResultsAdapter.PageViewHolder> {

    //
    // data members
    //
    private final Context context;
    /**
     * Key used both for SearchIndex at construction and for PolicyManager.findAnyPage when a touch
     * is released; it is an empty string when the fragment arguments lack "issueId".
     */
    private final String issueId;
    /**
     * Null when the host activity is not a BaseMainActivity; onTouch then still restores the image
     * on release but opens nothing.
     */
    private final FragmentCallbacks navigator;
    private final ArrayList<SearchResult.PageResult> pages;
    /**
     * Scaled default placeholder, null until the first loadThumbnail call and replaced by each
     * later call.
     */
    private Drawable thumbnail;

    //
    // constructor
    //
    PageResultsAdapter(Context context, String issueId, FragmentCallbacks navigator) {
        this.context = context;
        this.issueId = issueId;
        this.navigator = navigator;
        // Only the list reference is kept, so the item count is whatever this list holds when the
        // RecyclerView asks.
        this.pages = SearchIndex.getInstance().getResult(this.issueId).getPages();
    }

    private SearchResult.PageResult getItem(int position) {
        return this.pages.get(position);
    }

    //
    // RecyclerView.Adapter overrides
    //
    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        // The holder looks up its own item through getItem(position).
        holder.bind(position);
    }

    /**
     * Decodes the bundled default thumbnail and scales it to targetWidth using the application
     * resources from AppContext. Cells already bound keep the drawable they were given, and only
     * later binds use the new one.
     */
    public void loadThumbnail(int targetWidth) {
        Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.thumbnail_default), targetWidth);
        this.thumbnail = new BitmapDrawable(AppContext.getInstance().getContext().getResources(), bitmap);
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView attaches the view itself while the parent's
        // layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mrsw_viewholder_search_pages, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onViewRecycled(PageViewHolder holder) {
        // Clearing the views before the holder returns to the pool means it carries no old image
        // or number into its next bind.
        holder.reset();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return this.pages.size();
    }


    // ------------------------------------------------------------------------
    // inner classes
    // ------------------------------------------------------------------------

    public class PageViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

        //
        // data members
        //
        private ImageView pageImage;
        private ImageView leftBadge;
        private ImageView rightBadge;
        private TextView pageNumber;

        /**
         * Unhighlighted bitmap captured at the start of a gesture. It is restored on release or on
         * any other ending action, then cleared so that the next gesture captures whatever image
         * is showing then.
         */
        private Bitmap emptyBitmap = null;

        //
        // constructor
        //
        public PageViewHolder(final View view) {
            super(view);

            this.pageImage = (ImageView)view.findViewById(R.id.mrsw_image_page);
            // Only the image listens, so touches on the page number text do not highlight or
            // navigate.
            this.pageImage.setOnTouchListener(this);

            this.leftBadge = (ImageView)view.findViewById(R.id.mrsw_image_page_badge_left);
            this.rightBadge = (ImageView)view.findViewById(R.id.mrsw_image_page_badge_right);
            this.pageNumber = (TextView)view.findViewById(R.id.mrsw_text_page_number);

            // Blanking at construction puts a fresh holder in the same state as a recycled one.
            reset();
        }

        void bind(int position) {
            final SearchResult.PageResult page = getItem(position);

            // Loads the page's thumbnail URL into the image, shows the scaled default until it
            // arrives, and asks for no transformation of the loaded image.
            ContextServices.with(PageResultsAdapter.this.context.getApplicationContext())
                    .load(page.getThumbnail())
                    .placeholder(PageResultsAdapter.this.thumbnail)
                    .dontTransform()
                    .into(this.pageImage);

            // Formatting with "%s" turns whatever getPageId returns into text, for example an id
            // of 12 shows as "12". The view is made visible on each bind.
            this.pageNumber.setText(String.format("%s", page.getPageId()));
            this.pageNumber.setVisibility(View.VISIBLE);
        }

        void reset() {
            this.pageImage.setImageDrawable(null);
            this.leftBadge.setVisibility(View.GONE);
            this.rightBadge.setVisibility(View.GONE);
            this.pageNumber.setText(null);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // This cast holds because pageImage is the only view that registers this listener.
            ImageView imageView = (ImageView)v;
            Bitmap selectedBitmap = null;

            try {
                // The original is captured only while the field is empty. ACTION_DOWN fills it,
                // and the following MOVE events reuse it instead of capturing the already
                // highlighted image.
                if (this.emptyBitmap == null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable)imageView.getDrawable();
                    if (bitmapDrawable != null) {
                        this.emptyBitmap = bitmapDrawable.getBitmap();
                    }
                }

                if (this.emptyBitmap != null) {
                    // Each event makes a fresh mutable RGB_565 copy, so the fill is drawn only on
                    // the copy and the captured original is never painted over.
                    selectedBitmap = this.emptyBitmap.copy(Bitmap.Config.RGB_565, true);

                    try {
                        Canvas canvas = new Canvas(selectedBitmap);
                        // The rectangle covers the whole copy, for example 0,0 to 200,300 on a
                        // 200x300 bitmap, so the thumbnail shows through only as far as the fill
                        // colour's alpha allows.
                        Rect bounds = new Rect(0, 0, selectedBitmap.getWidth(), selectedBitmap.getHeight());

                        Paint paint = new Paint();
                        paint.setColor(ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.mrsw_thumbnail_select_page_fill));
                        paint.setStyle(Paint.Style.FILL);

                        canvas.drawRect(bounds, paint);
                    }
                    catch (OutOfMemoryError oom) {
                        // the copy is still used, just without the fill
                    }
                }
            }
            catch (OutOfMemoryError oom) {
                // When a copy fails for lack of memory, this event shows no highlight, but
                // emptyBitmap stays set so that release can still restore it.
                selectedBitmap = null;
            }

            // Down and move show the highlight. Up restores the image and navigates. Any other
            // action, such as cancel, only restores the image.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (selectedBitmap != null) {
                        imageView.setImageBitmap(selectedBitmap);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // If no bitmap was captured this sets null and the image view is left empty.
                    imageView.setImageBitmap(this.emptyBitmap);
                    this.emptyBitmap = null;

                    if (PageResultsAdapter.this.navigator != null) {
                        PolicyManager policyManager = PolicyManager.getInstance();
                        // The issue is looked up by the adapter's issueId, and nothing is opened
                        // when the lookup returns null.
                        Issue issue = policyManager.findAnyPage(PageResultsAdapter.this.issueId);

                        if (issue != null) {
                            Bundle arguments = new Bundle();
                            arguments.putString("parentName", AppContext.getInstance().getContext().getString(R.string.search_details_result));

                            // Article issues are addressed by their sort title plus the issue's
                            // index under that key, while other issues are addressed by issue id
                            // and category id. Each branch passes its own screen code to
                            // openDetailActivity.
                            if (issue.isArticles()) {
                                final String titleKey = issue.getSortTitle();
                                arguments.putString("issueId", titleKey);

                                PolicyManager policy = PolicyManager.getInstance();
                                int index = policy.indexOfKey(titleKey, issue.getId());
                                arguments.putInt("index", index);

                                PageResultsAdapter.this.navigator.openDetailActivity(5, arguments, null);
                            }
                            else {
                                arguments.putString("issueId", issue.getId());
                                arguments.putString("categoryId", issue.getCategoryId());
                                PageResultsAdapter.this.navigator.openDetailActivity(3, arguments, null);
                            }
                        }
                    }
                    break;
                default:
                    imageView.setImageBitmap(this.emptyBitmap);
                    this.emptyBitmap = null;
                    break;
            }
            // Returning true consumes every event, so this view keeps receiving the move and up
            // events of the same gesture.
            return true;
        }
    }
}
