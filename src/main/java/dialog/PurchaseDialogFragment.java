/*
 * Abstract base for a purchase dialog that swaps child fragments inside R.id.container and updates
 * the toolbar at each step. showStep(0) shows the purchase action page for type 31 or the state
 * page for type 32 with a close icon; steps 1 and 2 show the restore and digital ID pages with a
 * back arrow that returns to step 0. completeDownload, cancelDialog and requestLogin each close
 * the dialog with dismissAllowingStateLoss. toolbar must be assigned before showStep is called.
 */
package dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.config.PolicyManager;
import app.dialog.DigitalIdDialog;
import app.dialog.PurchaseActionDialog;
import app.dialog.PurchaseRestoreFragment;
import app.dialog.PurchaseStateFragment;
import app.issue.Account2;
import app.issue.Issue;
import app.main.BaseMainActivity;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;

public abstract class PurchaseDialogFragment extends BaseDialogFragment {

	/**
	 * When no issue matches the id, the shelf save and toast are skipped, but the main screen is
	 * still refreshed and the dialog closed.
	 */
	public void completeDownload( final String issueId ) {
		Issue issue = PolicyManager.getInstance().findAnyPage( issueId );
		if (issue != null) {
			if ( ! ShelfRepository.isOnShelf(issue.getId()) ) {
				ShelfRepository.saveShelfItem( issue, 1 );
			}

			AppApplication.showToastFromResource( R.string.message_get_finish, Toast.LENGTH_SHORT );
		}

		if ( getActivity() != null && getActivity() instanceof BaseMainActivity) {
			((BaseMainActivity) getActivity()).refreshMainFragmentData();
		}
		// Allowing state loss lets this run even after the activity has saved its instance state,
		// where a plain dismiss would throw.
		this.dismissAllowingStateLoss();
	}
	public void cancelDialog(){
		// Asks the main activity to restore purchases before closing; with any other host the
		// dialog simply closes.
		if ( this.getActivity() != null && this.getActivity() instanceof BaseMainActivity ) {
			((BaseMainActivity)this.getActivity()).restorePurchases();
		}
		this.dismissAllowingStateLoss();
	}

	public void showStep( final int step ) {
		switch ( step ) {
			case 0: {
				// dialog type 31 shows the purchase action page, 32 the purchase state page
				if ( this.dialogType == 31 ) {
					getChildFragmentManager().beginTransaction().replace(
						R.id.container,
						PurchaseActionDialog.newInstance( this.getArguments() ),
						"PurchaseActionFragment"
					).commit();
				} else
				if ( this.dialogType == 32 ) {
					getChildFragmentManager().beginTransaction().replace(
						R.id.container,
						PurchaseStateFragment.newInstance( this.getArguments() ),
						"PurchaseStateFragment"
					).commit();
				}

				// An empty title keeps whatever the toolbar already shows, so returning from step
				// 1 leaves the restore header in place.
				if ( ! TextUtils.isEmpty( title ) ) {
					this.toolbar.setTitle( title );
				}

				this.toolbar.setNavigationIcon( R.drawable.ic_close );
				this.toolbar.setNavigationOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						PurchaseDialogFragment.this.dismissAllowingStateLoss();
					}
				} );

				break;
			}

			case 1: {
				getChildFragmentManager().beginTransaction().replace(
					R.id.container,
					PurchaseRestoreFragment.newInstance(),
					"PurchaseRestoreFragment"
				).commit();

				this.toolbar.setTitle( R.string.restore_header );

				this.toolbar.setNavigationIcon( R.drawable.ic_arrow_back );
				this.toolbar.setNavigationOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						PurchaseDialogFragment.this.showStep( 0 );
					}
				} );

				break;
			}

			case 2: {
				getChildFragmentManager().beginTransaction().replace(
					R.id.container,
					DigitalIdDialog.newInstance( new Bundle( this.getArguments() ) ),
					"DigitalIdFragment"
				).commit();

				this.toolbar.setTitle( R.string.digital_id_header );

				this.toolbar.setNavigationIcon( R.drawable.ic_arrow_back );
				this.toolbar.setNavigationOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						PurchaseDialogFragment.this.showStep( 0 );
					}
				} );

				// These keys are removed only from this fragment's own arguments, so a later step
				// 0 rebuilds its page without them.
				this.getArguments().remove( "fragmentId" );
				this.getArguments().remove( "id" );
				this.getArguments().remove( "password" );

				break;
			}
		}
	}

	public void requestLogin() {
		// An account with a non-empty password counts as logged in and only gets a toast;
		// otherwise the listener, if present, receives a bundle with callbackAction 10 and button
		// code -1, and the dialog closes; with no listener an error toast is shown.
		Account2 account = ShelfRepository.getAccount("niconico");
		if ( account != null && ! TextUtils.isEmpty( account.getPassword() ) ) {
			AppApplication.showToastFromResource( R.string.subscription_account_message_login, Toast.LENGTH_SHORT );
		} else
		if ( this.listener != null ) {
			Bundle arguments = new Bundle();
				arguments.putInt( "callbackAction", 10 );

			this.listener.onButtonClicked( PurchaseDialogFragment.this, arguments, -1 );

			this.dismissAllowingStateLoss();
		} else {
			AppApplication.showToastFromResource( R.string.message_error_common_reopen, Toast.LENGTH_SHORT );
		}
	}
}
