/*
 * Hosts the settings screens as child fragments inside a toolbar dialog. onCreateView places the
 * tabbed settings fragment on first creation. The showPage methods push further fragments onto the
 * child back stack under their own tags and set the toolbar title and back icon. navigateBack,
 * driven by the back key and the toolbar icon, pops those fragments or closes the dialog. As the
 * callback of child dialogs, onDialogResult dispatches on an "action" code to refresh tagged child
 * fragments or start speech work, and analytics bracket each start and stop.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import app.zalvovex.AnalyticsLogger;
import app.speech.SpeechManager;
import app.util2.ColorUtils;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;
import app.callback.UnzipListener;

public class ToolbarDialog extends BaseDialogFragment implements BaseDialogFragment.DialogCallback {
    public final static String TAG = "i";

    /**
     * Starts true, and only onCancel sets it false; it is never reset, so every onStop after a
     * cancel logs false.
     */
    private boolean active = true;

    public static ToolbarDialog newInstance(Bundle args) {
        ToolbarDialog fragment = new ToolbarDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Messages from child dialogs are ignored; only onDialogResult acts.
     */
    @Override
    public void onResult(String message) {
        // do nothing
    }

    @Override
    public void onDialogResult(Bundle arguments, int resultCode) {
        // Only RESULT_OK is handled, and within it only actions 23, 22, 501, 502 and 222. A
        // missing action reads as 0 and, like any other code, does nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                int action = arguments.getInt("action", 0);
                switch (action) {
                    case 23:
                        // The speech call runs one medium animation time after the progress is
                        // shown. It is posted on contentView, so it runs on the main thread.
                        final long delay = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                        showProgress(false);
                        contentView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SpeechManager.handleFailure(getContext(),
                                        new SpeechManager.FailureListener() {
                                            @Override
                                            public void onFailure() {
                                                // Closes the progress and, if the text size page is
                                                // present under its tag, refreshes its action
                                                // button.
                                                dismissProgress();

                                                Fragment fragment = getChildFragmentManager().findFragmentByTag(TextSizeFragment.TAG);
                                                if (fragment instanceof TextSizeFragment)
                                                    ((TextSizeFragment) fragment).updateActionButton();
                                            }
                                        });
                            }
                        }, delay);
                        break;

                    case 22:
                        // This is the same delayed start as action 23, but the progress is shown
                        // with true instead of false.
                        final int waitTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                        showProgress(true);
                        contentView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The download can outlive this dialog (closed while it runs): its
                                // results use the context it started with.
                                final Context context = getContext();
                                SpeechManager.downloadVoiceData(context, new UnzipListener() {
                                    @Override
                                    public void onResult(int result) {
                                        dismissProgress();

                                        // isAdded guards the child manager lookup for a result
                                        // that arrives after the fragment is detached. The
                                        // progress is dismissed either way, and the result code is
                                        // not read.
                                        Fragment fragment = isAdded() ? getChildFragmentManager().findFragmentByTag(TextSizeFragment.TAG) : null;
                                        if (fragment instanceof TextSizeFragment)
                                            ((TextSizeFragment) fragment).updateActionButton();
                                    }

                                    @Override
                                    public void onPrepared() {
                                        // onPrepared only shows a toast; the progress stays until
                                        // onResult arrives.
                                        Toast.makeText(context,
                                                StringIds.voiceDataPreparedMessage,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }, waitTime);
                        break;

                    case 501:
                        // Font data is deleted only when the download page is present, but the
                        // deleted message is shown either way.
                        Fragment fragment = getChildFragmentManager().findFragmentByTag(FontDownloadFragment.TAG);
                        if (fragment != null && fragment instanceof FontDownloadFragment) {
                            ((FontDownloadFragment) fragment).deleteFontData();
                        }

                        final int messageRes = StringIds.fontDataDeletedMessage;
                        Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
                        break;

                    case 502:
                        // Reloads the display settings page if it is present; otherwise nothing
                        // happens.
                        fragment = getChildFragmentManager().findFragmentByTag(DisplaySettingsFragment.TAG);
                        if (fragment != null && fragment instanceof DisplaySettingsFragment) {
                            ((DisplaySettingsFragment) fragment).loadSettings();
                        }

                        break;

                    case 222:
                        // Passes action 222 up to this dialog's own host with the same bundle and
                        // result code.
                        if (callback != null)
                            callback.onDialogResult(arguments, resultCode);
                        break;
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applied here and again in onConfigurationChanged, so the limit follows rotation.
        limitDialogWidth(getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Records the cancel for the analytics end event sent in onStop.
        super.onCancel(dialog);
        active = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        limitDialogWidth(getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The back key navigates back through the child fragments
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the up event keeps back from cancelling the dialog. Instead it steps
                // back through the child pages, or closes the dialog at the root.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateBack();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        // Requested before the content view is set, which Window requires of features.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView and toolbar are shared fields, used later by the delayed posts, the showPage
        // methods and navigateBack.
        contentView = inflater.inflate(LayoutIds.toolbarDialog, container);

        toolbar = contentView.findViewById(ViewIds.toolbar);
        toolbar.setTitle(getString(StringIds.settingsTitle));
        toolbar.setNavigationIcon(
                ColorUtils.tintDrawable(getContext(), DrawableIds.closeIcon, ColorIds.toolbarIconTint));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        // On recreation the child manager restores its fragments, so adding the root again would
        // stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = TabbedSettingsFragment.newInstance(getArguments());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // The root is replaced without addToBackStack and stays off the back stack, so a count
            // of 0 in navigateBack means the root is showing.
            transaction.replace(ViewIds.settingsContainer,
                    fragment, TabbedSettingsFragment.TAG)
                    .commit();
        }

        return contentView;
    }

    @Override
    public void onDestroyDialog(View content) {
        // Refreshes labels on whichever of these child fragments exist under their tags; the
        // instanceof checks skip absent ones.
        Fragment directFragment = getChildFragmentManager().findFragmentByTag(LetterSpacingFragment.TAG);
        if (directFragment instanceof LetterSpacingFragment)
            ((LetterSpacingFragment) directFragment).updateSpacingLabel();

        Fragment fragment = getChildFragmentManager().findFragmentByTag(DisplaySettingsFragment.TAG);
        if (fragment != null && fragment instanceof DisplaySettingsFragment)
            ((DisplaySettingsFragment) fragment).updateFontName();

        fragment = getChildFragmentManager().findFragmentByTag(TextSizeFragment.TAG);
        if (fragment != null && fragment instanceof TextSizeFragment)
            ((TextSizeFragment) fragment).updateFontName();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the "config" menu session that onStop logs as ended.
        AnalyticsLogger.logMenuStart(getContext(), "config");
    }

    @Override
    public void onStop() {
        super.onStop();
        // No menu name is passed at the end; active tells whether the dialog was cancelled.
        AnalyticsLogger.logMenuEnd(getContext(), null, active);
    }

    protected void notifyHost(Bundle arguments) {
        // Stamps type 400 into the caller's own bundle before passing it up; without a callback
        // the bundle is left unchanged.
        if (callback != null) {
            arguments.putInt("type", 400);
            callback.onDialogResult(arguments, Activity.RESULT_OK);
        }
    }

    public void navigateBack() {
        // Pages are pushed one at a time, so the count is the depth below the root. At 0 the
        // dialog closes, and at 1 the pop returns to the root and restores the title and close
        // icon. At 2 the pop leaves one pushed page titled with the letter-spacing string, with
        // the back icon kept. Counts above 2 match no case, so nothing pops.
        int count = getChildFragmentManager().getBackStackEntryCount();
        switch (count) {
            case 0:
                // close the dialog
                dismissAllowingStateLoss();
                break;

            case 1:
                toolbar.setTitle(getString(StringIds.settingsTitle));
                toolbar.setNavigationIcon(
                        ColorUtils.tintDrawable(getContext(), DrawableIds.closeIcon, ColorIds.toolbarIconTint));
                getChildFragmentManager().popBackStack();
                break;

            case 2:
                toolbar.setTitle(getString(StringIds.letterSpacingTitle));
                getChildFragmentManager().popBackStack();
                break;
        }
    }

    protected void showPageOne() {
        // The title and back icon are set before the push; navigateBack restores them when the
        // stack empties.
        toolbar.setTitle(getString(StringIds.displaySettingsTitle));
        toolbar.setNavigationIcon(
                ColorUtils.tintDrawable(getContext(), DrawableIds.backIcon, ColorIds.toolbarIconTint));

        Fragment fragment = DisplaySettingsFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // The same string serves as fragment tag and back stack name, so onDialogResult can find
        // this page by tag.
        transaction.replace(ViewIds.settingsContainer,
                fragment, DisplaySettingsFragment.TAG)
                .addToBackStack(DisplaySettingsFragment.TAG)
                .commit();
    }

    protected void showPageTwo() {
        toolbar.setTitle(getString(StringIds.fontDownloadTitle));
        toolbar.setNavigationIcon(
                ColorUtils.tintDrawable(getContext(), DrawableIds.backIcon, ColorIds.toolbarIconTint));

        Fragment fragment = FontDownloadFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.replace(ViewIds.settingsContainer,
                fragment, FontDownloadFragment.TAG)
                .addToBackStack(FontDownloadFragment.TAG)
                .commit();
    }

    protected void requestAction() {
        // Sends a fresh bundle with type 400 and action 212; nothing is sent without a callback.
        if (callback != null) {
            Bundle arguments = new Bundle();
            arguments.putInt("type", 400);
            arguments.putInt("action", 212);

            callback.onDialogResult(arguments, Activity.RESULT_OK);
        }
    }

    protected void showPageThree() {
        toolbar.setTitle(getString(StringIds.textSizeTitle));
        toolbar.setNavigationIcon(
                ColorUtils.tintDrawable(getContext(), DrawableIds.backIcon, ColorIds.toolbarIconTint));

        Fragment fragment = TextSizeFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Tagged so that onDialogResult and onDestroyDialog can refresh this page.
        transaction.replace(ViewIds.settingsContainer,
                fragment, TextSizeFragment.TAG)
                .addToBackStack(TextSizeFragment.TAG)
                .commit();
    }

    protected void showPageFour() {
        toolbar.setTitle(getString(StringIds.letterSpacingTitle));
        toolbar.setNavigationIcon(
                ColorUtils.tintDrawable(getContext(), DrawableIds.backIcon, ColorIds.toolbarIconTint));

        Fragment fragment = LetterSpacingFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Tagged for the label refresh in onDestroyDialog.
        transaction.replace(ViewIds.settingsContainer,
                fragment, LetterSpacingFragment.TAG)
                .addToBackStack(LetterSpacingFragment.TAG)
                .commit();
    }
}
