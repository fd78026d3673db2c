/*
 * Shared base for dialog fragments: holds the type, title, message and toolbar fields that
 * subclasses fill, and a listener resolved when the fragment attaches.
 */
package dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

public abstract class BaseDialogFragment extends DialogFragment {
	public interface DialogListener {
		void onButtonClicked( final BaseDialogFragment dialog, final Bundle arguments, final int buttonType );
		void onCancelled( final BaseDialogFragment dialog, final Bundle arguments );
		void onDismissed( final BaseDialogFragment dialog, final Bundle arguments );
	}

	protected Toolbar toolbar;
	/**
	 * 0 matches none of the type cases the subclasses switch on.
	 */
	protected int dialogType = 0;
	protected DialogListener listener;
	protected String title = null;
	protected String message = null;

	@Override
	public void onAttach( final Context context ) {
		super.onAttach( context );

		// A target fragment wins when one is set; if it does not implement DialogListener, the
		// activity is not tried and listener stays null.
		Fragment targetFragment = this.getTargetFragment();
		if ( targetFragment != null ) {
			if ( targetFragment instanceof DialogListener ) {
				this.listener = (DialogListener)targetFragment;
			}
		} else
		if ( context instanceof Activity && context instanceof DialogListener ) {
			this.listener = (DialogListener)context;
		}
	}
}
