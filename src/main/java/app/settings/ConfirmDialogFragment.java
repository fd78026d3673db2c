/*
 * Generic yes/no dialog built entirely from its argument bundle: an optional title and message,
 * plus positive and negative buttons that appear only when their string resource ID is non-zero.
 * Either button hands the unchanged bundle and the button code to the callback. Cancelling reports
 * the tag "c" through onResult instead, so receivers can tell an answer from a cancel.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import jp.co.dalvozo.library.StyleIds;

public class ConfirmDialogFragment extends BaseDialogFragment {
    public static final String TAG = "c";

    public static ConfirmDialogFragment newInstance(Bundle args, Fragment target) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        // The fragment passed here becomes the callback in onAttach when it implements
        // DialogCallback; request code 0 is not read by the code here.
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is STYLE_NO_TITLE.
        setStyle(1, StyleIds.styleDialog);
    }

    public void onCancel(DialogInterface dialog) {
        DialogCallback dialogCallback = this.callback;
        if (dialogCallback != null) {
            dialogCallback.onResult(TAG);
        }
        super.onCancel(dialog);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title", "");
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        String message = getArguments().getString("message", "");
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        int positiveResourceId = getArguments().getInt("positiveResourceId", 0);
        if (positiveResourceId != 0) {
            builder.setPositiveButton(positiveResourceId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // which is -1 (BUTTON_POSITIVE) here. The bundle still holds "action", which
                    // is how receivers tell the questions apart.
                    ConfirmDialogFragment.this.callback.onDialogResult(ConfirmDialogFragment.this.getArguments(), which);
                }
            });
        }
        int negativeResourceId = getArguments().getInt("negativeResourceId", 0);
        if (negativeResourceId != 0) {
            builder.setNegativeButton(negativeResourceId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is -2 (BUTTON_NEGATIVE) here; receivers that only act on -1 treat this
                    // as a refusal.
                    ConfirmDialogFragment.this.callback.onDialogResult(ConfirmDialogFragment.this.getArguments(), which);
                }
            });
        }
        Dialog dialog = builder.create();
        // Defaults to false, so only callers that set the flag allow closing by an outside touch.
        boolean canceledOnTouchOutside = getArguments().getBoolean("canceledOnTouchOutside", false);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }
}
