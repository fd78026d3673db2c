/*
 * Shows a non-cancelable consent dialog built from a custom layout, with agree and quit buttons
 * whose choices go to the PermissionListener given through setListener. A privacy policy link is
 * made visible only when PolicyManager returns a non-empty URL, and tapping it opens that URL with
 * Navigation.openCustomTab. setListener must be called before the user can press a button, because
 * both handlers call the listener directly.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.config.PolicyManager;
import app.core.Navigation;

public class ConfirmPermissionsDialogFragment extends DialogFragment {

	public static String TAG = "ConfirmPermissionsDialogFragment";

	/**
	 * Kept in a plain field rather than the arguments, so a fragment recreated by the system
	 * starts with none until setListener is called again.
	 */
	private PermissionListener listener;

	public interface PermissionListener {
		void onAgree(ConfirmPermissionsDialogFragment dialog);

		void onQuit(ConfirmPermissionsDialogFragment dialog);
	}

	public ConfirmPermissionsDialogFragment() {
		// Setting this on the fragment stops the back key and outside touches from dismissing the
		// dialog.
		this.setCancelable(false);
	}

	public void setListener(final PermissionListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflated with no parent; it becomes the dialog's content through setView below.
		final View view = View.inflate(getContext(), R.layout.dialog_confirm_permission, null);

		final String privacyPolicyUrl = PolicyManager.getInstance().getPrivacyPolicyUrl();
		// The privacy policy link is shown only when the catalogue gives its URL, which is opened as
		// the link.
		if (! TextUtils.isEmpty(privacyPolicyUrl)) {
			final View privacyPolicyView = view.findViewById(R.id.confirm_permission_privacy_policy);

			privacyPolicyView.setVisibility(View.VISIBLE);
			privacyPolicyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL read once when the dialog is created is captured and parsed again on
					// each tap.
					Uri uri = Uri.parse(privacyPolicyUrl);
					Navigation.openCustomTab(getContext(), uri);
				}
			});
		}

		builder
			.setView(view)
			.setPositiveButton(R.string.confirm_permissions_agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( final DialogInterface dialog, final int id) {
					listener.onAgree(ConfirmPermissionsDialogFragment.this);
				}
			})
			.setNegativeButton(R.string.confirm_permissions_quit, new DialogInterface.OnClickListener() {
				public void onClick( final DialogInterface dialog, final int id) {
					listener.onQuit(ConfirmPermissionsDialogFragment.this);
				}
			});

		return builder.create();
	}
}
