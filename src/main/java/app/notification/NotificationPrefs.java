/*
 * Process-wide singleton that holds notification and device-reporting settings. All values are
 * read from shared preferences once, when the instance is built, and kept in fields. Getters
 * return those cached fields without rereading the file, while every setter updates its field and
 * commits the matching key at once through a single shared editor.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppContext;

public class NotificationPrefs {
    private SharedPreferences preferences = null;
    /**
     * One editor is reused by every setter. Each commit writes all values put so far, not only the
     * one just changed.
     */
    private SharedPreferences.Editor editor = null;
    /**
     * Created on the first getInstance call and reused after that. AppContext must already hold a
     * context by then.
     */
    private static NotificationPrefs instance = null;

    private boolean notificationEnabled = false;
    private boolean newReleaseNotification = false;
    private boolean autoDownload = false;
    private boolean messageNotification = false;
    private boolean sendLog = false;
    private boolean sendLocation = false;
    private String messageId = null;
    private String updateMessageId = null;
    private String deviceInfoActionDate = null;

    public NotificationPrefs() {
        this.preferences = AppContext.getInstance().getContext().getSharedPreferences("mrsw_apis.pref", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        this.editor = this.preferences.edit();

        this.notificationEnabled = this.preferences.getBoolean("Config_Notification", false);
        // When the new-release or message key is missing, the value falls back to the stored
        // overall enabled flag, which itself defaults to false.
        this.newReleaseNotification = this.preferences.getBoolean("Config_Notification_NewRelease", this.notificationEnabled);
        this.autoDownload = this.preferences.getBoolean("Config_Notification_AutoDownload", false);
        this.messageNotification = this.preferences.getBoolean("Config_Notification_Message", this.notificationEnabled);
        this.sendLog = this.preferences.getBoolean("Config_Send_Log", false);
        this.sendLocation = this.preferences.getBoolean("Config_Send_Location", false);
        // Missing message ids read as the literal "empty", and a missing action date reads as "",
        // so these getters never return null after loading.
        this.messageId = this.preferences.getString("Notification_MessageId_Message", "empty");
        this.updateMessageId = this.preferences.getString("Notification_MessageId_Update", "empty");
        this.deviceInfoActionDate = this.preferences.getString("Send_DeviceInfoActionDate", "");
    }

    /**
     * synchronized so that two threads calling this at the same time cannot each build and keep a
     * separate instance.
     */
    public static synchronized NotificationPrefs getInstance() {
        if (instance == null) {
            instance = new NotificationPrefs();
        }

        return instance;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUpdateMessageId() {
        return updateMessageId;
    }

    public String getDeviceInfoActionDate() {
        return deviceInfoActionDate;
    }

    /**
     * Writes the new-release and message keys only if they are missing, using the current enabled
     * flag. That is the same value the constructor fell back to, so this persists the fallback
     * without changing what the getters return.
     */
    public void ensureDefaults() {
        if (!this.preferences.contains("Config_Notification_NewRelease")) {
            setNewReleaseNotification(isNotificationEnabled());
        }

        if (!this.preferences.contains("Config_Notification_Message")) {
            setMessageNotification(isNotificationEnabled());
        }
    }

    public boolean isNotificationEnabled() {
        return this.notificationEnabled;
    }

    public boolean isAutoDownload() {
        return this.autoDownload;
    }

    public boolean isMessageNotification() {
        return this.messageNotification;
    }

    public boolean isNewReleaseNotification() {
        return this.newReleaseNotification;
    }

    public boolean isSendLocation() {
        return this.sendLocation;
    }

    public boolean isSendLog() {
        return this.sendLog;
    }

    public void setNotificationEnabled(boolean enabled) {
        this.notificationEnabled = enabled;
        this.editor.putBoolean("Config_Notification", enabled);
        // commit writes synchronously and blocks the calling thread until the file is written.
        // This happens on every setter call, including from RegistrationTask's background thread.
        this.editor.commit();
    }

    public void setAutoDownload(boolean enabled) {
        this.autoDownload = enabled;
        this.editor.putBoolean("Config_Notification_AutoDownload", enabled);
        this.editor.commit();
    }

    public void setMessageNotification(boolean enabled) {
        this.messageNotification = enabled;
        this.editor.putBoolean("Config_Notification_Message", enabled);
        this.editor.commit();
    }

    public void setNewReleaseNotification(boolean enabled) {
        this.newReleaseNotification = enabled;
        this.editor.putBoolean("Config_Notification_NewRelease", enabled);
        this.editor.commit();
    }

    public void setSendLocation(boolean enabled) {
        this.sendLocation = enabled;
        this.editor.putBoolean("Config_Send_Location", enabled);
        this.editor.commit();
    }

    public void setSendLog(boolean enabled) {
        this.sendLog = enabled;
        this.editor.putBoolean("Config_Send_Log", enabled);
        this.editor.commit();
    }

    public void setMessageId(String id) {
        this.messageId = id;
        this.editor.putString("Notification_MessageId_Message", id);
        this.editor.commit();
    }

    public void setUpdateMessageId(String id) {
        this.updateMessageId = id;
        this.editor.putString("Notification_MessageId_Update", id);
        this.editor.commit();
    }

    public void setDeviceInfoActionDate(String date) {
        this.deviceInfoActionDate = date;
        this.editor.putString("Send_DeviceInfoActionDate", date);
        this.editor.commit();
    }
}
