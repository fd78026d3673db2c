package app.callback;

/**
 * Told how the viewer opened by MagazineManager.openContent / openPreflight ended: 0 or 1 when it
 * closed normally, -10000 when cancelled, another negative code on an error.
 */
public interface ViewerCallback {
    /**
     * Treat 0 and 1 alike as a normal close; -10000 is a cancel.
     */
    void onResult(int result);
}
