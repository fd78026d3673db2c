/*
 * Builds a plain alert with the app name as title, a two-line message and an OK button that only
 * closes it. The first line is the installed package's version name, read from the package
 * manager, and the second is the version that the app's data store reports.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.SeibundoShinkosha.android.tenmonguide.R;

import jp.co.dalvozo.newsstand.app.AppApplication;

/**
 * "About this app" of the help screen: the app's name and version and the version of the viewer
 * that shows the issues.
 */
public class AboutThisAppDialog extends DialogFragment {

    public static AboutThisAppDialog newInstance() {
        return new AboutThisAppDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, version stays null, and String.valueOf then puts the
            // text "null" into the message.
            version = null;
        }
        String message = getString(R.string.about_this_app_version, String.valueOf(version))
                + System.getProperty("line.separator")
                + getString(R.string.about_this_app_viewer_version, AppApplication.getDataStore().getVersion());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
