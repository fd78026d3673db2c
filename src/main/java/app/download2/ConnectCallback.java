/*
 * Starts a search once the connection status arrives: on status 0 it builds a TextRegions layout
 * and a BookAccessor from loader.session settings, then runs a new SearchTask against url with a
 * PageLoadCallback. Any other status goes straight to handler.onSearchFinished. The fields are
 * kept so that PageLoadCallback can reach the loader, the handler and the query later.
 */
package app.download2;

import app.async.HttpUtils;
import app.async.SearchTask;

import app.bitmap.BookAccessor;
import app.bitmap.ResourceLoader;

import app.document.TextRegions;

import app.engine.ResultHandler;

import listener.StatusListener;

class ConnectCallback implements StatusListener {
    final MagazineEngine loader;
    final ResultHandler handler;
    final String query, url;

    ConnectCallback(MagazineEngine loader, ResultHandler handler, String query, String url) {
        this.loader = loader;
        this.handler = handler;
        this.query = query;
        this.url = url;
    }

    @Override
    public void onStatus(int result) {
        if (result == 0) {
            TextRegions layout = ResourceLoader.loadLayout(
                    loader.session.getFontPath(loader.session.getSecondarySetting()), loader.session.getContentType());
            String password = loader.session.getFontPath(loader.session.getPrimarySetting());
            BookAccessor accessor = new BookAccessor(loader.session.getLanguage(), password, loader.session.getContentType());
            PageLoadCallback pageLoadCallback = new PageLoadCallback(this, accessor);
            // The running task is kept on the loader until PageLoadCallback.onComplete sets
            // loadTask back to null.
            loader.loadTask = new SearchTask(query, layout, accessor, pageLoadCallback);
            HttpUtils.execute(loader.loadTask, url);
        } else
            handler.onSearchFinished(result);
    }
}
