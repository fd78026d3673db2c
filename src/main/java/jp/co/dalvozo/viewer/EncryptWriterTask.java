/*
 * Runs on a worker thread and writes the resolved source to the cache path, with the orientation
 * setting as the type. On a zero result it posts a PlaylistReadyRunnable to the controller's
 * handler.
 */
package jp.co.dalvozo.viewer;

import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

class EncryptWriterTask implements Runnable {
	final AudioPlaybackController controller;
	final String resolvedPath;
	final String cachePath;
	final String path;

	EncryptWriterTask(AudioPlaybackController controller, String resolvedPath, String cachePath, String path) {
		this.controller = controller;
		this.resolvedPath = resolvedPath;
		this.cachePath = cachePath;
		this.path = path;
	}

	@Override
	public void run() {
		ReaderController prefs = ReaderController.getInstance();

		try {
			int result = MrswMeCLSupporter.writeEncryptFile(resolvedPath, cachePath, prefs.getOrientation());
			// Any nonzero result posts nothing, so the playlist is not sent.
			if (result == 0) {
				controller.handler.post(new PlaylistReadyRunnable(this));
			}
		} catch (OutOfMemoryError e) {
		}
	}
}
