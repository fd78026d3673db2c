/*
 * Base for text-editing dialogs. On closing, if the text differs from initialText it first asks
 * whether to discard (action 21) and closes only on a positive answer. Subclasses must set
 * inputField and initialText before submitInput runs.
 */
package app.settings;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

public class TextInputDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogCallback {
    private static final String TAG = "g";
    protected AppCompatEditText inputField;
    protected String initialText = "";

    protected void submitInput() {
        if (this.inputField.getText().toString().equals(this.initialText)) {
            confirm();
        } else {
            showAlert(21);
        }
    }

    public void onDialogResult(Bundle args, int which) {
        // Only the positive answer to the discard question closes the dialog; a negative answer or
        // any other action leaves editing open.
        if (which == -1 && args.getInt("action", 0) == 21) {
            confirm();
        }
    }

    /**
     * Reports this class's TAG, "g" (EditDialogFragment.TAG2, the tag its hosts check), to the callback and closes without requiring saved state.
     */
    protected void confirm() {
        DialogCallback dialogCallback = this.callback;
        if (dialogCallback != null) {
            dialogCallback.onResult(TAG);
        }
        dismissAllowingStateLoss();
    }

    public void onResult(String result) {
    }

    public void onDestroyDialog(View view) {
    }
}
