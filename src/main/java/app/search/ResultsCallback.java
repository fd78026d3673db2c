package app.search;

import java.util.ArrayList;

/**
 * Receives search results and reading-direction changes.
 */
public interface ResultsCallback {
    void onPagesLoaded(String issueId, ArrayList<SearchItem> list);
    void onSpineChanged(int spine);
}
