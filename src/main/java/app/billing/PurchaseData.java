/*
 * Immutable holder for one purchase: the constructor fixes all eight fields, and the getters only
 * read them back. The two static checks compare a raw type string with the two literal type
 * values, and isSubscription applies the same check to this purchase's own type. Callers can
 * therefore classify a type string before building an object, or classify an object afterwards.
 */
package app.billing;

/**
 * One purchase as registered to the app server (AndroidRegist.php): the purchase type ("inapp" for
 * a single item, "subs" for a subscription) and the fields of the Play purchase.
 */
public class PurchaseData {

    public PurchaseData(String purchaseType, String orderId, String packageName, String productId,
                        long purchaseTime, int purchaseState, String developerPayload, String purchaseToken) {
        this.purchaseType = purchaseType;
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
    }

    /**
     * The literal is the receiver, so a null type gives false instead of throwing. Any string
     * other than exactly "inapp", including "INAPP", is not an item.
     */
    public static boolean isItemType(String purchaseType) {
        return "inapp".equals(purchaseType);
    }

    public static boolean isSubscriptionType(String purchaseType) {
        return "subs".equals(purchaseType);
    }

    public boolean isSubscription() {
        return isSubscriptionType(purchaseType);
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        // Leaves out the package name, developer payload and purchase token, so logging an
        // instance does not print the token.
        return "{ purchaseType=" + purchaseType + ", orderId=" + orderId + ", productId=" + productId
                + ", purchaseTime=" + purchaseTime + ", purchaseState=" + purchaseState + " }";
    }

    private final String purchaseType;
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String purchaseToken;
}
