package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.SeibundoShinkosha.android.tenmonguide.R;

import dialog.PurchaseDialogFragment;

/**
 * The purchase dialog: a toolbar over the container that shows the purchase pages
 * (PurchaseDialogFragment.showStep). Argument "dialogType" 31 opens on the purchase action page
 * (PurchaseActionDialog, argument "issueId"), 32 (the default) on the purchase state page
 * (PurchaseStateFragment; "fragmentId" 2 with "id"/"password" goes on to the digital ID page).
 */
public class PurchaseStateDialog extends PurchaseDialogFragment {

	public static PurchaseStateDialog newInstance(Bundle arguments) {
		PurchaseStateDialog dialog = new PurchaseStateDialog();
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No window title; the layout's own toolbar takes its place.
		setStyle(STYLE_NO_TITLE, 0);
		// Without a "dialogType" argument the dialog opens on the purchase state page, 32.
		this.dialogType = getArguments().getInt("dialogType", 32);
		// null when the arguments have no "title".
		this.title = getArguments().getString("title");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_purchase, container, false);
		this.toolbar = view.findViewById(R.id.toolbar);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A restored dialog keeps the page its child fragment manager restored.
		if (savedInstanceState == null) {
			showStep(0);
		}
	}
}
