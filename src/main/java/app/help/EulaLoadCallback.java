package app.help;

import android.app.Activity;
import android.view.View;

import app.download.HttpDownloader;
import app.util.FileUtils;

import java.io.InputStream;

/**
 * Stores the downloaded EULA at path and then shows it on the UI thread, keeping the fragment and
 * view it was created with.
 */
class EulaLoadCallback implements HttpDownloader.LoadCallback {

	final EulaFragment fragment;
	final String path;
	final View view;

	EulaLoadCallback(EulaFragment fragment, String path, View view) {
		this.fragment = fragment;
		this.path = path;
		this.view = view;
	}

	@Override
	public void onLoaded(InputStream is) {
		FileUtils.writeStreamToFile(is, path);
		// getActivity() is null once the fragment is detached, so a download that finishes late
		// is stored but not shown.
		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new LoadEulaRunnable(this));
	}

	@Override
	public void onFailure(Exception e) {
		fragment.notifyResult(-1);
	}
}
