/*
 * Builds a flat list of rows that groups note annotations by page: for each page that has an
 * annotation sheet, a header row with the page number label followed by one row per note. The rows
 * are built once in the constructor and do not change afterwards. While building, each note is
 * labelled with the id of the layout object that contains its top-left corner, and that label
 * later serves both as the thumbnail id and as the id sent when the row is tapped.
 * setThumbnailSize should be called before rows are bound, since binding reads the size.
 */
package app.panel;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.zalvovex.AnalyticsLogger;
import app.annotation.AnnotationManager;
import app.annotation.NoteAnnotation;
import app.annotation.Sheet;
import app.bitmap.BookAccessor;
import app.document.Document;
import app.util2.ColumnCalculator;
import app.util2.StringUtils;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

/**
 * 按页分组的笔记列表
 */
class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ColumnCalculator.PageListener listener;
    /**
     * Holds header and note rows together in display order; the index into this list is the
     * adapter position.
     */
    private final List<Row> rows = new ArrayList<>();
    private int thumbWidth, thumbHeight;

    SearchResultAdapter(final Context context,
                        final ArrayList<NoteAnnotation> entries,
                        final ColumnCalculator.PageListener listener) {
        BookAccessor pageSource = ReaderController.getInstance().getReader();
        // Reusable buffer for the rows of one page, cleared at the start of each page.
        List<Row> items = new ArrayList<>();
        // Pages are visited in the order getPages().values() returns them, and that order becomes
        // the order of the groups.
        for (Document.Page page : pageSource.getPages().values()) {
            Sheet annotationPage = AnnotationManager.getInstance().getEntry(context, page.getId());
            if (annotationPage == null) continue;

            items.clear();
            // 添加页码
            String pageNumber = ReaderController.getInstance().getReader().getPageNumberLabel(context,
                    page.getPageIndex(), true, " - ");
            items.add(new Row(pageNumber));

            for (NoteAnnotation note : annotationPage.getNotes()) {
                for (Document.Page.Layout.MediaObject layoutItem : page.getObjects()) {
                    // The first layout object whose rectangle contains the note's top-left corner
                    // wins because of the break; if none contains it, the note's label is left
                    // unchanged.
                    if (layoutItem.getRect().contains(note.getBounds().left, note.getBounds().top)) {
                        note.setLabel(layoutItem.getId());
                        note.setUnused(page.getId());
                        break;
                    }
                }
                items.add(new Row(note));
            }

            // A size of 1 means only the header was added, so pages whose sheet has no notes get
            // no group. addAll copies the row references into rows, so clearing the buffer for the
            // next page does not affect rows already added.
            if (items.size() > 1) rows.addAll(items);
        }

        this.listener = listener;
    }

    private Row getRow(final int index) {
        return rows.get(index);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Row item = getRow(position);
        // View type 0 is a header and 1 a note; onCreateViewHolder and onBindViewHolder rely on
        // this mapping for their casts.
        return item.isHeader ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Row item = getRow(position);
        int type = getItemViewType(position);
        if (type == 0) {
            ((HeaderHolder) holder).headerTitle.setText(item.title);
        } else {
            ((ItemHolder) holder).bindItem(item.item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View root;
        if (viewType == 0) {
            root = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.sectionHeaderItem,
                    parent, false);
            return new HeaderHolder(root);
        } else {
            root = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.noteItem, parent, false);
            return new ItemHolder(root);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only note rows hold a thumbnail to release; header rows need no cleanup.
        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).clearThumbnail();
        }
        super.onViewRecycled(holder);
    }

    public void setThumbnailSize(final int width, final int height) {
        thumbWidth = width;
        thumbHeight = height;
    }

    /**
     * A row is either a header, with only title set, or a note, with only item set; isHeader says
     * which.
     */
    protected static class Row {

        public boolean isHeader;
        private String title;
        private NoteAnnotation item;

        public Row(final String title) {
            isHeader = true;
            this.title = title;
        }

        public Row(final NoteAnnotation entry) {
            isHeader = false;
            item = entry;
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView thumbView, iconView;
        private TextView titleView;
        private TextView subtitleView;

        public ItemHolder(final View view) {
            super(view);
            view.setOnClickListener(this);
            thumbView = view.findViewById(ViewIds.thumbnailImage);
            iconView = view.findViewById(ViewIds.iconImage);
            titleView = view.findViewById(ViewIds.dateText);
            subtitleView = view.findViewById(ViewIds.noteText);
        }

        // 释放缩略图
        public void clearThumbnail() {
            thumbView.setImageDrawable(null);
        }

        // 数据绑定
        public void bindItem(final NoteAnnotation noteAnnotation) {
            // The note's label, assigned in the constructor from the matching layout object, is
            // used as the thumbnail id and stored as the row's tag for onClick.
            ColumnCalculator.showThumbnail(noteAnnotation.getLabel(),
                    thumbView, thumbWidth, thumbHeight);
            iconView.setImageResource(noteAnnotation.getIconResId());
            titleView.setText(noteAnnotation.getDateTimeText(titleView.getContext()));
            subtitleView.setText(StringUtils.replaceLineBreaks(noteAnnotation.getText()));
            itemView.setTag(noteAnnotation.getLabel());
        }

        @Override
        public void onClick(View v) {
            // With no listener the tap does nothing, not even the analytics event.
            if (null != listener) {
                final Object obj = v.getTag();
                final String id = String.valueOf(obj);
                // Logged as menu event 49; the Bundle carries fragmentId 4100 and the label under
                // "pageId", where a null tag would be sent as "null".
                AnalyticsLogger.logMenu(v.getContext(), 49, id);
                final Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 4100);
                bundle.putString("pageId", id);
                listener.onResult(bundle);
            }
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView headerTitle;

        public HeaderHolder(final View view) {
            super(view);
            headerTitle = view.findViewById(ViewIds.headerTitle);
        }
    }
}
