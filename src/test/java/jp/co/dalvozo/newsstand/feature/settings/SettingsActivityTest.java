/*
 * Covers the settings screen as the drawer starts it for a result. It checks that switches and the
 * kept-cache count are saved and shown again on the next visit, and that the message switch
 * registers and unregisters the push token with the server. It also covers a denied location
 * permission turning its switch back off, deleting cached issue files only after confirmation, and
 * choosing another purchase account. The screen reports RESULT_OK on finish when the account
 * changed and RESULT_CANCELED when nothing did. Each test gets a fresh DrawerRig, which also
 * supplies the server whose push registrations are read.
 */
package jp.co.dalvozo.newsstand.feature.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.AppSettings;
import app.core.FilePaths;
import app.notification.NotificationHelper;
import app.notification.NotificationPrefs;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.DrawerRig;

/**
 * The settings screen as the drawer starts it (SettingsActivity.startForResult with 10301),
 * against the stand-in server: the settings are kept, push on/off registers the device with the
 * server, the downloaded issues are deleted, and a changed purchase account asks the caller to
 * restore the purchases.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class SettingsActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private DrawerRig rig;

    @Before public void setUp() throws Exception {
        rig = DrawerRig.start(tmp);
    }

    @After public void tearDown() {
        rig.stop();
    }

    private static SettingsActivity settingsScreen() throws Exception {
        // The screen is started for a result with request code 10301, as the drawer starts it.
        Intent intent = DrawerRig.sentBy(from -> SettingsActivity.startForResult(from, 10301));
        return DrawerRig.launch(intent);
    }

    /**
     * The return type is inferred from the variable it is assigned to; the cast is unchecked, so a
     * wrong view type fails only where the value is used.
     */
    private static <T extends View> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @Test public void eachSettingIsKept() throws Exception {
        SettingsActivity activity = settingsScreen();
        SwitchCompat viewerLog = view(activity, R.id.switch_viewer_log);
        SwitchCompat autoDelete = view(activity, R.id.switch_cache_auto_delete);
        assertFalse(viewerLog.isChecked());
        assertFalse(autoDelete.isChecked());
        // The cache-count section stays hidden until auto-delete is turned on.
        assertEquals(View.GONE, view(activity, R.id.expandable_layout_cache).getVisibility());

        viewerLog.performClick();
        autoDelete.performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.expandable_layout_cache).getVisibility());
        // The kept count moves in steps of one from 2 to 15; it is saved when the thumb is let go.
        SeekBar count = view(activity, R.id.cache_count_seekbar);
        // The kept count is the progress plus 2: progress runs 0 to 13, so counts run 2 to 15, and
        // progress 8 gives a count of 10.
        assertEquals(13, count.getMax());
        count.setProgress(8);
        // Calls the stop-tracking callback by hand, because setProgress alone does not save the
        // value.
        shadowOf(count).getOnSeekBarChangeListener().onStopTrackingTouch(count);
        assertEquals("10", ((TextView) view(activity, R.id.cache_count_value)).getText().toString());

        assertTrue(NotificationPrefs.getInstance().isSendLog());
        assertTrue(AppSettings.getInstance().isAutoDeleteCache());
        assertEquals(10, AppSettings.getInstance().getCacheHoldCount());

        // The next visit shows what was kept.
        activity.finish();
        SettingsActivity again = settingsScreen();
        assertTrue(((SwitchCompat) view(again, R.id.switch_viewer_log)).isChecked());
        assertTrue(((SwitchCompat) view(again, R.id.switch_cache_auto_delete)).isChecked());
        // The saved count of 10 comes back as progress 8, which is 10 minus 2.
        assertEquals(8, ((SeekBar) view(again, R.id.cache_count_seekbar)).getProgress());
        assertEquals("10", ((TextView) view(again, R.id.cache_count_value)).getText().toString());
    }

    @Test public void pushOnAndOffRegistersTheDeviceWithTheServer() throws Exception {
        // The start fetches the device's push token and registers it (MainActivity.initializeApp).
        assertTrue(NotificationHelper.needsTokenRefresh());
        NotificationHelper.refreshToken();
        final String token = NotificationHelper.getRegistrationId();
        assertTrue(DrawerRig.runUntil(() -> NotificationPrefs.getInstance().isNotificationEnabled(), 10000));
        // The server records the registered token against "sample".
        assertEquals("sample", rig.server.getState().pushRegistrations().get(token));

        SettingsActivity activity = settingsScreen();
        final SwitchCompat messages = view(activity, R.id.switch_message_notification);
        assertFalse(messages.isChecked());
        // On: the device is registered already, so only the setting changes.
        messages.performClick();
        assertTrue(NotificationPrefs.getInstance().isMessageNotification());
        // Off, with no other kind on: the device is unregistered.
        messages.performClick();
        // Unregistering happens through the server, so this polls for up to 10 000 ms until the
        // token has gone and both flags are off.
        assertTrue(DrawerRig.runUntil(() -> !rig.server.getState().pushRegistrations().containsKey(token)
                && !NotificationPrefs.getInstance().isNotificationEnabled() && !NotificationPrefs.getInstance().isMessageNotification(), 10000));
        // On again: registered again.
        messages.performClick();
        assertTrue(DrawerRig.runUntil(() -> rig.server.getState().pushRegistrations().containsKey(token)
                && NotificationPrefs.getInstance().isMessageNotification(), 10000));
        assertTrue(messages.isChecked());

        // New issues too: the device is registered, so the auto-download choice shows and is kept.
        assertEquals(View.GONE, view(activity, R.id.expandable_layout_auto_download).getVisibility());
        ((SwitchCompat) view(activity, R.id.switch_new_release_notification)).performClick();
        // Turning on new-issue notification shows the auto-download section, which was hidden
        // until now.
        assertTrue(NotificationPrefs.getInstance().isNewReleaseNotification());
        assertEquals(View.VISIBLE, view(activity, R.id.expandable_layout_auto_download).getVisibility());
        ((SwitchCompat) view(activity, R.id.switch_auto_download)).performClick();
        assertTrue(NotificationPrefs.getInstance().isAutoDownload());
    }

    @Test public void locationLogGoesBackOffWithoutThePermission() throws Exception {
        SettingsActivity activity = settingsScreen();
        SwitchCompat location = view(activity, R.id.switch_location_log);
        location.performClick();
        assertTrue(NotificationPrefs.getInstance().isSendLocation());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request uses code 4, and the same code is sent back in the denial below.
        assertEquals(4, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Fills one denied result for each requested permission, so the arrays match in length.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(4, request.requestedPermissions, denied);

        assertFalse(location.isChecked());
        assertFalse(NotificationPrefs.getInstance().isSendLocation());
    }

    @Test public void deletingTheDownloadedIssuesAsksFirst() throws Exception {
        assertEquals(0, AppApplication.getDataStore().initialize());
        // A file under the issue's cache folder lets the deletion be seen directly on disk.
        File page = new File(FilePaths.getCacheDirPath(), "issue001/pages/p1.png");
        assertTrue(page.getParentFile().mkdirs());
        assertTrue(page.createNewFile());

        SettingsActivity activity = settingsScreen();
        view(activity, R.id.button_dispose_cache).performClick();
        DrawerRig.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file is still there while the confirmation dialog is open; nothing is deleted until
        // the positive button is pressed.
        assertTrue(page.exists());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DrawerRig.idle();
        assertFalse(page.exists());
        assertEquals(rig.context.getString(R.string.message_delete_cache_success), ShadowToast.getTextOfLatestToast());
    }

    @Test public void aChangedPurchaseAccountAsksForTheRestore() throws Exception {
        // Adds a second account, so the chooser has something to switch to.
        shadowOf(AccountManager.get(rig.context)).addAccount(new Account("other@example.com", "com.google"));
        AppSettings.getInstance().setPurchaseAccount("reader@example.com");

        // Left without a change: nothing to restore.
        SettingsActivity unchanged = settingsScreen();
        unchanged.finish();
        // Finishing without a change returns RESULT_CANCELED, so the caller does not restore
        // purchases.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        SettingsActivity activity = settingsScreen();
        view(activity, R.id.button_change_account).performClick();
        DrawerRig.idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(1);
        DrawerRig.idle();
        assertEquals("other@example.com", AppSettings.getInstance().getPurchaseAccount());
        assertEquals("other@example.com", ((TextView) view(activity, R.id.config_purchase_account)).getText().toString());

        activity.finish();
        // The changed account makes the screen finish with RESULT_OK, which asks the caller to
        // restore the purchases.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
