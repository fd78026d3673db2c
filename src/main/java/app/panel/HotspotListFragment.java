package app.panel;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.annotation.AnnotationManager;
import app.annotation.NoteAnnotation;
import app.annotation.Sheet;
import app.document.Document;
import app.util2.ColumnCalculator;
import app.util2.DisplayUtils;

import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

/**
 * Collects the note annotations from every page of the open document and lists them, or shows an
 * empty-state screen with an image. Each note is tagged with the id of the first media object on
 * its page that contains the note's top-left corner, and with its page id. Notes are listed
 * whether or not such an object is found. The adapter is kept in a field so that updateSpacing and
 * refreshAdapter can act on it later. Both do nothing until a view with notes has been created.
 */
public class HotspotListFragment extends Fragment {

    private ColumnCalculator.PageListener listener;
    private SearchResultAdapter adapter;

    public static HotspotListFragment newInstance() {
        return new HotspotListFragment();
    }

    /**
     * The spacing comes from the caller, while the font size is always the panel text size
     * dimension.
     */
    public void updateSpacing(int spacing) {
        if (null != adapter) {
            Resources res = getResources();
            int fontSize = res.getDimensionPixelSize(DimenIds.panelTextSize);

            adapter.setThumbnailSize(spacing, fontSize);
        }
    }

    public void refreshAdapter() {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        if (c instanceof ColumnCalculator.PageListener) {
            listener = (ColumnCalculator.PageListener) c;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderController reader = ReaderController.getInstance();
        ArrayList<NoteAnnotation> notes = new ArrayList<NoteAnnotation>();
        // Pages are visited in the iteration order of the map returned by getPages, and the list
        // order follows it.
        Iterator<Document.Page> it = reader.getReader().getPages().values().iterator();
        while (it.hasNext()) {
            Document.Page page = it.next();
            Sheet sheet = AnnotationManager.getInstance().getEntry(getActivity().getApplicationContext(), page.getId());
            // Pages without a sheet contribute no notes.
            if (null != sheet) {
                ArrayList<NoteAnnotation> temp = sheet.getNotes();
                Iterator<NoteAnnotation> it2 = temp.iterator();
                while (it2.hasNext()) {
                    NoteAnnotation note = it2.next();

                    // Tag the note with the first page object that contains its top-left corner
                    List<Document.Page.Layout.MediaObject> objects = page.getObjects();
                    Iterator<Document.Page.Layout.MediaObject> it3 = objects.iterator();
                    while (it3.hasNext()) {
                        Document.Page.Layout.MediaObject object = it3.next();
                        // Only the note's left/top point is tested, so a note that overlaps an
                        // object but starts outside it is not tagged. Objects are checked in list
                        // order and the first hit wins.
                        if (true == object.getRect().contains(note.getBounds().left, note.getBounds().top)) {
                            note.setLabel(object.getId());
                            // The page id is stored through setUnused alongside the object label.
                            note.setUnused(page.getId());
                            break;
                        }
                    }
                    // Added even when no object matched, keeping whatever label the note already
                    // had.
                    notes.add(note);
                }
            }
        }

        View v = null;
        // With no notes the adapter is not created here, so updateSpacing and refreshAdapter stay
        // no-ops for this view.
        if (0 == notes.size()) {
            v = inflater.inflate(LayoutIds.panelEmptyWithImage, container, false);
            TextView tv = (TextView) v.findViewById(ViewIds.emptyTitle);
            tv.setText(StringIds.hotspotListEmptyTitle);
            tv = (TextView) v.findViewById(ViewIds.emptyMessage);
            tv.setText(StringIds.hotspotListEmptyMessage);
            ImageView iv = (ImageView) v.findViewById(ViewIds.emptyImage);
            iv.setImageResource(DrawableIds.hotspotListEmpty);
        } else {
            v = inflater.inflate(LayoutIds.panelRecyclerView, container, false);
            Configuration config = getResources().getConfiguration();
            // The screen layout type is used as the column count, from which the item width is
            // computed.
            int columnCount = DisplayUtils.getScreenLayoutType(config);
            int spacing = app.util2.ColumnCalculator.computeWidth(getActivity(), columnCount);
            adapter = new SearchResultAdapter(getActivity().getBaseContext(), notes, listener);

            LinearLayoutManager llm = new LinearLayoutManager(getActivity().getBaseContext());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            llm.setReverseLayout(false);

            // Must come after the adapter is assigned, because updateSpacing does nothing while
            // the adapter is null.
            updateSpacing(spacing);

            RecyclerView rv = (RecyclerView) v.findViewById(ViewIds.recyclerView);
            rv.setHasFixedSize(true);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setAdapter(adapter);
            rv.setLayoutManager(llm);
        }

        return v;
    }
}
