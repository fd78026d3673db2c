/*
 * Builds its list from the device's account names each time the dialog is created. With no
 * accounts it shows only an error message with OK. Picking an entry saves it, reports it to the
 * target and closes the dialog. Neither the back key nor a tap outside closes it.
 */
package dialog;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.List;

import app.core.AppSettings;
import app.util.AccountUtils;

/**
 * Chooses the Google account that purchases are made and restored with. The choice is stored as
 * the purchase account and handed to the target fragment as its request's result (the account
 * name under AccountManager.KEY_ACCOUNT_NAME); the host hears of the dismissal through onDismissed.
 */
public class AccountSelectDialog extends BaseDialogFragment {

    public static AccountSelectDialog newInstance() {
        AccountSelectDialog dialog = new AccountSelectDialog();
        // An empty bundle means getArguments is not null when it is handed to the listener on
        // dismissal.
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> accounts = AccountUtils.getAccountNames(AccountManager.get(getActivity()));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (accounts.isEmpty()) {
            builder.setMessage(R.string.message_error_account_unregistered)
                    .setPositiveButton(android.R.string.ok, null);
        } else {
            // indexOf gives -1 when the stored account is not in the list, and this includes a
            // null account. With -1 no entry starts checked.
            int checked = accounts.indexOf(AppSettings.getInstance().getPurchaseAccount());
            builder.setTitle(R.string.account_select_title)
                    .setSingleChoiceItems(accounts.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppSettings.getInstance().setPurchaseAccount(accounts.get(which));
                            // Without a target fragment the choice is still saved, but it is not
                            // reported.
                            if (getTargetFragment() != null) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts.get(which)));
                            }
                            // Dismissing leads to onDismiss below, which tells the listener.
                            dialog.dismiss();
                        }
                    });
        }

        // Because cancelling is off, only a choice or the OK of the no-account message can close
        // the dialog.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The listener hears of every dismissal, whether it follows a choice or the OK of the
        // error message.
        if (this.listener != null) {
            this.listener.onDismissed(AccountSelectDialog.this, getArguments());
        }
        super.onDismiss(dialogInterface);
    }
}
