/*
 * Builds a modal alert dialog from a Bundle of arguments and reports button clicks and
 * cancellation to the DialogListener that the base class resolves on attach. The factory methods
 * store the arguments, and the second one also sets a target fragment, which then becomes the
 * listener instead of the activity. onCreateDialog copies dialogType, title and message into the
 * inherited fields and then picks the buttons: type 11 adds a positive button, type 12 adds
 * positive and negative buttons, and any other type adds none. Each click hands the fragment, its
 * arguments and the button code to the listener.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class AlertDialogFragment extends BaseDialogFragment {

	public static AlertDialogFragment newInstance( Bundle arguments ) {
		AlertDialogFragment instance = new AlertDialogFragment();

		instance.setArguments( arguments );

		return instance;
	}

	public static AlertDialogFragment newInstanceWithTarget( Bundle arguments, Fragment target ) {
		AlertDialogFragment instance = new AlertDialogFragment();

		instance.setArguments( arguments );
		// Request code 0; once set, BaseDialogFragment.onAttach checks this target before the
		// activity when choosing the listener.
		instance.setTargetFragment( target, 0 );

		return instance;
	}

	@Override
	public void onCancel( final DialogInterface dialogInterface ) {
		if ( this.listener != null ) {
			// The receiver gets back the same arguments bundle the dialog was created with, so it
			// can read any keys the caller stored there.
			this.listener.onCancelled( AlertDialogFragment.this, getArguments() );
		}

		super.onCancel( dialogInterface );
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

		if ( getArguments() != null) {
			this.dialogType = getArguments().getInt("dialogType");
			// A missing or empty title or message leaves the field unchanged, null by default, so
			// an empty string never overwrites it.
			if ( !TextUtils.isEmpty(getArguments().getString("title", null)) ) {
				this.title = getArguments().getString("title");
			}
			if ( !TextUtils.isEmpty(getArguments().getString("message", null)) ) {
				this.message = getArguments().getString("message");
			}
		}

		if ( !TextUtils.isEmpty( this.title ) ) {
			builder.setTitle( this.title );
		}
		builder.setMessage( this.message );

		// Button labels fall back to the platform yes/no strings when no resource id is supplied.
		int positiveText = getArguments().getInt( "positiveButtonTextId", android.R.string.yes );
		int negativeText = getArguments().getInt( "negativeButtonTextId", android.R.string.no );
		switch ( this.dialogType ) {
			// positive button only
			case 11: {
				builder.setPositiveButton( positiveText, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						if ( AlertDialogFragment.this.listener != null ) {
							// which is DialogInterface.BUTTON_POSITIVE (-1) here and
							// BUTTON_NEGATIVE (-2) from the negative button, so one listener
							// method can tell the buttons apart.
							AlertDialogFragment.this.listener.onButtonClicked( AlertDialogFragment.this, getArguments(), which );
						}
					}
				} );

				break;
			}

			// positive and negative buttons
			case 12: {
				builder.setPositiveButton( positiveText, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						if ( AlertDialogFragment.this.listener != null ) {
							AlertDialogFragment.this.listener.onButtonClicked( AlertDialogFragment.this, getArguments(), which );
						}
					}
				} );
				builder.setNegativeButton( negativeText, new DialogInterface.OnClickListener(){
					public void onClick( DialogInterface dialog, int which ) {
						if ( AlertDialogFragment.this.listener != null ) {
							AlertDialogFragment.this.listener.onButtonClicked( AlertDialogFragment.this, getArguments(), which );
						}
					}
				} );

				break;
			}
		}

		Dialog dialog = builder.create();
		dialog.setCancelable( false );
		// Taps outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside( false );

		return dialog;
	}
}
