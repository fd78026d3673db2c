/*
 * Hides or shows the soft keyboard for a given view. Focus is requested at once, while the show
 * request runs after a delay on a Handler bound to the calling thread's Looper.
 */
package app.util2;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class InputMethodUtils{

	public static void hideKeyboard(Context context, View view){
		if(null != view){
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The window token comes from the view, so the view must be attached for the hide to
			// take effect; focus is cleared afterwards.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
		}
	}

	public static void showKeyboard(Context context, View view){
		showKeyboardDelayed(context, view, 0);
	}

	public static void showKeyboardDelayed(final Context context, final View view, int delay){
		// Focus is taken immediately, so the view already holds focus when the delayed
		// showSoftInput runs.
		view.requestFocus();
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				if(null != context){
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		};		
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the main thread.
		new Handler().postDelayed(runnable, delay);
	}
	
}
