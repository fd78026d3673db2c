/*
 * Spinner progress dialog that shows the "message" argument, with a cancel button when
 * "negativeResourceId" is non-zero. A back-key cancel and that button both report the tag "d"
 * through onResult. Touches outside the dialog are ignored.
 */
package app.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressDialogFragment extends BaseDialogFragment {
    public static final String TAG = "d";

    public static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCancel(DialogInterface dialog) {
        DialogCallback dialogCallback = this.callback;
        if (dialogCallback != null) {
            // Runs before the superclass handling, so the receiver hears about the cancel while
            // the dialog is still attached.
            dialogCallback.onResult(TAG);
        }
        super.onCancel(dialog);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        String message = getArguments().getString("message", "");
        // 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner.
        dialog.setProgressStyle(0);
        dialog.setMessage(message);
        // Cancelable, so the back key cancels it and onCancel reports "d".
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        int negativeResourceId = getArguments().getInt("negativeResourceId", 0);
        if (negativeResourceId != 0) {
            // -2 is BUTTON_NEGATIVE. Pressing it reports onResult("d"), the same as a cancel,
            // when a callback is set.
            dialog.setButton(-2, getString(negativeResourceId), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DialogCallback dialogCallback = ProgressDialogFragment.this.callback;
                    if (dialogCallback != null) {
                        dialogCallback.onResult(ProgressDialogFragment.TAG);
                    }
                }
            });
        }
        return dialog;
    }
}
