/*
 * Binds table-of-contents entries to RecyclerView rows, each showing a title preceded by one
 * coloured strip per ancestor section. The reader taken from ReaderController at construction is
 * used to walk each entry's parent chain by id. Binding stores the entry's page on the row view as
 * its tag, and a tap reads that tag back and hands it to the callback in a Bundle. Recycling
 * strips the added strips so the next bind starts from the title alone.
 */
package app.panel;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.zalvovex.AnalyticsLogger;
import app.bitmap.BookAccessor;
import app.document.BookSettings;
import app.util2.ColorUtils;
import app.util2.ColumnCalculator;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

/**
 * 目录数据绑定
 */

class ContentsAdapter extends RecyclerView.Adapter<ContentsAdapter.EntryHolder> {

    private final BookAccessor dataSource;
    private final ColumnCalculator.PageListener callback;
    /**
     * One LayoutParams object, built once, is used for every indent strip: a fixed width from the
     * contentsIndentWidth dimension and the full row height.
     */
    private final LinearLayout.LayoutParams indentParams;
    private final ArrayList<BookSettings.PageTable.PageInfo> entries;

    // 目录
    ContentsAdapter(final Context context,
                    final ArrayList<BookSettings.PageTable.PageInfo> entries,
                    final ColumnCalculator.PageListener callback) {
        // The reader is captured once here, so ancestor lookups in bindEntry always go to the
        // reader that was current when the adapter was created.
        dataSource = ReaderController.getInstance().getReader();
        int width = context.getResources().getDimensionPixelSize(DimenIds.contentsIndentWidth);
        indentParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        this.entries = entries;
        this.callback = callback;
    }

    private BookSettings.PageTable.PageInfo getEntry(final int position) {
        return entries.get(position);
    }

    @Override
    public void onBindViewHolder(ContentsAdapter.EntryHolder holder, int position) {
        holder.bindEntry(position);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public ContentsAdapter.EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        final View root = LayoutInflater.from(context).inflate(LayoutIds.contentsItem, parent, false);
        return new EntryHolder(root);
    }

    @Override
    public void onViewRecycled(EntryHolder holder) {
        // 移除缩进视图，只保留标题
        holder.indentLayout.removeAllViews();
        // removeAllViews also removes the title, so it has to be put back; bindEntry only ever
        // adds strips, and this reset is what keeps them from piling up across reuses.
        holder.indentLayout.addView(holder.titleView);
        super.onViewRecycled(holder);
    }

    public class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout indentLayout;
        public TextView titleView;

        public EntryHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            indentLayout = view.findViewById(ViewIds.indentLayout);
            titleView = view.findViewById(ViewIds.titleText);
        }

        // 绑定目录
        public void bindEntry(final int position) {
            final BookSettings.PageTable.PageInfo entry = getEntry(position);
            // The page is kept as the tag for onClick, which turns it into a string with
            // String.valueOf, so a null page would be sent as "null".
            itemView.setTag(entry.getPage());
            if (!TextUtils.isEmpty(entry.getParentId())) {
                BookSettings.PageTable.PageInfo parent =
                        dataSource.findSection(entry.getParentId());

                // Each ancestor's strip is inserted at index 0, so the outermost ends up leftmost:
                // for entry C under B under A, B's strip goes in first, then A's in front of it,
                // giving A, B, title. The walk stops when findSection returns null.
                while (parent != null) {
                    TextView indent = new TextView(itemView.getContext());
                    indentLayout.addView(indent, 0, indentParams);
                    // An ancestor without a colour of its own leaves its strip uncoloured, as the
                    // entry's own background below does.
                    if (!TextUtils.isEmpty(parent.getBackgroundColor()))
                        indent.setBackgroundColor(ColorUtils.parseColor(parent.getBackgroundColor()));
                    parent = dataSource.findSection(parent.getParentId());
                }
            }

            // The row background is changed only when the entry has a colour of its own.
            if (!TextUtils.isEmpty(entry.getBackgroundColor()))
                indentLayout.setBackgroundColor(ColorUtils.parseColor(entry.getBackgroundColor()));
            titleView.setText(entry.getTitle());
            // When the entry has no text colour the default contentsText colour is set explicitly,
            // so a reused row does not keep the previous entry's colour.
            if (!TextUtils.isEmpty(entry.getColor()))
                titleView.setTextColor(ColorUtils.parseColor(entry.getColor()));
            else {
                titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(
                        itemView.getContext(), ColorIds.contentsText));
            }
        }

        @Override
        public void onClick(View v) {
            final Object obj = v.getTag();
            final String id = String.valueOf(obj);
            // The tap is logged as menu event 50 with the page id before the callback runs.
            AnalyticsLogger.logMenu(v.getContext(), 50, id);
            final Bundle bundle = new Bundle();
            // The Bundle carries the fixed fragmentId 4098 and the page id as a string under
            // "pageId".
            bundle.putInt("fragmentId", 4098);
            bundle.putString("pageId", id);
            callback.onResult(bundle);
        }

    }

}
