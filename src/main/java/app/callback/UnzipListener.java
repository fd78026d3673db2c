package app.callback;

/**
 * Told by UnzipTask when the package is extracted (onPrepared, on the task's thread), and then of
 * the task's result code (0 on success).
 */
public interface UnzipListener {
    /**
     * Runs on the task's thread; post UI work to the main thread.
     */
    void onPrepared();
    void onResult(int result);
}
