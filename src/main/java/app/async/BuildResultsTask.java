/*
 * Turns a search query into a suggestion list on a background thread and delivers it to a
 * ResultCallback on the main thread once the work finishes.
 */
package app.async;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

import app.book.Suggestion;

public class BuildResultsTask extends AsyncTask<Void, Void, List<Suggestion>> {

    private ResultCallback callback;
    private String query;

    public BuildResultsTask(ResultCallback callback, String query) {
        this.callback = callback;
        this.query = query;
    }

    @Override
    protected List<Suggestion> doInBackground(Void... params) {
    	return buildResults(query);
    }

    @Override
    protected void onPostExecute(List<Suggestion> result) {
        callback.onResults(result);
    }

    /**
     * Always returns exactly one suggestion holding the raw query, built with 1 and an empty
     * string as its first two arguments, so callers never get an empty list.
     */
    private static List<Suggestion> buildResults(String query) {
        List<Suggestion> list = new LinkedList<Suggestion>();
        list.add(new Suggestion(1, "", query));
        return list;
    }

    public interface ResultCallback {
        public void onResults(List<Suggestion> results);
    }

}
