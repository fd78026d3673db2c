package app.callback;

/**
 * Told when a file requested from the page loader (BookPageLoader.requestPage) is on disk, or
 * why it is not: errorCode 0 means loaded.
 */
public interface LoadCallback {
    /**
     * Any errorCode other than 0 means the file at path is not there to read.
     */
    void onLoaded(String path, int priority, int errorCode);
}
