/*
 * Caches the app's preferences in memory. The single instance loads every value from one private
 * SharedPreferences file when it is built. Each setter updates its field, then puts the same value
 * under its key through a shared editor and commits, so the cached copy and the stored file agree
 * after every call. Most getters return cached fields, but a few derive values: a hashed purchase
 * account, subscription dates with their display text, and a device id generated on first request.
 * AppContext must be initialized before the first getInstance call, because the constructor reads
 * its context.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.Date;
import java.util.UUID;

import app.main.HashUtils;
import app.util.DateTimeUtils;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.ServerInfoStore;

public class AppSettings {
    private static AppSettings instance = null;
    private SharedPreferences prefs = null;
    /**
     * One editor is shared by every setter, and each setter commits right after its put, so no
     * change waits on a later call.
     */
    private SharedPreferences.Editor editor = null;

    private boolean confirmedPermissions = false;

    private String versionPolicyJp = null;
    private String versionPolicyEn = null;

    private boolean initialConfigDone = false;
    private String shelfSortKey = "issueDate";
    private boolean shelfSelectOrder = false;
    private String purchaseAccount = null;
    private String lastPurchaseAccount = null;

    /**
     * This default of 3 matches the fallback the constructor uses when the key is absent.
     * isSubscriptionUnpurchased treats only 0 as unpurchased, so the default does not count.
     */
    private int subscriptionPurchaseState = 3;
    /**
     * Milliseconds since the epoch. A value of 0 means no purchase is recorded, and
     * getSubscriptionPurchaseDate returns null for it.
     */
    private long subscriptionPurchaseTime = 0;
    /**
     * Milliseconds since the epoch. A value of 0 shows the default date text, and a negative value
     * makes the display text null.
     */
    private long subscriptionValidUntilTime = 0;
    private String subscriptionExpiration = null;

    private boolean subscriptionAccountEnabled;
    private boolean subscriptionAccountPasswordEnabled;

    /**
     * Stays null until it is loaded from preferences or generated by getDeviceId.
     */
    private String deviceId;

    private boolean autoDeleteCache = false;
    /**
     * Defaults to 5, both here and when the key is missing from preferences.
     */
    private int cacheHoldCount = 5;

    private boolean beaconEnabled;
    private String beaconBaseUrl;
    private String beaconFileName;

    private boolean removedTrialCaches;

    /**
     * The stored values overwrite these field initializers; the defaults given to each get call
     * apply on first run. Several string keys fall back to an empty string, but the device id and
     * beacon values fall back to null.
     */
    public AppSettings() {
        Context context = AppContext.getInstance().getContext();

        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences("mrsw_application.pref", Context.MODE_PRIVATE);
        editor = prefs.edit();

        confirmedPermissions = prefs.getBoolean("ConfirmedPermissions", false);

        // The empty-string fallback means getVersionUserPolicy returns "" for a language that was
        // never stored.
        versionPolicyJp = prefs.getString("VersionUserPolicyJp", "");
        versionPolicyEn = prefs.getString("VersionUserPolicyEn", "");

        initialConfigDone = prefs.getBoolean("CompletionInitialConfig", false);
        shelfSortKey = prefs.getString("ShelfSortKey", "issueDate");
        shelfSelectOrder = prefs.getBoolean("ShelfSelectOrder", false);
        purchaseAccount = prefs.getString("PurchaseAccount", "");
        lastPurchaseAccount = prefs.getString("LastPurchaseAccount", "");

        subscriptionPurchaseState = prefs.getInt("SubscriptionPurchaseState", 3);
        subscriptionExpiration = prefs.getString("SubscriptionExpiration", "");
        subscriptionPurchaseTime = prefs.getLong("SubscriptionPurchaseTime", 0);
        subscriptionValidUntilTime = prefs.getLong("SubscriptionValidUntilTime", 0);
        subscriptionAccountPasswordEnabled = prefs.getBoolean("SubscriptionAccountPasswordEnabled", false);
        subscriptionAccountEnabled = prefs.getBoolean("SubscriptionAccountEnabled", false);
        // The null default lets getDeviceId detect that no id exists yet and create one.
        deviceId = prefs.getString("DeviceId", null);

        beaconEnabled = prefs.getBoolean("IsEnabledBeacon", false);
        beaconBaseUrl = prefs.getString("BeaconBaseUrlForService", null);
        beaconFileName = prefs.getString("BeaconFileNameForService", null);

        removedTrialCaches = prefs.getBoolean("RemovedMCCTrialContentCaches", false);

        autoDeleteCache = prefs.getBoolean("IsEnabledAutoDeleteCache", false);
        cacheHoldCount = prefs.getInt("CacheHoldCount", 5);
    }

    /**
     * synchronized ensures concurrent first callers share one instance and the preferences are
     * read only once through this path.
     */
    synchronized public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void setBeaconBaseUrl(String beaconBaseUrl) {
        this.beaconBaseUrl = beaconBaseUrl;
        editor.putString("BeaconBaseUrlForService", this.beaconBaseUrl);
        // commit writes synchronously and blocks until the file is saved; its boolean result is
        // not checked, here or in the other setters.
        editor.commit();
    }

    public void setBeaconEnabled(boolean beaconEnabled) {
        this.beaconEnabled = beaconEnabled;
        editor.putBoolean("IsEnabledBeacon", this.beaconEnabled);
        editor.commit();
    }

    public void setBeaconFileName(String beaconFileName) {
        this.beaconFileName = beaconFileName;

        editor.putString("BeaconFileNameForService", this.beaconFileName);
        editor.commit();
    }

    public void setInitialConfigDone(boolean value) {
        this.initialConfigDone = value;
        editor.putBoolean("CompletionInitialConfig", this.initialConfigDone);
        editor.commit();
    }

    public void setAutoDeleteCache(boolean autoDeleteCache) {
        this.autoDeleteCache = autoDeleteCache;
        editor.putBoolean("IsEnabledAutoDeleteCache", this.autoDeleteCache);
        editor.commit();
    }

    /**
     * There is no range check, so any int, including 0 or a negative number, is stored as given.
     */
    public void setCacheHoldCount(int cacheHoldCount) {
        this.cacheHoldCount = cacheHoldCount;
        editor.putInt("CacheHoldCount", this.cacheHoldCount);
        editor.commit();
    }

    public void setConfirmedPermissions(boolean confirmed) {
        this.confirmedPermissions = confirmed;
        editor.putBoolean("ConfirmedPermissions", this.confirmedPermissions);
        editor.commit();
    }

    public void setLastPurchaseAccount(String account) {
        this.lastPurchaseAccount = account;
        editor.putString("LastPurchaseAccount", this.lastPurchaseAccount);
        editor.commit();
    }

    public void setPurchaseAccount(String account) {
        this.purchaseAccount = account;
        editor.putString("PurchaseAccount", this.purchaseAccount);
        editor.commit();
    }

    public void setShelfSortKey(String sortKey) {
        this.shelfSortKey = sortKey;
        editor.putString("ShelfSortKey", this.shelfSortKey);
        editor.commit();
    }

    public void setShelfSelectOrder(boolean ascending) {
        this.shelfSelectOrder = ascending;
        editor.putBoolean("ShelfSelectOrder", this.shelfSelectOrder);
        editor.commit();
    }

    public void setSubscriptionAccountEnabled(boolean value) {
        this.subscriptionAccountEnabled = value;
        editor.putBoolean("SubscriptionAccountEnabled", this.subscriptionAccountEnabled);
        editor.commit();
    }

    public void setSubscriptionAccountPasswordEnabled(boolean value) {
        this.subscriptionAccountPasswordEnabled = value;
        editor.putBoolean("SubscriptionAccountPasswordEnabled", this.subscriptionAccountPasswordEnabled);
        editor.commit();
    }

    public void setSubscriptionExpiration(String expiration) {
        this.subscriptionExpiration  = expiration;
        editor.putString("SubscriptionExpiration", this.subscriptionExpiration);
        editor.commit();
    }

    public void setSubscriptionPurchaseState(int state) {
        this.subscriptionPurchaseState  = state;
        editor.putInt("SubscriptionPurchaseState", this.subscriptionPurchaseState);
        editor.commit();
    }

    public void setSubscriptionPurchaseTime(long time) {
        this.subscriptionPurchaseTime = time;
        editor.putLong("SubscriptionPurchaseTime", this.subscriptionPurchaseTime);
        editor.commit();
    }

    public void setSubscriptionValidUntilTime(long time) {
        this.subscriptionValidUntilTime = time;
        editor.putLong("SubscriptionValidUntilTime", this.subscriptionValidUntilTime);
        editor.commit();
    }

    public String getBeaconBaseUrl() {
        return beaconBaseUrl;
    }

    public String getBeaconFileName() {
        return beaconFileName;
    }

    public int getCacheHoldCount() {
        return cacheHoldCount;
    }

    /**
     * On the first call with no stored id (null or empty), this creates a random UUID and persists
     * it. Later calls, and later launches, then return the same value.
     */
    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            editor.putString("DeviceId", deviceId);
            editor.commit();
        }

        return deviceId;
    }

    /**
     * Returns null when no account is stored. When the server info enables hashing, it returns
     * HashUtils.hash of the stored account using the server's fixed salt and stretch count.
     * Otherwise it returns the stored value unchanged.
     */
    public String getDecryptedPurchaseAccount() {
        String account = null;

        if (!TextUtils.isEmpty(purchaseAccount)) {
            ServerInfoStore serverInfo = AppApplication.getServerInfoStore();

            // The hashing settings are read from the server info store on each call, so the result
            // follows that store's current state.
            if (serverInfo.isHashEnabled()) {
                String fixedSalt = serverInfo.getFixedSalt();
                int stretchCount = serverInfo.getStretchCount();
                account = HashUtils.hash(purchaseAccount, fixedSalt, stretchCount);
            } else {
                account = purchaseAccount;
            }
        }

        return account;
    }

    public String getLastPurchaseAccount() {
        return lastPurchaseAccount;
    }

    public String getPurchaseAccount() {
        return purchaseAccount;
    }

    public String getShelfSortKey() {
        return shelfSortKey;
    }

    public String getSubscriptionExpiration() {
        return subscriptionExpiration;
    }

    /**
     * A stored time of 0 yields null. Any other value, even a negative one, becomes a Date.
     */
    public Date getSubscriptionPurchaseDate() {
        long time = getSubscriptionPurchaseTime();
        return (time == 0) ? null :
                new Date(time);
    }

    public int getSubscriptionPurchaseState() {
        return subscriptionPurchaseState;
    }

    /**
     * With no purchase time, this returns the default-date string resource. Otherwise it formats
     * the date with DateTimeUtils.formatRelative.
     */
    public String getSubscriptionPurchaseDateText() {
        Date purchaseDate = getSubscriptionPurchaseDate();
        return purchaseDate == null ?
                AppContext.getInstance().getContext().getString(R.string.subscription_info_date_default) :
                DateTimeUtils.formatRelative(AppContext.getInstance().getContext(), purchaseDate, true);
    }

    public long getSubscriptionPurchaseTime() {
        return subscriptionPurchaseTime;
    }

    /**
     * Unlike the purchase date, only a negative time yields null here. A time of 0 gives a Date at
     * the epoch, which the text getter below treats specially.
     */
    public Date getSubscriptionValidUntilDate() {
        long time = getSubscriptionValidUntilTime();
        return (time < 0) ? null : new Date(time);
    }

    /**
     * There are three outcomes. A negative stored time returns null, 0 returns the default-date
     * string, and any other value returns formatted text. For example, -1 gives null and 0 gives
     * the default string.
     */
    public String getSubscriptionValidUntilText() {
        Date validUntilDate = getSubscriptionValidUntilDate();
        if (validUntilDate == null) {
            return null;
        }
        if (validUntilDate.getTime() == 0) {
            return AppContext.getInstance().getContext().getString(R.string.subscription_info_date_default);
        }
        return DateTimeUtils.formatRelative(AppContext.getInstance().getContext(), validUntilDate, true);
    }

    public long getSubscriptionValidUntilTime() {
        return subscriptionValidUntilTime;
    }

    /**
     * Any language other than "ja", including "en" and unknown codes, reads the English policy. A
     * null lang throws NullPointerException, because a switch on a String calls hashCode.
     */
    public String getVersionUserPolicy(String lang) {
        String policy = null;

        switch (lang) {
            case "ja":
                policy = versionPolicyJp;
                break;
            case "en":
            default:
                policy = versionPolicyEn;
                break;
        }

        return policy;
    }

    public boolean isAutoDeleteCache() {
        return autoDeleteCache;
    }

    public boolean isShelfSelectOrder() {
        return shelfSelectOrder;
    }

    public boolean isInitialConfigDone() {
        return this.initialConfigDone;
    }

    public boolean isConfirmedPermissions() {
        return confirmedPermissions;
    }

    public boolean isBeaconEnabled() {
        return beaconEnabled;
    }

    /**
     * Only state 0 counts as unpurchased; the default state 3 does not.
     */
    public boolean isSubscriptionUnpurchased() {
        return getSubscriptionPurchaseState() == 0;
    }

    public boolean isSubscriptionAccountEnabled() {
        return subscriptionAccountEnabled;
    }

    public boolean isSubscriptionAccountPasswordEnabled() {
        return subscriptionAccountPasswordEnabled;
    }


    /**
     * Follows the same rule as getVersionUserPolicy: "ja" writes the Japanese key and anything
     * else writes the English key. The single commit after the switch saves whichever value was
     * put.
     */
    public void setVersionUserPolicy(String locale, String version) {
        switch (locale) {
            case "ja":
                versionPolicyJp = version;
                editor.putString("VersionUserPolicyJp", versionPolicyJp);
                break;
            case "en":
            default:
                versionPolicyEn = version;
                editor.putString("VersionUserPolicyEn", versionPolicyEn);
                break;
        }
        editor.commit();
    }
}
