/*
 * Holds process-wide app state in static fields, creates shared helpers in onCreate, and counts
 * started activities to tell foreground from background. onCreate must run before most static
 * accessors are useful: it creates the id queue, the server info store, the downloader, the
 * storage helper and the magazine manager, and it sets the launch mode to None. Other screens
 * write and read entitlement flags, per-item states, the current issue and the selected index
 * through the static setters and getters. ActivityTracker changes the launch mode when the app
 * returns to the foreground. A single Toast reference lets each new toast replace the one before
 * it.
 */
package jp.co.dalvozo.newsstand.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;

import common.UserSession;
import app.core.AppContext;
import app.download.DiskCache;
import app.download.HttpDownloader;
import app.download.MagazineManager;
import app.download.StorageHelper;
import app.issue.Issue;
import app.issue.SubscriptionResponse;
import app.notification.NotificationChannels;
import app.shelf2.ShelfRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AppApplication extends Application
{
    /**
     * Keeps the shared startedActivityCount and picks the launch mode on each activity start. Only
     * onActivityStarted and onActivityStopped do any work.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks
    {
        /**
         * Stays true until the first onActivityStarted call, so the very first start after the
         * process is created never switches the launch mode to All.
         */
        private boolean firstActivity = true;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            // The next start consumes ViewerAfter and resets it to None. Otherwise, a start with
            // zero started activities after the first one means the app is coming back from the
            // background. Example: on the first start the count is 0, nothing changes, and the
            // count becomes 1. After the last activity stops the count is 0 again, so the next
            // start sets All.
            if (AppApplication.launchMode == LaunchMode.ViewerAfter)
                AppApplication.setLaunchMode(LaunchMode.None);
            else if (!firstActivity && startedActivityCount == 0)
                AppApplication.setLaunchMode(LaunchMode.All);

            firstActivity = false;

            // The count is raised after the checks above, so those checks see the count from
            // before this activity started.
            startedActivityCount += 1;
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            // Pairs with the increment in onActivityStarted. isAppInBackground reads this count.
            startedActivityCount -= 1;
        }
    }

    public enum LaunchMode
    {
        None,
        All,
        ViewerStart,
        ViewerAfter,
    }

    private static ServerInfoStore serverInfoStore;
    private static HttpDownloader fileCache;
    private static StorageHelper storageHelper;
    private static MagazineManager dataStore;
    /**
     * Insertion-ordered map from item id to a flag, read by both isItemVisible and
     * hasAnyEntitlement. It is created at class load, so unlike queuedIds it can be used before
     * onCreate.
     */
    private static final LinkedHashMap<String, Boolean> itemStates = new LinkedHashMap<>();
    /**
     * Created in onCreate. addId, removeId and containsId depend on onCreate having run.
     */
    private static ArrayList<String> queuedIds;
    private static LaunchMode launchMode;
    private static int selectedIndex;

    // アクティブなアクティビティ数
    private static int startedActivityCount;
    /**
     * The last toast shown, kept so that the next toast can cancel it first.
     */
    private static Toast toast;
    private static boolean firstLaunch = true;
    private static Issue currentIssue;
    private static boolean updateRequired;

    private static UserSession accountSession;
    private static SubscriptionResponse settings;
    private static boolean subscribed = false;
    private static boolean paid;
    private static boolean trialActive = false;
    private static boolean syncPending = false;

    public static boolean isUpdateRequired()
    {
        return updateRequired;
    }

    public static void removeId(String bookId)
    {
        // Removes at most one occurrence, which is enough because addId never stores an id twice.
        if (containsId(bookId))
            queuedIds.remove(bookId);
    }

    public static void disableFirstLaunch()
    {
        firstLaunch = false;
    }

    public static void setAccountSession(UserSession session)
    {
        accountSession = session;
    }

    public static void setSyncPending(boolean pending)
    {
        syncPending = pending;
    }

    public static void setTrialActive(boolean active)
    {
        trialActive = active;
    }

    public static void setSubscribed(boolean val)
    {
        subscribed = val;
    }

    public static void setPaid(boolean val)
    {
        paid = val;
    }

    public static void setUpdateRequired(boolean updateRequired)
    {
        AppApplication.updateRequired = updateRequired;
    }

    public static void setSettings(SubscriptionResponse bookSettings)
    {
        settings = bookSettings;
    }

    public static void setLaunchMode(LaunchMode launchMode)
    {
        AppApplication.launchMode = launchMode;
    }

    public static void setCurrentIssue(Issue issue)
    {
        currentIssue = issue;
    }

    /**
     * Sets both fields in one call, so callers change the issue and its update flag together.
     */
    public static void setCurrentIssueAndUpdateRequired(Issue issue, final boolean updateRequired)
    {
        currentIssue = issue;
        AppApplication.updateRequired = updateRequired;
    }

    public static void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    public static void showToastFromResource(int resId, int duration)
    {
        String msg = AppContext.getInstance().getContext().getString(resId);
        showToastWithGravity(msg, duration, -1);
    }

    public static void showToast(String msg, int duration)
    {
        showToastWithGravity(msg, duration, -1);
    }

    public static void showToastWithGravity(String msg, int duration, int gravity)
    {
        // Cancels the previous toast, so a quick series of messages shows only the newest one
        // instead of queueing them.
        cancelToast();

        toast = Toast.makeText(AppContext.getInstance().getContext(), msg, duration);
        // Only positive gravity values are applied. showToast and showToastFromResource pass -1,
        // which keeps the system default position.
        if (gravity > 0)
            toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static ServerInfoStore getServerInfoStore()
    {
        return serverInfoStore;
    }

    public static HttpDownloader getFileCache()
    {
        return fileCache;
    }

    public static MagazineManager getDataStore()
    {
        return dataStore;
    }

    public static void addId(String bookId)
    {
        // Skips ids that are already present, so each id appears at most once.
        if (!containsId(bookId))
            queuedIds.add(bookId);
    }

    public static void putItemState(String id, boolean state)
    {
        itemStates.put(id, state);
    }

    public static void cancelToast()
    {
        if (toast != null) {
            toast.cancel();
        }
    }

    public static boolean containsId(String bookId)
    {
        return queuedIds.contains(bookId);
    }

    public static StorageHelper getStorageHelper()
    {
        return storageHelper;
    }

    public static UserSession getAccountSession()
    {
        return accountSession;
    }

    public static LinkedHashMap<String, Boolean> getItemStates()
    {
        // Returns the live map, not a copy, so changes made by callers affect isItemVisible and
        // hasAnyEntitlement.
        return itemStates;
    }

    public static SubscriptionResponse getSettings()
    {
        return settings;
    }

    public static LaunchMode getLaunchMode()
    {
        return launchMode;
    }

    public static Issue getCurrentIssue()
    {
        return currentIssue;
    }

    public static int getSelectedIndex()
    {
        return selectedIndex;
    }

    public static boolean isAppInBackground()
    {
        // Zero started activities counts as background. ActivityTracker keeps this count.
        return startedActivityCount < 1;
    }

    public static boolean isSyncPending()
    {
        return syncPending;
    }

    public static boolean isTrialActive()
    {
        return trialActive;
    }

    public static boolean isItemVisible(String id)
    {
        Boolean state = itemStates.get(id);
        // Ids never put into itemStates default to visible.
        return state != null ? state : true;
    }

    public static boolean isSubscribed()
    {
        return subscribed;
    }

    public static boolean isPaid()
    {
        return paid;
    }

    public static boolean hasAnyEntitlement()
    {
        // Returns true if any stored item flag is true. Otherwise it falls back to the paid,
        // subscription, trial and pending-sync flags. With an empty map and all flags false, the
        // result is false.
        for (Boolean state : getItemStates().values()) {
            if (state) {
                return true;
            }
        }
        return paid || subscribed || trialActive || syncPending;
    }

    public static boolean isFirstLaunch()
    {
        return firstLaunch;
    }

    /**
     * True in a debuggable build of the app (android:debuggable).
     */
    public static boolean isDebugMode()
    {
        // Masks the application flags with FLAG_DEBUGGABLE, and any nonzero result means the build
        // is debuggable. Needs AppContext to have been initialized in onCreate.
        return (AppContext.getInstance().getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // データキャッシュを削除
        DiskCache cache = new DiskCache(getApplicationContext());
        // The cache is cleared only when it exists. The clearing runs on its own thread, so
        // startup does not wait for it.
        if (cache.exists()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    cache.clear();
                }
            });
            thread.start();
        }

        // 通知のチャンネルを作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(NotificationChannels.createHighPriorityChannel(getApplicationContext()));
                manager.createNotificationChannel(NotificationChannels.createLowPriorityChannel(getApplicationContext()));
            }
        }

        ShelfRepository.openDatabase(getApplicationContext());

        FirebaseApp.initializeApp(this);

        // The tracker is registered during Application.onCreate, before any activity starts. Its
        // first onActivityStarted therefore sees firstActivity true and a count of zero.
        registerActivityLifecycleCallbacks(new ActivityTracker());
        // showToast, isDebugMode and ServerInfoStore.getServerAuthority all read the context
        // through AppContext, which is set here.
        AppContext.init(getApplicationContext());

        serverInfoStore = new ServerInfoStore();
        fileCache = new HttpDownloader();
        storageHelper = new StorageHelper(getApplicationContext());
        dataStore = new MagazineManager();
        queuedIds = new ArrayList<>();
        // Starts the process-wide state at no launch mode, the first index, no current issue and
        // no update required.
        launchMode = LaunchMode.None;
        selectedIndex = 0;
        currentIssue = null;
        updateRequired = false;
    }
}
