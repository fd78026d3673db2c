package app.download2;

import android.app.Activity;
import android.content.Context;

import app.bitmap.BookPageLoader;
import app.callback.BitmapCallback;
import app.callback.DownloadCallback;
import app.callback.ViewerCallback;
import app.engine.ResultHandler;
import app.model.PlaceholderData;
import app.model2.SearchResponse;
import app.model2.ServerConfig;
import app.util2.FileUtils;
import jp.co.dalvozo.library.ContentLoader;

/**
 * The app's content engine, the one ContentLoader the app creates. MagazineManager prepares it
 * with the cache folder, then opens issues in the viewer, downloads them in the background and
 * searches a downloaded issue through it; the cache, log and setting calls are ContentLoader's own.
 */
public class MagazineEngine extends ContentLoader {
    /**
     * Created on the first getInstance; the synchronized accessor keeps two threads from creating
     * two engines.
     */
    private static MagazineEngine instance = null;

    public static synchronized MagazineEngine getInstance() {
        if (instance == null) {
            instance = new MagazineEngine();
        }

        return instance;
    }

    /**
     * The viewer library's version, the one its About screen shows.
     */
    public static String getVersionName() {
        // Hard-coded; it does not follow the app's own version name.
        return "3.5.8";
    }

    /**
     * Books are kept in <path>/<content id>.
     */
    public int prepare(Context context, String path) {
        return open(context, path);
    }

    /**
     * Shows the loading dialog over the activity, downloads the issue and starts the viewer for
     * the result requestCode. The callback gets 1 when the viewer starts, or the error code.
     */
    public int showIssue(Activity activity, int requestCode, String contentId, ServerConfig config, boolean trial, ViewerCallback callback) {
        // Returns -20102 and opens nothing until the engine is initialized; the callback is not
        // called then.
        if (!isInitialized()) {
            return -20102;
        }

        // The session is set up for this issue before start runs.
        session.open(activity, requestCode, contentId, config, trial, callback);

        return start(activity);
    }

    /**
     * Downloads the issue without a viewer; the callback gets the file counts as pages arrive and
     * then the result code.
     */
    public int startDownload(String contentId, ServerConfig config, boolean trial, DownloadCallback callback) {
        if (!isInitialized()) {
            return -20102;
        }

        // Set up the session before resumeLoading, which continues the download for this content.
        session.openLocal(contentId, config, trial, callback);

        return resumeLoading();
    }

    /**
     * The content's bookmarks; flagged items are the valid ones.
     */
    public SearchResponse searchIssue(String contentId) {
        return app.store.ContentLoader.loadContent(session.getContext(), contentId);
    }

    /**
     * Fetches the issue's files up to its text and searches it for the keyword.
     */
    public void fetchPages(String contentId, ServerConfig config, String keyword, ResultHandler handler) {
        // The search runs once loading restarts; results and errors arrive through the handler,
        // not a return value.
        session.openNetwork(contentId, config, new ConnectCallback(this, handler, contentId, keyword));
        restartLoading();
    }

    /**
     * Fetches one image file of the issue and decodes it at full size.
     */
    public void requestImage(String contentId, ServerConfig config, String fileName, BitmapCallback callback) {
        // A new loader for each request, rooted at the issue's folder under the content path.
        new BookPageLoader(session.getContext(), contentId, FileUtils.joinPath(getContentPath(), contentId), config)
                .fetchDefault(fileName, callback);
    }

    public void bindSource(String contentId, PlaceholderData source) {
        // Does nothing while there is no session.
        if (session != null) {
            session.bindSource(source);
        }
    }
}
