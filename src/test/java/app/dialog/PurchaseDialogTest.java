/*
 * Drives the purchase dialog through Host, a bare BaseMainActivity, with the real BillingHelper,
 * AppSettings, shelf database and a StubServer started anew for each test. setUp resets
 * process-wide state before building the activity. It nulls ShelfDatabase's statics and
 * BillingHelper's client by reflection, clears the helper's caches and pending marks, and puts the
 * account and subscription settings at fixed values. It also forces the default locale to US,
 * which tearDown restores. Server replies and billing callbacks finish on the main looper, so each
 * test clicks views, then drains the looper with idle or polls with await until a condition holds.
 * Outcomes are read back from AppSettings, the shelf's purchase type per issue, and the server's
 * recorded state.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.callback.BooleanCallback;
import app.billing.PurchaseData;
import app.core.AppContext;
import app.core.AppSettings;
import app.download.BillingHelper;
import app.main.BaseMainActivity;
import app.shelf2.ShelfRepository;
import dialog.PurchaseDialogFragment;
import jp.co.dalvozo.newsstand.app.AppApplication;
import stubs.server.StubServer;
import subscription.SubscriptionApi;

/**
 * The purchase dialog as the main screen opens it (BaseMainActivity.handleRequest 8, the drawer's
 * purchase state, the digital-ID alert action 11), with the real Play Billing library and the
 * stand-in server at the address of the app's info.dat (127.0.0.1:18080). Without a Play Store the
 * library reports billing unavailable; only one test stands in for Play (PlayStandIn) and
 * acknowledges the purchase the test itself hands to BillingHelper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class PurchaseDialogTest {
    /**
     * The purchase account put in settings; assertions use it as the key into the server's
     * records.
     */
    private static final String ACCOUNT = "reader@example.com";

    /** The main screen's purchase handling without its start-up chain (MainActivity adds that). */
    public static class Host extends BaseMainActivity {
        void openPurchaseState() {
            // as the drawer's "info" item does
            showPurchaseStateDialog(new Bundle());
        }
    }

    /**
     * Gives StubCatalogue.load a new directory for each test, removed by the rule afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private StubServer server;
    private Locale locale;
    private Host host;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        AppApplication.getServerInfoStore().loadFromAssets(context);
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // ShelfDatabase is reached by name; its static handle and DAOs are nulled before
        // openDatabase so this test gets its own.
        Class<?> database = Class.forName("app.shelf2.ShelfDatabase");
        for (String name : new String[] {"mDb", "shelfDao", "locationDao", "accountDao"}) {
            Field field = database.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ShelfRepository.openDatabase(context);
        jp.co.dalvozo.newsstand.main.issue.StubCatalogue.load(tmp);
        AppSettings settings = AppSettings.getInstance();
        settings.setPurchaseAccount(ACCOUNT);
        settings.setLastPurchaseAccount(null);
        // Purchase state 3 with zero times and the account disabled is the starting point; restore
        // tests expect the state to become 0.
        settings.setSubscriptionPurchaseState(3);
        settings.setSubscriptionPurchaseTime(0);
        settings.setSubscriptionValidUntilTime(0);
        settings.setSubscriptionAccountEnabled(false);
        AppApplication.setSettings(null);
        AppApplication.setCurrentIssue(null);
        // BillingHelper keeps its client and caches for the process
        setBillingClient(null);
        BillingHelper.clearAllCaches();
        BillingHelper.clearPending();

        // The server reads its data from a path relative to the working directory; its last
        // argument, "sample", is the key the assertions pass to the server state.
        server = new StubServer(18080, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();

        ActivityController<Host> controller = Robolectric.buildActivity(Host.class);
        // The theme is set before setup runs onCreate, so views inflated there resolve the app
        // theme's attributes.
        controller.get().setTheme(R.style.AppTheme);
        host = controller.setup().get();
    }

    @After public void tearDown() {
        // The null check covers a setUp that failed before the server was made; stopping it frees
        // the port for the next test.
        if (server != null) server.stop();
        Locale.setDefault(locale);
    }

    /**
     * Writes BillingHelper's static billingClient field: setUp passes null, and the owned-purchase
     * test passes a PlayStandIn so the helper talks to it.
     */
    private static void setBillingClient(BillingClient client) throws Exception {
        Field field = BillingHelper.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        field.set(null, client);
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper; results posted later from other
        // threads need await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where server answers and billing callbacks arrive) until done. */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        // Polls for up to 20 seconds, draining the looper, checking the condition, then sleeping
        // 10 ms so background threads can post. The condition is checked before the deadline, so
        // one met in the last round still passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Starts billing as MainActivity's start-up does: the real library, no Play Store here. */
    private BillingResult startBilling() throws Exception {
        // A one-element array lets the anonymous listener hand its result back; await returns once
        // the slot is filled.
        final BillingResult[] setup = new BillingResult[1];
        // Any purchase update reaching this listener fails the test.
        BillingHelper.init(host, new PurchasesUpdatedListener() {
            @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                throw new AssertionError("no purchase can be made without a Play Store");
            }
        });
        BillingHelper.subscribeToUpdates(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                setup[0] = result;
            }

            @Override public void onBillingServiceDisconnected() {
            }
        });
        await("billing setup", () -> setup[0] != null);
        return setup[0];
    }

    /** The purchase dialog for an issue, as a shelf or detail screen asks for it. */
    private PurchaseDialogFragment openPurchaseDialog(String issueId) {
        // Request 8 with an issueId is how a screen asks for the purchase dialog; idle lets the
        // fragment transaction commit before the lookup by tag.
        Bundle args = new Bundle();
        args.putString("issueId", issueId);
        host.handleRequest(8, args);
        idle();
        PurchaseDialogFragment dialog = (PurchaseDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogPurchaseAction");
        assertNotNull("the purchase dialog is shown", dialog);
        return dialog;
    }

    /**
     * Looks up a page fragment in the dialog's child fragment manager by tag, failing the test if
     * it is absent.
     */
    private static View page(PurchaseDialogFragment dialog, String tag) {
        Fragment page = dialog.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is shown", page);
        return page.getView();
    }

    /**
     * Builds a Purchase from JSON as the library parses Play's reply, with the empty second
     * argument as the signature. Purchase state 0 with acknowledged false means the helper still
     * has to acknowledge it.
     */
    private static Purchase ownedPurchase(String productId, String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.0001\",\"packageName\":\"com.SeibundoShinkosha.android.tenmonguide\","
                + "\"productId\":\"" + productId + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "");
    }

    private static ProductDetails yearlySubscriptionDetails() throws Exception {
        // ProductDetails has no public constructor, so its JSON constructor is made accessible and
        // called by reflection to build a yearly plan with one pricing phase.
        Constructor<ProductDetails> create = ProductDetails.class.getDeclaredConstructor(String.class);
        create.setAccessible(true);
        return create.newInstance("{\"productId\":\"sample.sub.yearly\",\"type\":\"subs\",\"title\":\"Yearly subscription\","
                + "\"name\":\"Yearly subscription\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"yearly\",\"offerIdToken\":\"offer-1\","
                + "\"offerTags\":[],\"pricingPhases\":[{\"priceAmountMicros\":3000000000,\"priceCurrencyCode\":\"JPY\","
                + "\"formattedPrice\":\"¥3,000\",\"billingPeriod\":\"P1Y\",\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}");
    }

    /**
     * Two clicks in turn: the action page's restore row opens the restore page, and its button
     * starts the restore. The idle after each commits the page change before the next lookup.
     */
    private void restoreFrom(PurchaseDialogFragment dialog) throws Exception {
        page(dialog, "PurchaseActionFragment").findViewById(R.id.layout_restore).performClick();
        idle();
        page(dialog, "PurchaseRestoreFragment").findViewById(R.id.button_restore).performClick();
        idle();
    }

    @Test public void withoutPlayStoreThePaidIssueStaysUnpaid() throws Exception {
        // With no Play Store the real library ends setup with BILLING_UNAVAILABLE.
        BillingResult setup = startBilling();
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, setup.getResponseCode());

        // the latest issue offers the subscriptions and the single issue, all without a price
        PurchaseDialogFragment dialog = openPurchaseDialog("issue003");
        View action = page(dialog, "PurchaseActionFragment");
        String noPrice = context.getString(R.string.annotation_empty);
        ViewGroup plans = action.findViewById(R.id.layout_subscription_price);
        // Two plans are listed, and each label ends in the no-price annotation because no product
        // details could be fetched.
        assertEquals(2, plans.getChildCount());
        for (int i = 0; i < plans.getChildCount(); i++) {
            assertTrue(((TextView) plans.getChildAt(i)).getText().toString().endsWith(" " + noPrice));
        }
        // The single-issue button shows only that annotation.
        Button single = action.findViewById(R.id.text_price);
        assertEquals(noPrice, single.getText().toString());

        // buying: Play reported no product, so the purchase data is missing and nothing is bought
        single.performClick();
        idle();
        assertEquals(context.getString(R.string.message_error_get_purchase_data), ShadowToast.getTextOfLatestToast());
        plans.getChildAt(0).performClick();
        idle();
        assertEquals(context.getString(R.string.message_error_get_purchase_data), ShadowToast.getTextOfLatestToast());

        // a purchase Play would have reported cannot be acknowledged either: restore leaves it unpaid
        BillingHelper.cacheSkuDetails(Collections.singletonList(yearlySubscriptionDetails()));
        BillingHelper.cacheSubsPurchase(ownedPurchase("sample.sub.yearly", "token-unpaid"));
        // The last purchase account is set equal to the current one, as in the owned-purchase
        // test.
        AppSettings.getInstance().setLastPurchaseAccount(ACCOUNT);
        restoreFrom(dialog);
        // Waits for both the pending mark and the progress dialog closing, so the checks below see
        // the finished restore.
        await("restore", () -> BillingHelper.isPending("sample.sub.yearly") && host.getSupportFragmentManager().findFragmentByTag("CommonDialogProgress") == null);
        assertEquals(3, AppSettings.getInstance().getSubscriptionPurchaseState());
        assertNull(server.getState().latestSubscription(ACCOUNT, "sample"));
        assertFalse(ShelfRepository.isOnShelf("issue003"));
    }

    @Test public void anOwnedPurchaseIsAcknowledgedRegisteredAndShelved() throws Exception {
        // This test never calls startBilling; the injected client answers every connection and
        // acknowledgement with OK.
        PlayStandIn play = new PlayStandIn();
        setBillingClient(play);
        // the test hands the helper what Play would report: the yearly plan and its unacknowledged purchase
        BillingHelper.cacheSkuDetails(Collections.singletonList(yearlySubscriptionDetails()));
        BillingHelper.cacheSubsPurchase(ownedPurchase("sample.sub.yearly", "token-owned"));
        AppSettings.getInstance().setLastPurchaseAccount(ACCOUNT);

        // The dialog is for issue002, yet the wait is on issue003: the yearly subscription shelves
        // issue003 with type 32, as in the server restore test.
        restoreFrom(openPurchaseDialog("issue002"));
        await("registration", () -> AppSettings.getInstance().getSubscriptionPurchaseState() == 0 && ShelfRepository.isOnShelf("issue003"));

        // Exactly one acknowledgement, for the cached token, which is then the latest subscription
        // the server holds for the account.
        assertEquals(Collections.singletonList("token-owned"), play.acknowledged);
        assertEquals("token-owned", server.getState().latestSubscription(ACCOUNT, "sample").purchaseToken);
        assertEquals(32, ShelfRepository.getPurchaseType("issue003"));
    }

    @Test public void aFreeIssueIsGotOntoTheShelf() throws Exception {
        PurchaseDialogFragment dialog = openPurchaseDialog("issue001");
        // issue001 shows the free annotation instead of a price.
        Button get = page(dialog, "PurchaseActionFragment").findViewById(R.id.text_price);
        assertEquals(context.getString(R.string.annotation_free), get.getText().toString());

        get.performClick();
        idle();
        // Getting it records type 1 on the shelf, closes the dialog and adds nothing to the
        // server's purchase list.
        assertEquals(1, ShelfRepository.getPurchaseType("issue001"));
        assertEquals(context.getString(R.string.message_get_finish), ShadowToast.getTextOfLatestToast());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("DialogPurchaseAction"));
        assertTrue(server.getState().purchasesOf(ACCOUNT, "sample").isEmpty());
    }

    @Test public void restoreAsksTheServerAndUpdatesTheSubscriptionState() throws Exception {
        // purchases made earlier with this account, on the server only
        long now = System.currentTimeMillis();
        register("", new PurchaseData("subs", "GPA.1", context.getPackageName(), "sample.sub.yearly", now, 0, "", "token-subs"));
        register("issue002", new PurchaseData("inapp", "GPA.2", context.getPackageName(), "sample.issue002", now, 0, "", "token-2"));
        // Set again here so the 0 asserted below can only come from the restore.
        AppSettings.getInstance().setSubscriptionPurchaseState(3);

        // The restore reads the server's records: issue002 gets type 16, issue003 type 32, and the
        // valid-until time is copied from the latest subscription.
        restoreFrom(openPurchaseDialog("issue002"));
        await("restore", () -> ShelfRepository.isOnShelf("issue002") && ShelfRepository.isOnShelf("issue003"));

        assertEquals(0, AppSettings.getInstance().getSubscriptionPurchaseState());
        assertEquals(server.getState().latestSubscription(ACCOUNT, "sample").validUntilTime,
                AppSettings.getInstance().getSubscriptionValidUntilTime());
        assertEquals(16, ShelfRepository.getPurchaseType("issue002"));
        assertEquals(32, ShelfRepository.getPurchaseType("issue003"));
        assertNull("the dialog closed for the restore", host.getSupportFragmentManager().findFragmentByTag("DialogPurchaseAction"));
    }

    /**
     * Registers a purchase with the server directly, bypassing billing; the callback's result is
     * passed back through an array and must be true.
     */
    private void register(String issueId, PurchaseData purchase) throws Exception {
        final Boolean[] result = new Boolean[1];
        SubscriptionApi.registerPurchaseOnly(issueId, purchase, new BooleanCallback() {
            @Override public void onResult(boolean success) {
                result[0] = success;
            }
        });
        await("registration", () -> result[0] != null);
        assertTrue(result[0]);
    }

    @Test public void digitalIdSignInFillsTheShelfOnlyWithTheRightPassword() throws Exception {
        // the start-up step that finds out whether digital IDs are offered
        final Boolean[] checked = new Boolean[1];
        SubscriptionApi.checkSubscription(new BooleanCallback() {
            @Override public void onResult(boolean success) {
                checked[0] = success;
            }
        });
        // Only completion is awaited; the check's outcome is not asserted.
        await("subscription check", () -> checked[0] != null);

        // the alert action that opens the purchase state dialog on its digital-ID page
        Bundle action = new Bundle();
        // Action 11 with the positive button is how an alert opens the purchase state dialog on
        // its digital-ID page; no dialog instance is needed, so null is passed.
        action.putInt("callbackAction", 11);
        host.onButtonClicked(null, action, DialogInterface.BUTTON_POSITIVE);
        idle();
        PurchaseDialogFragment dialog = (PurchaseDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogPurchaseState");
        assertNotNull(dialog);
        final Fragment signIn = dialog.getChildFragmentManager().findFragmentByTag("DigitalIdFragment");
        assertNotNull("fragmentId 2 went on to the digital-ID page", signIn);

        // A wrong password gives the 2002 result text, shelves nothing and keeps no account. The
        // positive button dismisses each result before the next attempt.
        AlertDialog result = signIn(signIn, "digital1", "wrong");
        assertEquals(context.getString(R.string.subscription_account_result_2002_1), shadowOf(result).getMessage().toString());
        assertFalse(ShelfRepository.isOnShelf("issue002"));
        assertNull("a refused password keeps no account", ShelfRepository.getAccount("digital1"));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The second account gets the 3001 result text.
        result = signIn(signIn, "expired1", "pass2");
        assertEquals(context.getString(R.string.subscription_account_result_3001_1), shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The right password gives the 0000 text and type 64 for both issue002 and issue003.
        result = signIn(signIn, "digital1", "pass1");
        assertEquals(context.getString(R.string.subscription_account_result_0000_1), shadowOf(result).getMessage().toString());
        assertEquals(64, ShelfRepository.getPurchaseType("issue002"));
        assertEquals(64, ShelfRepository.getPurchaseType("issue003"));
        // closing the result lists the registered account
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each row's text_account holds the id with a "- " prefix; the list is read only after the
        // result is dismissed.
        ViewGroup accounts = signIn.getView().findViewById(R.id.layout_account_list);
        assertEquals(View.VISIBLE, signIn.getView().findViewById(R.id.layout_root_account_list).getVisibility());
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < accounts.getChildCount(); i++) {
            listed.add(((TextView) accounts.getChildAt(i).findViewById(R.id.text_account)).getText().toString());
        }
        assertTrue(listed.toString(), listed.contains("- digital1"));
    }

    /**
     * Fills both fields, clicks register and waits for the message dialog in the page's fragment
     * manager; every result must carry the digital-ID title. Callers must dismiss the previous
     * result first, or await finds the old dialog at once and returns it.
     */
    private AlertDialog signIn(Fragment page, String id, String password) throws Exception {
        ((EditText) page.getView().findViewById(R.id.edit_account)).setText(id);
        ((EditText) page.getView().findViewById(R.id.edit_password)).setText(password);
        page.getView().findViewById(R.id.button_register).performClick();
        await("sign-in result", () -> page.getFragmentManager().findFragmentByTag("CommonDialogMessage") != null);
        Dialog dialog = ((android.support.v4.app.DialogFragment) page.getFragmentManager().findFragmentByTag("CommonDialogMessage")).getDialog();
        assertEquals(context.getString(R.string.feature_digital_id), shadowOf((AlertDialog) dialog).getTitle().toString());
        return (AlertDialog) dialog;
    }

    @Test public void theSubscriptionsPageLinkOpensPlay() throws Exception {
        // With state 3 from setUp, the status line shows the non-subscribed text.
        host.openPurchaseState();
        idle();
        PurchaseDialogFragment dialog = (PurchaseDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogPurchaseState");
        View state = page(dialog, "PurchaseStateFragment");
        assertEquals(context.getString(R.string.subscription_info_status) + context.getString(R.string.subscription_info_status_non_subscribe),
                ((TextView) state.findViewById(R.id.text_subscription_status)).getText().toString());

        // Clicking the subscription-center row starts a VIEW intent aimed at the store app's
        // package, read back from the shadow activity.
        state.findViewById(R.id.layout_subscription_center).performClick();
        Intent started = shadowOf((Activity) host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", started.getDataString());
        assertEquals("com.android.vending", started.getPackage());
    }

    /** Stands in for Google Play: connected, and acknowledges every purchase it is asked to. */
    static class PlayStandIn extends BillingClient {
        /**
         * Tokens in the order acknowledgePurchase received them; the owned-purchase test expects
         * exactly one.
         */
        final List<String> acknowledged = new ArrayList<String>();

        private static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        }

        /**
         * Reports setup finished at once on the caller's thread, so subscribers see OK without the
         * looper.
         */
        @Override public void startConnection(BillingClientStateListener listener) {
            listener.onBillingSetupFinished(ok());
        }

        /**
         * Records the token, then answers OK synchronously.
         */
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            acknowledged.add(params.getPurchaseToken());
            listener.onAcknowledgePurchaseResponse(ok());
        }

        /**
         * Always ready and connected, so any readiness check passes.
         */
        @Override public boolean isReady() {
            return true;
        }

        @Override public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override public void endConnection() {
        }

        /**
         * This and every method below throws, so a test fails if the flow reaches a call it does
         * not expect.
         */
        @Override public BillingResult isFeatureSupported(String feature) {
            throw new AssertionError("not asked for here");
        }

        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            throw new AssertionError("not asked for here");
        }

        @Override public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
            throw new AssertionError("not asked for here");
        }

        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            throw new AssertionError("not asked for here");
        }

        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
            throw new AssertionError("not asked for here");
        }

        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            throw new AssertionError("not asked for here");
        }

        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
            throw new AssertionError("not asked for here");
        }

        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
            throw new AssertionError("not asked for here");
        }

        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            throw new AssertionError("not asked for here");
        }

        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            throw new AssertionError("not asked for here");
        }

        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            throw new AssertionError("not asked for here");
        }
    }
}
