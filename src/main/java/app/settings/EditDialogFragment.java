/*
 * Text-editing dialog with a toolbar. The text comes in under "inputText", and the toolbar menu
 * sends the edited text back under the same key. The navigation button and back key instead go
 * through the unchanged/discard check inherited from TextInputDialogFragment. Window size and line
 * count are set once the activity is created and again on configuration changes, and the keyboard
 * opens on creation. With no target fragment set, the callback is the host activity when it
 * implements DialogCallback.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import app.util2.ColorUtils;
import app.util2.InputMethodUtils;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.MiscIds;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class EditDialogFragment extends TextInputDialogFragment {
    public static final String TAG2 = "g";

    public static EditDialogFragment newInstance(Bundle args) {
        EditDialogFragment fragment = new EditDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyEditTextLines(this.inputField);
        setDialogSize(getDialog());
        InputMethodUtils.showKeyboard(getActivity(), this.inputField);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Screen size and orientation can change here, so the line count and window size are
        // recomputed.
        super.onConfigurationChanged(newConfig);
        applyEditTextLines(this.inputField);
        setDialogSize(getDialog());
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read before super.onCreateDialog because initialText must be ready when onCreateView
        // fills the field and when submitInput compares against it.
        this.initialText = getArguments().getString("inputText", "");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches are ignored so edits cannot be dropped without going through the discard
        // check.
        dialog.setCanceledOnTouchOutside(false);
        // 1 is Window.FEATURE_NO_TITLE; the toolbar shows the title instead.
        dialog.getWindow().requestFeature(1);
        // Back key release goes through the same unsaved-changes check as the navigation button
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of the back key (ACTION_UP, KEYCODE_BACK) is handled here.
                // Returning true consumes it, and every other key falls through to the default
                // handling.
                if (event.getAction() != 1 || keyCode != 4) {
                    return false;
                }
                EditDialogFragment.this.submitInput();
                return true;
            }
        });
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(LayoutIds.layoutEditDialog, container);
        this.inputField = (AppCompatEditText) this.contentView.findViewById(ViewIds.editText);
        this.inputField.setText(this.initialText);
        this.toolbar = (Toolbar) this.contentView.findViewById(ViewIds.toolbar);
        this.toolbar.setTitle((int) StringIds.editTitle);
        this.toolbar.inflateMenu(MiscIds.menuEditDialog);
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Any menu item saves. The current text overwrites "inputText" in the fragment's
                // own arguments, which are then reported with -1 as if the positive button were
                // pressed. The dialog is dismissed even when there is no callback.
                if (EditDialogFragment.this.callback != null) {
                    EditDialogFragment.this.getArguments().putString("inputText", EditDialogFragment.this.inputField.getText().toString());
                    EditDialogFragment.this.callback.onDialogResult(EditDialogFragment.this.getArguments(), -1);
                }
                EditDialogFragment.this.dismissAllowingStateLoss();
                return true;
            }
        });
        this.toolbar.setNavigationIcon(ColorUtils.tintDrawable(getContext(), DrawableIds.drawableNavIcon, ColorIds.colorNavIcon));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditDialogFragment.this.submitInput();
            }
        });
        return this.contentView;
    }
}
