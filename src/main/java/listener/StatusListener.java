package listener;

/**
 * Told how a network-mode open (ContentSession.openNetwork) ended: 0 once the book's files are on
 * disk, otherwise the error code of the step that failed.
 */
public interface StatusListener {
    /**
     * result is 0 on success; any other value is the error code of the step that failed.
     */
    void onStatus(int result);
}
