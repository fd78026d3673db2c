/*
 * Wraps one shared Play Billing client in static methods and keeps in-memory caches of product
 * details, one-time purchases, subscription purchases and pending product ids. init must run
 * first, and subscribeToUpdates then starts the connection. The query methods pass their
 * asynchronous results to caller-supplied listeners without caching them, so callers feed the
 * results back through the cache methods. The price getters and launchPurchaseFlow read only the
 * product-details cache, so they find a product only after its details were cached. Each cache is
 * guarded by synchronizing on that cache object.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.acknowledgement.BillingCallback;
import jp.co.dalvozo.newsstand.app.AppApplication;

public class BillingHelper {
	/**
	 * Null until init builds it. The query, consume, acknowledge and connection methods
	 * dereference it without a check, so calling them before init throws NullPointerException.
	 */
	private static BillingClient billingClient;
	/**
	 * Keyed by product id and filled only by cacheSkuDetails. A later detail with the same id
	 * replaces the earlier one.
	 */
	private static final Map<String, ProductDetails> skuDetailsMap =
			new HashMap<String, ProductDetails>();
	/**
	 * Keyed by the first product id of each purchase, so a purchase covering several products is
	 * found only under its first id.
	 */
	private static final Map<String, Purchase> inAppPurchasesMap =
			new HashMap<String, Purchase>();
	/**
	 * Keyed the same way as the in-app map. getSubsPurchaseMap hands out this map itself.
	 */
	private static final Map<String, Purchase> subsPurchasesMap =
			new HashMap<String, Purchase>();
    /**
     * markPending keeps this list free of duplicates. Only clearPending empties it; clearAllCaches
     * leaves it alone.
     */
    private static final List<String> pendingSkus = new ArrayList<String>();

	/**
	 * Asks the client for owned one-time purchases. The listener receives them asynchronously and
	 * nothing is cached here; cacheInAppPurchase stores them.
	 */
	public static void queryInAppPurchases(PurchasesResponseListener onQueryPurchasesListener) {
		QueryPurchasesParams p = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
		billingClient.queryPurchasesAsync(p, onQueryPurchasesListener);
	}

	/**
	 * Builds one product entry of type subs per id, in list order, and sends them in a single
	 * request. The listener receives the details, which must then be passed to cacheSkuDetails
	 * before the price getters can see them.
	 */
	public static void querySubsDetails(List<String> subsIds, ProductDetailsResponseListener onSkuDetailsResponseListener)
	{
		List<QueryProductDetailsParams.Product> skuParams = new ArrayList<QueryProductDetailsParams.Product>();
		for (String s : subsIds) {
			skuParams.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType("subs").build());
		}

		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(skuParams).build();
		billingClient.queryProductDetailsAsync(params, onSkuDetailsResponseListener);
	}

	public static void querySubsPurchases(PurchasesResponseListener onQueryPurchasesListener) {
		QueryPurchasesParams p = QueryPurchasesParams.newBuilder().setProductType("subs").build();
		billingClient.queryPurchasesAsync(p, onQueryPurchasesListener);
	}

	/**
	 * Starts the client connection. The listener is told when setup finishes and when the service
	 * disconnects.
	 */
	public static void subscribeToUpdates(BillingClientStateListener billingClientStateListener) {
		billingClient.startConnection(billingClientStateListener);
	}

	/**
	 * Consumes by the purchase's token only. The outcome reaches the listener asynchronously.
	 */
	public static void consumePurchase(Purchase p, ConsumeResponseListener onConsumptionCompleteListener) {
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
		billingClient.consumeAsync(params, onConsumptionCompleteListener);
	}

	/**
	 * Adapts the library listener to BillingCallback, passing the BillingResult through unchanged.
	 */
	public static void acknowledge(Purchase p, final BillingCallback callback) {
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
		billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				callback.onAcknowledged(billingResult);
			}
		});
	}

	/**
	 * A null purchase is ignored. Caching the same first product id again overwrites the entry.
	 */
	public static void cacheInAppPurchase(Purchase p) {
		if (p != null) {
			synchronized (inAppPurchasesMap) {
				inAppPurchasesMap.put(p.getProducts().get(0), p);
			}
		}
	}

	/**
	 * A null list is ignored. Entries are merged into the existing map, not replacing it, so ids
	 * absent from this list keep their older details.
	 */
	public static void cacheSkuDetails(List<ProductDetails> skuDetails) {
		if (skuDetails != null) {
			synchronized (skuDetailsMap) {
				for (ProductDetails detail : skuDetails) {
					skuDetailsMap.put(detail.getProductId(), detail);
				}
			}
		}
	}

	/**
	 * The contains check runs under the same lock as add, so two threads marking the same id still
	 * leave one entry.
	 */
	public static void markPending(String productId) {
	    synchronized (pendingSkus) {
	        if (!pendingSkus.contains(productId)) {
                pendingSkus.add(productId);
            }
	    }
    }

	public static void cacheSubsPurchase(Purchase p) {
		if (p != null) {
			synchronized (subsPurchasesMap) {
				subsPurchasesMap.put(p.getProducts().get(0), p);
			}
		}
	}

    public static void clearPending() {
        synchronized (pendingSkus) {
            pendingSkus.clear();
        }
    }

	/**
	 * Each map is cleared under its own lock, one after another, so a reader may briefly see some
	 * maps already empty and others not.
	 */
	public static void clearAllCaches() {
		synchronized (skuDetailsMap) {
			skuDetailsMap.clear();
		}
		synchronized (inAppPurchasesMap) {
			inAppPurchasesMap.clear();
		}
		synchronized (subsPurchasesMap) {
			subsPurchasesMap.clear();
		}
	}

	/**
	 * Subscriptions take the formatted price of the first pricing phase of the first offer;
	 * one-time products take the one-time offer price. Null results when the client is not built,
	 * the details are not cached, or the offer or phase is missing.
	 */
	public static String getPrice(String skuId) {
		String price = null;

		if (isInitialized()) {
			synchronized (skuDetailsMap) {
				ProductDetails details = skuDetailsMap.get(skuId);

				if (details != null) {
					if (isSubs(details)) {
						ProductDetails.SubscriptionOfferDetails offer = firstOffer(details);
						if (offer != null) {
							ProductDetails.PricingPhase pricingPhase = firstPricingPhase(offer);
							if (pricingPhase != null) {
								price = pricingPhase.getFormattedPrice();
							}
						}
					} else {
						ProductDetails.OneTimePurchaseOfferDetails inApp = details.getOneTimePurchaseOfferDetails();

						if (inApp != null) {
							price = inApp.getFormattedPrice();
						}
					}
				}
			}
		}

		return price;
	}

	/**
	 * Follows the same path as getPrice but returns the amount in micros, where one currency unit
	 * is 1,000,000, so a price of 1.99 yields 1990000. Null in the same cases as getPrice.
	 */
	public static Long getPriceAmountMicros(String skuId) {
		Long priceAmountMicros = null;

		if (isInitialized()) {
			synchronized (skuDetailsMap) {
				ProductDetails details = skuDetailsMap.get(skuId);

				if (details != null) {
					if (isSubs(details)) {
						ProductDetails.SubscriptionOfferDetails offer = firstOffer(details);
						if (offer != null) {
							ProductDetails.PricingPhase pricingPhase = firstPricingPhase(offer);
							if (pricingPhase != null) {
								priceAmountMicros = pricingPhase.getPriceAmountMicros();
							}
						}
					} else {
						ProductDetails.OneTimePurchaseOfferDetails inApp = details.getOneTimePurchaseOfferDetails();

						if (inApp != null) {
							priceAmountMicros = inApp.getPriceAmountMicros();
						}
					}
				}
			}
		}

		return priceAmountMicros;
	}

	/**
	 * Follows the same path as getPrice and returns the currency code of the chosen offer or
	 * phase, or null in the same cases.
	 */
	public static String getPriceCurrency(String skuId) {
		String priceCurrencyCode = null;

		if (isInitialized()) {
			synchronized (skuDetailsMap) {
				ProductDetails details = skuDetailsMap.get(skuId);

				if (details != null) {
					if (isSubs(details)) {
						ProductDetails.SubscriptionOfferDetails offer = firstOffer(details);
						if (offer != null) {
							ProductDetails.PricingPhase pricingPhase = firstPricingPhase(offer);
							if (pricingPhase != null) {
								priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
							}
						}
					} else {
						ProductDetails.OneTimePurchaseOfferDetails inApp = details.getOneTimePurchaseOfferDetails();

						if (inApp != null) {
							priceCurrencyCode = inApp.getPriceCurrencyCode();
						}
					}
				}
			}
		}

		return priceCurrencyCode;
	}

	/**
	 * Returns the first phase of the offer, or null when the phase list is empty.
	 */
	private static ProductDetails.PricingPhase firstPricingPhase(ProductDetails.SubscriptionOfferDetails offer) {
    	List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
		if (phases.size() > 0) {
			return phases.get(0);
		}
    	return null;
	}

	/**
	 * Returns null for any product whose type is not subs, so one-time products get no offer token
	 * in launchPurchaseFlow. A null details argument throws inside isSubs.
	 */
	private static ProductDetails.SubscriptionOfferDetails firstOffer(ProductDetails details) {
    	if (isSubs(details)) {
			List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
			if (offers != null && offers.size() > 0) {
				return offers.get(0);
			}
		}
    	return null;
	}

	public static Purchase getInAppPurchase(String skuId) {
		synchronized (inAppPurchasesMap) {
			return inAppPurchasesMap.get(skuId);
		}
	}

	public static ProductDetails getSkuDetails(String skuId) {
		synchronized (skuDetailsMap) {
			return skuDetailsMap.get(skuId);
		}
	}

	public static Purchase getSubsPurchase(String skuId) {
		synchronized (subsPurchasesMap) {
			return subsPurchasesMap.get(skuId);
		}
	}

	/**
	 * Returns the cache map itself rather than a copy. Later cacheSubsPurchase and clearAllCaches
	 * calls show up through it, and reads through it take no lock.
	 */
	public static Map<String, Purchase> getSubsPurchaseMap() {
		return subsPurchasesMap;
	}

	public static boolean hasSkuDetails(String skuId) {
		synchronized (skuDetailsMap) {
			return skuDetailsMap.containsKey(skuId);
		}
	}

	/**
	 * Builds the client only once. Later calls are ignored even if they pass a different listener,
	 * so the first listener receives every purchase update.
	 */
	public static void init(Context context, PurchasesUpdatedListener onPurchasesUpdatedListener) {
		if (billingClient == null) {
			BillingClient.Builder builder = BillingClient.newBuilder(context);
			billingClient = builder.setListener(onPurchasesUpdatedListener).enablePendingPurchases().build();
		}
	}

	private static boolean isInApp(ProductDetails skuDetails) {
		return TextUtils.equals(skuDetails.getProductType(), "inapp");
	}

	/**
	 * Decides by the cached details of the purchase's first product id. It returns false when
	 * those details were never cached, even for a real one-time purchase.
	 */
	public static boolean isInAppPurchase(Purchase p) {
		synchronized (skuDetailsMap) {
			ProductDetails details = skuDetailsMap.get(p.getProducts().get(0));
			if (details != null) {
				return isInApp(details);
			}
			return false;
		}
	}

	public static boolean isInitialized() {
		return billingClient != null;
	}

	public static boolean isPending(String skuId) {
		synchronized (pendingSkus) {
			return pendingSkus.contains(skuId);
		}
	}

	/**
	 * Compares with TextUtils.equals, so a null product type yields false instead of throwing.
	 */
	private static boolean isSubs(ProductDetails skuDetails) {
		return TextUtils.equals(skuDetails.getProductType(), "subs");
	}

	/**
	 * Like isInAppPurchase, it returns false when the details of the first product id are not
	 * cached.
	 */
	public static boolean isSubsPurchase(Purchase p) {
		synchronized (skuDetailsMap) {
			ProductDetails details = skuDetailsMap.get(p.getProducts().get(0));
			if (details != null) {
				return isSubs(details);
			}
			return false;
		}
	}

	/**
	 * Runs under the details lock. If the id has no cached details, firstOffer(null) throws
	 * NullPointerException, which is caught and shown as a purchase-failed toast; an unbuilt
	 * client ends the same way. A subscription gets the token of its first offer.
	 */
	public static void launchPurchaseFlow(Activity activity, String skuId) {
		synchronized (skuDetailsMap) {
			try {
				ProductDetails skuDetails = skuDetailsMap.get(skuId);
				BillingFlowParams.ProductDetailsParams.Builder paramBuilder = BillingFlowParams.ProductDetailsParams
					.newBuilder()
					.setProductDetails(skuDetails);
				ProductDetails.SubscriptionOfferDetails offer = firstOffer(skuDetails);
				if (offer != null) {
					paramBuilder.setOfferToken(offer.getOfferToken());
				}
				List<BillingFlowParams.ProductDetailsParams> pList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
				pList.add(paramBuilder.build());
				BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(pList).build();
				billingClient.launchBillingFlow(activity, params);

			} catch (NullPointerException npe) {
				AppApplication.showToastFromResource(R.string.iab_error_purchase_failed, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * The one-time counterpart of querySubsDetails: one entry of type inapp per id, and the
	 * listener receives the uncached results.
	 */
	public static void queryInAppDetails(List<String> inAppIds, ProductDetailsResponseListener onSkuDetailsResponseListener)
	{
        List<QueryProductDetailsParams.Product> skuParams = new ArrayList<QueryProductDetailsParams.Product>();
        for (String s : inAppIds) {
            skuParams.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType("inapp").build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(skuParams).build();
        billingClient.queryProductDetailsAsync(params, onSkuDetailsResponseListener);
	}

}
