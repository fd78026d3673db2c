/*
 * Runs on the UI thread after a downloaded agreement is stored: it loads the file into the
 * fragment's text view, then hides the progress indicator.
 */
package app.help;

import android.view.View;

import com.SeibundoShinkosha.android.tenmonguide.R;

class LoadEulaRunnable implements Runnable {

	final EulaLoadCallback callback;

	LoadEulaRunnable(EulaLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.fragment.loadEula(callback.view, callback.path);
		callback.view.findViewById(R.id.progress_indicator).setVisibility(View.INVISIBLE);
	}
}
