/*
 * Supplies a fixed number of help topic rows to a RecyclerView, each titled by a string resource
 * whose name comes from a format string and the row position. A tap on a row sends that position
 * to the PageListener as an int under "index". The position is stored in the row's view tag by
 * bind and read back by onClick.
 */
package help;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util2.ColumnCalculator;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;

class HelpItemAdapter extends RecyclerView.Adapter<HelpItemAdapter.HelpItemViewHolder> {
    private final int itemCount;
    private final String formatString;
    private final ColumnCalculator.PageListener listener;

    public HelpItemAdapter(int itemCount, String formatString, ColumnCalculator.PageListener listener) {
        this.itemCount = itemCount;
        this.formatString = formatString;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    /**
     * The resource name is built from the index: for example "mrsw_help_title_basic%1$02d" with 3
     * gives mrsw_help_title_basic03. It is then looked up by name in the app package. If no string
     * has that name, getIdentifier returns 0 and getString throws Resources.NotFoundException.
     */
    public String getTitle(Context context, int index) {
        String formatted = String.format(formatString, index);
        Resources r = context.getResources();
        int resourceId = r.getIdentifier(formatted, "string", context.getPackageName());
        String title = context.getString(resourceId);
        return title;

    }

    @Override
    public HelpItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        View itemView = inf.inflate(LayoutIds.helpListItemLayout, parent, false);

        HelpItemViewHolder viewHolder = new HelpItemViewHolder(itemView);

        return viewHolder;
    }

    public class HelpItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;

        public void bind(int index) {
            // The tag carries the current adapter position to onClick, since the same view is
            // rebound to different positions.
            itemView.setTag(index);
            titleView.setText(getTitle(titleView.getContext(), index));
        }

        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();
            Bundle b = new Bundle();
            b.putInt("index", index);
            listener.onResult(b);
        }

        public HelpItemViewHolder(View itemView) {
            super(itemView);

            // The holder itself handles taps, so one listener per row serves every position it is
            // bound to.
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(ViewIds.helpItemTitle);
        }
    }

    @Override
    public void onViewRecycled(HelpItemViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(HelpItemViewHolder holder, int position) {
        holder.bind(position);
    }


}
