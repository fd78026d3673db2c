/*
 * Settings screen for the account, notifications, logging and cache. onCreateView hides sections
 * according to resource flags, policy and saved preferences. onViewCreated fills the views from
 * AppSettings and NotificationPrefs and registers this fragment as the click and checked-change
 * listener. The message (type 1) and new-release (type 2) switches go through applySetting, which
 * registers or unregisters the device and rolls the switch and preference back on failure. The
 * other switches write their preference directly. Cache deletion waits for a confirm dialog's
 * result, and an account change returns through onActivityResult with request code 7000.
 */
package app.settings2;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.main.ActivityNavigator;
import app.main.BaseFragment;
import app.main.ConfigUtils;

import app.core.AppContext;
import app.core.AppSettings;

import app.config.PolicyManager;

import app.notification.NotificationHelper;
import app.notification.NotificationPrefs;

import app.shelf2.ShelfRepository;

import callback.RegistrationCallback;

import com.SeibundoShinkosha.android.tenmonguide.R;

import dialog.AccountSelectDialog;
import dialog.BaseDialogFragment;

import jp.co.dalvozo.newsstand.app.AppApplication;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Assigned only in onViewCreated, and only when the enabled_logging resource is true;
     * setLocationLogChecked dereferences it.
     */
    private SwitchCompat locationLogSwitch;
    /**
     * Assigned in onViewCreated after the seek bar listener is attached, which is why that
     * listener checks it for null.
     */
    private TextView cacheCountView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The notification checks form an else-if chain, so only the first one that matches applies:
     * notifications off hides the whole block, a non-primary policy hides only the new-release
     * row, and a disabled new-release preference hides only the auto-download part. The cache
     * section is hidden while auto-delete is off.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context;
        AccountManager accountManager;

        View view = inflater.inflate(R.layout.fragment_activity_settings, container, false);

        //Button
        final View changeAccountButton = view.findViewById(R.id.button_change_account);
        changeAccountButton.setOnClickListener(this);
        context = getContext();
        assert context != null;
        accountManager = AccountManager.get(context);
        // Below API 26 the button is hidden when exactly one "com.google" account exists; with
        // zero or several accounts, or on API 26 and above, it stays visible.
        if (Build.VERSION.SDK_INT < 26 && accountManager.getAccountsByType("com.google").length == 1)
            changeAccountButton.setVisibility(View.GONE);

        // Notification setting visibility
        if (!AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_notification))
            view.findViewById(R.id.layout_notification).setVisibility(View.GONE);
        else if (!PolicyManager.getInstance().isPrimary())
            view.findViewById(R.id.layout_new_release).setVisibility(View.GONE);
        else if (!NotificationPrefs.getInstance().isNewReleaseNotification())
            view.findViewById(R.id.expandable_layout_auto_download).setVisibility(View.GONE);

        // hide log setting
        if (!AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging))
            view.findViewById(R.id.layout_log).setVisibility(View.GONE);

        // hide cache
        if (!AppSettings.getInstance().isAutoDeleteCache())
            view.findViewById(R.id.expandable_layout_cache).setVisibility(View.GONE);

        return view;
    }

    /**
     * Runs after onCreateView, so the sections hidden there still get their state loaded here,
     * except the notification and logging ones, which are skipped when their resource flags are
     * false.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Account
        ((TextView) view.findViewById(R.id.config_purchase_account)).setText(AppSettings.getInstance().getPurchaseAccount());

        // Message Notification
        if (AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_notification)) {
            // On API 26 and above the permission row is shown, and its button opens the system's
            // per-app notification settings in onClick.
            if (Build.VERSION.SDK_INT >= 26) {
                view.findViewById(R.id.layout_notification_permission).setVisibility(View.VISIBLE);
                view.findViewById(R.id.button_notification_setting).setOnClickListener(this);
            }

            final SwitchCompat messageSwitch = (SwitchCompat) view.findViewById(R.id.switch_message_notification);
            messageSwitch.setChecked(NotificationPrefs.getInstance().isMessageNotification());
            // The message and new-release switches use a click listener rather than a
            // checked-change listener, so the setChecked calls here and in applySetting never
            // re-enter applySetting; only user taps reach onClick, and by then isChecked already
            // holds the new state.
            messageSwitch.setOnClickListener(this);

            final SwitchCompat newReleaseSwitch = (SwitchCompat) view.findViewById(R.id.switch_new_release_notification);
            newReleaseSwitch.setChecked(NotificationPrefs.getInstance().isNewReleaseNotification());
            newReleaseSwitch.setOnClickListener(this);

            final SwitchCompat autoDownloadSwitch = (SwitchCompat) view.findViewById(R.id.switch_auto_download);
            autoDownloadSwitch.setChecked(NotificationPrefs.getInstance().isAutoDownload());
            // Attached after setChecked, so loading the stored value does not write it back.
            autoDownloadSwitch.setOnCheckedChangeListener(this);
        }

        if (AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging)) {
            // Log
            SwitchCompat logSwitch = (SwitchCompat) view.findViewById(R.id.switch_viewer_log);
            PolicyManager.getInstance().getStatus();
            logSwitch.setChecked(NotificationPrefs.getInstance().isSendLog());
            // Attached after setChecked, so loading does not trigger onCheckedChanged; for the
            // location switch this also avoids a permission request on open.
            logSwitch.setOnCheckedChangeListener(this);

            // Location
            locationLogSwitch = (SwitchCompat) view.findViewById(R.id.switch_location_log);
            locationLogSwitch.setChecked(NotificationPrefs.getInstance().isSendLocation());
            locationLogSwitch.setOnCheckedChangeListener(this);
        }

        // Cache auto delete
        final SwitchCompat cacheAutoDeleteSwitch = (SwitchCompat) view.findViewById(R.id.switch_cache_auto_delete);
        // Here the listener is attached before setChecked. When the stored value differs from the
        // switch's initial state, onCheckedChanged runs now, writes the same value back and shows
        // or hides the cache section.
        cacheAutoDeleteSwitch.setOnCheckedChangeListener(this);
        cacheAutoDeleteSwitch.setChecked(AppSettings.getInstance().isAutoDeleteCache());

        // Cache count seek bar
        final int cacheCount = AppSettings.getInstance().getCacheHoldCount();

        SeekBar seekBar = view.findViewById(R.id.cache_count_seekbar);
        // The seek bar starts at 0, so counts are shifted by 2: max is 13 for a count of 15, and a
        // stored count of 5 becomes progress 3. Counts therefore range from 2 to 15.
        seekBar.setMax(toSeekBarProgress(15));
        seekBar.setProgress(toSeekBarProgress(cacheCount));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the label live while dragging; the value is saved only when tracking
                // stops.
                if (cacheCountView != null)
                    cacheCountView.setText(String.valueOf(toCacheCount(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Despite its name, this holds the converted count, e.g. progress 3 becomes 5. It
                // is persisted once per drag, not on every step.
                int progress = toCacheCount(seekBar.getProgress());
                AppSettings.getInstance().setCacheHoldCount(progress);
            }
        });

        cacheCountView = (TextView) view.findViewById(R.id.cache_count_value);
        // The label shows the stored count itself, not the seek bar progress.
        cacheCountView.setText(String.valueOf(cacheCount));

        // Cache delete button
        final AppCompatButton cacheDisposeButton = (AppCompatButton) view.findViewById(R.id.button_dispose_cache);
        cacheDisposeButton.setOnClickListener(this);

        // new issue mark as read button
        final AppCompatButton markAsReadButton = (AppCompatButton) view.findViewById(R.id.button_all_mark_as_read);
        markAsReadButton.setOnClickListener(this);
    }

    /**
     * Inverse of toSeekBarProgress: progress 0 maps to count 2.
     */
    private int toCacheCount(int progress) {
        return progress + 2;
    }

    private int toSeekBarProgress(int count) {
        return count - 2;
    }

    /**
     * The location switch has a checked-change listener, so a change made here also runs
     * onCheckedChanged, which saves the preference and, for true, requests permission code 4
     * again.
     */
    public void setLocationLogChecked(boolean checked) {
        locationLogSwitch.setChecked(checked);
    }

    /**
     * Only the positive button clears the cache and shows the success toast; any other result
     * leaves the cache untouched.
     */
    @Override
    public void onDialogResult(BaseDialogFragment fragment, Bundle arguments, int result) {
        if (result == DialogInterface.BUTTON_POSITIVE) {
            AppApplication.getDataStore().clearCache(getActivity(), false);
            AppApplication.showToastFromResource(R.string.message_delete_cache_success, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Used when there is no auto-download section to show or hide.
     */
    private static void applySettingWithoutView(final int type, final CompoundButton button, final boolean isChecked) {
        applySetting(type, button, null, isChecked);
    }

    /**
     * Type 1 is the message notification and type 2 is the new-release notification; popupView is
     * only shown or hidden for type 2. When turning on and prefs.isNotificationEnabled() is true,
     * the setting is committed at once. Otherwise the device is registered first, and the switch
     * and preference follow the callback: result 0 commits true, while any other result reverts
     * both to false and shows a server error toast.
     */
    private static void applySetting(final int type, final CompoundButton button, final View popupView, final boolean isChecked) {
        final NotificationPrefs prefs = NotificationPrefs.getInstance();
        if (isChecked) {
            if (prefs.isNotificationEnabled()) {
                button.setChecked(true);
                switch (type) {
                    case 1:
                        prefs.setMessageNotification(true);
                        break;
                    case 2:
                        prefs.setNewReleaseNotification(true);
                        if (popupView != null)
                            ConfigUtils.show(popupView);
                        break;
                }
            } else {
                NotificationHelper.registerDevice(new RegistrationCallback() {
                    @Override
                    public void onResult(int result) {
                        NotificationPrefs prefs = NotificationPrefs.getInstance();
                        if (result == 0) {
                            button.setChecked(true);
                            switch (type) {
                                case 1:
                                    prefs.setMessageNotification(true);
                                    break;
                                case 2:
                                    prefs.setNewReleaseNotification(true);
                                    if (popupView != null)
                                        ConfigUtils.show(popupView);
                                    break;
                            }
                        } else {
                            button.setChecked(false);
                            switch (type) {
                                case 1:
                                    prefs.setMessageNotification(false);
                                    break;
                                case 2:
                                    prefs.setNewReleaseNotification(false);
                                    if (popupView != null)
                                        ConfigUtils.hide(popupView);
                                    break;
                            }
                            AppApplication.showToastFromResource(R.string.gcm_error_server_not_available, Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        } else {
            // While the other notification type is still on, only the local setting is turned off
            switch (type) {
                case 1:
                    if (prefs.isNewReleaseNotification()) {
                        button.setChecked(false);
                        prefs.setMessageNotification(false);
                        return;
                    }
                    break;
                case 2:
                    if (prefs.isMessageNotification()) {
                        button.setChecked(false);
                        prefs.setNewReleaseNotification(false);
                        if (popupView != null)
                            ConfigUtils.hide(popupView);
                        return;
                    }
                    break;
            }
            // Reached when the other notification type is also off, e.g. message on and new
            // release off, then message switched off. On result 0 both the switch and the
            // preference become false; otherwise they are restored to true and a toast is shown.
            NotificationHelper.unregisterDevice(new RegistrationCallback() {
                @Override
                public void onResult(int result) {
                    NotificationPrefs prefs = NotificationPrefs.getInstance();
                    if (result == 0) {
                        button.setChecked(false);
                        switch (type) {
                            case 1:
                                prefs.setMessageNotification(false);
                                break;
                            case 2:
                                prefs.setNewReleaseNotification(false);
                                if (popupView != null)
                                    ConfigUtils.hide(popupView);
                                break;
                        }
                    } else {
                        button.setChecked(true);
                        switch (type) {
                            case 1:
                                prefs.setMessageNotification(true);
                                break;
                            case 2:
                                prefs.setNewReleaseNotification(true);
                                if (popupView != null)
                                    ConfigUtils.show(popupView);
                                break;
                        }
                        AppApplication.showToastFromResource(R.string.gcm_error_server_not_available, Toast.LENGTH_LONG);
                    }
                }
            });
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // OnClickListener
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // For the two notification switches, the view has already toggled, so isChecked is the
        // state the user asked for.
        switch (view.getId()) {
            case R.id.button_notification_setting:
                if (Build.VERSION.SDK_INT >= 26) {
                    startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, view.getContext().getPackageName()));
                }
                break;

            case R.id.switch_message_notification:
                applySettingWithoutView(1, (CompoundButton) view, ((CompoundButton) view).isChecked());
                break;

            case R.id.switch_new_release_notification:
                // Without a root view there is no auto-download section to animate, so the setting
                // is applied without one.
                if (getView() != null) {
                    final View popupView = getView().findViewById(R.id.expandable_layout_auto_download);
                    applySetting(2, (CompoundButton) view, popupView, ((CompoundButton) view).isChecked());
                } else
                    applySettingWithoutView(2, (CompoundButton) view, ((CompoundButton) view).isChecked());
                break;
            case R.id.button_change_account:
                AccountSelectDialog dialog = AccountSelectDialog.newInstance();
                // Request code 7000 is the one onActivityResult checks for the chosen account.
                dialog.setTargetFragment(this, 7000);
                dialog.show(getFragmentManager(), "DialogSelectAccount");
                break;

            case R.id.button_dispose_cache:
                BaseFragment.showConfirmDialog(R.string.message_delete_all_confirm, this);
                break;

            case R.id.button_all_mark_as_read:
                // Marks the new issues read for the PolicyManager title; the toast follows the
                // call directly.
                ShelfRepository.markNewIssuesRead(PolicyManager.getInstance().getTitle());
                AppApplication.showToastFromResource(R.string.message_all_mark_as_read, Toast.LENGTH_SHORT);
                break;

            default:
                break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // OnCheckedChangeListener
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Handles the auto-download, log, location and cache auto-delete switches. Each writes its
        // preference immediately, with no rollback.
        switch (compoundButton.getId()) {
            case R.id.switch_auto_download:
                NotificationPrefs.getInstance().setAutoDownload(isChecked);
                break;

            case R.id.switch_viewer_log:
                NotificationPrefs.getInstance().setSendLog(isChecked);
                break;

            case R.id.switch_location_log:
                NotificationPrefs.getInstance().setSendLocation(isChecked);
                if (isChecked)
                    ActivityNavigator.requestPermissions(getActivity(), 4);
                break;

            case R.id.switch_cache_auto_delete:
                AppSettings.getInstance().setAutoDeleteCache(isChecked);
                // The preference is saved even without a view; only the show/hide of the cache
                // section is skipped.
                if (getView() != null) {
                    View cacheSettingsView = getView().findViewById(R.id.expandable_layout_cache);
                    if (isChecked)
                        ConfigUtils.show(cacheSettingsView);
                    else
                        ConfigUtils.hide(cacheSettingsView);
                }
                break;

            default:
                break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // OnActivityResult
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the account dialog's code 7000 with RESULT_OK, and takes the name from
        // the KEY_ACCOUNT_NAME extra. Only the label is updated here; AppSettings is not written.
        if (requestCode == 7000) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extra = data.getExtras();
                String account = extra.getString(AccountManager.KEY_ACCOUNT_NAME);
                ((TextView) getView().findViewById(R.id.config_purchase_account)).setText(account);
            }
        }
    }


}
