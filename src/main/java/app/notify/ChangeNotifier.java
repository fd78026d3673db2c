package app.notify;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.billing.PurchaseData;

/**
 * Tells the rest of the app, by a local broadcast, that an issue was opened in the viewer
 * (BaseMainActivity) or that a purchase is being registered with the server (SubscriptionApi).
 */
public class ChangeNotifier {
    /**
     * Receivers filter on these action strings, so changing one breaks the matching registrations.
     */
    public static final String ACTION_ISSUE_CHANGED = "jp.co.dalvozo.newsstand.action.ISSUE_CHANGED";
    public static final String ACTION_PURCHASE = "jp.co.dalvozo.newsstand.action.PURCHASE";

    public static void notifyChanged(Context context, String issueId, String title) {
        Intent intent = new Intent(ACTION_ISSUE_CHANGED);
        intent.putExtra("issueId", issueId);
        intent.putExtra("title", title);
        // Only receivers registered with LocalBroadcastManager in this process hear this, not
        // manifest receivers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void notifyPurchase(Context context, String account, String issueId, PurchaseData purchaseData) {
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra("account", account);
        intent.putExtra("issueId", issueId);
        // purchaseData must not be null. Only its product id and purchase type go into the intent.
        intent.putExtra("productId", purchaseData.getProductId());
        intent.putExtra("purchaseType", purchaseData.getPurchaseType());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
