package app.callback;

/**
 * A result code with one value, e.g. the content format read from the "mimetype" file.
 */
public interface IntCallback {
    /**
     * result is the status code; value carries the answer itself.
     */
    void onResult(int result, int value);
}
