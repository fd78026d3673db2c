/*
 * Re-runs preparePlaylist with the task's original content path on the handler's thread.
 */
package jp.co.dalvozo.viewer;

class PlaylistReadyRunnable implements Runnable {
	final EncryptWriterTask task;

	PlaylistReadyRunnable(EncryptWriterTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.controller.preparePlaylist(task.path);
	}
}
