/*
 * Connects the app to its backend for purchase registration, receipt restore, subscription checks,
 * login lists, location, device and log uploads, and push registration. Most calls check
 * connectivity, build their request and hand an HttpRequestTask to HttpUtils.execute, answering
 * through a callback, while pushRegister and pushUnregister block and return a boolean. A purchase
 * runs through registerPurchase, then sendPurchaseRegistration, and for subscriptions through
 * restoreReceipt and verifySubscription. verifySubscription writes its results into AppSettings
 * and can start registerPurchase again for a mismatched or pending purchase. Location uploads
 * share the static googleApiClient with the two callback classes until disconnectTask clears it.
 */
package subscription;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.acknowledgement.BillingCallback;
import app.async.HttpRequestTask;
import app.async.HttpUtils;
import app.banner.BannerTapLog;
import app.billing.PurchaseData;
import app.callback.BooleanCallback;
import app.callback.ResponseCallback;
import app.notify.ChangeNotifier;
import app.config.AppConfig.Products.Product;
import app.config.PolicyManager;
import app.core.AppContext;
import app.core.AppSettings;
import app.download.BillingHelper;
import app.issue.ApiResponse;
import app.issue.Issue;
import app.issue2.DigitalIdAuthHelper;
import app.issue2.SyncCallback;
import app.notification.NotificationPrefs;
import app.shelf2.ShelfRepository;
import app.analytics.EventDispatcher;
import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util2.NetworkUtils;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.newsstand.app.AppApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionApi
{
	/**
	 * Sends the banner tap payload only when the device is online, NotificationPrefs allows log
	 * sending and the enabled_logging resource is true. An empty payload sends nothing, and the
	 * reply goes back to BannerTapLog.handleUploadResponse.
	 */
	public static void uploadBannerLog()
	{
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext()) && NotificationPrefs.getInstance().isSendLog() && AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging)) {
			String appLog = BannerTapLog.buildUploadPayload();
			if (!TextUtils.isEmpty(appLog)) {
				ResponseCallback callback = new ResponseCallback() {
					@Override
					public void onResponse(String result) {
						BannerTapLog.handleUploadResponse(result);
					}
				};

				// The endpoint is appended to the string Strings.get(11) returns; the upload,
				// registration, receipt and push endpoints in this class share that prefix.
				String urlString = FileUtils.joinPath(Strings.get(11), "BannerLogUpload.php");

				// Unlike the other requests here, the payload string is passed as it is rather
				// than as a form map.
				HttpRequestTask headRequest = new HttpRequestTask(urlString, appLog, callback);
				HttpUtils.execute(headRequest);
			}
		}
	}

	/**
	 * Reports device model and OS release at most once per calendar month, behind the same three
	 * checks as uploadBannerLog.
	 */
	public static void uploadDeviceInfo()
	{
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext()) && NotificationPrefs.getInstance().isSendLog() && AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging)) {
			final Calendar calendar = Calendar.getInstance();
			final int year = calendar.get(Calendar.YEAR);
			final int month = calendar.get(Calendar.MONTH) + 1;
			// Calendar.MONTH is 0-based, so adding 1 turns index 0 into "01"; the key is six
			// digits, year first, then month.
			final String yearMonth = String.format(Locale.getDefault(), "%04d%02d", year, month);

			// The key is stored only when the server answers "0", so a failed or rejected upload
			// is tried again on the next call in the same month.
			if (!yearMonth.equals(NotificationPrefs.getInstance().getDeviceInfoActionDate())) {
				String bookId = AppApplication.getServerInfoStore().getBookId();
				String modelName = Build.MODEL;
				String osVerName = String.format("Android %s", Build.VERSION.RELEASE);

				ResponseCallback callback = new ResponseCallback() {
					@Override
					public void onResponse(String result) {
						if (!TextUtils.isEmpty(result)) {
							if (result.equalsIgnoreCase("0")) {
								NotificationPrefs.getInstance().setDeviceInfoActionDate(yearMonth);
							}
						}
					}
				};

				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("device_type", modelName);
				params.put("os_ver", osVerName);
				params.put("book_id", bookId);

				String urlString = FileUtils.joinPath(Strings.get(11), "DeviceInfoUpload.php");

				HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, callback);
				HttpUtils.execute(headRequest);
			}
		}
	}

	/**
	 * Parses the reply of checkSubscription.php. Result "0" sets success, then reads "password",
	 * then enables the account. If the body is not JSON the exception is swallowed; with code "0"
	 * but no "password" field the object ends up succeeded but with accountEnabled false.
	 */
	private static class SubscriptionResponse extends ApiResponse
	{
		private boolean accountEnabled;
		private boolean passwordEnabled;

		SubscriptionResponse(String response)
		{
			try {
				JSONObject json = new JSONObject(response);
				setResultCode(json.optString("result"));
				if (getResultCode().equals("0")) {
					setSucceeded(true);
					// Boolean.parseBoolean gives true only for "true" in any case; any other text
					// gives false.
					passwordEnabled = Boolean.parseBoolean(json.getString("password"));
					accountEnabled = true;
				}
			}
			catch (JSONException e) {
			}
		}

		public boolean isAccountEnabled()
		{
			return accountEnabled;
		}

		public boolean isPasswordEnabled()
		{
			return passwordEnabled;
		}

		@Override
		public String toString()
		{
			return new StringBuilder()
				.append("{ ")
				.append("result=").append(isSucceeded())
				.append(", resultCode=").append(getResultCode())
				.append(", passwordEnabled=").append(isPasswordEnabled())
				.append(", accountEnabled=").append(isAccountEnabled())
				.append(" }")
				.toString();
		}
	}

	/**
	 * Parses the receipt reply of AndroidSubscription.php. Success needs result code "00" and all
	 * seven fields, and setSucceeded runs last, so a missing field leaves it false even though the
	 * earlier fields were filled.
	 */
	private static class ReceiptResponse extends ApiResponse
	{
		private long validUntilTime;

		private long purchaseTime;

		private String productId;

		private String orderId;

		private String notificationId;

		private String purchaseToken;

		private String developerPayload;

		ReceiptResponse(String response)
		{
			try {
				JSONObject json = new JSONObject(response);
				setResultCode(json.getString("resultCode"));
				if (getResultCode().equals("00")) {
					setValidUntilTime(json.getLong("validUntilTime"));
					setPurchaseTime(json.getLong("purchaseTime"));
					setProductId(json.getString("productId"));
					setOrderId(json.getString("orderId"));
					setNotificationId(json.getString("notificationId"));
					setPurchaseToken(json.getString("purchaseToken"));
					setDeveloperPayload(json.getString("developerPayload"));
					setSucceeded(true);
				}
			}
			catch (JSONException e) {
			}
		}

		public String getDeveloperPayload()
		{
			return StringUtils.emptyIfBlank(developerPayload);
		}

		public String getNotificationId()
		{
			return StringUtils.emptyIfBlank(notificationId);
		}

		public String getOrderId()
		{
			return StringUtils.emptyIfBlank(orderId);
		}

		public String getProductId()
		{
			return StringUtils.emptyIfBlank(productId);
		}

		public long getPurchaseTime()
		{
			return purchaseTime;
		}

		public String getPurchaseToken()
		{
			return StringUtils.emptyIfBlank(purchaseToken);
		}

		public long getValidUntilTime()
		{
			return validUntilTime;
		}

		public void setDeveloperPayload(String developerPayload)
		{
			this.developerPayload = developerPayload;
		}

		public void setNotificationId(String notificationId)
		{
			this.notificationId = notificationId;
		}

		public void setOrderId(String orderId)
		{
			this.orderId = orderId;
		}

		public void setProductId(String productId)
		{
			this.productId = productId;
		}

		public void setPurchaseTime(long purchaseTime)
		{
			this.purchaseTime = purchaseTime;
		}

		public void setPurchaseToken(String purchaseToken)
		{
			this.purchaseToken = purchaseToken;
		}

		public void setValidUntilTime(long validUntilTime)
		{
			this.validUntilTime = validUntilTime;
		}

		@Override
		public String toString()
		{
			return new StringBuilder()
				.append("{ ")
				.append("result=").append(isSucceeded())
				.append(", resultCode=").append(getResultCode())
				.append(", validUntilTime=").append(getValidUntilTime())
				.append(", purchaseTime=").append(getPurchaseTime())
				.append(", productId=").append(getProductId())
				.append(", orderId=").append(getOrderId())
				.append(", notificationId=").append(getNotificationId())
				.append(", purchaseToken=").append(getPurchaseToken())
				.append(", developerPayload=").append(getDeveloperPayload())
				.append(" }")
				.toString();
		}
	}

	/**
	 * Parses the AndroidRegist.php reply. Success is set before validUntilTime is read, so a "00"
	 * reply without that field still counts as succeeded, with time 0.
	 */
	private static class ValidUntilResponse extends ApiResponse
	{
		private long validUntilTime;

		ValidUntilResponse(String response)
		{
			try {
				JSONObject json = new JSONObject(response);
				setResultCode(json.getString("resultCode"));
				if (getResultCode().equals("00")) {
					setSucceeded(true);
					setValidUntilTime(json.getLong("validUntilTime"));
				}
			}
			catch (JSONException e) {
			}
		}

		public long getValidUntilTime()
		{
			return validUntilTime;
		}

		public void setValidUntilTime(long validUntilTime)
		{
			this.validUntilTime = validUntilTime;
		}

		@Override
		public String toString()
		{
			return new StringBuilder()
				.append("{ ")
				.append("result=").append(isSucceeded())
				.append(", resultCode=").append(getResultCode())
				.append(", validUntilTime=").append(getValidUntilTime())
				.append(" }")
				.toString();
		}
	}

	/**
	 * Shared by startLocationUpload, LocationConnectionCallbacks and disconnectTask. A new upload
	 * replaces it, and disconnectTask sets it back to null.
	 */
	static GoogleApiClient googleApiClient = null;
	
	/**
	 * Posts one location for an issue and is called from LocationConnectionCallbacks.onConnected
	 * with the client's last fix; is_trial is sent as "true" or "false".
	 */
	static void uploadLocation(String bookId, String issueId, boolean isTrial, double latitude, double longitude, ResponseCallback callback)
	{
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// At least six decimal places, so 35.5 is sent as "35.500000". NumberFormat.getInstance
		// uses Locale.US, so the decimal mark is always a period whatever the device locale.
		nf.setMinimumFractionDigits(6);
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("book_id", bookId);
		params.put("issue_id", issueId);
		params.put("is_trial", Boolean.toString(isTrial));
		// Raising the minimum also lifts NumberFormat's default maximum of three, so values are
		// rounded to exactly six places, e.g. 139.7671234 becomes "139.767123".
		params.put("lat", nf.format(latitude));
		params.put("lon", nf.format(longitude));
		
		String urlString = FileUtils.joinPath(Strings.get(11), "LocationUpload.php");
		
		HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, callback);
		HttpUtils.execute(headRequest);
	}
	
	// Registers the first purchased but not yet processed item when the current purchase account is the last one used.
	private static boolean processPendingPurchase(final BooleanCallback callback)
	{
		// Purchase state 0 skips all work, and an empty current account never matches, even if the
		// last one is also empty.
		if (AppSettings.getInstance().getSubscriptionPurchaseState() != 0)
		{
			String account = AppSettings.getInstance().getPurchaseAccount();
			String lastAccount = AppSettings.getInstance().getLastPurchaseAccount();
			if (!TextUtils.isEmpty(account) && TextUtils.equals(account, lastAccount))
			{
				Map<String, Purchase> tokenMap = BillingHelper.getSubsPurchaseMap();
				// Iterates under the map's own lock, and only the first product of each purchase
				// is checked.
				synchronized(tokenMap)
				{
					for (Purchase purchase : tokenMap.values())
					{
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
								!BillingHelper.isPending(purchase.getProducts().get(0)))
						{
							// Marking before registering makes a repeat call skip this product.
							// Returning true hands the caller's callback to registerPurchase, so
							// the caller must not answer it too; false means nothing was started.
							BillingHelper.markPending(purchase.getProducts().get(0));
							registerPurchase("", purchase, callback);
							
							 return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Disconnects and clears the shared client, and the null check makes a second run do nothing.
	 * LocationUploadCallback runs it directly, while disconnectGoogleApi posts it.
	 */
	static final Runnable disconnectTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (googleApiClient != null)
			{
				googleApiClient.disconnect();
				googleApiClient = null;
			}
		}
	};
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one. Posting delays the disconnect until the current callback, such as onConnected, has
	 * returned.
	 */
	public static void disconnectGoogleApi()
	{
		new Handler().post(disconnectTask);
	}
	
	/**
	 * Copies a billing Purchase into PurchaseData using only its first product. The product type
	 * comes from cached product details and is null when none are cached.
	 */
	private static PurchaseData toPurchaseData(Purchase purchase)
	{
		com.android.billingclient.api.ProductDetails skuDetail = BillingHelper.getSkuDetails(purchase.getProducts().get(0));
		String notifySku = skuDetail != null ? skuDetail.getProductType() : null;
		
		return new PurchaseData(notifySku, purchase.getOrderId(), purchase.getPackageName(), purchase.getProducts().get(0),
				purchase.getPurchaseTime(), purchase.getPurchaseState(), purchase.getDeveloperPayload(), purchase.getPurchaseToken());
	}

	/**
	 * Builds an endpoint under the string Strings.get(13) returns. When the
	 * digital_id_exclude_extension resource is true, every ".php" becomes "/", so
	 * "checkSubscription.php" turns into "checkSubscription/".
	 */
	static String buildUrl(String name)
	{
		if (AppContext.getInstance().getContext().getResources().getBoolean(R.bool
			.digital_id_exclude_extension)) {
			name = name.replace(".php", "/");
		}

		return FileUtils.joinPath(Strings.get(13), name);
	}

	/**
	 * Appends HttpUtils.buildQuery of a single book_id parameter to the URL from buildUrl, so the
	 * extension rule applies here too.
	 */
	public static String buildUrlWithBookId(String key, String bookId)
	{
		Hashtable params = new Hashtable();
		params.put("book_id", bookId);

		return buildUrl(key) + HttpUtils.buildQuery(params);
	}

	/**
	 * The domain is placed into the URL template Strings.format(14, ...) under the key
	 * "authority". uid travels as a GET parameter, and the call uses the HttpUtils.execute
	 * overload that takes two extra strings.
	 */
	public static void verifyMcmUser(String uid, String mcmDomain, ResponseCallback callback)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("uid", uid);

		Bundle urlParams = new Bundle();
		urlParams.putString("authority", mcmDomain);

		String urlString = Strings.format(14, urlParams);

		HttpRequestTask headRequest = new HttpRequestTask("GET", urlString, params, callback);
		HttpUtils.execute(headRequest, "verifyMCM", "<PASSWORD>");
	}

	/**
	 * Starts a location upload for one issue, behind the online, send-location and enabled_logging
	 * checks, and only when ShelfRepository reports the issue and trial value as new. Building the
	 * client and calling connect only begins the work; LocationConnectionCallbacks carries it on
	 * once the connection is up.
	 */
	public static void startLocationUpload(String issue_id, boolean is_trial)
	{
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext()) && NotificationPrefs.getInstance().isSendLocation() && AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging)) {
			// The same 0 or 1 value is checked here and saved by LocationUploadCallback after a
			// successful upload.
			int viewerLocation = is_trial ? 1 : 0;
			
			if (ShelfRepository.isViewerLocationNew(issue_id, viewerLocation))
			{
				// The static field must be assigned before connecting because onConnected reads
				// googleApiClient to get the last location. Connection failures are ignored and
				// leave the client set.
				googleApiClient = new GoogleApiClient.Builder(AppContext.getInstance().getContext())
						.addApi(LocationServices.API)
						.addConnectionCallbacks(new LocationConnectionCallbacks(issue_id, viewerLocation, is_trial))
						.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {	
							@Override
							public void onConnectionFailed(ConnectionResult result) {}
						})
						.build();
				if (!googleApiClient.isConnected())
				{
					googleApiClient.connect();
				}
			}
		}
	}

	/**
	 * Sends a synchronous POST to an endpoint under Strings.get(11), blocking the caller for up to
	 * 15 seconds to connect and 15 to read; on the main thread Android throws
	 * NetworkOnMainThreadException. It returns true only for HTTP 200 with a body of exactly "0"
	 * in any case, with lines joined without separators. Any other status, body or exception gives
	 * false.
	 */
	private static boolean postForSuccess(String urlRelativePath, Hashtable<String, String> params)
	{
		boolean success = false;

		try {
			String urlString = FileUtils.joinPath(Strings.get(11), urlRelativePath);
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(15000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// With null params no body is written and the POST goes out empty.
			if (params != null) {
				PrintWriter output = new PrintWriter(connection.getOutputStream());
				output.print(HttpUtils.encodeParams(params));
				output.close();
			}

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));
				StringBuilder response = new StringBuilder();

				String inputLine;
				while ((inputLine = reader.readLine()) != null) {
					response.append(inputLine);
				}

				String result = response.toString();
				if (result.equalsIgnoreCase("0")) {
					success = true;
				}
			}
		}
		catch (Exception e) {
		}

		return success;
	}

	/**
	 * Registers purchase data with the server directly, skipping the acknowledgement step that
	 * registerPurchase performs.
	 */
	public static void registerPurchaseOnly(String issueId, PurchaseData purchaseData, final BooleanCallback callback)
	{
		sendPurchaseRegistration(issueId, purchaseData, callback);
	}

	/**
	 * Blocks the calling thread; see postForSuccess for the result rule.
	 */
	public static boolean pushRegister(Hashtable<String, String> params)
	{
		return postForSuccess("AndroidPushRegist.php", params);
	}

	/**
	 * An unacknowledged purchase is acknowledged first and registered only when the billing result
	 * code is 0 (OK). Any other code answers false and sends nothing.
	 */
	public static void registerPurchase(final String issueId, final Purchase purchase, final BooleanCallback callback)
	{
		if (purchase.isAcknowledged())
		{
			sendPurchaseRegistration(issueId, toPurchaseData(purchase), callback);
		}
		else
		{
			BillingHelper.acknowledge(purchase, new BillingCallback()
			{
				@Override public void onAcknowledged(com.android.billingclient.api.BillingResult result)
				{
					if (result.getResponseCode() == 0) {
						PurchaseData purchaseData = toPurchaseData(purchase);
						sendPurchaseRegistration(issueId, purchaseData, callback);
					}
					else {
						callback.onResult(false);
					}
				}
			});
		}
	}

	/**
	 * Reports a purchase to analytics and then to AndroidRegist.php. Without a decrypted purchase
	 * account it answers false before anything is sent. Analytics run only when product details
	 * are cached for the product, and the server step runs only when online, otherwise the answer
	 * is false.
	 */
	private static void sendPurchaseRegistration(String issueId, final PurchaseData purchaseData, final BooleanCallback callback)
	{
		String bookId = AppApplication.getServerInfoStore().getBookId();
		String accountId = AppSettings.getInstance().getDecryptedPurchaseAccount();
		if (TextUtils.isEmpty(accountId)) {
			callback.onResult(false);
			return;
		}

		ChangeNotifier.notifyPurchase(AppContext.getInstance().getContext(), accountId, issueId, purchaseData);

		String purchaseSku = purchaseData.getProductId();
		com.android.billingclient.api.ProductDetails skuDetail = BillingHelper.getSkuDetails(purchaseSku);
		if (skuDetail != null)
		{
			String title = skuDetail.getTitle();
			Long priceMicros = BillingHelper.getPriceAmountMicros(purchaseSku);
			// Billing prices are in micros, so 480000000 becomes 480.0; no price gives 0.
			float amount = priceMicros != null ? priceMicros / 1000000f : 0f;
			String currencyCode = BillingHelper.getPriceCurrency(purchaseSku);
			if (currencyCode == null) currencyCode = "";
			
			if (FacebookSdk.isInitialized()) {
				Bundle params = new Bundle();
				params.putString("fb_content_id", title);
				AppEventsLogger.newLogger(AppContext.getInstance().getContext()).logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currencyCode), params);
			}
			
			EventDispatcher.sendEventWithValue(title, amount, currencyCode, 1);

			// When findAnyPage locates the issue, its preview URL is sent as a separate event.
			Issue targetIssue = PolicyManager.getInstance().findAnyPage(issueId);
			if (targetIssue != null)
			{
				EventDispatcher.sendEvent(targetIssue.getPreviewUrl());
			}
		}

		if (NetworkUtils.isOnline(AppContext.getInstance().getContext())) {
			final String purchaseType = purchaseData.getPurchaseType();

			// メイン処理
			ResponseCallback responseCallback = new ResponseCallback() {
				@Override
				public void onResponse(String result) {
					// An empty reply or any result code other than "00" answers false. Items
					// finish here with true. For subscriptions the answer comes from
					// verifySubscription, which runs after restoreReceipt whatever the restore
					// result.
					if (TextUtils.isEmpty(result) || !new ValidUntilResponse(result).isSucceeded()) {
						callback.onResult(false);
					}
					else {
						if (PurchaseData.isItemType(purchaseType)) {
							callback.onResult(true);
						}
						else if (PurchaseData.isSubscriptionType(purchaseType)) {
							BooleanCallback restoreCallback = new BooleanCallback() {
								@Override
								public void onResult(boolean result) {
									verifySubscription(callback);
								}
							};
							restoreReceipt(restoreCallback);
						}
					}
				}
			};

			// Hashtable throws NullPointerException on a null value, so each value put here must
			// be non-null.
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("googleId", accountId);
			params.put("bookId", bookId);
			params.put("issueId", issueId);
			params.put("purchaseType", purchaseData.getPurchaseType());
			// notificationId is sent only for subscriptions and is looked up in PolicyManager by
			// product id.
			if (purchaseData.isSubscription()) {
				PolicyManager policyManager = PolicyManager.getInstance();
				params.put("notificationId", policyManager.getValueByKey(purchaseData.getProductId()));
			}
			params.put("orderId", purchaseData.getOrderId());
			params.put("packageName", purchaseData.getPackageName());
			params.put("productId", purchaseData.getProductId());
			params.put("developerPayload", purchaseData.getDeveloperPayload());
			params.put("purchaseTime", String.valueOf(purchaseData.getPurchaseTime()));
			params.put("purchaseState", String.valueOf(purchaseData.getPurchaseState()));
			params.put("purchaseToken", purchaseData.getPurchaseToken());

			String urlString = FileUtils.joinPath(Strings.get(11), "AndroidRegist.php");

			HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, responseCallback);
			HttpUtils.execute(headRequest);
		}
		else {
			callback.onResult(false);
		}
	}

	/**
	 * Picks a login route from DigitalIdAuthHelper.getAuthType. Type 0 sends account, password and
	 * device id to SubscriptionList.php; type 1 marks the subscription account enabled up front
	 * and sends password as token_id. Both hand the reply to DigitalIdAuthHelper, and being
	 * offline or any other type calls onFailure("-1").
	 */
	public static void requestIssueByMode(final String account, final String password, final SyncCallback callback)
	{
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext()))
		{
			final int authType = DigitalIdAuthHelper.getAuthType();

			if (authType == 0)
			{
				String bookId = AppApplication.getServerInfoStore().getBookId();
				String deviceId = AppSettings.getInstance().getDeviceId();

				ResponseCallback responseCallback = new ResponseCallback()
				{
					@Override
					public void onResponse(String result)
					{
						DigitalIdAuthHelper.processAuthResponse(result, account, password, callback);
					}
				};

				fetchSubscriptionList(bookId, account, password, deviceId, responseCallback);
				// These returns keep the failure call below from running after a request has been
				// sent.
				return;
			}
			else if (authType == 1) {
				AppSettings.getInstance().setSubscriptionAccountEnabled(true);

				ResponseCallback responseCallback = new ResponseCallback()
				{
					@Override
					public void onResponse(String result)
					{
						DigitalIdAuthHelper.processNiconicoResponse(result, callback);
					}
				};

				String bookId = AppApplication.getServerInfoStore().getBookId();

				fetchNiconicoIssueList(bookId, password, responseCallback);
				return;
			}
		}

		callback.onFailure("-1");
	}

	/**
	 * Refreshes the subscription account flags from checkSubscription.php. Once any reply arrives
	 * the callback gets true, even if the reply was empty or did not parse; false means only that
	 * the device was offline.
	 */
	public static void checkSubscription(final BooleanCallback callback)
	{
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext()))
		{
			ResponseCallback responseCallback = new ResponseCallback()
			{
				@Override
				public void onResponse(String result)
				{
					boolean enabled = false;

					if (!TextUtils.isEmpty(result))
					{
						SubscriptionResponse response = new SubscriptionResponse(result);
						AppSettings.getInstance().setSubscriptionAccountPasswordEnabled(response.isPasswordEnabled());
						enabled = response.isAccountEnabled();
					}

					// An empty or unsuccessful reply resets the enabled flag to false, while the
					// password flag is rewritten only when a reply body exists.
					AppSettings.getInstance().setSubscriptionAccountEnabled(enabled);

					callback.onResult(true);
				}
			};

			String bookId = AppApplication.getServerInfoStore().getBookId();

			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("book_id", bookId);

			String urlString = buildUrl("checkSubscription.php");

			HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, responseCallback);
			HttpUtils.execute(headRequest);
		}
		else {
			callback.onResult(false);
		}
	}

	/**
	 * token_id is left out entirely when the identifier is null or empty.
	 */
	private static void fetchNiconicoIssueList(String bookId, String identifier, ResponseCallback callback)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("book_id", bookId);
		if (!TextUtils.isEmpty(identifier))
		{
			params.put("token_id", identifier);
		}

		String urlString = buildUrl("GetNiconicoIssueList.php");

		HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, callback);
		HttpUtils.execute(headRequest);
	}

	/**
	 * Fetches the receipt set for the purchase account and keeps it through
	 * AppApplication.setSettings, or clears it with null on failure; verifySubscription later
	 * reads it back. Answers false when offline or when there is no decrypted purchase account.
	 */
	public static void restoreReceipt(final BooleanCallback callback)
	{
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext()))
		{
			ResponseCallback responseCallback = new ResponseCallback() {
				@Override
				public void onResponse(String result) {
					app.issue.SubscriptionResponse response = null;
					boolean aroundCheck = false;

					if (!TextUtils.isEmpty(result)) {
						response = new app.issue.SubscriptionResponse(result);
						// Result codes 20 and 21 count as a usable restore even though the reply
						// is not a success.
						if (!response.isSucceeded()) {
							String err = response.getResultCode();
							if ((err.equals("20") || err.equals("21"))) {
								aroundCheck = true;
							}
						}
						else {
							aroundCheck = true;
						}
					}

					if (aroundCheck) {
						// response is non-null here because aroundCheck is set only inside the
						// non-empty branch.
						AppApplication.setSettings(response);
					}
					else {
						AppApplication.setSettings(null);
					}

					callback.onResult(aroundCheck);
				}
			};

			String bookId = AppApplication.getServerInfoStore().getBookId();
			String purchaseAccount = AppSettings.getInstance().getDecryptedPurchaseAccount();

			if (!TextUtils.isEmpty(purchaseAccount)) {
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("googleId", purchaseAccount);
				params.put("bookId", bookId);

				String urlString = FileUtils.joinPath(Strings.get(11), "AndroidRestoreReceipt.php");

				HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, responseCallback);
				HttpUtils.execute(headRequest);
			}
			else {
				callback.onResult(false);
			}
		}
		else {
			callback.onResult(false);
		}
	}

	/**
	 * Checks the subscription receipt at AndroidSubscription.php and stores purchase state,
	 * expiration label, purchase time and expiry in AppSettings. The callback is answered here or,
	 * when a registration is started, by that registration.
	 */
	public static void verifySubscription(final BooleanCallback callback)
	{
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext()))
		{
			ResponseCallback responseCallback = new ResponseCallback()
			{
				@Override
				public void onResponse(String result)
				{
					if (!TextUtils.isEmpty(result))
					{
						ReceiptResponse response = new ReceiptResponse(result);
						if (response.isSucceeded())
						{
							// validUntilTime is read as epoch milliseconds. A future expiry sets
							// state 0 with the label " (title)" of the product matched by
							// notificationId, e.g. title "Monthly" gives " (Monthly)"; a past
							// expiry sets state 3 and clears the label.
							Date expirationTime = new Date(response.getValidUntilTime());
							if (DateTimeUtils.isAfterNow(expirationTime)) {
								AppSettings.getInstance().setSubscriptionPurchaseState(0);
								Product purchase = PolicyManager.getInstance().getItem(response.getNotificationId());
								if (purchase != null) {
									AppSettings.getInstance().setSubscriptionExpiration(String.format(" (%s)", purchase.getTitle()));
								}
								else {
									AppSettings.getInstance().setSubscriptionExpiration("");
								}
							}
							else {
								AppSettings.getInstance().setSubscriptionPurchaseState(3);
								AppSettings.getInstance().setSubscriptionExpiration("");
							}

							// Times are stored before any re-registration, so they are in place
							// even when the method hands off to registerPurchase.
							AppSettings.getInstance().setSubscriptionPurchaseTime(response.getPurchaseTime());
							AppSettings.getInstance().setSubscriptionValidUntilTime(response.getValidUntilTime());

							// A local purchase without a registered token or with another order id is registered again
							Purchase purchaseData = BillingHelper.getSubsPurchase(response.getProductId());
							if (purchaseData != null) {
								// The literal string "null" counts as a missing token. A local
								// purchase with an empty order id is never registered again
								// because of an order id mismatch.
								if (TextUtils.isEmpty(response.getPurchaseToken()) || "null".equals(response.getPurchaseToken())) {
									registerPurchase("", purchaseData, callback);
									return;
								}
								else if (!TextUtils.isEmpty(purchaseData.getOrderId()) && !purchaseData.getOrderId().equals(response.getOrderId())) {
									registerPurchase("", purchaseData, callback);
									return;
								}
							}

							if (processPendingPurchase(callback)) {
								return;
							}

							callback.onResult(true);
							return;
						}
						else {
							// Fallback when the server has no receipt: with a default policy and a
							// stored restore result holding item "9999", the subscription still
							// counts as state 0 under the label of item "-1". The purchase time is
							// set to now only if no purchase date exists yet.
							if (PolicyManager.getInstance().hasDefault())
							{
								app.issue.SubscriptionResponse purchaseData = AppApplication.getSettings();
								if (purchaseData != null && purchaseData.hasInappItem("9999"))
								{
									AppSettings.getInstance().setSubscriptionPurchaseState(0);
									Product purchase = PolicyManager.getInstance().getItem("-1");
									if (purchase != null) {
										AppSettings.getInstance().setSubscriptionExpiration(String.format(" (%s)", purchase.getTitle()));
									}
									else {
										AppSettings.getInstance().setSubscriptionExpiration("");
									}

									if (AppSettings.getInstance().getSubscriptionPurchaseDate() == null) {
										AppSettings.getInstance().setSubscriptionPurchaseTime(new Date().getTime());
									}

									callback.onResult(true);
									return;
								}
							}

							// Otherwise every subscription field is reset, and a pending purchase
							// may still be registered; if none is started, the callback gets false
							// below.
							AppSettings.getInstance().setSubscriptionPurchaseState(3);
							AppSettings.getInstance().setSubscriptionExpiration("");
							AppSettings.getInstance().setSubscriptionPurchaseTime(0);
							AppSettings.getInstance().setSubscriptionValidUntilTime(0);

							if (processPendingPurchase(callback)) {
								return;
							}
						}
					}

					callback.onResult(false);
				}
			};

			String bookId = AppApplication.getServerInfoStore().getBookId();
			String purchaseAccount = AppSettings.getInstance().getDecryptedPurchaseAccount();
			if (!TextUtils.isEmpty(purchaseAccount))
			{
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("googleId", purchaseAccount);
				params.put("bookId", bookId);

				String urlString = FileUtils.joinPath(Strings.get(11), "AndroidSubscription.php");

				HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, responseCallback);
				HttpUtils.execute(headRequest);
			}
			else {
				callback.onResult(false);
			}
		}
		else {
			callback.onResult(false);
		}
	}

	/**
	 * Sends the login credentials, and the device id as the uuid field, for the type 0 route of
	 * requestIssueByMode.
	 */
	private static void fetchSubscriptionList(String bookId, String userId, String password, String uuid, ResponseCallback callback)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("book_id", bookId);
		params.put("account", userId);
		params.put("password", password);
		params.put("uuid", uuid);

		String urlString = buildUrl("SubscriptionList.php");

		HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, callback);
		HttpUtils.execute(headRequest);
	}

	/**
	 * Blocks the calling thread, with the same result rule as pushRegister.
	 */
	public static boolean pushUnregister(Hashtable <String, String> params)
	{
		return postForSuccess("AndroidPushUnRegist.php", params);
	}

	/**
	 * Uploads the stored log for one issue behind the three logging checks; nothing is sent when
	 * the log is empty.
	 */
	public static void uploadAppLog(final String issueId)
	{
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext()) && NotificationPrefs.getInstance().isSendLog() && AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging)) {
			String appLog = AppApplication.getDataStore().readLog(issueId);
			if (!TextUtils.isEmpty(appLog)) {
				ResponseCallback callback = new ResponseCallback() {
					@Override
					public void onResponse(String result) {
						if (!TextUtils.isEmpty(result)) {
							// Logs are deleted only after a "0" reply, so a failed upload leaves
							// them for the next attempt.
							if (result.equalsIgnoreCase("0")) {
								AppApplication.getDataStore().deleteLogs(issueId);
							}
						}
					}
				};

				String bookId = AppApplication.getServerInfoStore().getBookId();

				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("book_id", bookId);
				params.put("issue_id", issueId);
				params.put("log_body", appLog);

				String urlString = FileUtils.joinPath(Strings.get(11), "AppLogUpload.php");

				HttpRequestTask headRequest = new HttpRequestTask("POST", urlString, params, callback);
				HttpUtils.execute(headRequest);
			}
		}
	}
}
