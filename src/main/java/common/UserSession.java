package common;

/**
 * The purchase session the purchase dialogs report to: the main screen (BaseMainActivity) that
 * buys an issue or a subscription and refreshes itself when a purchase or sign-in has finished.
 */
public interface UserSession {
    void onPurchaseRequested(String issueId);

    /**
     * Both arrive as strings; the product id is the Google Play product id.
     */
    void onSubscriptionRequested(String googlePlayProductId, String acquiredDate);

    void onPurchaseComplete();
}
