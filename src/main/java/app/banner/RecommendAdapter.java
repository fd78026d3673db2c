package app.banner;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ad.AdResponse;

import com.bumptech.glide.Glide;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.List;

/**
 * Adapter for a looping banner strip: a large virtual item count is reported and each position is
 * mapped back onto the real list by modulo.
 */
public class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder>  {
    private final Context appContext;
    private final List<AdResponse.RecommendItem> items;
    private final int itemWidth;
    private final OnRecommendClickListener listener;

    public interface OnRecommendClickListener {
        void onItemClick(AdResponse.RecommendItem item);
    }

    public RecommendAdapter(
            Context appContext,
            List<AdResponse.RecommendItem> items,
            int itemWidth,
            OnRecommendClickListener listener
    ) {
        this.appContext = appContext;
        this.items = items;
        this.itemWidth = itemWidth;
        this.listener = listener;
    }

    public class RecommendViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;

        public RecommendViewHolder(View view) {
            super(view);
            coverImage = (ImageView) view.findViewById(R.id.image_recommend);
        }

        public void bind(int position) {
            AdResponse.RecommendItem item = items.get(position);

            Glide.with(appContext.getApplicationContext()).load(item.pickImage(itemWidth)).into(coverImage);
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }

        public void clear() {
            coverImage.setImageBitmap(null);
        }
    }

    @Override
    public void onBindViewHolder(RecommendViewHolder onViewHolder, int position) {
        // Maps a virtual position onto a real index; with 3 items, position 7 binds item 1. The
        // zero check avoids a modulo by zero when the list is empty.
        onViewHolder.bind(position == 0 || getRealItemCount() == 0 ? 0 : position % getRealItemCount());
    }

    @Override
    public RecommendViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.components_item_recommend, viewGroup, false);
        // A single item is shown at the given fixed width
        if (getRealItemCount() == 1) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.width = itemWidth;
            view.setLayoutParams(params);
        }
        return new RecommendViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecommendViewHolder holder) {
        holder.clear();
        // Clears the image before handing the holder back to the superclass, so a recycled view
        // never shows the previous cover while a new one loads.
        super.onViewRecycled(holder);
    }

    // Reports a large virtual count (a multiple of the real count) so the list can be scrolled as a loop
    @Override
    public int getItemCount() {
        // One item is reported as exactly one position, so it cannot be scrolled as a loop.
        if (getRealItemCount() == 1) {
            return 1;
        }

        if (getRealItemCount() == 0) {
            return 0;
        }

        // Rounds 1000 down to a multiple of the real count; with 3 items it gives 999. An empty
        // list is reported as zero positions above.
        int count = 1000 - 1000 % getRealItemCount();

        // Keeps the number of full rounds odd by dropping one round when it is even: 7 items give
        // 994, which is 142 rounds, so 987 is returned.
        return count / getRealItemCount() % 2 == 0 ? count - getRealItemCount() : count;
    }

    public int getRealItemCount() {
        return items != null ? items.size() : 0;
    }

    public int getInitialPosition() {
        if (getItemCount() <= 1) {
            return 0;
        } else {
            // Starts near the middle, moved forward to the next multiple of the real count so item
            // 0 is shown first; with 3 items, getItemCount() is 999 and 499 + 3 - 1 gives 501.
            return getItemCount() / 2 + getRealItemCount() - (getItemCount() / 2) % getRealItemCount();
        }
    }

    public int getOffsetPosition(boolean reverse) {
        if (reverse) {
            // A position four full rounds before or after the middle, in the direction of the
            // scroll.
            return getItemCount() / 2 - getRealItemCount() * 4;
        }

        return getItemCount() / 2 + getRealItemCount() * 4;
    }
}
