/*
 * Shows a form for entering an account ID and, when the setting allows, a password, plus a list of
 * accounts already stored in ShelfRepository. The host activity is captured as a UserSession in
 * onAttach, and onCreateView binds the views and fills the fields from the arguments.
 * onViewCreated then builds the account list and wires the register button. That button sends the
 * entered text through SubscriptionApi.requestIssueByMode, turns the returned status code into a
 * message and a dialog type, notifies the host and shows a result dialog. When a dialog result
 * arrives with request code 1, the keyboard is hidden and the account list is rebuilt.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.AppContext;
import app.core.AppSettings;
import app.issue.Account2;
import app.issue2.IssueRecord;
import app.issue2.SyncCallback;
import app.main.BaseFragment;
import app.shelf2.ShelfRepository;
import app.util.KeyboardUtils;
import common.UserSession;
import dialog.BaseDialogFragment;
import subscription.SubscriptionApi;

import java.util.ArrayList;
import java.util.List;

public class DigitalIdDialog extends BaseFragment {
    /**
     * Root of the account section, bound in onCreateView; refreshAccountList toggles its
     * visibility and fills the list nested inside it.
     */
    private LinearLayout accountListLayout = null;
    private EditText idEditText = null;
    private EditText passwordEditText = null;
    /**
     * Set only when the host context implements UserSession; while it is null, a registration
     * result neither notifies the host nor shows a result dialog.
     */
    private UserSession listener = null;

    public static DigitalIdDialog newInstance(Bundle arguments) {
        DigitalIdDialog fragment = new DigitalIdDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Rebuilds the rows from ShelfRepository on every call, clearing old rows first so repeated
     * calls never duplicate them; for example, accounts a1 and b2 give rows "- a1" and "- b2", and
     * an empty list hides the whole section.
     */
    private void refreshAccountList() {
        ArrayList<Account2> accounts = ShelfRepository.getAllAccounts();
        if (!accounts.isEmpty()) {
            accountListLayout.setVisibility(View.VISIBLE);

            // This local shadows the field on purpose: it is the inner list container inside the
            // root, and only its children are cleared and replaced.
            LinearLayout accountListLayout = this.accountListLayout.findViewById(R.id.layout_account_list);
            accountListLayout.removeAllViews();

            for (Account2 account : accounts) {
                View accountLayout = getActivity().getLayoutInflater().inflate(R.layout.components_item_digital_id_account, null);

                TextView accountText = accountLayout.findViewById(R.id.text_account);
                accountText.setText(String.format("- %s", account.getAccountId()));

                accountListLayout.addView(accountLayout);
            }
        } else {
            accountListLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context != null) {
            if (context instanceof UserSession) {
                listener = (UserSession) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_purchase_digital_id, container, false);

        // The arguments bundle is read without a null check, so it must be supplied through
        // newInstance; the "id" and "password" keys fall back to "".
        Bundle extras = getArguments();
        accountListLayout = (LinearLayout) view.findViewById(R.id.layout_root_account_list);
        idEditText = (EditText) view.findViewById(R.id.edit_account);
        passwordEditText = (EditText) view.findViewById(R.id.edit_password);

        idEditText.setText(extras.getString("id", ""));

        // When the password field is hidden it keeps no preset text, yet its contents are still
        // read and sent on register.
        if (AppSettings.getInstance().isSubscriptionAccountPasswordEnabled()) {
            passwordEditText.setVisibility(View.VISIBLE);
            passwordEditText.setText(extras.getString("password", ""));
        } else {
            passwordEditText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on accountListLayout having been bound in onCreateView, which runs before this
        // method.
        refreshAccountList();

        // 登録ボタン
        view.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs once per click with the current ID and password text; the two issue lists
                // are used only for status "3002".
                SyncCallback callback = new SyncCallback() {
                    @Override
                    public void onFailure(String s) {
                        // A failure reuses the success path with the failure string as the status
                        // code and no lists, so it gets the default message unless the string
                        // matches one of the listed codes.
                        onSuccess(s, null, null);
                    }

                    @Override
                    public void onSuccess(String statusCode, List<IssueRecord> activeIssues, List<IssueRecord> removedIssues) {
                        String message = null;
                        // Type 1 is kept only for "0" and for "3002" with at least one issue not
                        // removed; every other outcome switches to type 2.
                        int dialogType = 1;

                        if (statusCode.equals("0")) {
                            message = getString(R.string.subscription_account_result_0000_1);
                        } else {
                            // These six codes all map to the same message and type 2.
                            switch (statusCode) {
                                case "1001":
                                case "1002":
                                case "1003":
                                case "1004":
                                case "2001":
                                case "2002":
                                    message = getString(R.string.subscription_account_result_2002_1);
                                    dialogType = 2;
                                    break;
                                case "3001":
                                    message = getString(R.string.subscription_account_result_3001_1);
                                    dialogType = 2;
                                    break;
                                case "3002":
                                    // Example: a list with one issue whose isRemoved is false
                                    // gives message 3002_2 with type 1; a list where every issue
                                    // is removed, or a null list, gives 3002_1 with type 2.
                                    if (activeIssues != null) {
                                        boolean activeIssueListExists = false;
                                        for(IssueRecord issue : activeIssues) {
                                            if (!issue.isRemoved())
                                                activeIssueListExists = true;
                                        }

                                        StringBuilder sb = new StringBuilder();

                                        if (activeIssueListExists) {
                                            message = getString(R.string.subscription_account_result_3002_2, sb.toString());
                                        } else {
                                            message = getString(R.string.subscription_account_result_3002_1, sb.toString());
                                            dialogType = 2;
                                        }
                                    } else {
                                        StringBuilder sb = new StringBuilder();

                                        message = getString(R.string.subscription_account_result_3002_1, sb.toString());
                                        dialogType = 2;
                                    }
                                    break;
                                default:
                                    message = getString(R.string.subscription_account_result_9999_1);
                                    dialogType = 2;
                                    break;
                            }
                        }

                        // The host is notified before the result dialog is shown, and both steps
                        // are skipped when no UserSession is attached.
                        if (listener != null) {
                            listener.onPurchaseComplete();

                            BaseFragment.showResultDialog(getString(R.string.feature_digital_id), message, dialogType, DigitalIdDialog.this);
                        }
                    }
                };

                // デジタル ID
                SubscriptionApi.requestIssueByMode(idEditText.getText().toString(), passwordEditText.getText().toString(), callback);
            }
        });

        // Opens the keyboard on the ID field, passing the platform short animation duration read
        // through the application context.
        KeyboardUtils.showKeyboard(getContext(), idEditText, AppContext.getInstance().getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    @Override
    public void onDialogResult(BaseDialogFragment dialog, Bundle extras, int resultCode) {
        // A missing requestCode defaults to 2, which no case handles, so only an explicit 1 hides
        // the keyboard and refreshes the list to show newly registered accounts.
        int requestCode = extras.getInt("requestCode", 2);

        switch(requestCode) {
            // 登録
            case 1:
                KeyboardUtils.hideKeyboard(getContext(), getView());
                refreshAccountList();
                break;
        }
    }
}
