/*
 * Shared base for the settings dialogs. It finds a DialogCallback when attached, gives subclasses
 * helpers that size the dialog window for the current screen, and opens confirm, options and
 * progress dialogs. It also tells the callback when the view is destroyed. The confirm and options
 * dialogs are opened with this fragment as their target, so their answers come back through this
 * fragment's callback methods when a subclass implements DialogCallback. Subclasses set
 * contentView and toolbar in their own onCreateView. They call the sizing helpers again after a
 * configuration change because the screen size changes then.
 */
package app.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import app.speech.SpeechManager;
import app.util2.DisplayUtils;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.IntegerIds;
import jp.co.dalvozo.library.StringIds;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Set in onAttach from the target fragment or the host activity; stays null when neither
     * implements DialogCallback.
     */
    protected DialogCallback callback;
    /**
     * Handed to onDestroyDialog; null unless a subclass's onCreateView assigned it.
     */
    protected View contentView;
    /**
     * Holds the last dialog opened by showProgress, which is the one dismissProgress closes. A
     * second showProgress call replaces the reference, so only the newest dialog is dismissed
     * there.
     */
    private ProgressDialogFragment progressFragment;
    protected Toolbar toolbar;
    /**
     * Ready-made click listener that dismisses this dialog, for subclasses to attach to their own
     * views.
     */
    protected final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseDialogFragment.this.dismiss();
        }
    };

    /**
     * Receives dialog outcomes. onDialogResult gets the dialog's argument bundle and the pressed
     * button (-1 positive, -2 negative). onResult gets the TAG of the dialog that finished or was
     * cancelled. onDestroyDialog gets the content view as it is torn down.
     */
    public interface DialogCallback {
        void onDestroyDialog(View view);

        void onDialogResult(Bundle bundle, int i);

        void onResult(String str);
    }

    /**
     * Does nothing when showProgress has not run yet. Uses the state-loss variant so it can run
     * after the host has saved its state.
     */
    protected void dismissProgress() {
        DialogFragment dialogFragment = this.progressFragment;
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    protected void showAlert(int action) {
        showMessageDialog(action, new Bundle());
    }

    /**
     * Fills args with the texts for the given action code and shows a ConfirmDialogFragment that
     * targets this fragment. The action stays in the bundle so the result handler can tell which
     * question was answered. For a code not in the switch only "action" is set. The dialog then
     * has no title, message or buttons and ignores outside touches, because those are
     * ConfirmDialogFragment's defaults.
     */
    protected void showMessageDialog(int action, Bundle args) {
        int i = 0;
        args.putInt("action", action);
        switch (action) {
            case 21:
                args.putString("message", getString(StringIds.discardMessage));
                args.putInt("positiveResourceId", StringIds.discardPositive);
                args.putInt("negativeResourceId", StringIds.discardNegative);
                args.putBoolean("canceledOnTouchOutside", true);
                break;
            case 22:
                args.putString("title", getString(StringIds.languageTitleFormat, new Object[]{SpeechManager.getLanguageName(getContext())}));
                args.putString("message", getString(StringIds.languageConfirmMessage));
                args.putInt("positiveResourceId", StringIds.languageConfirmPositive);
                args.putInt("negativeResourceId", StringIds.cancel);
                args.putBoolean("canceledOnTouchOutside", true);
                break;
            case 23:
                args.putString("title", getString(StringIds.languageTitleFormat, new Object[]{SpeechManager.getLanguageName(getContext())}));
                args.putString("message", getString(StringIds.languageNoticeMessage));
                args.putInt("positiveResourceId", StringIds.ok);
                args.putInt("negativeResourceId", StringIds.cancel);
                args.putBoolean("canceledOnTouchOutside", true);
                break;
            case 44:
                // The same label serves as both the title and the positive button text.
                i = StringIds.confirmActionLabel;
                args.putString("title", getString(i));
                args.putString("message", getContext().getString(StringIds.confirmActionMessage));
                args.putInt("positiveResourceId", i);
                args.putInt("negativeResourceId", StringIds.cancel);
                args.putBoolean("canceledOnTouchOutside", true);
                break;
            case 501:
                args.putString("title", getString(StringIds.noticeTitle));
                args.putString("message", getString(StringIds.noticeMessage));
                args.putInt("positiveResourceId", StringIds.ok);
                args.putInt("negativeResourceId", StringIds.cancel);
                args.putBoolean("canceledOnTouchOutside", true);
                break;
            case 502:
                args.putString("title", getString(StringIds.promptTitle));
                args.putString("message", getString(StringIds.promptMessage));
                args.putInt("positiveResourceId", StringIds.promptPositive);
                args.putInt("negativeResourceId", StringIds.cancel);
                args.putBoolean("canceledOnTouchOutside", true);
                break;
            case 222:
                args.putString("message", getString(StringIds.choiceConfirmMessage));
                args.putInt("positiveResourceId", StringIds.choiceConfirmPositive);
                args.putInt("negativeResourceId", StringIds.cancel);
                args.putBoolean("canceledOnTouchOutside", true);
                break;
        }
        ConfirmDialogFragment.newInstance(args, this).show(getFragmentManager(), ConfirmDialogFragment.TAG);
    }

    /**
     * Passing 0 leaves the height as wrap content.
     */
    protected void setDialogSize(Dialog dialog) {
        applyDialogSize(dialog, 0);
    }

    /* Width follows screen size and orientation; a positive height is capped at 80% of the screen height. */
    protected void applyDialogSize(Dialog dialog, int dialogHeight) {
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        Point size = DisplayUtils.getScreenSize(getActivity());
        int dialogWidth;
        // Example: on a screen DisplayUtils reports as large, 2560x1600 is landscape, so the width
        // is 1536. A 1080x1920 portrait screen that is not large gets -1 (MATCH_PARENT). A
        // requested height of 1500 on a 1600-pixel-high screen is cut to 1280, and a height of 0
        // gives -2 (WRAP_CONTENT).
        if (DisplayUtils.isLargeScreen(getContext())) {
            dialogWidth = size.x;
            if (dialogWidth >= size.y) {
                dialogWidth = (int) (((float) dialogWidth) * 0.6f);
            } else {
                dialogWidth = (int) (((float) dialogWidth) * 0.8f);
            }
        } else {
            dialogWidth = size.x;
            if (dialogWidth < size.y) {
                dialogWidth = -1;
            } else {
                dialogWidth = (int) (((float) dialogWidth) * 0.8f);
            }
        }
        layoutParams.width = dialogWidth;
        if (dialogHeight > 0) {
            if (dialogHeight <= 0 || ((float) dialogHeight) >= ((float) size.y) * 0.8f) {
                dialogHeight = (int) (((float) size.y) * 0.8f);
            }
            layoutParams.height = dialogHeight;
        } else {
            layoutParams.height = -2;
        }
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Takes the line count from an integer resource, with one resource for large screens and one
     * for the rest.
     */
    protected void applyEditTextLines(EditText editText) {
        Resources resources;
        int layoutsId;
        if (DisplayUtils.isLargeScreen(getContext())) {
            resources = getResources();
            layoutsId = IntegerIds.integerLinesLarge;
        } else {
            resources = getResources();
            layoutsId = IntegerIds.integerLinesSmall;
        }
        editText.setLines(resources.getInteger(layoutsId));
    }

    /**
     * Builds and shows the dialog on the UI thread, so it may be called from a worker thread. The
     * cancel button is added only when showCancel is true. The progress dialog gets no target
     * fragment, so its callback comes from the host activity.
     */
    protected void showProgress(final boolean showCancel) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Bundle args = new Bundle();
                args.putString("message", BaseDialogFragment.this.getString(StringIds.progressMessage));
                if (showCancel) {
                    args.putInt("negativeResourceId", StringIds.cancel);
                }
                progressFragment = ProgressDialogFragment.newInstance(args);
                progressFragment.show(getFragmentManager(), ProgressDialogFragment.TAG);
            }
        });
    }

    /**
     * Codes 601, 611 and 612 get their matching title. Any other code sends only "type", and
     * OptionsDialogFragment then shows an empty title and no child content.
     */
    protected void showOptionsDialog(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        if (type != 601) {
            if (type != 611) {
                if (type == 612) {
                    args.putString("title", getString(StringIds.colorSettingsTitle));
                }
            } else {
                args.putString("title", getString(StringIds.directionSettingsTitle));
            }
        } else {
            args.putString("title", getString(StringIds.choiceListTitle));
        }
        OptionsDialogFragment.newInstanceWithTarget(args, this).show(getFragmentManager(), OptionsDialogFragment.TAG);
    }

    /**
     * Acts only on screens that are not large. The width comes from a dimension resource, but if
     * that is at least the screen width the window fills the screen (-1). For example, 600 pixels
     * on a 540-pixel-wide screen gives -1. Large screens keep the window's current width.
     */
    protected void limitDialogWidth(Dialog dialog) {
        if (!DisplayUtils.isLargeScreen(getContext())) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            int dialogWidth = getResources().getDimensionPixelSize(DimenIds.dimenDialogWidth);
            if (dialogWidth >= DisplayUtils.getScreenSize(getActivity()).x) {
                dialogWidth = -1;
            }
            params.width = dialogWidth;
            dialog.getWindow().setAttributes(params);
        }
    }

    /**
     * A target fragment that implements DialogCallback takes priority; otherwise the attaching
     * context is used when the host activity implements it.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof DialogCallback) {
            this.callback = (DialogCallback) targetFragment;
        } else if (getActivity() instanceof DialogCallback) {
            this.callback = (DialogCallback) context;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Notifies the callback before the superclass tears the view down, so the receiver still gets
     * the content view.
     */
    public void onDestroyView() {
        DialogCallback dialogCallback = this.callback;
        if (dialogCallback != null) {
            dialogCallback.onDestroyDialog(this.contentView);
        }
        super.onDestroyView();
    }
}
