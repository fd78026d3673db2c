package app.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.SeibundoShinkosha.android.tenmonguide.R;

import dialog.PurchaseDialogFragment;

/**
 * Restore page of the purchase dialog: its button closes the dialog and has the main screen
 * restore the purchases (PurchaseDialogFragment.cancelDialog). Outside a purchase dialog the
 * button does nothing.
 */
public class PurchaseRestoreFragment extends Fragment {

    public static PurchaseRestoreFragment newInstance() {
        return new PurchaseRestoreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container attaches the view later, hence false for attachToRoot.
        View view = inflater.inflate(R.layout.dialog_purchase_restore, container, false);

        view.findViewById(R.id.button_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParentFragment is null outside a dialog; instanceof then fails and the click
                // is ignored.
                if (getParentFragment() instanceof PurchaseDialogFragment) {
                    ((PurchaseDialogFragment) getParentFragment()).cancelDialog();
                }
            }
        });

        return view;
    }
}
