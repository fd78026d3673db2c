/*
 * Static entry points for push notifications. They store user choices in NotificationPrefs, keep
 * the push registration id in its own shared-preferences file, and start RegistrationTask to
 * register or unregister that id with the server. Results come back through a
 * RegistrationCallback, where 0 means success and any other code means failure. refreshToken
 * fetches the token, saves it and then registers, so the request always reads the newly saved id.
 * showNotification builds and posts a single local notification that opens MainActivity.
 */
package app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.google.firebase.iid.FirebaseInstanceId;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.MainActivity;

import app.core.AppContext;

import callback.RegistrationCallback;

public class NotificationHelper {

    /**
     * The three preferences are written before any network call. If message or new-release
     * notifications are requested, the device is registered; on any failure a toast is shown and
     * both notification flags are reset to false. When both are false, no request is sent and the
     * overall enabled flag is left as it was.
     */
    public static void saveNotificationSettings(boolean enableMessage, boolean enableNewRelease, boolean enableAutoDownload) {
        NotificationPrefs preferences = NotificationPrefs.getInstance();
        preferences.setAutoDownload(enableAutoDownload);
        preferences.setMessageNotification(enableMessage);
        preferences.setNewReleaseNotification(enableNewRelease);

        if (enableMessage || enableNewRelease) {
            registerDevice(new RegistrationCallback() {
                @Override
                public void onResult(int errCode) {
                    NotificationPrefs preferences = NotificationPrefs.getInstance();
                    // Code 0 is success. Any other code, such as 99 from a missing registration id
                    // or a failed request, is treated as failure.
                    switch (errCode) {
                        case 0:
                            preferences.setNotificationEnabled(true);
                            break;
                        default:
                            AppApplication.showToastFromResource(R.string.gcm_error_server_not_available2, Toast.LENGTH_LONG);
                            preferences.setNotificationEnabled(false);
                            preferences.setMessageNotification(false);
                            preferences.setNewReleaseNotification(false);
                            break;
                    }
                }
            });
        }
    }

    public static void saveDeviceSettings(boolean enableLog, boolean enableLocation) {
        NotificationPrefs preferences = NotificationPrefs.getInstance();
        preferences.setSendLog(enableLog);
        preferences.setSendLocation(enableLocation);
    }

    // default flags for the notification: 7 above API 16, 5 otherwise
    public static int getNotificationPriority() {
        if (Build.VERSION.SDK_INT > 16) {
            return 7;
        }
        return 5;
    }

    /**
     * Reads from a "MrswNotification" file, separate from the one NotificationPrefs uses. Returns
     * null when no id has been saved.
     */
    public static String getRegistrationId() {
        SharedPreferences pref = AppContext.getInstance().getContext().getSharedPreferences("MrswNotification", Context.MODE_PRIVATE);
        return pref.getString("registration_id", null);
    }

    public static boolean isNotificationEnabled() {
        return NotificationPrefs.getInstance().isNotificationEnabled();
    }

    /**
     * Registers without a callback, so a missing id or a failed request goes unreported.
     */
    public static void register() {
        registerDevice(null);
    }

    public static void registerDevice(RegistrationCallback callback) {
        sendRegistrationRequest("register", getRegistrationId(), callback);
    }

    /**
     * Package-private; RegistrationTask calls it from its background thread after a successful
     * server call.
     */
    static void applyEnabled(boolean enabled) {
        NotificationPrefs preferences = NotificationPrefs.getInstance();
        preferences.setNotificationEnabled(enabled);
    }

    /**
     * With an empty or null id, no task starts and the callback, if any, is invoked at once with
     * 99 on the caller's thread. With an id, the task runs asynchronously and reports back on the
     * main thread.
     */
    private static void sendRegistrationRequest(final String action, final String registrationId, RegistrationCallback callback) {
        if (!TextUtils.isEmpty(registrationId)) {
            RegistrationTask task = new RegistrationTask();
            task.setListener(callback);
            task.execute(action, registrationId);
        } else if (callback != null) {
            callback.onResult(99);
        }
    }

    /**
     * True while no push token is stored.
     */
    public static boolean needsTokenRefresh() {
        return TextUtils.isEmpty(getRegistrationId());
    }

    /**
     * Fetches the device's push token, stores it and registers it with the server. Firebase gives
     * no token before the device has one; then nothing is stored.
     */
    public static void refreshToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            saveRegistrationId(token);
            register();
        }
    }

    public static void saveRegistrationId(String registrationId) {
        SharedPreferences pref = AppContext.getInstance().getContext().getSharedPreferences("MrswNotification", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("registration_id", registrationId);
        // apply writes to disk in the background but updates the in-memory preferences at once.
        // That is why register(), called right after saving in refreshToken, already reads the new
        // id.
        edit.apply();
    }

    public static void unregisterDevice(RegistrationCallback callback) {
        sendRegistrationRequest("unregister", getRegistrationId(), callback);
    }

    /**
     * Posts to the "priority_low" channel, which must already exist on Android 8.0 and later. The
     * app name is the title, the title argument becomes the collapsed text, and the message fills
     * the expanded big-text view.
     */
    public static void showNotification(Context context, String title, String message, int notifyId)
    {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "priority_low");
        mBuilder.setAutoCancel(true).setColor(ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.primary)).setDefaults(NotificationHelper.getNotificationPriority())
                .setPriority(-1).setContentTitle(AppContext.getInstance().getContext().getString(R.string.app_name))
                .setContentText(title).setSmallIcon(R.mipmap.ic_stat_notification);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(mBuilder);
        bigStyle.setBigContentTitle(AppContext.getInstance().getContext().getString(R.string.app_name));
        bigStyle.bigText(message);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("jp.co.dalvozo.notification.action.NOTICE");
        intent.putExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", notifyId);
        intent.putExtra("jp.co.dalvozo.notification.extras.MESSAGE", message);
        // notifyId serves both as the notification id and as the PendingIntent request code. Each
        // id therefore gets its own intent, and reusing an id replaces that notification and
        // updates its extras.
        PendingIntent alarmIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(alarmIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notifyId, mBuilder.build());
    }
}
