package app.callback;

/**
 * Progress of the page list loaded by BookPageLoader: the number of listed pages, the number
 * loaded so far, and the final result code.
 */
public interface PageCallback {
    void onPageCount(int pageCount);
    /**
     * loadedPages counts up toward the number given to onPageCount.
     */
    void onProgress(int loadedPages);
    void onFinished(int result);
}
