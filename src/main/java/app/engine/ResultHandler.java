package app.engine;

import java.util.ArrayList;

import app.cache.CacheEntry;

/**
 * Results of a text search in one downloaded issue (MagazineEngine.fetchPages): the hits with the
 * issue id, or a code through onSearchFinished (the search's result code, or the error of the open).
 */
public interface ResultHandler {
    /**
     * 0 means the search ran to its end; all hits have come through onPagesLoaded before it.
     */
    void onSearchFinished(int result);
    void onPagesLoaded(String issueId, ArrayList<CacheEntry> entries);
}
