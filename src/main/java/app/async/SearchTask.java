/*
 * Searches every text region of a catalog for a keyword, ignoring case, on a background thread.
 * Each match becomes a SearchHit carrying a PageLocation resolved through the BookAccessor. Hits
 * are buffered while consecutive matches fall in the same element, and they are passed to the
 * listener's onPageHits with the page name and the distinct page ids seen whenever the element
 * changes, then once more at the end. onComplete receives 0 after a finished run or -10000 after
 * cancellation.
 */
package app.async;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.bitmap.BookAccessor;
import app.callback.CompletionListener;
import app.document.Document;
import app.document.TextRegions;
import app.document.TextRegions.TextRegion;
import app.model2.PageLocation;
import app.model2.SearchHit;
import app.util2.StringUtils;

public class SearchTask extends AsyncTask<Object, Void, Integer> {

    private final CompletionListener listener;
    private final BookAccessor index;
    /**
     * Stored as the id of each hit's PageLocation; the text actually searched for is the first
     * execute parameter, not this field.
     */
    private final String query;
    private final TextRegions catalog;

    public SearchTask(String query, TextRegions catalog, BookAccessor index, CompletionListener listener) {
        this.query = query;
        this.catalog = catalog;
        this.index = index;
        this.listener = listener;
    }

    private void notifyListener(final Integer result) {
        if (listener != null)
            listener.onComplete(result);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        if (params.length > 0) {
            String keyword = (String) params[0];
            List<String> collect = new ArrayList<String>();
            ArrayList<SearchHit> hits = new ArrayList<SearchHit>();
            String text;
            int length;

            // Element number of the page the pending hits belong to
            int lastSkel = -1;
            // Regions are visited in the iteration order of the map returned by getRegions, which
            // fixes the order in which hits are reported.
            for (TextRegion range : catalog.getRegions().values()) {
                if (isCancelled())
                    return -10000;

                // Skip regions without text
                if (TextUtils.isEmpty(text = StringUtils.replaceLineBreaks(range.getText())))
                    continue;

                // Find all hits
                int startIndex = 0;
                int index2;
                length = text.length();
                // The scan restarts one character past each match, so overlapping matches count:
                // the keyword aa in aaa gives hits at 0 and 1. An empty keyword matches at every
                // index below the length.
                while (startIndex < length) {
                    if (isCancelled())
                        return -10000;

                    // Get next hit
                    index2 = text.toLowerCase().indexOf(keyword.toLowerCase(), startIndex);
                    if (index2 >= 0) {
                        final int texStartIdx = index2;
                        final int texEndIdx = index2 + keyword.length();

                        // Get page location
                        String page = range.getPage();
                        String rangeId = range.getRegion();
                        int skel = this.index.getElementNumber(page);
                        Document.Page.Layout.MediaObject part = this.index.findElement(page);

                        // Matches whose page has no layout element are dropped, and lastSkel keeps
                        // its previous value.
                        if (part == null) {
                            startIndex = index2 + 1;
                            continue;
                        }

                        // Submit hits in the same page
                        if (lastSkel != -1 && lastSkel != skel) {
                            String pageName = this.index.getPageName(lastSkel);
                            // collect is copied because it is cleared right after the call, but
                            // hits is passed as is and also cleared, so the listener must copy any
                            // hits it keeps; onPageHits runs on the background thread.
                            Pair<String, ArrayList<String>> mapping = new Pair<String, ArrayList<String>>(pageName, new ArrayList<>(collect));
                            listener.onPageHits(mapping, hits);
                            hits.clear();
                            collect.clear();
                        }

                        // Register page id for saving
                        if (!collect.contains(page))
                            collect.add(page);

                        // Create hit
                        PageLocation path = new PageLocation();
                        path.setId(query);
                        path.setSpine(this.index.getTextAlignmentCode());
                        path.setPageId(page);
                        path.setAssetId(this.index.getItemValue(page, rangeId));
                        path.setRangeId(this.index.getItemId(page, rangeId));
                        path.setPageNumber(part.getPageNumber());
                        path.setSheetNumber(part.getSheetNumber());
                        path.setStartPosition(texStartIdx);
                        path.setEndPosition(texEndIdx);
                        SearchHit hit = new SearchHit(keyword, text, texStartIdx, texEndIdx, path);
                        hits.add(hit);

                        startIndex = index2 + 1;
                        lastSkel = skel;
                    }
                    else {
                        startIndex = length;
                    }
                }
            }

            // Submit remaining hits
            if (!hits.isEmpty()) {
                // Flushes the final group, which the loop only sends once a later element appears.
                String pageName = this.index.getPageName(lastSkel);
                Pair<String, ArrayList<String>> mapping = new Pair<String, ArrayList<String>>(pageName, new ArrayList<>(collect));
                listener.onPageHits(mapping, hits);
                hits.clear();
                collect.clear();
            }
        }

        // Also reached with no parameters, so an empty call reports 0 without searching.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyListener(result);
    }

    @Override
    protected void onCancelled() {
        notifyListener(-10000);
        super.onCancelled();
    }

}
