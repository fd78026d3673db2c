/*
 * Receives the progress of the SearchTask that ConnectCallback starts. onPageHits turns each
 * SearchHit of a batch into a CacheEntry and attaches CachePage wrappers for the media objects on
 * that hit's sheet, looked up through the same BookAccessor the task was built with. It then
 * passes the batch, with the original query, to the handler. onComplete reports the final code and
 * clears the loader's loadTask.
 */
package app.download2;

import android.support.v4.util.Pair;

import java.util.ArrayList;

import app.bitmap.BookAccessor;

import app.document.Document.Page.Layout.MediaObject;

import app.model2.SearchHit;

import app.cache.CacheEntry;
import app.cache.CachePage;

import app.callback.CompletionListener;

class PageLoadCallback implements CompletionListener {
    final ConnectCallback connectCallback;
    final BookAccessor accessor;

    PageLoadCallback(ConnectCallback connectCallback, BookAccessor accessor) {
        this.connectCallback = connectCallback;
        this.accessor = accessor;
    }

    @Override
    public void onComplete(int errorCode) {
        connectCallback.handler.onSearchFinished(errorCode);
        // Cleared when the search ends, whatever the result.
        connectCallback.loader.loadTask = null;
    }

    @Override
    public void onPageHits(Pair<String, ArrayList<String>> bodyTable, ArrayList<SearchHit> successHits) {
        ArrayList<CacheEntry> resultData = new ArrayList<>();
        for (SearchHit hit : successHits) {
            CacheEntry entry = new CacheEntry(hit.getLocation(), hit.getFullText(),
                    hit.getPrefixText(), hit.getMainText(), hit.getSuffixText());
            // The hit's sheet number is used as the page index. When the accessor returns null,
            // the entry is still added without pages, so resultData keeps one entry per hit, in
            // hit order.
            int pageIndex = hit.getLocation().getSheetNumber();
            ArrayList<MediaObject> objectList = accessor.getPageElements(pageIndex);
            if (objectList != null) {
                ArrayList<CachePage> cachePages = new ArrayList<>();
                for (MediaObject object : objectList)
                    cachePages.add(new CachePage(object));
                entry.setPages(cachePages);
            }
            resultData.add(entry);
        }

        // Called once per batch; if successHits is empty, the handler still receives the query
        // with an empty list.
        connectCallback.handler.onPagesLoaded(connectCallback.query, resultData);
    }
}
