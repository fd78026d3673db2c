package app.callback;

/**
 * Told once when a SubscriptionApi call (purchase registration, restore, verification, account
 * check) has finished: true on success.
 */
public interface BooleanCallback {
    /**
     * False covers every failure; no reason or code is passed on.
     */
    void onResult(boolean result);
}
