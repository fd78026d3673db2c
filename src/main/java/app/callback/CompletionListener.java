package app.callback;

import android.support.v4.util.Pair;

import java.util.ArrayList;

import app.model2.SearchHit;

/**
 * Results of a SearchTask: the hits of one page at a time (page name and the page ids hit), then
 * the task's result code (0 on success, -10000 when cancelled).
 */
public interface CompletionListener {
    /**
     * Comes after the page hits; -10000 marks a cancel rather than a failure.
     */
    void onComplete(int result);
    void onPageHits(Pair<String, ArrayList<String>> pages, ArrayList<SearchHit> hits);
}
