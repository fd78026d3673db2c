/*
 * Hides the soft keyboard at once, or shows it for a view after a delay.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

	public static void hideKeyboard(final Context context,
			final View view) {

		if (view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the view's window token, then drops its focus; a null view does nothing.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
		}
	}

	public static void showKeyboard(final Context context, final View view,
			final int delayMills) {

		// Focus is taken now, so the view already holds it when the delayed show runs.
		view.requestFocus();

		Runnable showKeyboardRunnable = new Runnable() {
			@Override
			public void run() {
				if (context != null) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		};

		// new Handler() binds to the calling thread's Looper, so the caller must run on a thread
		// that has one.
		Handler h = new Handler();
		h.postDelayed(showKeyboardRunnable, delayMills);
	}
}
