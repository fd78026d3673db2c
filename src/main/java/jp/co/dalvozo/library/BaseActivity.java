/*
 * Supplies an abstract activity base that subclasses use for toasts, confirm dialogs and returning
 * results. One Toast field is shared by every toast method, and each new toast cancels the
 * previous one first, so at most one toast from this activity is visible. Both dialog methods fill
 * a Bundle with type, action, message and button keys and show a ConfirmDialogFragment under its
 * TAG. sharedLicenseManager is static, so all subclass instances read the same one.
 */
package jp.co.dalvozo.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import app.settings.ConfirmDialogFragment;
import app.util2.DisplayUtils;

abstract class BaseActivity extends AppCompatActivity
{
	/**
	 * applyBackground dereferences this, so it must be non-null before that method runs.
	 */
	protected static ReaderController sharedLicenseManager;

	protected final Handler handler;

	private Toast toast;

	protected BaseActivity()
	{
		this.toast = null;
		// The no-argument Handler binds to the looper of the thread that constructs the activity.
		this.handler = new Handler();
	}

	private void cancelToast()
	{
		if (this.toast != null)
			this.toast.cancel();
	}

	protected void applyBackground(ViewGroup viewGroup)
	{
		if (sharedLicenseManager.isTrial()) {
			sharedLicenseManager.getStorageConfig();

			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setBackgroundColor(0);

			throw new NullPointerException();
		}
	}

	protected int getNetworkStatus()
	{
		return DisplayUtils.getStatusBarHeight(getApplicationContext());
	}

	protected void hideToast()
	{
		cancelToast();
	}

	public void showErrorDialog(int errorCode)
	{
		Context context = getApplicationContext();

		String message;
		Bundle args = new Bundle();
		args.putInt("type", 100);

		// -20222 has its own message; any other code gets the generic message with the code appended
		if (errorCode == -20222) {
			// Action 1 marks code -20222, action 2 any other code, and showMessageDialog uses 3,
			// so the dialog can tell the three cases apart.
			args.putInt("action", 1);
			message = context.getString(StringIds.stringIdL0);
		} else {
			args.putInt("action", 2);
			// For error code 5 the message is the generic string followed by " :5".
			message = context.getString(StringIds.stringIdE0) + " :" + errorCode;
		}

		args.putString("message", message);
		args.putInt("positiveResourceId", StringIds.stringIdLowerS);
		args.putBoolean("canceledOnTouchOutside", true);

		ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(args, null);
		confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
	}

	protected void finishWithResult(Bundle extras)
	{
		hideToast();

		if (extras != null) {
			Intent data = new Intent();
			data.putExtras(extras);

			// -1 is RESULT_OK with the extras attached, and null extras give RESULT_CANCELED (0);
			// finish is not called here.
			setResult(-1, data);
		} else {
			setResult(0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected void setupViews(ViewGroup viewGroup)
	{
	}

	protected void showMessageDialog(String message)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("type", 100);
		bundle.putInt("action", 3);
		bundle.putString("message", message);
		bundle.putInt("positiveResourceId", StringIds.stringIdLowerS);
		bundle.putBoolean("canceledOnTouchOutside", true);

		ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(bundle, null);
		confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
	}

	protected void showToastMessage(String message)
	{
		// -1 fails the gravity > 0 check, so the toast keeps its default position.
		showToastMessageWithGravity(message, -1);
	}

	protected void showToastMessageWithGravity(String message, int gravity)
	{
		cancelToast();

		// Duration 0 is Toast.LENGTH_SHORT.
		this.toast = Toast.makeText(getApplicationContext(), message, 0);

		if (gravity > 0)
			this.toast.setGravity(gravity, 0, 0);

		this.toast.show();
	}

	protected void showToastResource(int resId)
	{
		showToastResourceWithGravity(resId, -1);
	}

	protected void showToastResourceWithGravity(int resId, int gravity)
	{
		cancelToast();

		this.toast = Toast.makeText(getApplicationContext(), resId, 0);

		if (gravity > 0)
			this.toast.setGravity(gravity, 0, 0);

		this.toast.show();
	}
}
