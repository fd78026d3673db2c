package app.issue;

import static app.util.StringUtils.emptyIfBlank;

/**
 * A class used as the base for different API response classes. An API
 * response is characterized by two things: a result code and whether
 * the request succeeded.
 *
 * @see SubscriptionResponse
 */
public abstract class ApiResponse {
    /**
     * Stays false until a subclass marks success, so a failed parse reports failure.
     */
    private boolean succeeded = false;
    private String  resultCode = null;

    /**
     * Returns the result code of the API request.
     * @return String The result code.
     */
    public String getResultCode() {
        // Callers get an empty string rather than null when no code was set.
        return emptyIfBlank(resultCode);
    }

    /**
     * Returns whether the API request succeeded or not.
     * @return boolean true if succeeded. false if failed.
     */
    public boolean isSucceeded() {
        return succeeded;
    }

    protected void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    protected void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

}
