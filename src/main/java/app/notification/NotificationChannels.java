/*
 * Factories for the two notification channels the app uses on Android 8.0 and later, which differ
 * only in id, displayed name and importance. Each channel has private lockscreen visibility,
 * lights and vibration. A channel takes effect only after it is passed to
 * NotificationManager.createNotificationChannel.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.SeibundoShinkosha.android.tenmonguide.R;

public class NotificationChannels {

    @TargetApi(26)
    public static NotificationChannel createHighPriorityChannel(Context context) {
        CharSequence name = context.getString(R.string.notification_channel_priority_high);
        // The channel id must match the id given to notification builders.
        // NotificationHelper.showNotification posts to "priority_low".
        NotificationChannel channel = new NotificationChannel("priority_high",
                name, NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableLights(true);
        channel.enableVibration(true);
        return channel;
    }

    @TargetApi(26)
    public static NotificationChannel createLowPriorityChannel(Context context) {
        CharSequence name = context.getString(R.string.notification_channel_priority_low);
        NotificationChannel channel = new NotificationChannel("priority_low",
                name, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableLights(true);
        channel.enableVibration(true);
        return channel;
    }
}
