/*
 * Inflates the switch layout and sets each switch from the stored notification preferences. The
 * positive button writes the switches back through NotificationHelper, then flags setup as done
 * and tells the listener true. The negative button only tells the listener false. Turning the
 * location switch on asks for permissions at once, and the answer can turn the switch off again.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.AppSettings;
import app.main.ActivityNavigator;
import app.notification.NotificationHelper;
import app.notification.NotificationPrefs;

/**
 * The first-run settings: notifications, automatic download, sending the usage log and the
 * location. Starting saves them and marks the initial configuration done; quitting ends the app.
 * The host activity implements Listener and passes the answer to the location permission
 * (request code 4) back through onNotificationPermissionResult.
 */
public class StartUpDialogFragment extends DialogFragment {

    public interface Listener {
        void onEulaAccepted(boolean agreed);
    }

    /**
     * Set only when the host activity implements Listener. Without it, both buttons just close the
     * dialog.
     */
    private Listener listener;
    /**
     * Kept as a field, unlike the other switches, so that onNotificationPermissionResult can reach
     * it. It is null until onCreateDialog has run.
     */
    private Switch locationSwitch;

    public static StartUpDialogFragment newInstance() {
        return new StartUpDialogFragment();
    }

    public StartUpDialogFragment() {
        // Only the two buttons close it.
        setCancelable(false);
    }

    /**
     * A denied location permission turns the location switch off again.
     */
    public void onNotificationPermissionResult(boolean denied) {
        // The null check covers an answer that arrives before the dialog is built. A granted
        // permission leaves the switch as it is.
        if (denied && locationSwitch != null) {
            locationSwitch.setChecked(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(getContext(), R.layout.dialog_start_up, null);
        final NotificationPrefs prefs = NotificationPrefs.getInstance();
        final Switch notificationSwitch = (Switch) view.findViewById(R.id.switch_notification);
        final Switch autoDownloadSwitch = (Switch) view.findViewById(R.id.switch_auto_download);
        final Switch logSwitch = (Switch) view.findViewById(R.id.switch_viewer_log);
        locationSwitch = (Switch) view.findViewById(R.id.switch_location_log);
        notificationSwitch.setChecked(prefs.isNotificationEnabled());
        autoDownloadSwitch.setChecked(prefs.isAutoDownload());
        logSwitch.setChecked(prefs.isSendLog());
        // The change listener is attached after this call, so restoring a stored true value does
        // not ask for the permission again.
        locationSwitch.setChecked(prefs.isSendLocation());
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Only switching on asks for the permission. Switching off changes nothing until
                // the start button saves the state.
                if (isChecked) {
                    // The host uses request code 4 to pick out this answer and pass it back here.
                    ActivityNavigator.requestPermissions(getActivity(), 4);
                }
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setView(view)
                .setPositiveButton(R.string.start_up_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The one notification switch supplies both of the first two values.
                        NotificationHelper.saveNotificationSettings(notificationSwitch.isChecked(), notificationSwitch.isChecked(), autoDownloadSwitch.isChecked());
                        NotificationHelper.saveDeviceSettings(logSwitch.isChecked(), locationSwitch.isChecked());
                        // Only the start button sets this flag. Quitting leaves the flag as it was
                        // and saves none of the switches.
                        AppSettings.getInstance().setInitialConfigDone(true);
                        if (listener != null) {
                            listener.onEulaAccepted(true);
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_permissions_quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is stored on this path. The listener only learns that the user
                        // did not agree.
                        if (listener != null) {
                            listener.onEulaAccepted(false);
                        }
                    }
                })
                .create();
    }
}
