/*
 * Wraps a platform ProgressDialog that callers update through setMaxProgress and setProgress once
 * it exists. onCreate copies type, title and message from the arguments, and onCreateDialog
 * configures the dialog for type 21 (horizontal bar from 0 to 100), 22 (spinner) or 23 (message
 * only). Types 21 and 22 add a suspend button that pauses the application data store and closes
 * the dialog. Every dismissal is reported to the listener through onDismiss.
 */
package dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.SeibundoShinkosha.android.tenmonguide.R;

import jp.co.dalvozo.newsstand.app.AppApplication;

public class ProgressDialogFragment extends BaseDialogFragment {

	/**
	 * arguments must not be null, since onCreate reads them without a check.
	 */
	public static ProgressDialogFragment newInstance( Bundle arguments ) {
		ProgressDialogFragment instance = new ProgressDialogFragment();
		instance.setArguments( arguments );

		return instance;
	}

	private ProgressDialog progressDialog = null;

	/**
	 * Calls made before onCreateDialog are ignored, because progressDialog is null until then.
	 */
	public void setMaxProgress( int max ) {
		if ( this.progressDialog != null ) {
			this.progressDialog.setMax( max );
		}
	}

	/**
	 * The value is measured against the current max; for example, after setMaxProgress(250),
	 * setProgress(125) fills half the bar.
	 */
	public void setProgress( int value ) {
		if ( this.progressDialog != null ) {
			this.progressDialog.setProgress( value );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// A missing dialogType reads as 0, which matches no case, so the dialog is shown without
		// any configuration.
		this.dialogType = getArguments().getInt( "dialogType" );
		this.title = getArguments().getString( "title" );
		this.message = getArguments().getString( "message" );
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		this.progressDialog = new ProgressDialog( getActivity() );

		switch ( this.dialogType ) {
			// determinate progress bar that can be suspended
			case 21: {
				this.progressDialog.setTitle( this.title );
				this.progressDialog.setMessage( this.message );
				this.progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
				this.progressDialog.setIndeterminate( false );
				// Dismissing here also runs this fragment's onDismiss, so the listener hears
				// onDismissed after the store is paused.
				this.progressDialog.setButton( ProgressDialog.BUTTON_NEGATIVE, getString( R.string.button_suspend ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int which ) {
						AppApplication.getDataStore().pause();
						dialogInterface.dismiss();
					}
				} );
				this.progressDialog.setMax( 100 );
				this.progressDialog.setProgress( 0 );
				this.progressDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey( DialogInterface dialogInterface, int keyCode, KeyEvent  event ) {
						// Returning true consumes the back key so the default cancel path never
						// runs; other keys fall through.
						if ( keyCode == KeyEvent.KEYCODE_BACK ) {
							AppApplication.getDataStore().pause();
							dialogInterface.dismiss();
							return true;
						}

						return false;
					}
				} );

				break;
			}

			// indeterminate spinner that can be suspended
			case 22: {
				this.progressDialog.setTitle( this.title );
				this.progressDialog.setMessage( this.message );
				this.progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				this.progressDialog.setIndeterminate( true );
				this.progressDialog.setButton( ProgressDialog.BUTTON_NEGATIVE, getString( R.string.button_suspend ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int which ) {
						AppApplication.getDataStore().pause();
						dialogInterface.dismiss();
					}
				} );
				this.progressDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey( DialogInterface dialogInterface, int keyCode, KeyEvent  event ) {
						if ( keyCode == KeyEvent.KEYCODE_BACK ) {
							AppApplication.getDataStore().pause();

							return true;
						}

						return false;
					}
				} );

				break;
			}

			// message only
			case 23: {
				this.progressDialog.setMessage( this.message );

				break;
			}
		}

		this.progressDialog.setCancelable( false );
		this.progressDialog.setCanceledOnTouchOutside( false );
		// The fragment's flag is set as well, since DialogFragment applies its own cancelable flag
		// to the dialog it hosts.
		this.setCancelable( false );

		return this.progressDialog;
	}

	@Override
	public void onDismiss( DialogInterface dialogInterface ) {
		if ( this.listener != null ) {
			// Runs for every dismissal, whether from the suspend button, the back key in type 21,
			// or a call from code.
			this.listener.onDismissed( ProgressDialogFragment.this, getArguments() );
		}

		super.onDismiss( dialogInterface );
	}
}
