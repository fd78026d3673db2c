package app.callback;

/**
 * Told when one file of a DownloadTask or FileVerifyTask has been fetched: result 0 on success or
 * a negative error code, and the local path of the last file attempted.
 */
public interface DownloadListener {
    /**
     * path names the last file tried, so on failure it shows which one.
     */
    void onDownloaded(int result, String path);
}
