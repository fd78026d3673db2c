package app.callback;

/**
 * The body of an HttpRequestTask reply, or null when the request failed or did not return 200.
 */
public interface ResponseCallback {
    /**
     * A null result covers both a failed request and any status other than 200.
     */
    void onResponse(String result);
}
