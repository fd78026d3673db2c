/*
 * Checks that BillingHelper takes prices and purchase kinds from cached Play ProductDetails, and
 * that it refuses to buy a product it has no details for. setUp clears the static billing client
 * and every cache, so each test starts with nothing set up. The test first caches details built
 * from Play's JSON, and only then calls init, which registers a listener that records purchase
 * updates. Purchases are also built from JSON and are classified against the cached details by
 * their productId.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.core.AppContext;
import jp.co.dalvozo.newsstand.app.AppApplication;

/**
 * BillingHelper on the real Play Billing library. There is no Play Store here, so the library
 * reports billing unavailable and nothing is ever bought; product details and purchases the
 * rules need are made by the test from Play's JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class BillingHelperTest {
    /**
     * Filled by the listener that init registers, one "updated <code> <purchases>" entry per
     * onPurchasesUpdated call.
     */
    private final List<String> events = new ArrayList<String>();
    private Activity activity;

    @Before public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        // billingClient is static, as the null target in set shows, so a client built in an
        // earlier test would otherwise survive into this one.
        Field client = BillingHelper.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(null, null);
        // Dropping details cached by earlier tests keeps each test's lookups limited to what it
        // cached itself.
        BillingHelper.clearAllCaches();
        // A real, set-up activity is needed both by init and by launchPurchaseFlow, which reports
        // failure with a toast.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init() {
        BillingHelper.init(activity, new PurchasesUpdatedListener() {
            @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                events.add("updated " + result.getResponseCode() + " " + purchases);
            }
        });
    }

    /**
     * ProductDetails offers no public way to build it from JSON, so the declared single-String
     * constructor is opened up and called with the JSON.
     */
    private static ProductDetails details(String json) throws Exception {
        Constructor<ProductDetails> create = ProductDetails.class.getDeclaredConstructor(String.class);
        create.setAccessible(true);
        return create.newInstance(json);
    }

    private static ProductDetails issueDetails() throws Exception {
        // Amounts are in micros, so 300000000 micros is 300 yen, matching the formatted "¥300".
        return details("{\"productId\":\"sample.issue002\",\"type\":\"inapp\",\"title\":\"Summer issue\",\"name\":\"Summer issue\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":300000000,\"priceCurrencyCode\":\"JPY\",\"formattedPrice\":\"¥300\"}}");
    }

    private static ProductDetails subscriptionDetails() throws Exception {
        // The second pricing phase has a different price, currency and text. If the helper read it
        // instead of the first phase, the assertions would see "later" and EUR.
        return details("{\"productId\":\"sample.sub.yearly\",\"type\":\"subs\",\"title\":\"Yearly\",\"name\":\"Yearly\","
                + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"yearly\",\"offerIdToken\":\"offer-1\",\"offerTags\":[],"
                + "\"pricingPhases\":[{\"priceAmountMicros\":3000000000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$30.00\","
                + "\"billingPeriod\":\"P1Y\",\"recurrenceMode\":1,\"billingCycleCount\":0},"
                + "{\"priceAmountMicros\":1,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"later\",\"billingPeriod\":\"P1Y\","
                + "\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}");
    }

    /**
     * The purchase token is built from the product id, so each product's purchase has its own
     * token.
     */
    private static Purchase purchase(String productId) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.SeibundoShinkosha.android.tenmonguide\",\"productId\":\""
                + productId + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-" + productId
                + "\",\"acknowledged\":false}", "");
    }

    @Test public void pricesAndPurchaseKindsFollowTheProductType() throws Exception {
        BillingHelper.cacheSkuDetails(Arrays.asList(issueDetails(), subscriptionDetails()));
        // before billing is set up there are no prices
        assertNull(BillingHelper.getPrice("sample.issue002"));

        // init runs after caching, so the prices below come from the details cached above.
        init();
        // one-time product: its offer; subscription: the first phase of the first offer
        assertEquals("¥300", BillingHelper.getPrice("sample.issue002"));
        assertEquals(Long.valueOf(300000000L), BillingHelper.getPriceAmountMicros("sample.issue002"));
        assertEquals("JPY", BillingHelper.getPriceCurrency("sample.issue002"));
        assertEquals("$30.00", BillingHelper.getPrice("sample.sub.yearly"));
        // 3000000000 micros ($30.00) is larger than Integer.MAX_VALUE (2147483647), so a price
        // narrowed to int would fail this check.
        assertEquals(Long.valueOf(3000000000L), BillingHelper.getPriceAmountMicros("sample.sub.yearly"));
        assertEquals("USD", BillingHelper.getPriceCurrency("sample.sub.yearly"));
        assertNull(BillingHelper.getPrice("sample.unknown"));

        // The kind follows the cached details' type: "inapp" makes an in-app purchase and "subs" a
        // subscription.
        assertTrue(BillingHelper.isInAppPurchase(purchase("sample.issue002")));
        assertFalse(BillingHelper.isSubsPurchase(purchase("sample.issue002")));
        assertTrue(BillingHelper.isSubsPurchase(purchase("sample.sub.yearly")));
        assertFalse(BillingHelper.isInAppPurchase(purchase("sample.sub.yearly")));
        // a purchase of a product Play gave no details for is neither
        assertFalse(BillingHelper.isInAppPurchase(purchase("sample.unknown")));
        assertFalse(BillingHelper.isSubsPurchase(purchase("sample.unknown")));

        // a product without details cannot be bought
        BillingHelper.launchPurchaseFlow(activity, "sample.unknown");
        // With no details for the id, no flow starts, and the user is shown the purchase-failed
        // string as a toast.
        assertEquals(activity.getString(R.string.iab_error_purchase_failed), ShadowToast.getTextOfLatestToast());
    }
}
