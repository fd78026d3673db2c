/*
 * Drives the main screen's start-up as a chain of steps, each posted to mainHandler after the one
 * before it answers. The chain downloads and loads the catalogue and back-issue files, gets EULA
 * and permission consent, and checks the device's Google accounts. It then connects to billing,
 * restores in-app and subscription purchases, checks subscriptions for each stored account, and
 * loads the notice and beacon files before ending in syncIssueStates(true). Most download steps
 * fall back to a previously stored file when the network fails. The fields startupPending,
 * needsAccountSetup and startUpDialog tie the first-run dialogs to onResume so that initializeApp
 * is not queued twice, while live purchase updates are handled on their own in
 * processPurchaseUpdate.
 */
package jp.co.dalvozo.newsstand.main;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.ad.AdManager;
import app.main.ActivityNavigator;
import app.main.BaseMainActivity;
import beacon.BeaconRepository;
import app.callback.BooleanCallback;
import listener.DataChangeListener;
import common.UserSession;
import app.config.AppConfig;
import app.config.PolicyManager;
import app.core.AppContext;
import app.core.AppSettings;
import app.core.FilePaths;
import app.core.Navigation;
import app.core.ShelfTab;
import app.analytics.EventDispatcher;
import app.shelf.MainTabFragment;
import app.issue.Account2;
import app.issue.Issue;
import app.notification.NotificationHelper;
import app.notification.NotificationPrefs;
import app.download.BillingHelper;
import app.download.HttpDownloader;
import app.download.MagazineManager;
import share.ShareHelper;
import app.shelf2.ShelfRepository;
import subscription.Strings;
import subscription.SubscriptionApi;
import app.issue2.DigitalIdAuthHelper;
import app.issue2.IssueRecord;
import app.issue2.SyncCallback;
import app.util.AccountUtils;
import app.util.DrawableUtils;
import app.util.FileUtils;

import dialog.AccountSelectDialog;
import dialog.AlertDialogFragment;
import dialog.ConfirmPermissionsDialogFragment;
import dialog.BaseDialogFragment;
import dialog.StartUpDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconActivity;
import jp.co.dalvozo.newsstand.feature.coupon.CouponActivity;
import jp.co.dalvozo.newsstand.feature.help.HelpActivity;
import jp.co.dalvozo.newsstand.feature.map.MapActivity;
import jp.co.dalvozo.newsstand.feature.search.SearchActivity;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;

public class MainActivity extends BaseMainActivity implements StartUpDialogFragment.Listener, DataChangeListener {
    private DrawerLayout drawerLayout;
    /**
     * Stays null until setupNavigationDrawer finds both the toolbar and the drawer, so every use
     * of it checks for null first.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Set only in onCreateOptionsMenu; the drawer open and close callbacks walk this menu, so they
     * expect the options menu to exist by the time the drawer is first moved.
     */
    private Menu menu;

	/**
	 * Non-null from showStartUpDialog until onEulaAccepted(true). While it is set,
	 * showStartUpDialog adds no second dialog and notification-permission results (request code 4)
	 * are forwarded to it.
	 */
	private StartUpDialogFragment startUpDialog = null;

    // When set, the account selection dialog is shown on the next refresh
    private boolean needsAccountSetup = false;
    /**
     * True while an initializeApp run is queued or in progress; onResume starts a new run only
     * while it is false. It is cleared when updateWidgetAndRefresh needs no account dialog, when
     * an AccountSelectDialog is dismissed, or when the EULA is accepted.
     */
    private boolean startupPending = false;
    /**
     * Makes the billing-setup error in queryBillingInventory appear at most once for this activity
     * instance, even if billing setup is retried.
     */
    private boolean inventoryErrorShown = false;
    /**
     * Makes the system account chooser (request code 7001) launch at most once for this activity
     * instance while initial configuration is unfinished on Android O and later.
     */
    private boolean accountChooserShown = false;

	/**
	 * Handed to BillingHelper.init in queryBillingInventory. Billing may report on another thread,
	 * so the work is posted to mainHandler, where processPurchaseUpdate can touch dialogs and the
	 * shelf.
	 */
	protected PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
		public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			mainHandler.post(new Runnable() {
				public void run() {
					processPurchaseUpdate(result, purchases);
				}
			});
		}
	};

	/**
	 * Receives the in-app product details requested in onBillingSetupFinished; the next step,
	 * queryProductPurchases, caches them and goes on to request subscription details.
	 */
	private final ProductDetailsResponseListener queryProductsListener = new ProductDetailsResponseListener() {
		@Override
		public void onProductDetailsResponse(BillingResult result, List<ProductDetails> products) {
			// Parameters of an anonymous-class method are copied into final locals so that the
			// posted Runnable can capture them.
			final BillingResult resultRef = result;
			final List<ProductDetails> productsRef = products;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					queryProductPurchases(resultRef, productsRef);
				}
			});
		}
	};
	/**
	 * Receives the subscription details requested by queryProductPurchases and hands them on to
	 * onOwnedPurchasesResult, which starts restoring purchases.
	 */
	private final ProductDetailsResponseListener queryOwnedListener = new ProductDetailsResponseListener() {

		@Override
		public void onProductDetailsResponse(BillingResult result, List<ProductDetails> products) {
			final BillingResult resultRef = result;
			final List<ProductDetails> productsRef = products;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onOwnedPurchasesResult(resultRef, productsRef);
				}
			});
		}
	};

	/**
	 * First restore step: every returned in-app purchase is put in BillingHelper's cache, where
	 * processPurchaseUpdate later looks up already-owned items. The step then chains to the
	 * subscription-purchase query answered by acknowledgeListener.
	 */
	private final PurchasesResponseListener restorePurchasesListener = new PurchasesResponseListener() {
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
			for (Purchase purchase : list) {
				BillingHelper.cacheInAppPurchase(purchase);
			}
			BillingHelper.querySubsPurchases(acknowledgeListener);
		}
	};

	/**
	 * Last restore step: caches and registers subscription purchases, then asks the server to
	 * restore receipts. Start-up continues with checkSubscriptionStatus whatever the server
	 * answers.
	 */
	private final PurchasesResponseListener acknowledgeListener = new PurchasesResponseListener() {
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
			// Neither boolean result is read: after restoreReceipt answers, verifySubscription
			// runs, and after that checkSubscriptionStatus is posted in every case, so a failing
			// server does not halt start-up.
			BooleanCallback refreshSubscriptionCallback = new BooleanCallback() {
				@Override
				public void onResult(boolean result) {
					SubscriptionApi.verifySubscription(new BooleanCallback() {
						@Override
						public void onResult(boolean success) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									checkSubscriptionStatus();
								}
							});
						}
					});
				}
			};
			// Every returned subscription purchase is recorded as owned, but only purchases that
			// are PURCHASED and not yet acknowledged (isAcknowledged() false) are registered with the
			// server. The first product id of the purchase identifies the issue. When registration
			// succeeds, the issue is set to state 16.
			for (Purchase purchase : list) {
				BillingHelper.cacheSubsPurchase(purchase);
				if (!purchase.isAcknowledged()
						&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					// The purchase's first product id is used as the page path to find the issue;
					// a purchase whose id matches no issue is only cached.
					final Issue issue = policyManager.findPageByPath(purchase.getProducts()
							.get(0));
					if (issue != null) {
						String issueCode = issue.getId();
						BooleanCallback resultCallback = new BooleanCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									ShelfRepository.saveShelfItem(issue, 16);
								}
								// The main fragment is refreshed whether or not registration
								// succeeded, so it always shows the latest shelf state.
								refreshMainFragmentData();
							}
						};
						SubscriptionApi.registerPurchase(issueCode,
								purchase, resultCallback);
					}
				}
			}
			// Called once after the loop, without waiting for the registerPurchase calls that the
			// loop started.
			SubscriptionApi.restoreReceipt(refreshSubscriptionCallback);
		}
	};

    /**
     * Picks the purchase account from the device accounts. With exactly one account, that account
     * is stored silently. With none, AccountMissingException is thrown. With several, the stored
     * account must be one of them, or AccountMismatchException is thrown. Example: device accounts
     * a and b with c stored gives a mismatch, and with b stored the check passes with nothing
     * changed.
     */
    private void checkAccountRegistration() throws AccountMismatchException, AccountMissingException {
        Context context = getApplicationContext();
        AccountManager am = AccountManager.get(context);
        List<String> accounts = AccountUtils.getAccountNames(am);
        int count = accounts.size();
        if (count == 0) {
            throw new AccountMissingException();
        } else if (count == 1) {
            String purchaseAccount = accounts.get(0);
            AppSettings.getInstance().setPurchaseAccount(purchaseAccount);
        } else {
            String purchaseAccount = AppSettings.getInstance().getPurchaseAccount();
            if (!accounts.contains(purchaseAccount)) {
                throw new AccountMismatchException();
            }
        }
    }

	/**
	 * The field is set before the commit, so repeated calls add nothing until onEulaAccepted
	 * clears it. commitAllowingStateLoss allows a call from onActivityResult, after the state may
	 * already be saved, without throwing.
	 */
	private void showStartUpDialog() {
        if (startUpDialog == null) {
            startUpDialog = StartUpDialogFragment.newInstance();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(startUpDialog, "DialogStartUp");
            trans.commitAllowingStateLoss();
        }
	}

	/**
	 * Handles purchases reported by billing. On OK, each PURCHASED item is registered with the
	 * server: an in-app item against the issue matching its first product id, a subscription with
	 * an empty issue code, and any other state is skipped. On ITEM_ALREADY_OWNED, the cached
	 * purchase for the current issue, or else for pendingProductId, is registered again. Every
	 * other response code leaves everything unchanged.
	 */
	private void processPurchaseUpdate(BillingResult result,
			List<Purchase> purchases) {
		final List<Purchase> iterDef = purchases;
		int responseCode = result.getResponseCode();
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			// Save account id
			AppSettings.getInstance().setLastPurchaseAccount(
					AppSettings.getInstance().getPurchaseAccount());
			for (final Purchase purchase : iterDef) {
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}
				// A purchase that BillingHelper classes as neither in-app nor subscription is
				// passed over.
				if (BillingHelper.isInAppPurchase(purchase)) {
					final Issue issue = policyManager.findPageByPath(purchase
							.getProducts().get(0));
					if (issue != null) {
						String issueCode = issue.getId();
						BooleanCallback resultCallback = new BooleanCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									ShelfRepository.saveShelfItem(issue, 16);
								}
								// The session is told the purchase finished even when server
								// registration failed; only the shelf update depends on the
								// result.
								UserSession user = AppApplication.getAccountSession();
								if (user != null) {
									user.onPurchaseComplete();
								}
							}
						};
						SubscriptionApi.registerPurchase(issueCode, purchase,
								resultCallback);
					}
				} else if (BillingHelper.isSubsPurchase(purchase)) {
					BooleanCallback resultCallback = new BooleanCallback() {
						@Override
						public void onResult(boolean result) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									syncIssueStates(false);
								}
							});
						}
					};
					// The progress indicator is shown before the server call, and the callback
					// goes on to syncIssueStates(false) whatever the result.
					showProgressIndicator();
					// An empty issue code registers a subscription that belongs to no single
					// issue.
					SubscriptionApi.registerPurchase("", purchase, resultCallback);
				}
			}
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			Issue issue = AppApplication.getCurrentIssue();
			if (issue != null) {
				String productId = issue.getProductId();
				Purchase purchase = BillingHelper.getInAppPurchase(productId);
				if (purchase != null) {
					AppApplication
							.showToastFromResource(
									R.string.message_item_already_owned,
									Toast.LENGTH_SHORT);
					// Here the shelf item is set to state 16 before the server answers, unlike the
					// OK path, where this happens only after registration succeeds.
					ShelfRepository.saveShelfItem(issue, 16);
					BooleanCallback resultCallback = new BooleanCallback() {
						@Override
						public void onResult(boolean result) {
							refreshMainFragment();
							// The current issue is cleared once the server answers, whatever the
							// result, so a later ITEM_ALREADY_OWNED cannot act on it again.
							AppApplication.setCurrentIssue(null);
						}
					};
					SubscriptionApi.registerPurchase(issue.getId(), purchase, resultCallback);
				}
			} else if (!TextUtils.isEmpty(pendingProductId)) {
				Purchase purchase = BillingHelper.getSubsPurchase(pendingProductId);
				if (purchase != null) {
					BooleanCallback resultCallback = new BooleanCallback() {
						@Override
						public void onResult(boolean result) {
							refreshMainFragment();
							// Cleared only inside the callback, after the server answers.
							pendingProductId = null;
						}
					};
					SubscriptionApi.registerPurchase("", purchase, resultCallback);
				}
			}
		}
	}

    /**
     * Checks the registered accounts and continues with the version check and data loading.
     */
    private void checkAccountAndStart() {
        // A mismatch always defers to the account selection dialog through needsAccountSetup. A
        // missing account is deferred the same way on Android O and later, but below O it shows an
        // error and returns, ending the chain. Example: with no accounts on API 25,
        // checkAppVersionAndLoad never runs.
        try {
            checkAccountRegistration();
        } catch (AccountMismatchException e) {
            needsAccountSetup = true;
        } catch (AccountMissingException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                needsAccountSetup = true;
            } else {
                showMessageResource(R.string.message_error_account_unregistered);
                return;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                checkAppVersionAndLoad();
            }
        });
    }

	/**
	 * Builds the drawer only when both the toolbar and the drawer view exist; otherwise
	 * drawerToggle stays null and the drawer has no menu. Called only from checkAppVersionAndLoad
	 * when the data store first needs initializing.
	 */
	private void setupNavigationDrawer() {
		// Nav Drawer support
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		if (toolbar != null && drawerLayout != null) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
														R.string.navigation_drawer_open,
														R.string.navigation_drawer_close) {
				// Opening the drawer hides every options item. Closing shows them again except
				// share and filter settings, so those two stay hidden after any open and close.
				public void onDrawerOpened(View drawerView) {
					for (int i = 0; i < menu.size(); i++) {
						menu.getItem(i).setVisible(false);
					}
					super.onDrawerOpened(drawerView);
				}
			
				public void onDrawerClosed(View drawerView) {
					for (int i = 0; i < menu.size(); i++) {
						if (menu.getItem(i).getItemId() != R.id.action_share
								&& menu.getItem(i).getItemId() != R.id.action_filter_settings) {
							menu.getItem(i).setVisible(true);
						}
					}
					super.onDrawerClosed(drawerView);
				}
			};
			
			NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
			if (navigationView != null) {
				navigationView.inflateMenu(R.menu.drawer);
				navigationView.inflateHeaderView(R.layout.components_drawer_header);
				View headerLayout = navigationView.getHeaderView(0);
				if (headerLayout != null) {
					TextView productName = (TextView) headerLayout.findViewById(R.id.text_product_name);
					// A resource flag can hide the product name; otherwise it shows the policy
					// subtitle.
					if (getResources().getBoolean(R.bool.invisible_app_title)) {
						productName.setVisibility(View.GONE);
					}
					else {
						productName.setText(policyManager.getSubtitle());
					}
					TextView publisherName = (TextView) headerLayout.findViewById(R.id.text_publisher_name);
					publisherName.setText(policyManager.getFooter());
				}
				// Tints every drawer icon with the same colour, whatever its item.
				int size = navigationView.getMenu().size();
				for (int i = 0; i < size; i++) {
					Drawable icon = navigationView.getMenu().getItem(i).getIcon();
					DrawableUtils.setTint(getApplicationContext(), icon, R.color.primary_dark);
				}
				// Map, beacon and search follow policy flags, while notice, coupon and share start
				// hidden; the listener below still handles coupon and share if they are shown.
				navigationView.getMenu().findItem(R.id.drawer_item_map)
						.setVisible(policyManager.isTrial());
				navigationView.getMenu().findItem(R.id.drawer_item_beacon)
						.setVisible(policyManager.isSubscribed());
				navigationView.getMenu().findItem(R.id.drawer_item_search)
						.setVisible(policyManager.hasAnyFlag());
				navigationView.getMenu().findItem(R.id.drawer_item_notice)
						.setVisible(false);
				navigationView.getMenu().findItem(R.id.drawer_item_coupon)
						.setVisible(false);
				navigationView.getMenu().findItem(R.id.drawer_item_share)
						.setVisible(false);
				NavigationView.OnNavigationItemSelectedListener listener = new NavigationView.OnNavigationItemSelectedListener() {
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						int itemId = menuItem.getItemId();
						if (itemId == R.id.drawer_item_info) {
							showPurchaseStateDialog(new Bundle());
						} else if (itemId == R.id.drawer_item_search) {
							SearchActivity.start(MainActivity.this);
						} else if (itemId == R.id.drawer_item_coupon) {
							CouponActivity.start(MainActivity.this);
						} else if (itemId == R.id.drawer_item_map) {
							MapActivity.start(MainActivity.this);
						} else if (itemId == R.id.drawer_item_beacon) {
							BeaconActivity.launch(MainActivity.this);
						} else if (itemId == R.id.drawer_item_settings) {
							// Started for result with code 10301; onActivityResult here handles
							// only 7001, so this result reaches only the superclass.
							SettingsActivity.startForResult(MainActivity.this,
									10301);
						} else if (itemId == R.id.drawer_item_help) {
							HelpActivity.start(MainActivity.this);
						} else if (itemId == R.id.drawer_item_share) {
							// The share text joins the app name, a fixed text with a link, and the
							// id of the currently selected page.
							String appName = getString(R.string.app_name);
							String share = appName
											+ " \u6700\u65b0\u520a\u8a66\u8aad: http://viewer.example/webtrial/data/"
											+ policyManager.getSelectedPage().getId();
							Uri iconUri = AppContext.getInstance().getIconUri();
							ShareHelper.share(MainActivity.this, "Choose Share App",
											appName,
											share,
											iconUri);
						}
						// The drawer closes after any selection, including ids with no branch
						// above, and returning true marks the item as selected.
						drawerLayout.closeDrawer(3);
						return true;
					}
				};
				navigationView
						.setNavigationItemSelectedListener(listener);
			}
			drawerLayout.addDrawerListener(drawerToggle);
			drawerToggle.syncState();
		}
	}

    /**
     * Sends an event only when version info exists and has a non-empty app key; otherwise it does
     * nothing.
     */
    private void scheduleNoticeAlert() {
        AppConfig.AppKeys options = PolicyManager.getInstance().getVersionInfo();
        if (options == null) {
            return;
        }
        String appKey = options.getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        int appId = options.getAppId();
        EventDispatcher.sendEventFromContext(getApplicationContext(), appId, appKey);
    }

    /**
     * Receives a null list when queryProductPurchases found no product ids. The billing result is
     * not read; the chain always goes on to the in-app purchase query.
     */
    private void onOwnedPurchasesResult(BillingResult billingResult,
                                        List<ProductDetails> list) {
        if (list != null) {
            BillingHelper.cacheSkuDetails(list);
        }
        BillingHelper.queryInAppPurchases(restorePurchasesListener);
    }

    /**
     * Caches the in-app details it is given, then collects the non-empty product id of each policy
     * page and asks billing for their subscription details. With no ids, it posts
     * onOwnedPurchasesResult(null, null) directly. Example: three pages, one without a product id,
     * give a query for two ids.
     */
    private void queryProductPurchases(BillingResult billingResult, List<ProductDetails> productList) {
        if (productList != null) {
            BillingHelper.cacheSkuDetails(productList);
        }
        List<String> productIds = new ArrayList<String>();
        LinkedHashMap<String, AppConfig.Shelves.Shelf> shelves = policyManager.getPages();
        if (shelves != null) {
            for (AppConfig.Shelves.Shelf shelf : shelves.values()) {
                String productId = shelf.getProductId();
                if (!TextUtils.isEmpty(productId)) {
                    productIds.add(productId);
                }
            }
        }
        if (productIds.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onOwnedPurchasesResult(null, null);
                }
            });
        } else {
            BillingHelper.querySubsDetails(productIds, queryOwnedListener);
        }
    }

    /**
     * The drawer indicator is turned on only once the EULA is accepted. The null check covers
     * start-up paths where setupNavigationDrawer was never called.
     */
    @Override
    protected void onEulaResult(boolean result) {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(result);
        }
    }

	/**
	 * Reached after the back-issue data loads, or when it cannot be loaded at all. If consent is
	 * still needed, the EULA is shown and its acceptance comes back through onResult case 0;
	 * otherwise the chain goes on to permissions and account checks.
	 */
	protected void resumeStartup() {
		if (PolicyManager.getInstance().needsConsent()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showEula(true);
				}
			});
		}
		else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onRefreshRequired();
				}
			});
		}
	}

	/**
	 * The boolean from checkSubscription is ignored; queryAccountSubscriptions runs in every case.
	 */
	protected void checkSubscriptionStatus() {
		SubscriptionApi.checkSubscription(new BooleanCallback() {
			@Override
			public void onResult(boolean success) {
				mainHandler.post(new Runnable() {
					public void run() {
						queryAccountSubscriptions();
					}
				});
			}
		});
	}

	/**
	 * Runs through taskQueue.runOrDefer. Agreeing saves the confirmation and requests permissions
	 * with code 1. If requestPermissions returns false, start-up continues at once; otherwise it
	 * continues in onRequestPermissionsResult case 1. Quitting finishes the activity.
	 */
	protected void showConsentDialog() {
		taskQueue.runOrDefer(new Runnable() {
			@Override
			public void run() {
				ConfirmPermissionsDialogFragment dialog = new ConfirmPermissionsDialogFragment();
				dialog.setListener(new ConfirmPermissionsDialogFragment.PermissionListener() {
					public void onAgree(ConfirmPermissionsDialogFragment dialogFragment) {
						AppSettings.getInstance().setConfirmedPermissions(true);
						boolean result = ActivityNavigator.requestPermissions(MainActivity.this, 1);
						if (!result) {
							checkAccountAndStart();
						}
					}
					
					public void onQuit(ConfirmPermissionsDialogFragment dialogFragment) {
                        finish();
					}
				});
				dialog.show(getSupportFragmentManager(),
						ConfirmPermissionsDialogFragment.TAG);
			}
		});
	}
	
	/**
	 * Only request code 0, the EULA answer, is handled. A result of 1 accepts and restarts the
	 * refresh, 0 finishes the activity, -1 shows a data error, and any other value does nothing.
	 */
	@Override
	public void onResult(int requestCode, Bundle args) {
		switch (requestCode) {
		case 0: {
			int result = args
					.getInt("result");
			if (result == 1) {
				policyManager.saveConsent();
				Navigation.popFragment(getSupportFragmentManager(),
                        "EulaFragment");
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(R.string.app_name);
				}
				// resume normal flow
				onEulaResult(true);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onRefreshRequired();
					}
				});
			}
			if (result == 0) {
				finish();
			}
			if (result == -1) {
				showMessageResource(R.string.message_error_get_contents_data);
			}
			break;
		}
		}
	}
	/**
	 * Second download step. A saved back-issue file leads to loadContentsData. A write error shows
	 * an error and ends the chain. A network failure uses the stored file if present; otherwise it
	 * goes straight to resumeStartup without back-issue data. Unlike the catalogue, a missing file
	 * here does not stop start-up.
	 */
	protected void downloadContentsFile() {
		HttpDownloader.LoadCallback callback = new HttpDownloader.LoadCallback() {
			@Override
			public void onLoaded(InputStream stream) {
				try {
					FileUtils.writeStreamToFile(stream,
														FilePaths.getBackIssueListPath());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							loadContentsData();
						}
					});
				} catch (Exception e) {
					showMessageResource(R.string.message_error_get_contents_data);
				} finally {
					// The stream is closed whether the write succeeded or threw.
					FileUtils.closeQuietly(stream);
				}
			}

			@Override
			public void onFailure(Exception e) {
				// fall back to the stored data if it exists
				if (FileUtils.fileExists(FilePaths.getBackIssueListPath())) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							loadContentsData();
						}
					});
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							resumeStartup();
						}
					});
				}
			}
		};
		AppApplication.getFileCache()
				.downloadSimple(FilePaths.getBackIssueListStoragePath(), callback);
	}

	/**
	 * The beacon flag follows isSubscribed. When subscribed, the beacon settings are stored and
	 * the beacons file is downloaded; a saved file, or a stored one after a network failure, is
	 * loaded by checkSubscriptionStatusLoaded. Every path, including write errors and the
	 * unsubscribed case, ends in syncIssueStates(true).
	 */
	protected void downloadAdditionalContents() {
		// The beacon screen follows the catalogue's beacon flag.
		AppSettings.getInstance().setBeaconEnabled(policyManager.isSubscribed());
		if (policyManager.isSubscribed()) {
			AppSettings.getInstance().setBeaconBaseUrl(Strings.get(3));
			AppSettings.getInstance().setBeaconFileName(FilePaths.getBeaconsPath());
			HttpDownloader.LoadCallback callback = new HttpDownloader.LoadCallback() {

				@Override
				public void onLoaded(InputStream stream) {
					try {
						FileUtils.writeStreamToFile(stream, FilePaths.getBeaconsPath());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								checkSubscriptionStatusLoaded();
							}
						});
					} catch (Exception e) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								syncIssueStates(true);
							}
						});
					} finally {
						FileUtils.closeQuietly(stream);
					}
				}

				@Override
				public void onFailure(Exception e) {
					if (FileUtils.fileExists(FilePaths.getBeaconsPath())) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								checkSubscriptionStatusLoaded();
							}
						});
					} else {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								syncIssueStates(true);
							}
						});
					}
				}
			};
			AppApplication.getFileCache().downloadSimple(FilePaths.getBeaconsStoragePath(), callback);
		}
		else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					syncIssueStates(true);
				}
			});
		}
	}

	/**
	 * First download step after initializeApp. Unlike the other downloads, it has no way forward
	 * without data: a write error, or a network failure with no stored catalogue, shows an error
	 * and ends the chain.
	 */
	protected void downloadCatalogFile() {
		HttpDownloader.LoadCallback callback = new HttpDownloader.LoadCallback() {
			@Override
			public void onLoaded(InputStream stream) {
				try {
					FileUtils.writeStreamToFile(stream,
														FilePaths.getIssueListPath());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							loadThemeData();
						}
					});
				} catch (Exception e) {
					showMessageResource(R.string.message_error_get_contents_data);
				} finally {
					FileUtils.closeQuietly(stream);
				}
			}

			@Override
			public void onFailure(Exception e) {
				// fall back to the stored data if it exists
				if (FileUtils.fileExists(FilePaths.getIssueListPath())) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							loadThemeData();
						}
					});
				} else {
					showMessageResource(R.string.message_error_get_contents_data);
				}
			}
		};
		AppApplication.getFileCache()
				.downloadSimple(FilePaths.getIssueListStoragePath(), callback);
	}

	@Override
	protected void onRefreshRequired() {
        // If consent is still needed, the consent dialog starts the permission request itself.
        // Otherwise requestPermissions(code 1) returning false means nothing was asked, so the
        // account check runs now; returning true means it runs from onRequestPermissionsResult.
        if (ActivityNavigator.needsPermissionConsent(getApplicationContext())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showConsentDialog();
                }
            });
        }
        else if (!ActivityNavigator.requestPermissions(this, 1)) {
            checkAccountAndStart();
        }
	}

    /**
     * Downloads the notice file only when the policy is ready. Whether it downloads, falls back to
     * a stored copy, fails, or is skipped, the chain always reaches downloadAdditionalContents, so
     * this step never ends start-up.
     */
    protected void downloadNoticeFile() {
        if (policyManager.isReady()) {
            HttpDownloader.LoadCallback callback = new HttpDownloader.LoadCallback() {
                public void onLoaded(InputStream result) {
                    try {
                        String filePath = FilePaths.getRecommendPath();
                        FileUtils.writeStreamToFile(result, filePath);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadPurchaseFile(filePath);
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadAdditionalContents();
                            }
                        });
                    } finally {
                        FileUtils.closeQuietly(result);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // fall back to the stored data if it exists
                    final String filePath = FilePaths.getRecommendPath();
                    if (FileUtils.fileExists(filePath)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadPurchaseFile(filePath);
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadAdditionalContents();
                            }
                        });
                    }
                }
            };
            AppApplication.getFileCache().downloadSimple(FilePaths.getRecommendStoragePath(), callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadAdditionalContents();
                }
            });
        }
    }

    /**
     * Sends one request per stored account, all at once. Each answer may show at most one alert
     * per round, and the chain continues from the callback of the account at index count - 1,
     * whatever order the answers arrive in. With no stored accounts, a request with empty
     * credentials is sent only when the auth type is 1.
     */
    protected void queryAccountSubscriptions() {
        final ArrayList<Account2> accounts = ShelfRepository.getAllAccounts();
        final int count = accounts.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                final int index = i;
                SyncCallback callback = new SyncCallback() {
                    @Override
                    public void onFailure(String itemResult) {
                        // Failure is folded into onSuccess with null lists. The lists are never
                        // read there, so only the result code and the index decide what happens
                        // next.
                        onSuccess(itemResult, null, null);
                    }

                    public void onSuccess(String accountResult, List<IssueRecord> purchasedIssues,
                                  List<IssueRecord> updatedIssues) {
                        // "0" raises no alert; "2002" shows a titled alert and "2" shows the
                        // expired dialog, and subscriptionAlertShown lets only the first of these
                        // appear. Example: answers 2002, 2, 0 in index order show the 2002 alert,
                        // suppress the expired dialog, and then the last answer resets the flag
                        // and continues.
                        if (!accountResult.equals("0")) {
                            if (!subscriptionAlertShown && accountResult.equals("2002")) {
                                showAlertDialog(getString(R.string.subscription_account_result_2002_3_title),
                                        getString(R.string.subscription_account_result_2002_3));
                                subscriptionAlertShown = true;
                            }
                            if (!subscriptionAlertShown && accountResult.equals("2")) {
                                showExpiredDialog();
                                subscriptionAlertShown = true;
                            }
                        }
                        // continue once the last account has answered
                        if (index == count - 1) {
                            subscriptionAlertShown = false;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadNoticeFile();
                                }
                            });
                        }
                    }

                };
                Account2 account = accounts.get(i);
                String accountId = account.getAccountId();
                String password = account.getPassword();
                SubscriptionApi.requestIssueByMode(accountId, password, callback);
            }
        } else {
            // The answer to this request is not read; both success and failure move on to
            // downloadNoticeFile.
            if (DigitalIdAuthHelper.getAuthType() == 1) {
                SubscriptionApi.requestIssueByMode("", "", new SyncCallback() {
                    @Override
                    public void onFailure(String accountResult) {
                        onSuccess(accountResult, null, null);
                    }

                    @Override
                    public void onSuccess(String accountResult, List<IssueRecord> purchasedIssues,
                                  List<IssueRecord> updatedIssues) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadNoticeFile();
                            }
                        });
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadNoticeFile();
                    }
                });
            }
        }
    }

	/**
	 * Starts billing with purchaseUpdateListener and waits for setup. On OK, the caches are
	 * cleared so the restore steps refill them, and in-app details are requested for every policy
	 * product id, or the step is skipped when there are none. On failure, an inventory error may
	 * be shown once, and start-up jumps to checkSubscriptionStatus without restoring purchases.
	 */
	protected void queryBillingInventory() {
		BillingHelper.init(this, purchaseUpdateListener);
		final BillingClientStateListener billingStateListener = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					billingConnected = true;
					BillingHelper.clearAllCaches();
					List<String> productIds = new ArrayList<String>();
					LinkedHashMap<String, AppConfig.Products.Product> products = policyManager.getItems();
					if (products != null) {
						for (AppConfig.Products.Product product : products.values()) {
							if (!TextUtils.isEmpty(product.getProductId())) {
								productIds.add(product.getProductId());
							}
						}
					}
					if (!productIds.isEmpty()) {
						BillingHelper.queryInAppDetails(productIds, queryProductsListener);
					} else {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								queryProductPurchases(null, null);
							}
						});
					}
				} else {
					// The error appears only when the policy has no default or hasContent(false)
					// holds, and only if it has not been shown before.
					if ((!policyManager.hasDefault() || policyManager.hasContent(false))
							&& !inventoryErrorShown) {
						inventoryErrorShown = true;
						showErrorCode(R.string.iab_error_inventory_failed);
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							checkSubscriptionStatus();
						}
					});
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only the flag is cleared on disconnect; nothing here reconnects.
				billingConnected = false;
			}
		};
		BillingHelper.subscribeToUpdates(billingStateListener);
	}

	/**
	 * If the data store is already available, it goes straight to billing. Otherwise a policy
	 * below version "1.8" gets an update dialog marked willFinish and returns. Next, initialize()
	 * decides: 0 continues to billing, -20106 shows a storage error, and any other value a data
	 * error. The drawer is built after any initialize outcome, and the notice event is sent unless
	 * the version dialog returned early.
	 */
	protected void checkAppVersionAndLoad() {
        MagazineManager app = AppApplication.getDataStore();
		if (app.isAvailable()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					queryBillingInventory();
				}
			});
		} else {
			if (!policyManager.isVersionAtLeast("1.8")) {
				Bundle args = new Bundle();
				args.putInt("dialogType",
						11);
				args.putInt("callbackAction",
						2);
				args.putString("message",
						getString(R.string.message_error_need_update_application));
				args.putBoolean("willFinish", true);
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
				FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				trans.add(dialog, "CommonDialogMessage");
				trans.commitAllowingStateLoss();
				return;
			}
			// Only a result of 0 lets start-up continue; both error codes end the chain after
			// their message.
			int result = app.initialize();
			if (result == -20106) {
				showMessageResource(R.string.mrsw_message_error_storage_write_error);
			} else if (result == 0) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						queryBillingInventory();
					}
				});
            } else {
                showMessageResource(R.string.message_error_get_contents_data);
            }
            setupNavigationDrawer();
        }

        scheduleNoticeAlert();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only 7001, the account chooser from updateWidgetAndRefresh, is handled. A chosen Google
		// account opens the start-up dialog, a cancel shows the unregistered-account error, and
		// any other result code does nothing.
		switch (requestCode) {
		case 7001: {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				String accountName = extras
						.getString(AccountManager.KEY_ACCOUNT_NAME);
				String accountType = extras
						.getString(AccountManager.KEY_ACCOUNT_TYPE);
				if (accountName != null && accountType != null
                        && accountType.equals("com.google")) {
                    showStartUpDialog();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showMessageResource(R.string.message_error_account_unregistered);
            }
            break;
        }
        }
    }

	public void onBackPressed() {
		// Back first closes an open drawer and only then falls through to the default behaviour.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(3)) {
			drawerLayout.closeDrawer(3);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The tab fragment is added only when there is no saved state, so a restored fragment is not
	 * doubled. Splash handling and initializeApp are posted so they run after onCreate returns. On
	 * Android 13 and later, a first run also requests permissions with code 6, which
	 * onRequestPermissionsResult passes to the superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_actionbar_drawer);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.app_name);
			setSupportActionBar(toolbar);
		}

		// Setup initial fragment
		if (savedInstanceState == null) {
			MainTabFragment fragment = MainTabFragment.newInstance();
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(R.id.container, fragment, "MainFragment").commit();
		}

		// Setup analytics
		String facebookId = AppContext.getInstance().getContext().getString(R.string.facebook_app_id);
		// Facebook app events start only when the app id resource is non-empty.
		if (!TextUtils.isEmpty(facebookId)) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			FacebookSdk.setAutoLogAppEventsEnabled(true);
			AppEventsLogger.activateApp(this);
		}

		// After this step the launch mode is always None, so the check in onResume cannot restart
		// start-up during this creation.
		if (AppApplication.getLaunchMode() != AppApplication.LaunchMode.None) {
			AppApplication.setLaunchMode(AppApplication.LaunchMode.None);
		}

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                hideSplashScreen();
            }
        });
        // Set before initializeApp is posted, so an onResume in between sees a run pending and
        // does not queue another.
        startupPending = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				initializeApp();
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (!AppSettings.getInstance().isInitialConfigDone()) {
				ActivityNavigator.requestPermissions(this, 6);
			}
		}
	}

	/**
	 * Inflates nothing; it only keeps the menu for the drawer callbacks, and returning true lets
	 * the menu be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		return true;
	}

	@Override
	protected void onDestroy() {
        // The data store is paused only when a progress dialog reference exists.
        if (progressDialog != null) {
            AppApplication.getDataStore().pause();
            progressDialog = null;
        }

        if (purchaseStateDialog != null) {
            purchaseStateDialog = null;
        }
		if (purchaseActionDialog != null) {
			purchaseActionDialog = null;
		}

		// The shelf database is closed and the launch mode reset before the superclass teardown;
		// after that the whole process is killed, so no state of this process outlives the
		// activity.
		ShelfRepository.closeDatabase();
		AppApplication.setLaunchMode(AppApplication.LaunchMode.None);
		super.onDestroy();
        // The process ends once the superclass teardown has run, after the shelf data is closed
        // and the launch mode is reset.
        android.os.Process.killProcess(android.os.Process.myPid());
	}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The grant array is not read; GET_ACCOUNTS is checked directly. Denied shows an error
            // and finishes the activity; granted continues the account check and start-up.
            case 1: {
                if (!ActivityNavigator.hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
                    showErrorAndFinish(R.string.message_error_permission);
                } else {
                    checkAccountAndStart();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            // This case sits after default but is still matched by its own label. An empty result
            // array (an interrupted request) counts as denied. The result is passed on only while
            // startUpDialog is non-null, which holds only while the start-up dialog is showing.
            case 4: {
                boolean denied = (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED);
                if (startUpDialog != null) {
                    startUpDialog.onNotificationPermissionResult(denied);
                }
                break;
            }
        }
    }

    /**
     * Restarts start-up only when the launch mode is All and no run is pending. The mode is reset
     * and startupPending set before posting, so a second resume does not queue another run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!startupPending && AppApplication.getLaunchMode() == AppApplication.LaunchMode.All) {
            AppApplication.setLaunchMode(AppApplication.LaunchMode.None);
            startupPending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initializeApp();
                }
            });
        }
    }

	/**
	 * With initial configuration done, it makes notification defaults exist, then shows the
	 * account selection dialog if one is pending, or else ends the pending start-up; debug builds
	 * with the resource flag also post a test notification with id 999. Without it, Android O and
	 * later launch the account chooser once, and older versions show the start-up dialog. In all
	 * cases, dynamic shortcuts are removed on 7.1 and later and first launch is turned off.
	 */
	@Override
	protected void updateWidgetAndRefresh() {
		super.updateWidgetAndRefresh();

        if (AppSettings.getInstance().isInitialConfigDone()) {
                NotificationPrefs.getInstance().ensureDefaults();
                if (needsAccountSetup) {
                    needsAccountSetup = false;
                    showSelectAccountDialog();
                } else {
                    startupPending = false;
                }
                if (AppApplication.isDebugMode() && getResources().getBoolean(R.bool.check_push_icon)) {
                    String title = "[NotificationTest] \u30e1\u30c3\u30bb\u30fc\u30b8\u30c6\u30b9\u30c8";
                    String text = getString(R.string.sample_text_ex_long);
                    showNotification(title, text, 999);
                }
        } else {
            // initial configuration is not done yet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!accountChooserShown) {
                    accountChooserShown = true;
                    // Only "com.google" accounts are offered, matching the type that
                    // onActivityResult accepts.
                    Intent accIntent = AccountManager.newChooseAccountIntent(null, null,
                            new String[]{"com.google"}, null, null, null, null);
                    startActivityForResult(accIntent, 7001);
                }
            } else {
                showStartUpDialog();
            }
        }
        // clear all shortcuts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            shortcutManager.removeAllDynamicShortcuts();
        }
        AppApplication.disableFirstLaunch();
	}

    /**
     * Loads server info from assets first; an IOException shows an init error and nothing more
     * runs. When notifications are enabled, missing Play services also ends the chain here. A
     * notice intent cancels its notification if the id extra is not -1 and, only when the intent
     * flags are exactly 0, shows its non-empty message; an auto-download intent cancels
     * notification 1. The catalogue download follows.
     */
    protected void initializeApp() {
        try {
            AppApplication.getServerInfoStore().loadFromAssets(getApplicationContext());
            if (getResources().getBoolean(R.bool.enabled_notification)) {
                if (!checkPlayServices()) {
                    return;
                }
                if (NotificationHelper.needsTokenRefresh()) {
                    NotificationHelper.refreshToken();
                }
            }
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.NOTICE")) {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        int notifyId = intent.getIntExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", -1);
                        if (notifyId != -1){
                            nm.cancel(notifyId);
                        }
                        // The flags must equal 0 exactly; an intent carrying any flag skips the
                        // message.
                        if (intent.getFlags() == 0) {
                            String message = intent
                                    .getStringExtra("jp.co.dalvozo.notification.extras.MESSAGE");
                            if (!TextUtils.isEmpty(message)) {
                                // show message dialog
                                showErrorMessage(message);
                            }
                        }
                    } else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD")){
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(1);
                    }
                }
            }

            showProgressIndicator();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadCatalogFile();
                }
            });
        } catch (IOException e) {
            showMessageResource(R.string.message_error_initialize_failed);
        }
    }

	@Override
	protected void onMainReady() {
		super.onMainReady();
	}

	/**
	 * Loads the stored back-issue file into the policy. Success posts resumeStartup; failure shows
	 * an error and ends the chain.
	 */
	protected void loadContentsData() {
		String endPoint = FilePaths.getBackIssueListPath();
		if (policyManager.loadConfigFile(endPoint, true)) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					resumeStartup();
				}
			});
		} else {
			showMessageResource(R.string.message_error_get_contents_data);
		}
	}

	/**
	 * Loads the stored catalogue as the primary policy data. Success goes on to the back-issue
	 * download; failure shows an error and ends the chain.
	 */
	protected void loadThemeData() {
		String endPoint = FilePaths.getIssueListPath();
		if (policyManager.loadPrimary(endPoint)) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadContentsFile();
				}
			});
		} else {
			showMessageResource(R.string.message_error_get_contents_data);
		}
	}

	/**
	 * Loads the notice file into AdManager; both outcomes post downloadAdditionalContents, so a
	 * bad file does not stop start-up.
	 */
	protected void loadPurchaseFile(String endPoint) {
		if (AdManager.getInstance().load(endPoint)) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadAdditionalContents();
				}
			});
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadAdditionalContents();
				}
			});
		}
	}
	
	/**
	 * Loads the beacon data; both outcomes post syncIssueStates(true), the last step of the
	 * start-up chain.
	 */
	protected void checkSubscriptionStatusLoaded() {
		if (BeaconRepository.getInstance().load()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					syncIssueStates(true);
				}
			});
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					syncIssueStates(true);
				}
			});
		}
	}

    /**
     * Answer from the start-up dialog. Agreeing clears the pending account setup and start-up,
     * opens the Latest tab with progress shown, and refreshes after receipt verification. Clearing
     * startUpDialog lets a later showStartUpDialog create a new dialog and stops forwarding
     * notification results. Declining finishes the activity.
     */
    @Override
    public void onEulaAccepted(boolean agreed) {
        if (agreed) {
            needsAccountSetup = false;
            startupPending = false;
            showTab(ShelfTab.Latest, new Bundle());
            showProgressIndicator();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    verifyReceiptThenRefresh();
                }
            });
            startUpDialog = null;
        } else {
            finish();
        }
    }

	@Override
	public void onCancelled(BaseDialogFragment fragment, Bundle extras) {
		super.onCancelled(fragment, extras);
	}
	
	/**
	 * When the resource flag allows it, the splash stays visible for splash_show_duration and then
	 * gets a fade animation and is set to GONE; otherwise it is hidden at once. Nothing happens
	 * when the layout has no splash view.
	 */
	protected void hideSplashScreen() {
        final View splash = findViewById(R.id.image_splash);
        if (splash != null) {
        	final Resources res = getResources();
            if (res.getBoolean(R.bool.show_splash)) {
                splash.setVisibility(View.VISIBLE);
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        Animation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(res.getInteger(R.integer.splash_animation_duration));
                        splash.startAnimation(anim);
                        splash.setVisibility(View.GONE);
                    }
                }, res.getInteger(R.integer.splash_show_duration));
            } else splash.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDismissed(BaseDialogFragment fragment, Bundle extras) {
		super.onDismissed(fragment, extras);
		// Dismissing the account selection dialog ends the pending start-up, so a later onResume
		// may start again.
		if (fragment instanceof AccountSelectDialog) {
			startupPending = false;
		}
	}

	@Override
	public void onButtonClicked(BaseDialogFragment fragment, Bundle extras,
														int button) {
		super.onButtonClicked(fragment, extras, button);

	}

    /**
     * Returns true only on SUCCESS. For an error the user can fix, Google's dialog is shown with
     * request code 9000 and its dismissal finishes the activity; otherwise a not-supported message
     * appears. In both failure cases initializeApp stops.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        final int result = gApi.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (gApi.isUserResolvableError(result)) {
                Dialog d = gApi.getErrorDialog(this, result, 9000);
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                       finish();
                    }
                });
                d.show();
            } else {
                showMessageResource(R.string.gcm_error_not_support);
            }
            return false;
        }
        return true;
    }

    @Override
    protected void syncIssueStates(boolean showDialog) {
        AppApplication.isDebugMode();
        // Passes the flag through unchanged: true comes from the end of start-up, false after a
        // subscription purchase is registered.
        super.syncIssueStates(showDialog);
    }

    /**
     * Used only as signals: checkAccountRegistration throws these two and checkAccountAndStart
     * catches them to choose between deferring account setup and stopping.
     */
    private static class AccountMismatchException extends Exception {
    }

    private static class AccountMissingException extends Exception {
    }
}
