package app.acknowledgement;

import com.android.billingclient.api.BillingResult;

/**
 * Receives the billing library's answer to acknowledging a purchase (BillingHelper.acknowledge).
 */
public interface BillingCallback {
	/**
	 * Check the result's response code before treating the purchase as acknowledged.
	 */
	void onAcknowledged(BillingResult result);
}
