/*
 * Toolbar dialog that hosts one settings child chosen by the "type" argument: 601 a choice list,
 * 611 direction settings, 612 color settings, and anything else nothing. It acts as callback for
 * the dialogs it targets. A positive answer applies the chosen index to the choice list, passes
 * the result to its own callback tagged with type 601 and action 222, and closes. Any other answer
 * or a cancel resets the list to its saved selection. The navigation icon closes it without
 * reporting anything.
 */
package app.settings;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import app.util2.ColorUtils;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;

public class OptionsDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogCallback {
    public static final String TAG = "e";

    public static OptionsDialogFragment newInstance(Bundle args) {
        OptionsDialogFragment fragment = new OptionsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory when a fragment should receive the result; with newInstance the callback
     * comes from the host activity if it implements DialogCallback.
     */
    public static OptionsDialogFragment newInstanceWithTarget(Bundle args, Fragment target) {
        OptionsDialogFragment fragment = new OptionsDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        limitDialogWidth(getDialog());
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        limitDialogWidth(getDialog());
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = View.inflate(getActivity().getBaseContext(), LayoutIds.layoutToolbarDialog, container);
        this.toolbar = (Toolbar) this.contentView.findViewById(ViewIds.toolbar);
        this.toolbar.setNavigationIcon(ColorUtils.tintDrawable(getContext(), DrawableIds.drawableNavIcon, ColorIds.colorNavIcon));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OptionsDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        // A missing title shows as empty.
        String title = getArguments().getString("title", "");
        this.toolbar.setTitle(title);
        int type = getArguments().getInt("type", 0);
        FragmentTransaction transaction;
        int i;
        Fragment newInstance;
        String str;
        if (type != 601) {
            if (type != 611) {
                if (type == 612) {
                    transaction = getChildFragmentManager().beginTransaction();
                    i = ViewIds.container;
                    newInstance = ColorSettingsFragment.newInstance();
                    str = ColorSettingsFragment.TAG;
                    transaction.replace(i, newInstance, str).commit();
                }
            } else {
                transaction = getChildFragmentManager().beginTransaction();
                i = ViewIds.container;
                newInstance = DirectionSettingsFragment.newInstance();
                str = DirectionSettingsFragment.TAG;
                transaction.replace(i, newInstance, str).commit();
            }
        } else {
            transaction = getChildFragmentManager().beginTransaction();
            i = ViewIds.container;
            newInstance = ChoiceListFragment.newInstance();
            str = ChoiceListFragment.TAG;
            transaction.replace(i, newInstance, str).commit();
        }
        return this.contentView;
    }

    /**
     * Reached with the tag of a cancelled dialog, and whatever the tag, the choice list returns to
     * its saved selection. The lookup needs the ChoiceListFragment child, so these callbacks only
     * apply to type 601 dialogs.
     */
    public void onResult(String result) {
        ((ChoiceListFragment) getChildFragmentManager().findFragmentByTag(ChoiceListFragment.TAG)).selectSaved();
    }

    public void onDialogResult(Bundle args, int which) {
        // -1 is the positive button; the chosen position is read from "index", and 0 is used when
        // it is absent.
        if (which == -1) {
            ((ChoiceListFragment) getChildFragmentManager().findFragmentByTag(ChoiceListFragment.TAG)).applyChoice(args.getInt("index", 0));
            if (this.callback != null) {
                // The incoming bundle is reused, so the receiver also sees "index" and any other
                // keys it had, with type and action overwritten.
                args.putInt("type", 601);
                args.putInt("action", 222);
                this.callback.onDialogResult(args, -1);
            }
            // Closes even when no callback is set; a non-positive answer leaves the dialog open.
            dismissAllowingStateLoss();
            return;
        }
        ((ChoiceListFragment) getChildFragmentManager().findFragmentByTag(ChoiceListFragment.TAG)).selectSaved();
    }

    public void onDestroyDialog(View v) {
    }
}
