package app.download;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.newsstand.app.AppApplication;

import r0.f_2;
import r0.g_2;
import r0.h_2;
import r0.i_2;

public class BillingHelper {
	private static BillingClient billingClient;
	private static final Map<String, ProductDetails> skuDetailsMap =
			new HashMap<String, ProductDetails>();
	private static final Map<String, Purchase> inAppPurchasesMap =
			new HashMap<String, Purchase>();
	private static final Map<String, Purchase> subsPurchasesMap =
			new HashMap<String, Purchase>();
    private static final List<String> pendingSkus = new ArrayList<String>();

	public static void queryInAppPurchases(g_2 onQueryPurchasesListener) {
		i_2 p = i_2.a().b("inapp").a();
		billingClient.e(p, onQueryPurchasesListener);
	}

	public static void querySubsDetails(List<String> subsIds, f_2 onSkuDetailsResponseListener)
	{
		List<QueryProductDetailsParams.Product> skuParams = new ArrayList<QueryProductDetailsParams.Product>();
		for (String s : subsIds) {
			skuParams.add(QueryProductDetailsParams.Product.a().b(s).c("subs").a());
		}

		QueryProductDetailsParams params = QueryProductDetailsParams.a().b(skuParams).a();
		billingClient.d(params, onSkuDetailsResponseListener);
	}

	public static void querySubsPurchases(g_2 onQueryPurchasesListener) {
		i_2 p = i_2.a().b("subs").a();
		billingClient.e(p, onQueryPurchasesListener);
	}

	public static void subscribeToUpdates(r0.d_2 onPurchasesUpdatedListener) {
		billingClient.f(onPurchasesUpdatedListener);
	}

	public static void consumePurchase(Purchase p, r0.b_2 onConsumptionCompleteListener) {
		r0.a_2 params = r0.a_2.b().b(p.h()).a();
		billingClient.a(params, onConsumptionCompleteListener);
	}

	public static void cacheInAppPurchase(Purchase p) {
		if (p != null) {
			synchronized (inAppPurchasesMap) {
				inAppPurchasesMap.put(p.e().get(0), p);
			}
		}
	}

	public static void cacheSkuDetails(List<ProductDetails> skuDetails) {
		if (skuDetails != null) {
			synchronized (skuDetailsMap) {
				for (ProductDetails detail : skuDetails) {
					skuDetailsMap.put(detail.b(), detail);
				}
			}
		}
	}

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
				subsPurchasesMap.put(p.e().get(0), p);
			}
		}
	}

    public static void clearPending() {
        synchronized (pendingSkus) {
            pendingSkus.clear();
        }
    }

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
								price = pricingPhase.a();
							}
						}
					} else {
						ProductDetails.OneTimePurchaseOfferDetails inApp = details.a();

						if (inApp != null) {
							price = inApp.a();
						}
					}
				}
			}
		}

		return price;
	}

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
								priceAmountMicros = pricingPhase.b();
							}
						}
					} else {
						ProductDetails.OneTimePurchaseOfferDetails inApp = details.a();

						if (inApp != null) {
							priceAmountMicros = inApp.b();
						}
					}
				}
			}
		}

		return priceAmountMicros;
	}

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
								priceCurrencyCode = pricingPhase.c();
							}
						}
					} else {
						ProductDetails.OneTimePurchaseOfferDetails inApp = details.a();

						if (inApp != null) {
							priceCurrencyCode = inApp.c();
						}
					}
				}
			}
		}

		return priceCurrencyCode;
	}

	private static ProductDetails.PricingPhase firstPricingPhase(ProductDetails.SubscriptionOfferDetails offer) {
    	List<ProductDetails.PricingPhase> phases = offer.b().a();
		if (phases.size() > 0) {
			return phases.get(0);
		}
    	return null;
	}

	private static ProductDetails.SubscriptionOfferDetails firstOffer(ProductDetails details) {
    	if (isSubs(details)) {
			List<ProductDetails.SubscriptionOfferDetails> offers = details.d();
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

	public static Map<String, Purchase> getSubsPurchaseMap() {
		return subsPurchasesMap;
	}

	public static boolean hasSkuDetails(String skuId) {
		synchronized (skuDetailsMap) {
			return skuDetailsMap.containsKey(skuId);
		}
	}

	public static void init(Context context, h_2 onBillingSetupFinishedListener) {
		if (billingClient == null) {
			BillingClient.Builder builder = BillingClient.c(context);
			billingClient = builder.c(onBillingSetupFinishedListener).b().a();
		}
	}

	private static boolean isInApp(ProductDetails skuDetails) {
		return TextUtils.equals(skuDetails.c(), "inapp");
	}

	public static boolean isInAppPurchase(Purchase p) {
		synchronized (skuDetailsMap) {
			ProductDetails details = skuDetailsMap.get(p.e().get(0));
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

	private static boolean isSubs(ProductDetails skuDetails) {
		return TextUtils.equals(skuDetails.c(), "subs");
	}

	public static boolean isSubsPurchase(Purchase p) {
		synchronized (skuDetailsMap) {
			ProductDetails details = skuDetailsMap.get(p.e().get(0));
			if (details != null) {
				return isSubs(details);
			}
			return false;
		}
	}

	public static void launchPurchaseFlow(Activity activity, String skuId) {
		synchronized (skuDetailsMap) {
			try {
				ProductDetails skuDetails = skuDetailsMap.get(skuId);
				BillingFlowParams.ProductDetailsParams.Builder paramBuilder = BillingFlowParams.ProductDetailsParams
					.a()
					.c(skuDetails);
				ProductDetails.SubscriptionOfferDetails offer = firstOffer(skuDetails);
				if (offer != null) {
					paramBuilder.b(offer.a());
				}
				List<BillingFlowParams.ProductDetailsParams> pList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
				pList.add(paramBuilder.a());
				BillingFlowParams params = BillingFlowParams.a().b(pList).a();
				billingClient.b(activity, params);

			} catch (NullPointerException npe) {
				AppApplication.showToastFromResource(R.string.iab_error_purchase_failed, Toast.LENGTH_LONG);
			}
		}
	}

	public static void queryInAppDetails(List<String> inAppIds, f_2 onSkuDetailsResponseListener)
	{
        List<QueryProductDetailsParams.Product> skuParams = new ArrayList<QueryProductDetailsParams.Product>();
        for (String s : inAppIds) {
            skuParams.add(QueryProductDetailsParams.Product.a().b(s).c("inapp").a());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.a().b(skuParams).a();
        billingClient.d(params, onSkuDetailsResponseListener);
	}

}
