/*
 * Builds an AlertDialog around two radio groups. They start from the saved shelf sort settings and
 * are written back only on OK, while Cancel changes nothing. The factory stores the action code in
 * the arguments, and the OK handler passes those arguments, with the button id, to the listener of
 * BaseDialogFragment.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.AppSettings;
import dialog.BaseDialogFragment;

/**
 * Sort settings of the shelf: by release date or by last access, ascending or descending. OK saves
 * them and reports callbackAction 30, on which the host refreshes the shelf.
 */
public class FilterSettingsDialog extends BaseDialogFragment {

    public static FilterSettingsDialog newInstance() {
        FilterSettingsDialog dialog = new FilterSettingsDialog();
        Bundle args = new Bundle();
        args.putInt("callbackAction", 30);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(getContext(), R.layout.dialog_filter_settings, null);
        final RadioGroup sortKey = (RadioGroup) view.findViewById(R.id.radio_sort_key);
        final RadioGroup sortOrder = (RadioGroup) view.findViewById(R.id.radio_sort_order);
        AppSettings settings = AppSettings.getInstance();
        // Any saved key other than "accessDate" selects the issue-date button, so an unknown key
        // shows as issue date.
        sortKey.check(settings.getShelfSortKey().equals("accessDate") ? R.id.radio_sort_access_date : R.id.radio_sort_issue_date);
        // A true value from isShelfSelectOrder means ascending.
        sortOrder.check(settings.isShelfSelectOrder() ? R.id.radio_sort_ascending : R.id.radio_sort_descending);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filter_settings_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings settings = AppSettings.getInstance();
                        // Settings are saved before the listener is told, so the host's refresh on
                        // code 30 sees the new order. Any button other than access date is saved
                        // as "issueDate".
                        settings.setShelfSortKey(sortKey.getCheckedRadioButtonId() == R.id.radio_sort_access_date ? "accessDate" : "issueDate");
                        settings.setShelfSelectOrder(sortOrder.getCheckedRadioButtonId() == R.id.radio_sort_ascending);
                        // With no listener the settings are still saved; only the report to the
                        // host is skipped.
                        if (listener != null) {
                            listener.onButtonClicked(FilterSettingsDialog.this, getArguments(), which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
