package app.search;

import java.util.ArrayList;

/**
 * Receives search results and the end of the search.
 */
public interface ResultsCallback {
    void onPagesLoaded(String issueId, ArrayList<SearchItem> list);
    void onSearchFinished(int resultCode);
}
