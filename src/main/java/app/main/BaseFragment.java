package app.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import dialog.AlertDialogFragment;
import dialog.BaseDialogFragment;

/**
 * Base of the app's page fragments: opens the common confirm and result dialogs with itself as
 * their target, and receives their button presses in onDialogResult.
 */
public class BaseFragment extends Fragment implements BaseDialogFragment.DialogListener {

    /** Two-button dialog with the given message; the pressed button comes back to onDialogResult. */
    public static void showConfirmDialog(int messageId, Fragment target) {
        Bundle args = new Bundle();
        // AlertDialogFragment reads the dialog type from dialogType. This confirm dialog gets a
        // message but no title.
        args.putInt("dialogType", 12);
        args.putString("message", target.getString(messageId));

        // The target must be attached, because getString and getFragmentManager need its host.
        // Both dialogs use the same tag.
        AlertDialogFragment.newInstanceWithTarget(args, target).show(target.getFragmentManager(), "CommonDialogMessage");
    }

    /** One-button result dialog; requestCode comes back in the arguments handed to onDialogResult. */
    public static void showResultDialog(String title, String message, int requestCode, Fragment target) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 11);
        args.putInt("requestCode", requestCode);
        args.putString("title", title);
        args.putString("message", message);

        AlertDialogFragment.newInstanceWithTarget(args, target).show(target.getFragmentManager(), "CommonDialogMessage");
    }

    /**
     * Does nothing by default. The pressed button's type arrives as result.
     */
    public void onDialogResult(BaseDialogFragment dialog, Bundle arguments, int result) {
    }

    @Override
    public void onButtonClicked(BaseDialogFragment dialog, Bundle arguments, int buttonType) {
        // Every button press is passed on here. Cancel and dismiss end in the empty methods below,
        // so subclasses override onDialogResult.
        onDialogResult(dialog, arguments, buttonType);
    }

    @Override
    public void onCancelled(BaseDialogFragment dialog, Bundle arguments) {
    }

    @Override
    public void onDismissed(BaseDialogFragment dialog, Bundle arguments) {
    }
}
