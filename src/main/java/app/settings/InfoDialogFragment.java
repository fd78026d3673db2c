/*
 * Information dialog whose body is an AboutFragment child shown under a toolbar title, with its
 * width limited on small screens. It logs a menu start when started and a menu end when stopped,
 * passing whether the dialog had been cancelled.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import app.zalvovex.AnalyticsLogger;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class InfoDialogFragment extends BaseDialogFragment {
    public static final String TAG = "f";
    /**
     * True until the first cancel and never set back afterwards, so every later onStop reports
     * false.
     */
    private boolean notCancelled = true;

    public static InfoDialogFragment newInstance(Bundle args) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        limitDialogWidth(getDialog());
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.notCancelled = false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        limitDialogWidth(getDialog());
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 1 is Window.FEATURE_NO_TITLE; the toolbar carries the title.
        dialog.getWindow().requestFeature(1);
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing "title" falls back to the default text; an empty one is caught below and also
        // gets the default.
        String title = getArguments().getString("title", getString(StringIds.infoTitle));
        this.contentView = View.inflate(getActivity().getBaseContext(), LayoutIds.layoutToolbarDialog, container);
        this.toolbar = (Toolbar) this.contentView.findViewById(ViewIds.toolbar);
        if (title.isEmpty()) {
            this.toolbar.setTitle(StringIds.infoTitle);
        } else {
            this.toolbar.setTitle(title);
        }
        // Added only on first creation; after a restore the child fragment manager brings back the
        // existing AboutFragment, so it is not replaced.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(ViewIds.container, AboutFragment.newInstance(), AboutFragment.TAG).commit();
        }
        return this.contentView;
    }

    public void onStart() {
        super.onStart();
        AnalyticsLogger.logMenuStart(getContext(), "info");
    }

    public void onStop() {
        super.onStop();
        AnalyticsLogger.logMenuEnd(getContext(), null, this.notCancelled);
    }
}
