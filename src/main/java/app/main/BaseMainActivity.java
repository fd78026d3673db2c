/*
 * Drives the main screen of a shelf-and-store reader: it turns launch intents, deep links and
 * fragment requests into viewer launches, downloads, purchases, restores and tab changes. Most
 * steps hop through mainHandler so they run after the current callback returns, and network and
 * billing results come back through callbacks that post onward again. Shared state lives in
 * instance fields: three issue-id lists used to reconcile the shelf in syncIssueStates and to
 * chain cache deletion, the current dialogs, and the pending product and login token that later
 * steps read. Dialog dismissals go through DeferredTaskQueue, which onPause holds and onResume
 * releases.
 */
package app.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import subscription.SubscriptionApi;
import app.base.FragmentCallbacks;
import app.billing.PurchaseData;
import app.callback.BooleanCallback;
import app.callback.DownloadCallback;
import app.callback.ResponseCallback;
import app.callback.ViewerCallback;
import app.config.AppConfig;
import app.config.PolicyManager;
import app.core.AppContext;
import app.core.AppSettings;
import app.core.FilePaths;
import app.core.Navigation;
import app.core.ShelfAction;
import app.core.ShelfTab;
import dialog.AccountSelectDialog;
import dialog.AlertDialogFragment;
import dialog.BaseDialogFragment;
import app.dialog.FilterSettingsDialog;
import dialog.ProgressDialogFragment;
import app.dialog.PurchaseActionDialog;
import app.dialog.PurchaseStateDialog;
import app.download.BillingHelper;
import app.help.EulaFragment;
import app.issue.Account2;
import app.issue.Issue;
import app.issue.SubscriptionResponse;
import app.issue2.DigitalIdAuthHelper;
import app.issue2.IssueRecord;
import app.issue2.SyncCallback;
import app.launcher.IssueLauncher;
import app.notification.NotificationHelper;
import app.notify.ChangeNotifier;
import app.shelf.MainTabFragment;
import app.shelf2.ShelfRepository;
import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.ScreenUtils;
import app.util2.NetworkUtils;
import common.UserSession;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.WidgetProvider;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconActivity;
import jp.co.dalvozo.newsstand.feature.bookmark.BookmarksActivity;
import jp.co.dalvozo.newsstand.feature.cover.CoverImageActivity;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthenticationActivity;
import jp.co.dalvozo.newsstand.feature.map.MapActivity;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import jp.co.dalvozo.newsstand.main.ShelfDetailActivity;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleListActivity;

public abstract class BaseMainActivity extends AppCompatActivity implements FragmentCallbacks,
                                                                            UserSession,
                                                                            BaseDialogFragment.DialogListener
{
    /**
     * Holds dialog-dismiss work while the activity is paused; onPause and onResume toggle it, so
     * code that dismisses dialogs must go through runOrDefer rather than calling dismiss directly.
     */
    protected DeferredTaskQueue taskQueue = new DeferredTaskQueue();

    /**
     * Set by showProgressDialog and cleared by dismissProgressDialogs. Download progress updates
     * reach it, and onNewIntent treats a non-null value as work in progress and drops the
     * auto-download and auto-list requests.
     */
    protected ProgressDialogFragment progressDialog = null;
    /**
     * Last dialog opened by showPurchaseStateDialog; dismissProgressDialogs closes it together
     * with the progress dialog and nulls it.
     */
    protected PurchaseStateDialog purchaseStateDialog = null;
    /**
     * Holds the dialog created by showPurchaseActionDialog with dialog type 31;
     * dismissPurchaseDialog closes it but leaves the reference in place.
     */
    protected PurchaseStateDialog purchaseActionDialog = null;

    /**
     * Assigned in onCreate from PolicyManager.getInstance(); nearly every flow reads issues,
     * sections and flags from it, so none of them may run before onCreate.
     */
    protected PolicyManager policyManager = null;
    /**
     * Product id saved by onSubscriptionRequested before an account or confirmation step;
     * callbackAction 22 later passes it to startPurchase.
     */
    protected String pendingProductId = null;
    /**
     * Limits restorePurchases to one alert per run across all account callbacks; it is reset when
     * the last account's callback finishes.
     */
    protected boolean subscriptionAlertShown = false;

    /**
     * Accounts still waiting for verifySubscription, filled by loadSubscriptionList and consumed
     * from the head by processNextPending. Stays null until loadSubscriptionList runs.
     */
    private List<Account2> pendingIssues;
    /**
     * openIssueIds, removeIssueIds and downloadIssueIds are scratch lists of issue ids for
     * syncIssueStates, which clears them on entry. removeIssueIds is also replaced by
     * downloadNextInQueue and drained by deleteCacheThenNext, so both a sync and a cache-deletion
     * chain work on it.
     */
    private List<String> openIssueIds = new ArrayList<>();
    private List<String> removeIssueIds = new ArrayList<>();
    private List<String> downloadIssueIds = new ArrayList<>();
    /**
     * Result of verifyMcmUser from the openPreflight deep link; openBackgroundViewer passes it to
     * openPreflight.
     */
    private String pendingLoginToken = null;
    /**
     * Tracks the billing client connection: set true only after a successful setup inside
     * startPurchase and back to false when the service disconnects.
     */
    protected boolean billingConnected = false;

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * constructed the activity. The Runnables posted throughout defer work until the current
     * lifecycle step or callback has returned.
     */
    protected Handler mainHandler = new Handler();

    /**
     * Closes the progress dialog and the purchase-state dialog and nulls both fields. It goes
     * through taskQueue, so a call while paused is replayed on resume instead of touching
     * fragments during the paused window.
     */
    private void dismissProgressDialogs() {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (null != purchaseStateDialog) {
                    purchaseStateDialog.dismiss();
                    purchaseStateDialog = null;
                }
            }
        });
    }

    /**
     * Gates purchase and subscription requests on BillingHelper being initialized; when false,
     * both requests toast the inventory error and stop.
     */
    private boolean isBillingAvailable() {
        return BillingHelper.isInitialized();
    }

    /**
     * Launches the billing purchase flow for productId, connecting first when needed. The session
     * is registered with AppApplication before each launch, which happens either at once or inside
     * the setup callback once the connection reports OK.
     */
    private void startPurchase(Activity owner, String productId) {
        if (billingConnected) {
            AppApplication.setAccountSession(this);
            BillingHelper.launchPurchaseFlow(owner, productId);
        } else {
            BillingHelper.subscribeToUpdates(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only an OK setup result marks the connection and proceeds; any other code
                    // leaves billingConnected false, so the next call tries to connect again.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        billingConnected = true;
                        AppApplication.setAccountSession(BaseMainActivity.this);
                        BillingHelper.launchPurchaseFlow(owner, productId);
                    } else {
                        // The failure message appears when the policy has no default or
                        // hasContent(false) is true; with a default and no content the failure is
                        // silent.
                        if (!policyManager.hasDefault() || policyManager.hasContent(false)) {
                            showErrorCode(R.string.iab_error_purchase_failed);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Resetting the flag makes the next startPurchase reconnect instead of
                    // launching on a lost connection.
                    billingConnected = false;
                }
            });
        }
    }

    /**
     * Tests two closed time ranges in milliseconds for overlap, letting range b begin up to 10
     * seconds after a ends. Example: a = [100000, 200000] and b = [205000, 300000] give 100000 <=
     * 300000 and 195000 <= 200000, so they overlap; with b starting at 215000 the second test
     * becomes 205000 <= 200000 and fails.
     */
    private static boolean isPeriodOverlapping(long aStart, long aEnd, long bStart, long bEnd) {
        long tolerance = 10 * 1000; // 10sec.
        return aStart <= bEnd && (bStart - tolerance) <= aEnd;
    }

    /**
     * Takes the next account off the head of pendingIssues and verifies it. verifySubscription's
     * callback calls back here, so accounts are checked one at a time until the list is empty or a
     * matching download starts. Requires loadSubscriptionList to have set pendingIssues.
     */
    private void processNextPending() {
        if (pendingIssues.isEmpty()) {
            return;
        }

        Account2 account = pendingIssues.get(0);
        pendingIssues.remove(0);
        verifySubscription(account);
    }

    /**
     * The filter dialog is added as a view-less fragment tagged DialogFilterSettings; callers
     * reach it through handleRequest code 32.
     */
    private void showFilterSettingsDialog() {
        FilterSettingsDialog dialog = FilterSettingsDialog.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "DialogFilterSettings");
        ft.commit();
    }

    /**
     * Common message dialog: type 11 with callbackAction 1, so the positive button finishes the
     * activity only when willFinish is true, and onCancelled does the same on cancel. The progress
     * indicator is hidden first so it does not stay visible behind the dialog.
     */
    private void showMessageDialog(String title, String message, boolean willFinish) {
        hideProgressIndicator();

        Bundle args = new Bundle();
        args.putInt("dialogType", 11);
        args.putInt("callbackAction", 1);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("willFinish", willFinish);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "CommonDialogMessage");
        ft.commit();
    }

    /**
     * The state value is used as the dialog type (21 for downloads, 23 for restores here), and the
     * title comes from the current issue when one is set. The instance is kept in progressDialog
     * so progress callbacks and dismissProgressDialogs can reach it.
     */
    private void showProgressDialog(int state, String message) {
        Bundle args = new Bundle();
        args.putInt("dialogType", state);

        Issue issue = AppApplication.getCurrentIssue();
        if (null != issue) {
            args.putString("title", issue.getTitle());
        }
        args.putString("message", message);

        progressDialog = ProgressDialogFragment.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(progressDialog, "CommonDialogProgress");
        ft.commit();
    }

    /**
     * Opens the current issue in the content viewer. Request code 10009 marks an update-required
     * open and 10001 a normal one; onActivityResult uses the code to pick the follow-up, e.g.
     * 10009 queues cache deletion afterwards. Only a zero return from openContent counts as
     * started.
     */
    private void openViewer() {
        final boolean isUpdateRequired = AppApplication.isUpdateRequired();

        ViewerCallback callback = new ViewerCallback() {
            @Override
            public void onResult(int errorCode) {
                // Codes 1, 0 and -10000 reported later by the viewer pass silently; any other is
                // toasted with its number.
                if (errorCode != 1 &&
                    errorCode != 0 &&
                    errorCode != -10000)
                {
                    String msg = AppContext.getInstance().getContext().getString(R.string.message_error_open_viewer, errorCode);
                    AppApplication.showToast(msg, Toast.LENGTH_SHORT);
                }
            }
        };

        int requestCode = isUpdateRequired ? 10009 : 10001;
        int error = AppApplication.getDataStore().openContent(this, requestCode, AppApplication.getCurrentIssue(), isUpdateRequired, callback);
        // After a successful start the location upload and change notification use the current
        // issue; last-read time is stamped only for a normal open, because an update-required
        // issue is not on the shelf.
        if (error == 0) {
            SubscriptionApi.startLocationUpload(AppApplication.getCurrentIssue().getId(), isUpdateRequired);
            ChangeNotifier.notifyChanged(this.getApplicationContext(), AppApplication.getCurrentIssue().getId(), AppApplication.getCurrentIssue().getTitle());
            if (!isUpdateRequired) {
                ShelfRepository.updateLastRead(AppApplication.getCurrentIssue(), String.valueOf(System.currentTimeMillis()));
            }
        } else {
            // -20212 is replaced by a string resource id, which errorMessageFor resolves through
            // its non-negative branch; other codes are mapped by errorMessageFor directly.
            if (error == -20212) {
                showErrorCode(R.string.message_error_show_viewer);
            } else {
                showErrorCode(error);
            }
        }
    }

    /**
     * Opens the viewer for the preflight content named by pendingLoginToken under request code
     * 10008, so onActivityResult posts runPreflight afterwards. Callback codes are filtered the
     * same way as in openViewer.
     */
    private void openBackgroundViewer() {
        ViewerCallback callback = new ViewerCallback() {
            @Override
            public void onResult(int errorCode) {
                if (errorCode != 1 &&
                    errorCode != 0 &&
                    errorCode != -10000)
                {
                    String msg = AppContext.getInstance().getContext().getString(R.string.message_error_open_viewer, errorCode);
                    AppApplication.showToast(msg, Toast.LENGTH_SHORT);
                }
            }
        };

        int error = AppApplication.getDataStore().openPreflight(this, 10008, pendingLoginToken, AppApplication.isUpdateRequired(), callback);
        if (error != 0) {
            showErrorCode(error);
        }
    }

    /**
     * Dispatches a deep link by host, compared ignoring case; a null Uri, an empty host or an
     * unknown host does nothing. Viewer opens, detail openings and the EULA are posted to
     * mainHandler so they run after the tab change or state set-up done here.
     */
    private void handleUriScheme(Uri uri) {
        // A link replayed from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY; it is ignored,
        // and the flags are overwritten so this intent is not seen as a history launch again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return;
        }

        if (null == uri) {
            return;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }

        if (host.equalsIgnoreCase("openViewer")) {
            String issueId = uri.getQueryParameter("issue_id");
            String pageId = uri.getQueryParameter("page_no");
            String isTrialValue = uri.getQueryParameter("is_trial");

            if (null == issueId) {
                return;
            }

            // The literal issue_id "latest" resolves to the policy's selected page; if there is
            // none, "latest" itself is passed to findAnyPage.
            if ("latest".equals(issueId)) {
                Issue latestIssue = policyManager.getSelectedPage();
                if (null != latestIssue) {
                    issueId = latestIssue.getId();
                }
            }

            Issue issue = policyManager.findAnyPage(issueId);
            if (null == issue) {
                return;
            }

            // An issue not on the shelf opens as update-required, which sends the viewer through
            // request code 10009.
            boolean updateRequired = !ShelfRepository.isOnShelf(issueId);
            AppApplication.setCurrentIssueAndUpdateRequired(issue, updateRequired);

            // page_no is bound to the data store only when present; the warning toast appears when
            // jumping to a page of an issue not on the shelf, unless is_trial parses as true.
            if (!TextUtils.isEmpty(pageId)) {
                AppApplication.getDataStore().bindSource(issueId, pageId);
                // Boolean.parseBoolean accepts only "true" in any case, so values like "1" or
                // "yes" count as not trial.
                boolean isTrial = !TextUtils.isEmpty(isTrialValue) && Boolean.parseBoolean(isTrialValue);
                if (updateRequired && !isTrial) {
                    AppApplication.showToastFromResource(R.string.message_url_scheme_open_warning, Toast.LENGTH_LONG);
                }
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkAndOpenViewer();
                }
            });
        } else if (host.equalsIgnoreCase("openShelfView")) {
            // show shelf tab
            showTab(ShelfTab.Shelf, new Bundle());
        } else if (host.equalsIgnoreCase("openStoreView")) {
            // show store tab
            showTab(ShelfTab.Latest, new Bundle());
        } else if (host.equalsIgnoreCase("openBackNumberView")) {
            // show category tab
            final Bundle params = new Bundle();

            // Without issue_id the link picks a category: no category parameter shows the first
            // one, otherwise category is a zero-based index into the sections' insertion order.
            // Example: category=2 with three sections picks the third; 3 shows nothing, while a
            // negative or non-numeric value throws inside the try and is caught and printed.
            final String issueId = uri.getQueryParameter("issue_id");
            if (TextUtils.isEmpty(issueId)) {
                final LinkedHashMap<String, AppConfig.Categories.Category> categoryList = policyManager.copySections();
                if (null != categoryList) {
                    final String categoryValue = uri.getQueryParameter("category");
                    if (TextUtils.isEmpty(categoryValue)) {
                        // show first category
                        String categoryId = policyManager.getFirstValue();
                        params.putString("categoryId", categoryId);
                        showTab(ShelfTab.BackNumber, params);
                    } else {
                        try {
                            // show specified category
                            int index = Integer.valueOf(categoryValue);
                            List<AppConfig.Categories.Category> categorySections = new ArrayList<AppConfig.Categories.Category>(categoryList.values());
                            if (index < categorySections.size()) {
                                params.putString("categoryId", categorySections.get(index).getId());
                                showTab(ShelfTab.BackNumber, params);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                } else {
                    return;
                }
            } else {
                params.putString("issueId", issueId);
            }

            // With an issue_id, an issue not on the shelf opens its category tab and then, if the
            // policy has that page, a detail screen; a shelved issue opens the shelf tab and then
            // its detail. Posting lets the tab switch land before openTabForCategory starts the
            // activity.
            if (!ShelfRepository.isOnShelf(issueId)) {
                // get category from issue
                final String category = policyManager.getPageTitle(issueId);
                // The value from getPageTitle serves as the category id; when it is empty nothing
                // is shown.
                if (TextUtils.isEmpty(category)) {
                    // invalid category
                    return;
                }
                params.putString("categoryId", category);
                // show category tab
                showTab(ShelfTab.BackNumber, params);

                if (!policyManager.hasPage(issueId)) {
                    return;
                }
                // open preview on the category tab
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openTabForCategory(params);
                    }
                });
            } else {
                // show shelf tab
                showTab(ShelfTab.Shelf, new Bundle());
                // open preview on the shelf tab
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openTabForCategory(params);
                    }
                });
            }
        } else if (host.equalsIgnoreCase("openConfigView")) {
            // show settings activity
            SettingsActivity.startForResult(this, 10301);
        } else if (host.equalsIgnoreCase("openEulaView")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showEula(false);
                }
            });
        } else if (host.equalsIgnoreCase("showAlert")) {
            String title = uri.getQueryParameter("title");
            String message = uri.getQueryParameter("message");
            showAlertDialog(title, message);
        } else if (host.equalsIgnoreCase("openPreflight")) {
            AppApplication.showToastFromResource(R.string.message_url_scheme_open_preflight, Toast.LENGTH_LONG);

            final String mcmHost = uri.getQueryParameter("host");
            final String mcmUserKey = uri.getQueryParameter("uid");
            String isTrialValue = uri.getQueryParameter("is_trial");
            boolean isTrial = !TextUtils.isEmpty(isTrialValue) && Boolean.parseBoolean(isTrialValue);
            // is_trial is stored as the app-wide update-required flag before any verification;
            // openBackgroundViewer later passes that flag to openPreflight.
            AppApplication.setUpdateRequired(isTrial);

            if (!TextUtils.isEmpty(mcmHost) && !TextUtils.isEmpty(mcmUserKey)) {
                // Both host and uid must be non-empty, otherwise only the toast and the flag
                // change happen. The response string becomes pendingLoginToken, and the viewer
                // open is posted so it runs on mainHandler's thread whichever thread delivers the
                // response.
                SubscriptionApi.verifyMcmUser(mcmUserKey, mcmHost, new ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        pendingLoginToken = result;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkAndOpenBackgroundViewer();
                            }
                        });
                    }
                });
            }
        } else if (host.equalsIgnoreCase("openDigitalIdView")) {
            // only when digital ID authentication is enabled
            if (!DigitalIdAuthHelper.isAuthEnabled()) {
                return;
            }

            // fragmentId 2 selects the same purchase-state dialog page that callbackAction 11
            // opens; id and password from the link are added to its arguments only when non-empty.
            Bundle args = new Bundle();
            args.putInt("fragmentId", 2);

            final String id = uri.getQueryParameter("id");
            if (!TextUtils.isEmpty(id)) {
                args.putString("id", id);
            }

            final String password = uri.getQueryParameter("password");
            if (!TextUtils.isEmpty(password)) {
                args.putString("password", password);
            }

            showPurchaseStateDialog(args);
        } else if (host.equalsIgnoreCase("openSubscriptionView")) {
            // show latest tab
            showTab(ShelfTab.Latest, new Bundle());

            // open the purchase dialog for the selected issue
            Issue issue = policyManager.getSelectedPage();
            // Request code 8 opens the purchase action dialog for the selected issue; with no
            // selected page only the tab changes.
            if (null != issue) {
                String issueId = issue.getId();
                Bundle args = new Bundle();
                args.putString("issueId", issueId);
                handleRequest(8, args);
            }
        } else if (host.equalsIgnoreCase("openMapView")) {
            // The map screen opens only when the policy's isTrial() returns true.
            if (policyManager.isTrial()) {
                MapActivity.start(this);
            }
        } else if (host.equalsIgnoreCase("openBeaconView")) {
            // no action for this host
        }
    }

    private void showBeaconActivity() {
        BeaconActivity.launch(this);
    }

    /**
     * Starts a detail screen: a categoryId that resolves to a section gives type 3 (back-issue
     * details) with the section name as parent, anything else gives type 1 (shelf details) titled
     * with the shelf tab name. Both results return through request code 10101.
     */
    private void openTabForCategory(Bundle params) {
        String categoryId = params.getString("categoryId");
        AppConfig.Categories.Category category;
        int type;
        if (!TextUtils.isEmpty(categoryId) && (null != (category = policyManager.getSection(categoryId)))) {
            params.putString("parentName", category.getName());
            type = 3;
        } else {
            params.putString("parentName", getString(R.string.tab_name_shelf));
            type = 1;
        }
        openDetailActivity(type, params, null);
    }

    /**
     * Turns a code into display text. Listed negative codes map to string resources, -1001 to
     * -1009 build fixed two-line texts, other negatives format a generic message with the number,
     * and non-negative values are used as string resource ids. Example:
     * showErrorCode(R.string.message_download_suspend) reaches default, keeps resourceId and
     * returns that string; 0 leaves resourceId 0 and message null, so null comes back.
     */
    private static String errorMessageFor(int error) {
        String message = null;
        int resourceId = error;
        switch (error) {
            case -20220:
                resourceId = R.string.mrsw_message_error_file_io_exception;
                break;
            case -20210:
                resourceId = R.string.mrsw_message_error_network_exception;
                break;
            case -20106:
                resourceId = R.string.mrsw_message_error_storage_write_error;
                break;
            case -20104:
                resourceId = R.string.mrsw_message_error_invalid_content;
                break;
            case -20103:
                resourceId = R.string.mrsw_message_error_cannot_open_content;
                break;
            case -20102:
                resourceId = R.string.mrsw_message_error_no_performed_initialize;
                break;
            case -20101:
                resourceId = R.string.mrsw_message_error_invalid_parameter;
                break;
            case -10004:
                resourceId = R.string.mrsw_message_cancel_unsupported_contents_format;
                break;
            case -10003:
                resourceId = R.string.mrsw_message_cancel_not_included_trial;
                break;
            case -10002:
                resourceId = R.string.mrsw_message_cancel_loaded_full_already;
                break;
            case -10001:
                resourceId = R.string.mrsw_message_cancel_not_connect_network;
                break;
            // Each code from -1001 to -1009 formats its own fixed text and zeroes resourceId, so
            // that text is returned rather than looked up.
            case -1009:
                message = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u3092\u5229\u7528\u3059\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093");
                resourceId = 0;
                break;
            case -1008:
            case -1007:
                message = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u3092\u30de\u30a6\u30f3\u30c8\u3059\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093");
                resourceId = 0;
                break;
            case -1006:
                message = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u306f\u88c5\u7740\u3055\u308c\u3066\u3044\u307e\u3059\u304c\u30d6\u30e9\u30f3\u30af\u3067\u3042\u308b\u304b\u3001\u307e\u305f\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u306a\u3044\u30d5\u30a1\u30a4\u30eb\u30b7\u30b9\u30c6\u30e0\u3092\u5229\u7528\u3057\u3066\u3044\u307e\u3059");
                resourceId = 0;
                break;
            case -1005:
                message = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u306e\u30c1\u30a7\u30c3\u30af\u4e2d\u3067\u3059");
                resourceId = 0;
                break;
            case -1004:
                message = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u3092\u30a2\u30f3\u30de\u30a6\u30f3\u30c8\u3059\u308b\u524d\u306b\u3001\u53d6\u308a\u5916\u3055\u308c\u3066\u3044\u307e\u3059");
                resourceId = 0;
                break;
            case -1003:
                message = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u304c\u88c5\u7740\u3055\u308c\u3066\u3044\u307e\u3059\u304c\u3001USB\u30b9\u30c8\u30ec\u30fc\u30b8\u3068\u3057\u3066PC\u306a\u3069\u306b\u30de\u30a6\u30f3\u30c8\u4e2d\u3067\u3059");
                resourceId = 0;
                break;
            case -1002:
                message = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u304c\u88c5\u7740\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
                resourceId = 0;
                break;
            case -1001:
                message = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u304c\u88c5\u7740\u3055\u308c\u3066\u3044\u307e\u3059\u304c\u3001\u8aad\u307f\u53d6\u308a\u5c02\u7528\u30fb\u66f8\u304d\u8fbc\u307f\u4e0d\u53ef\u3067\u3059");
                resourceId = 0;
                break;
            default:
                // Locale.ROOT keeps the number in ASCII digits whatever the device locale.
                // Example: -20999, sent by onActivityResult for unlisted viewer errors, has no
                // case above and is formatted here.
                if (error < 0) {
                    message = String.format(Locale.ROOT, "エラーが発生しました(%d)", error);
                    resourceId = 0;
                }
                // non-negative codes are string resource ids
                break;
        }
        if (resourceId != 0) {
            return AppContext.getInstance().getContext().getString(resourceId);
        } else {
            return message;
        }
    }

    /**
     * Runs before each viewer open: a non-zero storage status is toasted and stops the open, then
     * a runtime-permission request with code 2 is attempted. When requestPermissions returns false
     * the viewer opens now; otherwise onRequestPermissionsResult opens it after the user answers.
     */
    private void checkAndOpenViewer() {
        int storageStatus = ScreenUtils.getExternalStorageStatus();
        if (storageStatus != 0) {
            AppApplication.showToast(errorMessageFor(storageStatus), Toast.LENGTH_SHORT);
            return;
        }

        if (!ActivityNavigator.requestPermissions(this, 2))  {
            openViewer();
        }
    }

    /**
     * Same gate as checkAndOpenViewer but with permission code 3, which onRequestPermissionsResult
     * maps to openBackgroundViewer.
     */
    private void checkAndOpenBackgroundViewer() {
        int storageStatus = ScreenUtils.getExternalStorageStatus();
        if (storageStatus != 0) {
            AppApplication.showToast(errorMessageFor(storageStatus), Toast.LENGTH_SHORT);
            return;
        }

        if (!ActivityNavigator.requestPermissions(this, 3)) {
            openBackgroundViewer();
        }
    }

    /**
     * Fetches the account's issue records and, if one matches a selected page that is not yet
     * complete, downloads that page. onFailure forwards to onSuccess with null lists, so a failure
     * is told apart only by its status string.
     */
    private void verifySubscription(Account2 account) {
        SyncCallback listener = new SyncCallback() {
            @Override
            public void onFailure(String status) {
                onSuccess(status, null, null);
            }

            @Override
            public void onSuccess(String status, List<IssueRecord> extra, List<IssueRecord> inApp) {
                // Status "0" and "3002" are the only ones treated as usable; any other moves on to
                // the next pending account before the lists are read.
                if (!status.equals("0") && !status.equals("3002")) {
                    processNextPending();
                    return;
                }

                int itemCount = extra.size();
                if (itemCount <= 0) {
                    // no items were purchased for this account
                    processNextPending();
                    return;
                }

                // A missing selected page, an empty id or an already complete download ends the
                // chain here, leaving the remaining accounts unprocessed.
                Issue selectedPage = policyManager.getSelectedPage();
                if (null == selectedPage) {
                    return;
                }

                String issueId = selectedPage.getId();
                if (TextUtils.isEmpty(issueId) || AppApplication.getDataStore().isComplete(issueId)) {
                    return;
                }

                boolean downloading = false;
                // Each record whose issue id equals the selected page's schedules a download of
                // that page as a normal, not update-required, issue. The chain stops when one
                // matched and continues with the next account only when none did.
                for (int i = 0; i < itemCount; ++i) {
                    IssueRecord extraItem = extra.get(i);
                    if (issueId.equals(extraItem.getIssueId())) {
                        downloading = true;
                        AppApplication.setCurrentIssueAndUpdateRequired(selectedPage, false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startDownload();
                            }
                        });
                    }
                }

                if (!downloading) {
                    processNextPending();
                }
            }
        };
        SubscriptionApi.requestIssueByMode(account.getAccountId(), account.getPassword(), listener);
    }

    /**
     * For each id queued in downloadIssueIds, reads a start-end period out of the issue's Google
     * Play product id; when it overlaps [releasedTime, expiredTime] the issue is put on the shelf
     * as type 2 if absent and marked open. A product id that fails to parse is logged and skipped
     * without affecting the other ids. Ids are added without a contains check, so openIssueIds can
     * hold duplicates.
     */
    private void collectOverlappingIssues(long releasedTime, long expiredTime) {
        for (String issueId : downloadIssueIds) {
            Issue issue = policyManager.findAnyPage(issueId);
            if (null == issue) {
                continue;
            }
            try {
                long[] datePeriod = parseIssuePeriod(issue.getGooglePlayProductId());
                long startTime = datePeriod[0];
                long endTime = datePeriod[1];
                if (isPeriodOverlapping(releasedTime, expiredTime, startTime, endTime)) {
                    if (!ShelfRepository.isOnShelf(issueId)) {
                        ShelfRepository.saveShelfItem(issue, 2);
                    }
                    openIssueIds.add(issueId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both indicator helpers do nothing when the layout has no progress_indicator view and change
     * visibility only when it differs; hiding uses INVISIBLE, so the view keeps its layout space.
     */
    protected void hideProgressIndicator() {
        View indicator = findViewById(R.id.progress_indicator);
        if (null == indicator) {
            return;
        }

        if (indicator.getVisibility() == View.VISIBLE) {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    protected void showProgressIndicator() {
        View indicator = findViewById(R.id.progress_indicator);
        if (null == indicator) {
            return;
        }

        if (indicator.getVisibility() != View.VISIBLE) {
            indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Goes through errorMessageFor, so it takes both negative error codes and positive string
     * resource ids.
     */
    protected void showErrorCode(int errorCode) {
        showErrorMessage(errorMessageFor(errorCode));
    }

    protected void showErrorMessage(String message) {
        showMessageDialog(null, message, false);
    }

    /**
     * Unlike showMessageDialog there is no callbackAction, so the positive button falls through
     * onButtonClicked with no action. The tag appends the title, giving "CommonDialogMessagenull"
     * when the title is null.
     */
    protected void showAlertDialog(String title, String message) {
        hideProgressIndicator();

        Bundle args = new Bundle();
        args.putInt("dialogType", 11);
        args.putString("title", title);
        args.putString("message", message);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "CommonDialogMessage" + title);
        ft.commit();
    }

    /**
     * Shows the resource text with willFinish set, so the positive button or a cancel finishes the
     * activity.
     */
    protected void showMessageResource(int resourceId) {
        showMessageDialog(null, getString(resourceId), true);
    }

    /**
     * The resource id goes through errorMessageFor and resolves as a string resource.
     * callbackAction 3 makes the positive button open the app settings and then finish, since
     * willFinish is true; cancelling also finishes through onCancelled.
     */
    protected void showErrorAndFinish(int resourceId) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 11);
        args.putInt("callbackAction", 3);
        args.putString("message", errorMessageFor(resourceId));
        args.putBoolean("willFinish", true);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "CommonDialogMessage");
        ft.commit();
    }

    /**
     * Adds dialog type 31 to the caller's bundle, changing it in place, and keeps the instance in
     * purchaseActionDialog for dismissPurchaseDialog. Reached through handleRequest code 8.
     */
    public void showPurchaseActionDialog(Bundle args) {
        args.putInt("dialogType", 31);
        purchaseActionDialog = PurchaseStateDialog.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(purchaseActionDialog, "DialogPurchaseAction");
        ft.commit();
    }

    /**
     * Replaces purchaseStateDialog with a new instance built from the caller's arguments; an
     * earlier instance still showing is not dismissed here.
     */
    protected void showPurchaseStateDialog(Bundle args) {
        purchaseStateDialog = PurchaseStateDialog.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(purchaseStateDialog, "DialogPurchaseState");
        ft.commit();
    }

    protected void showSelectAccountDialog() {
        AccountSelectDialog dialog = AccountSelectDialog.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "DialogSelectAccount");
        ft.commit();
    }

    /**
     * Posts through NotificationHelper with the application context; callers pick the id, and
     * syncIssueStates uses 996 and 997.
     */
    public void showNotification(String title, String message, int id) {
        NotificationHelper.showNotification(getApplicationContext(), title, message, id);
    }

    /**
     * Runs after a free acquisition lands and when the detail screen returns a purchase action:
     * refreshes the main tab's badge and current page, then closes the purchase action dialog
     * through taskQueue.
     */
    @Override
    public void onPurchaseComplete() {
        refreshMainFragment();
        dismissPurchaseDialog();
    }

    /**
     * Builds a local purchase record for acquisitions registered with the server outside billing.
     * The sku is the package name, a dot and the id, e.g. id "9999" gives "<package>.9999"; type
     * is "inapp", purchase state 0 and the last field empty.
     */
    private PurchaseData createPurchaseRecord(String id, String productId, String state, long time)
    {
        String sku = String.format("%s%s%s", getPackageName(), ".", id);
        String name = getPackageName();
        int purchaseState = 0;
        return new PurchaseData("inapp", sku, name, productId, time, purchaseState, state, "");
    }

    /**
     * Empty hook run after EULA consent, when no EULA text exists, and from the consent result;
     * subclasses override it to reload their content.
     */
    protected void onRefreshRequired() {

    }

    /**
     * Empty hook; showEula calls it with false when the accept button is shown.
     */
    protected void onEulaResult(boolean success) {

    }

    /**
     * Handles a buy request for one issue. Unknown issues toast an error; free issues go to
     * handleRequest 5 with disableFinish set so the activity stays open. Otherwise the product id
     * picks between a billing subscription (when BillingHelper has SKU details for it), a free
     * single product registered with the server, or an error toast.
     */
    @Override
    public void onPurchaseRequested(final String issueId) {
        Issue issue = policyManager.findAnyPage(issueId);
        if (null == issue) {
            AppApplication.showToastFromResource(R.string.message_error_get_purchase_data, Toast.LENGTH_LONG);
            return;
        }

        if (issue.isFree()) {
            Bundle args = new Bundle();
            args.putString("issueId", issue.getId());
            args.putBoolean("disableFinish", true);
            handleRequest(5, args);
            return;
        }

        // The current issue is set before the billing checks because callbackAction 21 and
        // showProgressDialog read it later.
        AppApplication.setCurrentIssue(issue);

        if (!isBillingAvailable()) {
            AppApplication.showToastFromResource(R.string.message_error_get_inventory_data, Toast.LENGTH_LONG);
            return;
        }

        String productId = issue.getProductPath();
        if (TextUtils.isEmpty(productId)) {
            AppApplication.showToastFromResource(R.string.message_error_get_purchase_data, Toast.LENGTH_LONG);
            return;
        }

        // A subscription needs a purchase account first; with none stored, the account selection
        // dialog opens and no purchase starts.
        if (BillingHelper.hasSkuDetails(productId)) {
            // is subscription product
            if (TextUtils.isEmpty(AppSettings.getInstance().getPurchaseAccount())) {
                showSelectAccountDialog();
            } else {
                // start subscription
                startPurchase(this, productId);
            }
        } else if (Issue.isFreeProductId(productId)) {
            // start free single issue
            if (NetworkUtils.isOnline(AppContext.getInstance().getContext())) {
                // The free product is not registered here: this confirmation's callbackAction 21
                // registers it in onButtonClicked once the positive button is pressed. Offline
                // devices get the purchase-failed toast instead.
                Bundle args = new Bundle();
                args.putInt("dialogType", 11);
                args.putInt("callbackAction", 21);
                args.putString("message", getString(R.string.message_inappbilling_purchased));

                AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dialog, "CommonDialogMessage");
                ft.commit();
            } else {
                AppApplication.showToastFromResource(R.string.iab_error_purchase_failed, Toast.LENGTH_LONG);
            }
        } else {
            AppApplication.showToastFromResource(R.string.message_error_get_purchase_data, Toast.LENGTH_LONG);
        }
    }

    /**
     * Starts a subscription. Missing billing or an empty acquiredDate ends in a toast. When
     * isSubscriptionUnpurchased() returns true a message is shown instead of buying. An unlimited
     * acquiredDate registers a free subscription with the server without billing; any other value
     * stores the product as pending and goes through account selection, a confirmation when the
     * selected page is already shelved, or the billing flow.
     */
    @Override
    public void onSubscriptionRequested(String googlePlayProductId, String acquiredDate) {
        int messageResource;
        if (!isBillingAvailable()) {
            messageResource = R.string.message_error_get_inventory_data;
        } else {
            if (!TextUtils.isEmpty(acquiredDate)) {
                if (AppSettings.getInstance().isSubscriptionUnpurchased()) {
                    // already subscribed
                    boolean isLimitedValid = AppConfig.Products.Product.isUnlimitedValue(acquiredDate);
                    // Both branches pass a string resource id to showErrorCode, which resolves it
                    // through errorMessageFor's non-negative path.
                    messageResource = isLimitedValid ?
                                      R.string.message_subscription_subscribed2 :
                                      R.string.message_subscription_subscribed;
                    showErrorCode(messageResource);
                    return;
                }

                if (AppConfig.Products.Product.isUnlimitedValue(acquiredDate)) {
                    // The shelf entry with id "9999" carries the product id; the same id forms the
                    // record's sku and is sent to registerPurchaseOnly.
                    final AppConfig.Shelves.Shelf item = new AppConfig.Shelves.Shelf();
                    item.setId("9999");
                    item.setGooglePlayProductId(googlePlayProductId);
                    long purchasedTime = new Date().getTime();

                    // Purchase state and time are written locally before the server call, so they
                    // are set whether or not registration succeeds.
                    AppSettings.getInstance().setSubscriptionPurchaseState(0);
                    AppSettings.getInstance().setSubscriptionPurchaseTime(purchasedTime);

                    PurchaseData purchaseData = createPurchaseRecord(item.getId(), googlePlayProductId, "Free_Subscription", purchasedTime);
                    final String id = item.getId();

                    // The callback does not read its result: the shelf item is saved as type 16
                    // and the start toast shown in both cases, then receipts are restored and
                    // issues synced.
                    BooleanCallback listener = new BooleanCallback() {
                        @Override
                        public void onResult(boolean result) {
                            ShelfRepository.saveShelfItem(item, 16);
                            AppApplication.showToastFromResource(R.string.message_subscription_start, Toast.LENGTH_LONG);
                            dismissPurchaseDialog();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    verifyReceiptThenRefresh();
                                }
                            });
                        }
                    };

                    SubscriptionApi.registerPurchaseOnly(id, purchaseData, listener);
                } else {
                    // Saved before any branch so that callbackAction 22 from the already-shelved
                    // confirmation below can resume the purchase.
                    pendingProductId = googlePlayProductId;

                    if (TextUtils.isEmpty(AppSettings.getInstance().getPurchaseAccount())) {
                        showSelectAccountDialog();
                    } else {
                        Issue selectedPage = policyManager.getSelectedPage();
                        if (null != selectedPage) {
                            // has selected page
                            if (ShelfRepository.isOnShelf(selectedPage.getId())) {
                                // is already purchased
                                Bundle args = new Bundle();
                                // Dialog type 12 with callbackAction 22 asks for confirmation, and
                                // its positive button runs startPurchase with pendingProductId.
                                // With no selected page nothing happens.
                                args.putInt("dialogType", 12);
                                args.putInt("callbackAction", 22);
                                args.putString("message", getString(R.string.message_subscription_subscribed4));
                                AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.add(dialog, "CommonDialogMessage");
                                ft.commit();
                            } else {
                                // just launch subscription purchase flow
                                startPurchase(this, pendingProductId);
                            }
                        }
                    }
                }
                return;
            } else {
                messageResource = R.string.message_error_get_purchase_data;
            }
        }
        AppApplication.showToastFromResource(messageResource, Toast.LENGTH_LONG);
    }

    /**
     * Called when the main list should be rebuilt: reloads tabs, jumps to the Latest tab without
     * animation on first launch, then posts updateWidgetAndRefresh so the launch intent is handled
     * after the tabs exist.
     */
    protected void onMainReady() {
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (listFragment != null && listFragment instanceof MainTabFragment) {
            MainTabFragment fragment = (MainTabFragment) listFragment;
            fragment.loadTabs();
        }

        if (AppApplication.isFirstLaunch()) {
            Bundle args = new Bundle();
            args.putBoolean("smoothScroll", false);
            showTab(ShelfTab.Latest, args);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateWidgetAndRefresh();
            }
        });
    }

    /**
     * Replaces pendingIssues with all stored accounts and starts the one-at-a-time verification
     * chain.
     */
    private void loadSubscriptionList() {
        pendingIssues = ShelfRepository.getAllAccounts();
        processNextPending();
    }

    /**
     * Deletes one cached key on a worker thread, then on mainHandler drops the head of
     * removeIssueIds and recurses on the new head, so issueId is expected to be the current head.
     * When the list empties it closes dialogs and refreshes the main tab once. Example: keys [a,
     * b] delete a, remove a, delete b, remove b, then dismiss and refresh.
     */
    private void deleteCacheThenNext(final String issueId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                final int error = AppApplication.getDataStore().deleteByKey(issueId);
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Failures are shown for each key except "preflight", and the chain
                            // continues either way.
                            if (error != 0 && !issueId.equals("preflight")) {
                                showErrorCode(R.string.message_delete_cache_error);
                            }
                            if (removeIssueIds.size() > 0) {
                                removeIssueIds.remove(0);
                                if (removeIssueIds.size() > 0) {
                                    String nextIssueId = removeIssueIds.get(0);
                                    deleteCacheThenNext(nextIssueId);
                                    return;
                                }
                            }
                            dismissProgressDialogs();
                            refreshMainFragment();
                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * Lighter refresh than refreshAllFragments: only the badge and current page.
     */
    @Override
    public void refreshMainFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (fragment instanceof MainTabFragment) {
            MainTabFragment listFragment = (MainTabFragment) fragment;
            listFragment.updateBadge();
            listFragment.refreshCurrentPage();
        }
    }

    /**
     * Housekeeping after the main list is ready: updates home-screen widgets with the selected
     * issue's cover, trims the cache, queues deletion of cached keys, handles the launch intent's
     * action once, uploads device and banner logs and refreshes all tabs.
     */
    protected void updateWidgetAndRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppWidgetManager wm = AppWidgetManager.getInstance(getApplicationContext());
                final int[] widgetIds = wm.getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProvider.class));

                final AppWidgetManager widgetManager = wm;

                Issue issue = policyManager.getSelectedPage();
                if (null != issue) {
                    // Glide loads the cover asynchronously; widgets change only when the bitmap
                    // arrives, and with no selected issue they are left unchanged.
                    AppApplication.getStorageHelper().buildBitmapRequest(issue.getCoverArtUrl(), issue.getUpdated()).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            WidgetProvider.updateWidgets(getApplicationContext(), widgetManager, widgetIds, resource);
                        }
                    });
                }
            }
        });

        AppApplication.getDataStore().trimCache();

        // next, continue to delete cache
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadNextInQueue();
            }
        });

        hideProgressIndicator();

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // The action is cleared before dispatch so a later call with the same intent, such as
            // another onMainReady, does not handle it again.
            intent.setAction(null);

            if (action != null) {
                if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            autoDownloadLatest();
                        }
                    });
                } else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadSubscriptionList();
                        }
                    });
                } else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.INTENT_ACTION_SHOW_BEACON_ACTIVITY")) {
                    // Skipped when relaunched from recents, so a stale beacon intent does not
                    // reopen the beacon screen.
                    boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
                    if (!launchedFromHistory) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showBeaconActivity();
                            }
                        });
                    }
                } else if (action.equalsIgnoreCase("android.intent.action.VIEW")) {
                    final Uri uri = intent.getData();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleUriScheme(uri);
                        }
                    });
                    // The Uri was captured in a final local before the data is cleared, so the
                    // posted Runnable still receives it.
                    intent.setData(null);
                }
            }
        }

        SubscriptionApi.uploadDeviceInfo();
        SubscriptionApi.uploadBannerLog();

        refreshAllFragments();
    }

    /**
     * Handles actions delivered to an already running instance; the set mirrors
     * updateWidgetAndRefresh, and each clears the action first so the intent is not handled twice.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        intent.setAction(null);
        if (action == null) {
            return;
        }
        // NOTICE cancels its notification when an id other than -1 is supplied and shows any
        // carried message in a dialog.
        if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.NOTICE")) {
            int notifyId = intent.getIntExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", -1);
            if (notifyId != -1) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notifyId);
                }
            }
            String message = intent.getStringExtra("jp.co.dalvozo.notification.extras.MESSAGE");
            if (!TextUtils.isEmpty(message)) {
                showErrorMessage(message);
            }
            intent.setData(null);
        } else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD")) {
            // Notification id 1 is cancelled for both auto actions. If a progress dialog exists
            // the request is dropped, not queued, so a running download or restore is not started
            // a second time.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            if (progressDialog != null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    autoDownloadLatest();
                }
            });
            intent.setData(null);
        } else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD")) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            if (progressDialog != null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadSubscriptionList();
                }
            });
            intent.setData(null);
        } else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.INTENT_ACTION_SHOW_BEACON_ACTIVITY")) {
            boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            if (!launchedFromHistory) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showBeaconActivity();
                    }
                });
            }
            intent.setData(null);
        } else if (action.equalsIgnoreCase("android.intent.action.VIEW")) {
            final Uri uri = intent.getData();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleUriScheme(uri);
                }
            });
            intent.setData(null);
        }
    }

    /**
     * Clears the "preflight" cache key on a worker thread after a preflight viewer session,
     * keeping the indicator visible until the delete finishes and mainHandler hides it.
     */
    private void runPreflight() {
        showProgressIndicator();

        new Thread() {
            public void run() {
                AppApplication.getDataStore().deleteByKey("preflight");

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressIndicator();
                    }
                });
            }
        }.start();
    }

    /**
     * Downloads the selected issue when isSubscriptionUnpurchased() returns true and the data
     * store does not report it complete; it becomes the current, non-update issue before
     * startDownload is posted.
     */
    private void autoDownloadLatest() {
        if (!AppSettings.getInstance().isSubscriptionUnpurchased()) {
            return;
        }

        Issue issue = policyManager.getSelectedPage();
        if (null == issue) {
            return;
        }

        AppApplication.setCurrentIssueAndUpdateRequired(issue, false);
        if (AppApplication.getDataStore().isComplete(issue.getId())) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startDownload();
            }
        });
    }

    /**
     * Takes every key the data store lists as the deletion queue, replacing removeIssueIds, and
     * starts deleteCacheThenNext on the first; an empty list ends at once without dismissing
     * dialogs or refreshing.
     */
    private void downloadNextInQueue() {
        removeIssueIds = AppApplication.getDataStore().listKeys();
        if (removeIssueIds.isEmpty()) {
            return;
        }
        String nextIssueId = removeIssueIds.get(0);
        deleteCacheThenNext(nextIssueId);
    }

    /**
     * policyManager is assigned before anything else because every later flow reads it. Any
     * purchase dialogs this instance references are dismissed allowing state loss, so none stay
     * attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        policyManager = PolicyManager.getInstance();

        if (purchaseActionDialog != null) {
            purchaseActionDialog.dismissAllowingStateLoss();
            purchaseActionDialog = null;
        }
        if (purchaseStateDialog != null) {
            purchaseStateDialog.dismissAllowingStateLoss();
            purchaseStateDialog = null;
        }
    }

    /**
     * Request codes with their own case return early; the viewer codes 10001, 10009 and 10008 fall
     * through to the shared handling below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10101:
                if (resultCode == RESULT_OK) {
                    // result of the detail screen
                    if (data != null && data.hasExtra("detail_after_type")) {
                        // The detail screen reports its outcome as a serialized ShelfAction extra:
                        // purchase refreshes and closes the purchase dialog, updateTab refreshes
                        // all tabs, and other values or no extra do nothing.
                        ShelfAction action = (ShelfAction) data.getSerializableExtra("detail_after_type");
                        if (action == ShelfAction.purchase) {
                            onPurchaseComplete();
                        } else if (action == ShelfAction.updateTab) {
                            refreshAllFragments();
                        }
                    }
                }
                return;
            case 10201: {
                if (resultCode == RESULT_OK) {
                    // For 10201, OK saves consent and posts the refresh hook, a cancel finishes
                    // the activity, and RESULT_FIRST_USER shows the content-data error in a dialog
                    // that finishes on close.
                    policyManager.saveConsent();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRefreshRequired();
                        }
                    });
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_FIRST_USER) {
                    showMessageResource(R.string.message_error_get_contents_data);
                }
                return;
            }
            // Settings returning OK triggers a purchase restore.
            case 10301: {
                if (resultCode == RESULT_OK) {
                    restorePurchases();
                }
                return;
            }
            case 10401: {
                if (resultCode == RESULT_OK) {
                    // The authentication result carries a "response" string for the digital-ID
                    // helper; success and failure alike switch to the shelf, show the restore
                    // progress dialog and post receipt verification.
                    Bundle extra = data.getExtras();
                    if (null != extra) {
                        String response = extra.getString("response");
                        DigitalIdAuthHelper.processNiconicoResponse(response, new SyncCallback() {
                            @Override
                            public void onFailure(String statusCode) {
                                onSuccess(statusCode, null, null);
                            }

                            @Override
                            public void onSuccess(String response, List<IssueRecord> issuesOnShelves, List<IssueRecord> issuesPurchased) {
                                showTab(ShelfTab.Shelf, new Bundle());

                                showProgressDialog(23, getString(R.string.progress_restore));

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        verifyReceiptThenRefresh();
                                    }
                                });
                            }
                        });
                    }
                }
                return;
            }
        }

        if ((requestCode == 10001) ||
            (requestCode == 10009) ||
            (requestCode == 10008))
        {
            // RESULT_FIRST_USER means the viewer ended with an error code in its extras; listed
            // codes are shown as they are and any other becomes -20999, which errorMessageFor
            // formats generically.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int viewerError = AppApplication.getDataStore().readReturnCode(extras);
                    switch (viewerError) {
                        case -20220:
                        case -20210:
                        case -20106:
                        case -20104:
                        case -20103:
                        case -10004:
                        case -10003:
                        case -10002:
                        case -10001:
                            showErrorCode(viewerError);
                            break;
                        default:
                            showErrorCode(-20999);
                            break;
                    }
                }
            }

            // With the enabled_logging resource true, the current issue's app log is uploaded and
            // the Google API client disconnected after each viewer session.
            if (getResources().getBoolean(R.bool.enabled_logging)) {
                Issue issue = AppApplication.getCurrentIssue();
                if (null != issue) {
                    SubscriptionApi.uploadAppLog(issue.getId());
                }
                SubscriptionApi.disconnectGoogleApi();
            }

            // The follow-up depends on how the viewer was opened: update-required opens (10009)
            // clear cached keys, preflight (10008) deletes the preflight data, and normal opens
            // trim the cache.
            if (requestCode == 10009) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadNextInQueue();
                    }
                });
            } else if (requestCode == 10008) {
                 mainHandler.post(new Runnable() {
                     @Override
                     public void run() {
                         runPreflight();
                     }
                 });
            } else {
                // just save everything we have
                AppApplication.getDataStore().trimCache();
            }

            // Launch mode is set for every viewer return whatever the result, then the main tab
            // refreshes.
            AppApplication.setLaunchMode(AppApplication.LaunchMode.ViewerAfter);
            refreshMainFragment();
        }
    }

    /**
     * Types 0, 1, 3 and 5 map to the cover, shelf detail, back-issue detail and article detail
     * screens; other types are ignored. All but the cover use request code 10101 so their results
     * reach onActivityResult.
     */
    @Override
    public void openDetailActivity(int type, Bundle args, View focusView) {
        switch (type) {
            case 0:
                CoverImageActivity.start(this, 10102, args, focusView);
                break;
            case 1:
                ShelfDetailActivity.startForResult(this, 10101, args);
                break;
            case 3:
                BackIssueDetailsActivity.startForResult(this, 10101, args);
                break;
            case 5:
                ArticleDetailsActivity.startForResult(this, 10101, args);
                break;
        }
    }

    /**
     * Dispatches numbered requests from fragments. Issue-opening codes set the current issue and
     * post the viewer or download so it runs after the caller returns: 1 opens as update-required,
     * 2 and 33/34 open normally (33/34 after binding the page), 3 downloads. The default case sits
     * mid-switch but still catches only unlisted codes.
     */
    @Override
    public void handleRequest(int code, Bundle args) {
        switch (code) {
            case 1: {
                String issueId = args.getString("issueId");
                Issue issue = policyManager.findAnyPage(issueId);
                AppApplication.setCurrentIssueAndUpdateRequired(issue, true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkAndOpenViewer();
                    }
                });
                break;
            }
            case 2: {
                String issueId = args.getString("issueId");
                Issue issue = policyManager.findAnyPage(issueId);
                AppApplication.setCurrentIssueAndUpdateRequired(issue, false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkAndOpenViewer();
                    }
                });
                break;
            }
            case 3: {
                String issueId = args.getString("issueId");
                Issue issue = policyManager.findAnyPage(issueId);
                // If the id is unknown the current issue becomes null, and startDownload then
                // reports -20104.
                AppApplication.setCurrentIssueAndUpdateRequired(issue, false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDownload();
                    }
                });
                break;
            }
            case 33:
            case 34: {
                String issueId = args.getString("issueId");
                String pageId = args.getString("pageId");
                // The page is bound before the viewer open is posted, the same order
                // handleUriScheme uses for page_no.
                AppApplication.getDataStore().bindSource(issueId, pageId);
                Issue issue = policyManager.findAnyPage(issueId);
                AppApplication.setCurrentIssueAndUpdateRequired(issue, false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkAndOpenViewer();
                    }
                });
                break;
            }
            case 6:
                showTab(ShelfTab.BackNumber, args);
                break;
            case 7: {
                ArticleListActivity.start(this, args);
                break;
            }
            case 8: {
                showPurchaseActionDialog(args);
                break;
            }
            case 10: {
                String issueId = args.getString("issueId");
                Issue issue = policyManager.findAnyPage(issueId);
                if (null != issue) {
                    IssueLauncher.launch(this, issue);
                }
                break;
            }
            default:
                break;
            // Adds a free issue to the shelf as type 1 if absent. Unless disableFinish is true,
            // the activity ends with a purchase result for the screen that started it; the toast
            // shows in both cases, and an unknown issue does nothing.
            case 5: {
                String issueId = args.getString("issueId");
                Issue issue = policyManager.findAnyPage(issueId);
                if (null != issue) {
                    if (!ShelfRepository.isOnShelf(issue.getId())) {
                        ShelfRepository.saveShelfItem(issue, 1);
                    }

                    if (!args.getBoolean("disableFinish", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("detail_after_type", ShelfAction.purchase);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    AppApplication.showToastFromResource(R.string.message_get_finish, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 32:
                showFilterSettingsDialog();
                break;
            case 31:
                BookmarksActivity.start(this);
                break;
        }
    }

    /**
     * Only the positive button acts, dispatching on the dialog's callbackAction; negative and
     * neutral buttons and a missing callbackAction (-1) do nothing.
     */
    @Override
    public void onButtonClicked(BaseDialogFragment dialog, Bundle args, int button) {
        switch (button) {
            case Dialog.BUTTON_POSITIVE:
                switch (args.getInt("callbackAction", -1)) {
                    case 21: {
                        // start free single issue
                        Issue issue = AppApplication.getCurrentIssue();
                        // Uses the current issue set by onPurchaseRequested; a null product path
                        // throws rather than registering an empty product.
                        String productId = issue.getProductPath();

                        if (null == productId) {
                            throw new NullPointerException("productId must not be null");
                        }

                        long purchasedTime = new Date().getTime();
                        PurchaseData purchaseData = createPurchaseRecord(issue.getId(), productId, "Free_SingleProduct", purchasedTime);
                        BooleanCallback listener = new BooleanCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    ShelfRepository.saveShelfItem(issue, 16);
                                    onPurchaseComplete();
                                } else {
                                    AppApplication.showToastFromResource(R.string.iab_error_purchase_failed, Toast.LENGTH_LONG);
                                }
                                // The current issue is cleared after registration whether it
                                // succeeded or failed.
                                AppApplication.setCurrentIssue(null);
                            }
                        };

                        SubscriptionApi.registerPurchaseOnly(issue.getId(), purchaseData, listener);
                        break;
                    }
                    case 11: {
                        Bundle state = new Bundle();
                        state.putInt("fragmentId", 2);
                        showPurchaseStateDialog(state);
                        break;
                    }
                    case 10:
                        startActivityForResult(new Intent(getApplicationContext(), AuthenticationActivity.class), 10401);
                        break;
                    // Action 3 opens the app settings, then finishes only when willFinish was set,
                    // as showErrorAndFinish sets it.
                    case 3:
                        Navigation.openAppSettings(getApplicationContext());
                        if (!args.getBoolean("willFinish")) {
                            break;
                        }
                        finish();
                        break;
                    case 1:
                        if (!args.getBoolean("willFinish")) {
                            break;
                        }
                        finish();
                        break;
                    // Action 2 always finishes after opening the store page.
                    case 2:
                        Navigation.openStorePage(getApplicationContext());
                        finish();
                        break;
                    // Resumes the subscription held back by the already-shelved confirmation,
                    // using the product saved in pendingProductId.
                    case 22: {
                        startPurchase(this, pendingProductId);
                        break;
                    }
                    case 30: {
                        // update main tab
                        Fragment tabFragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
                        if (tabFragment instanceof MainTabFragment) {
                            MainTabFragment mainTab = (MainTabFragment) tabFragment;
                            mainTab.refreshShelf();
                        }
                        break;
                    }
                }
                break;
            case Dialog.BUTTON_NEGATIVE:
                break;
            case Dialog.BUTTON_NEUTRAL:
                break;
        }
    }

    @Override
    public void onDismissed(BaseDialogFragment baseDialogFragment, Bundle args) {

    }

    /**
     * Cancelling a dialog whose arguments set willFinish also finishes, matching the positive
     * button for actions 1 and 3.
     */
    @Override
    public void onCancelled(BaseDialogFragment dialog, Bundle args) {
        if (args.getBoolean("willFinish")) {
            finish();
        }
    }

    /**
     * Dismisses purchaseActionDialog through taskQueue, so a call while paused runs on resume.
     */
    public void dismissPurchaseDialog() {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (null != purchaseActionDialog) {
                    purchaseActionDialog.dismiss();
                }
            }
        });
    }

    /**
     * Does nothing when the main tab fragment is absent or of another type.
     */
    public void showTab(ShelfTab tab, Bundle args) {
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (listFragment != null && listFragment instanceof MainTabFragment) {
            MainTabFragment fragment = (MainTabFragment) listFragment;
            fragment.selectTab(tab, args);
        }
    }

    /**
     * Fullest refresh: badge, current page, and both the shelf and latest lists.
     */
    public void refreshAllFragments() {
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (listFragment != null && listFragment instanceof MainTabFragment) {
            MainTabFragment fragment = (MainTabFragment) listFragment;
            fragment.updateBadge();
            fragment.refreshCurrentPage();
            fragment.refreshShelfAndLatest();
        }
    }

    /**
     * Any denied permission for a request code other than 6 shows a finishing error dialog and
     * stops; code 6 skips the check. Codes 2 and 3 then continue the viewer opens that
     * checkAndOpenViewer and checkAndOpenBackgroundViewer held back. An empty grantResults array,
     * as when the request is interrupted, passes the check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 6) {
            for (int permissionResult : grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndFinish(R.string.message_error_permission);
                        }
                    });
                    return;
                }
            }
        }

        if (requestCode == 2) {
            openViewer();
        } else if (requestCode == 3) {
            openBackgroundViewer();
        }
    }

    /**
     * Pausing taskQueue here and releasing it in onResume keeps dialog dismissals out of the
     * paused window; deferred tasks run in onResume after super.onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        taskQueue.setPaused(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        taskQueue.setPaused(false);
    }

    /**
     * Starts downloading the current issue with the update-required flag. On start the access date
     * is stamped and a type 21 progress dialog opens; errors before start are shown directly, with
     * a null current issue reported as -20104. The callback closes dialogs, decides whether to
     * trim the cache and refreshes the main tab.
     */
    private void startDownload() {
        int storageStatus = ScreenUtils.getExternalStorageStatus();
        if (storageStatus != 0) {
            showErrorCode(storageStatus);
            return;
        }

        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onResult(int errorCode) {
                boolean needToSave = true;
                dismissProgressDialogs();
                // -10004 and -10003 show their message and return without trimming or refreshing.
                // -10000 shows the suspended message but still trims, 0 toasts success, and any
                // other error skips the trim.
                if (errorCode == -10004 ||
                    errorCode == -10003)
                {
                    showErrorCode(errorCode);
                    return;
                } else if (errorCode == -10000) {
                    showErrorCode(R.string.message_download_suspend);
                } else if (errorCode == 0) {
                    AppApplication.showToastFromResource(R.string.message_download_success, Toast.LENGTH_SHORT);
                } else {
                    showErrorCode(errorCode);
                    needToSave = false;
                }

                if (needToSave) {
                    AppApplication.getDataStore().trimCache();
                }
                refreshMainFragment();
            }

            @Override
            public void onProgress(int max, int current, String title) {
                // Progress is dropped while no progress dialog exists, as before
                // showProgressDialog runs after loadFor returns.
                if (null != progressDialog) {
                    progressDialog.setMaxProgress(max);
                    progressDialog.setProgress(current);
                }
            }
        };

        Issue issue = AppApplication.getCurrentIssue();
        boolean updateRequired = AppApplication.isUpdateRequired();
        int errorCode;
        if (null != issue) {
            errorCode = AppApplication.getDataStore().loadFor(issue, updateRequired, callback);
            if (errorCode != 0) {
                // As in openViewer, -20212 becomes a string resource id so showErrorCode shows
                // that resource.
                if (errorCode == -20212) {
                    errorCode = R.string.message_error_show_viewer;
                }
            } else {
                ShelfRepository.updateAccessDate(issue, String.valueOf(System.currentTimeMillis()));
                showProgressDialog(21, getString(R.string.progress_download));
                return;
            }
        } else {
            errorCode = -20104;
        }

        showErrorCode(errorCode);
    }

    /**
     * Restores purchases: clears pending billing state, shows the shelf with a restore progress
     * dialog, checks the subscription, then re-queries each stored account. The last account's
     * callback, or the no-account path, posts verifyReceiptThenRefresh, which ends in
     * syncIssueStates(false) closing the dialog.
     */
    public void restorePurchases() {
        BillingHelper.clearPending();

        showTab(ShelfTab.Shelf, new Bundle());
        showProgressDialog(23, getString(R.string.progress_restore));

        SubscriptionApi.checkSubscription(new BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                // The checkSubscription result is not read; accounts are re-read from storage
                // either way.
                List<Account2> accounts = ShelfRepository.getAllAccounts();
                int itemCount = accounts.size();
                if (itemCount > 0) {
                    for (int i=0; i < itemCount; ++i) {
                        final int index = i;
                        Account2 account = accounts.get(i);
                        SubscriptionApi.requestIssueByMode(account.getAccountId(), account.getPassword(), new SyncCallback() {
                            @Override
                            public void onFailure(String statusCode) {
                                onSuccess(statusCode, null, null);
                            }

                            @Override
                            public void onSuccess(String statusCode, List<IssueRecord> extra, List<IssueRecord> inApp) {
                                // Non-zero statuses can raise one alert per run: "2002" shows the
                                // account-result alert and "2" the expired dialog, which also
                                // removes the stored account it looks up.
                                if (!statusCode.equals("0")) {
                                    if (!subscriptionAlertShown && statusCode.equals("2002")) {
                                        showAlertDialog(getString(R.string.subscription_account_result_2002_3_title), getString(R.string.subscription_account_result_2002_3));
                                        subscriptionAlertShown = true;
                                    }
                                    if (!subscriptionAlertShown && statusCode.equals("2")) {
                                        showExpiredDialog();
                                        subscriptionAlertShown = true;
                                    }
                                }
                                // finish processing after the last item
                                if (index == itemCount - 1) {
                                    // Completion is keyed on the list index, so the refresh is
                                    // posted from the callback of the last account in list order.
                                    subscriptionAlertShown = false;
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            verifyReceiptThenRefresh();
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    // With no stored accounts, auth type 1 still queries with empty credentials
                    // before refreshing; other types refresh directly.
                    if (DigitalIdAuthHelper.getAuthType() == 1) {
                        SyncCallback listener = new SyncCallback() {
                            @Override
                            public void onFailure(String statusCode) {
                                onSuccess(statusCode, null, null);
                            }

                            @Override
                            public void onSuccess(String response, List<IssueRecord> issuesOnShelves, List<IssueRecord> issuesPurchased) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        verifyReceiptThenRefresh();
                                    }
                                });
                            }
                        };

                        SubscriptionApi.requestIssueByMode("", "", listener);
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                verifyReceiptThenRefresh();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Restores receipts, then verifies the subscription; the verify result is not checked, and
     * syncIssueStates(false) follows on mainHandler. A failed restore closes the dialogs and
     * toasts instead, leaving the shelf unchanged.
     */
    protected void verifyReceiptThenRefresh() {
        SubscriptionApi.restoreReceipt(new BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    SubscriptionApi.verifySubscription(new BooleanCallback() {
                        @Override
                        public void onResult(boolean success) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    syncIssueStates(false);
                                }
                            });
                        }
                    });
                } else {
                    dismissProgressDialogs();
                    AppApplication.showToastFromResource(R.string.message_error_get_purchase_receipt, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Like refreshMainFragment but reloads all pages rather than only the current one.
     */
    public void refreshMainFragmentData() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (fragment instanceof MainTabFragment) {
            MainTabFragment listFragment = (MainTabFragment) fragment;
            listFragment.updateBadge();
            listFragment.refreshAllPages();
        }
    }

    /**
     * Shows the EULA fragment. With no localized EULA text it toasts and posts onRefreshRequired.
     * Otherwise it needs a network connection or a cached file at the EULA path, else a finishing
     * error dialog appears. In accept mode the action bar title changes and onEulaResult(false) is
     * called.
     */
    protected void showEula(boolean showAcceptButton) {
        hideProgressIndicator();

        if (TextUtils.isEmpty(PolicyManager.getInstance().getLocalizedText())) {
            AppApplication.showToast("not exist EULA.", Toast.LENGTH_SHORT);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onRefreshRequired();
                }
            });

            return;
        }

        String eulaPath = FilePaths.getEulaPath();
        if (NetworkUtils.isOnline(AppContext.getInstance().getContext()) ||
            FileUtils.fileExists(eulaPath))
        {
            Bundle args = new Bundle();
            args.putBoolean("showButton", showAcceptButton);
            EulaFragment fragment = EulaFragment.newInstance(args);
            Navigation.addFragment(getSupportFragmentManager(), fragment, "EulaFragment");

            if (showAcceptButton) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(R.string.help_eula_header);
                }

                onEulaResult(false);
            }
        } else {
            showMessageResource(R.string.message_error_get_contents_data);
        }
    }

    /**
     * Reconciles the shelf with the policy's issues and subscription state. A first pass adjusts
     * single issues by purchase type; a second finds which issues subscription periods cover,
     * shelves them as type 32, and removes shelf and queued issues not covered. Removed free
     * titles are announced by notification. Purchase types (1, 2, 16, 32, 64) are ShelfRepository
     * values compared as stored.
     */
    protected void syncIssueStates(boolean shouldRefreshMainList) {
        List<Issue> addResult = new ArrayList<>();
        List<String> removeTitles = new ArrayList<>();
        // The scratch lists are cleared up front because collectOverlappingIssues and the
        // reconciliation below read them.
        openIssueIds.clear();
        removeIssueIds.clear();
        downloadIssueIds.clear();

        SubscriptionResponse settings = AppApplication.getSettings();

        for (Issue issue : policyManager.getAllPages()) {
            int type = ShelfRepository.getPurchaseType(issue.getId());
            if (issue.isFree()) {
                // A free issue is kept while isPast holds for the enable date and isFuture for the
                // disable date; outside that, if shelved and not of type 64 or 32, it is removed
                // and its title collected for the notification.
                boolean disabled = DateTimeUtils.isPast(issue.getEnableDate()) && DateTimeUtils.isFuture(issue.getDisableDate());
                boolean skip = (type == 64) || (type == 32);
                if (!disabled && !skip && ShelfRepository.isOnShelf(issue.getId())) {
                    ShelfRepository.removeFromShelf(issue.getId());
                    removeTitles.add(issue.getTitle());
                }
            } else if (issue.hasDashPrefix()) {
                // For issues flagged by hasDashPrefix, type 64 is left alone; without a matching
                // in-app item in settings they are queued in downloadIssueIds for the period
                // check, and with one they are shelved as type 16 when absent.
                if (type == 64) {
                    continue;
                }
                if (settings == null || !settings.hasInappItem(issue.getId())) {
                    downloadIssueIds.add(issue.getId());
                    continue;
                }
                if (ShelfRepository.isOnShelf(issue.getId())) {
                    continue;
                }
                ShelfRepository.saveShelfItem(issue, 16);
            } else {
                // Other issues change only when settings exist. Issues without an in-app item are
                // removed from the shelf unless of type 64 or 32; owned issues shelved as type 32
                // are re-saved as 16 keeping their read and access dates, and owned issues not
                // shelved are added as 16.
                if (settings == null) {
                    continue;
                }
                if (!settings.hasInappItem(issue.getId()) && type != 64) {
                    if (ShelfRepository.isOnShelf(issue.getId()) && type != 32) {
                        ShelfRepository.removeFromShelf(issue.getId());
                    }
                    continue;
                }
                if (ShelfRepository.isOnShelf(issue.getId())) {
                    if (type == 32) {
                        ShelfRepository.saveShelfItemWithDates(issue,
                            ShelfRepository.getLastReadDate(issue.getId()),
                            ShelfRepository.getLastAccessDate(issue.getId()),
                            16);
                    }
                    continue;
                }
                ShelfRepository.saveShelfItem(issue, 16);
            }
        }

        LinkedHashMap<String, AppConfig.Shelves.Shelf> contents = policyManager.getPages();
        if (contents != null) {
            // With a default in the policy and isSubscriptionUnpurchased() true, every page is
            // marked open and the stored state set to 0, with a purchase time recorded only if
            // none exists.
            if (policyManager.hasDefault()) {
                if (AppSettings.getInstance().isSubscriptionUnpurchased()) {
                    for (Issue issue : contents.values()) {
                        openIssueIds.add(issue.getId());
                    }
                    AppSettings.getInstance().setSubscriptionPurchaseState(0);
                    if (null == AppSettings.getInstance().getSubscriptionPurchaseDate()) {
                        AppSettings.getInstance().setSubscriptionPurchaseTime(new Date().getTime());
                    }
                }
            } else if (settings != null) {
                // Each subscription period is matched against each page. A page's window runs from
                // its own release to the release of the page visited before it, unbounded for the
                // first. Example in ms: pages released 9000, 6000, 3000 and a period [4000, 7000]:
                // 9000 fails 9000 <= 7000, while [6000, 9000] and [3000, 6000] both overlap, so
                // those two open.
                for (SubscriptionResponse.SubscriptionPeriod pd : settings.getSubscriptions()) {
                    long expiredTime = pd.getValidUntilTimestamp();
                    long releasedTime = pd.getInitiationTimestamp();
                    long prevTime = Long.MAX_VALUE;
                    for (Issue issue : contents.values()) {
                        long startTime = DateTimeUtils.parseToMillis(issue.getReleased());
                        if (isPeriodOverlapping(startTime, prevTime, releasedTime, expiredTime)) {
                            if (!openIssueIds.contains(issue.getId())) {
                                openIssueIds.add(issue.getId());
                            }
                            // The page's window is also tested against each queued download
                            // issue's own period, so those issues can open too.
                            collectOverlappingIssues(startTime, prevTime);
                        } else {
                            // A page outside the period still opens when it is stored as type 16.
                            if (ShelfRepository.getPurchaseType(issue.getId()) == 16) {
                                openIssueIds.add(issue.getId());
                            }
                        }
                        prevTime = DateTimeUtils.parseToMillis(issue.getReleased());
                    }
                }
                // Settings are cleared after use, so later syncs fall back to the locally stored
                // subscription dates below.
                AppApplication.setSettings(null);
            } else {
                // Uses the locally stored purchase and valid-until dates with the same window
                // walk; with either date missing nothing opens here.
                if (AppSettings.getInstance().getSubscriptionValidUntilDate() == null ||
                    AppSettings.getInstance().getSubscriptionPurchaseDate() == null)
                {
                    // not subscribing
                } else {
                    long expiredTime = AppSettings.getInstance().getSubscriptionValidUntilDate().getTime();
                    long releasedTime = AppSettings.getInstance().getSubscriptionPurchaseDate().getTime();
                    long prevTime = Long.MAX_VALUE;
                    for (Issue issue : contents.values()) {
                        long startTime = DateTimeUtils.parseToMillis(issue.getReleased());
                        if (isPeriodOverlapping(startTime, prevTime, releasedTime, expiredTime)) {
                            if (!openIssueIds.contains(issue.getId())) {
                                openIssueIds.add(issue.getId());
                            }
                            collectOverlappingIssues(startTime, prevTime);
                        } else {
                            if (ShelfRepository.getPurchaseType(issue.getId()) == 16) {
                                openIssueIds.add(issue.getId());
                            }
                        }
                        prevTime = DateTimeUtils.parseToMillis(issue.getReleased());
                    }
                }
            }

            // Shelved issues for the policy title and queued download issues that no period opened
            // are marked for removal, and open issues not yet shelved are added as type 32.
            List<String> shelfIssues = ShelfRepository.getIssueIds(policyManager.getTitle());
            for (String issueId : shelfIssues) {
                if (!openIssueIds.contains(issueId)) {
                    removeIssueIds.add(issueId);
                }
            }
            for (String issueId : downloadIssueIds) {
                if (!openIssueIds.contains(issueId)) {
                    removeIssueIds.add(issueId);
                }
            }
            for (String issueId : openIssueIds) {
                if (!ShelfRepository.isOnShelf(issueId)) {
                    Issue issue = policyManager.findAnyPage(issueId);
                    if (null != issue) {
                        ShelfRepository.saveShelfItem(issue, 32);
                    }
                }
            }
            // Open ids are cleared before removal, and removal checks isOnShelf each time, so an
            // id listed twice is removed once.
            openIssueIds.clear();
            for (String issueId : removeIssueIds) {
                if (ShelfRepository.isOnShelf(issueId)) {
                    ShelfRepository.removeFromShelf(issueId);
                }
            }
            removeIssueIds.clear();
        }

        if (!addResult.isEmpty()) {
            String title = getString(R.string.message_add_contents_advertisement);
            StringBuilder builder = new StringBuilder();
            builder.append(title);
            for (Issue issue : addResult) {
                builder.append(System.getProperty("line.separator"));
                builder.append(" ");
                builder.append(issue.getTitle());
            }
            showNotification(title, builder.toString(), 996);
        }

        // Removed free-issue titles are listed one per line under the heading in notification 997.
        if (!removeTitles.isEmpty()) {
            String title = getString(R.string.message_removed_contents);
            StringBuilder builder = new StringBuilder();
            builder.append(title);
            for (String removeTitle : removeTitles) {
                builder.append(System.getProperty("line.separator"));
                builder.append(" ");
                builder.append(removeTitle);
            }
            showNotification(title, builder.toString(), 997);
        }

        // true posts onMainReady for a full rebuild; false closes the dialogs and indicator and
        // reloads all pages, which is how restore and receipt flows end.
        if (shouldRefreshMainList) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onMainReady();
                }
            });
        } else {
            dismissProgressDialogs();
            hideProgressIndicator();

            refreshMainFragmentData();
        }
    }

    /**
     * Removes the stored account found under its fixed key, if any, then shows the expiry message
     * in a plain type 11 dialog.
     */
    protected void showExpiredDialog() {
        Account2 niconicoAccount = ShelfRepository.getAccount("niconico");
        if (null != niconicoAccount) {
            ShelfRepository.removeAccount(niconicoAccount.getAccountId());
        }

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.feature_digital_id));
        args.putString("message", getString(R.string.subscription_account_message_result_expired));
        args.putInt("dialogType", 11);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "CommonDialogMessage");
        ft.commit();
    }

    /**
     * Reads a period from a product id: the first character is skipped, text up to the first "/"
     * (or the end) is split at the first "-", and each half is parsed as yyyyMMddHHmmss in the
     * Asia/Tokyo time zone, returning both as epoch milliseconds.
     */
    static long[] parseIssuePeriod(String str) {
        String format1 = "yyyyMMddHHmmss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format1, Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        int last = str.contains("/") ? str.indexOf("/") : str.length();
        String period = str.substring(1, last);
        String split = "-";
        // With no "-" the array has one element and reading period2[1] throws; an unparsable half
        // makes parse return null and getTime throw. collectOverlappingIssues catches both.
        String[] period2 = period.split(split, 2);

        Date pubdateStart = dateFormat.parse(period2[0], new ParsePosition(0));
        Date pubdateEnd = dateFormat.parse(period2[1], new ParsePosition(0));
        return new long[] { pubdateStart.getTime(), pubdateEnd.getTime() };
    }

    /**
     * Runs Runnables at once unless paused; while paused they queue in arrival order until
     * setPaused(false) replays and clears them.
     */
    public static class DeferredTaskQueue {
        private List<Runnable> pending = new ArrayList<Runnable>();
        private boolean paused = false;

        protected DeferredTaskQueue() {}

        public void runOrDefer(Runnable task) {
            if (paused) {
                pending.add(task);
            } else {
                task.run();
            }
        }

        /**
         * Unpausing runs each queued task before clearing the list; pausing only sets the flag.
         */
        public void setPaused(boolean enablePause) {
            paused = enablePause;

            if (!enablePause) {
                // run all deferred tasks
                for (Runnable action : pending) {
                    action.run();
                }
                pending.clear();
            }
        }
    }
}
