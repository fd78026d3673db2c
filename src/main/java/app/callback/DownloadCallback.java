package app.callback;

/**
 * Progress of an issue download started by MagazineManager.loadFor (the number of files, the
 * number fetched so far and the title), then its result code: 0 on success, -10000 when
 * suspended, another negative code on an error.
 */
public interface DownloadCallback {
    void onResult(int result);
    void onProgress(int max, int current, String title);
}
