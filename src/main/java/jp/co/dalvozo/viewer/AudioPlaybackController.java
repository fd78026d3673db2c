/*
 * Connects a sound control panel to a background audio service using Intents. Each panel callback
 * becomes an Intent with its own action string, started on the service class. The service reports
 * back by broadcast to a receiver registered in the constructor, and those updates are applied to
 * the panel through the handler. preparePlaylist sends the playlist setup with either the resolved
 * source path or an internal copy. When the copy is missing, an EncryptWriterTask thread writes it
 * and, on success, posts a second preparePlaylist call that finds the file and sends it.
 */
package jp.co.dalvozo.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;

import app.ui.toolbar.SoundControlPanel;
import app.util2.FileUtils;
import jp.co.dalvozo.library.MrswServiceAudioController;
import jp.co.dalvozo.library.ReaderController;

public class AudioPlaybackController {
	public interface AudioPlaybackListener {
		void onRepeatChanged(boolean repeat);
	}

	/**
	 * Created on the constructing thread, so posted work runs on that thread's looper. This covers
	 * receiver updates and the writer's completion callback. It is package-private because
	 * EncryptWriterTask posts to it directly.
	 */
	final Handler handler;
	private final Context context;
	private final SoundControlPanel soundController;
	private final AudioPlaybackListener listener;
	private BroadcastReceiver receiver;
	/**
	 * Holds at most one copy thread; preparePlaylist starts a new one only when this is null or
	 * the previous thread has finished.
	 */
	private Thread writerThread;

	public AudioPlaybackController(Context context, AudioPlaybackListener listener) {
		handler = new Handler();
		writerThread = null;

		this.context = context;
		this.listener = listener;

		SoundControlPanel.ControlListener controlListener = new SoundControlPanel.ControlListener() {

			@Override
			public void onStop() {
				Intent serviceIntent = new Intent(AudioPlaybackController.this.context,
						MrswServiceAudioController.class);
				serviceIntent.setAction("action.CONTROLLER_STOP");
				AudioPlaybackController.this.context.startService(serviceIntent);
			}

			@Override
			public void onRewindToStart() {
				Intent serviceIntent = new Intent(AudioPlaybackController.this.context,
						MrswServiceAudioController.class);
				serviceIntent.setAction("action.CONTROLLER_BACKSKIP");
				AudioPlaybackController.this.context.startService(serviceIntent);
			}

			@Override
			public void onPlay(int pos) {
				// The listener is told repeat is on before the service is asked to play from pos.
				AudioPlaybackController.this.listener.onRepeatChanged(true);

				Intent serviceIntent = new Intent(AudioPlaybackController.this.context,
						MrswServiceAudioController.class);
				serviceIntent.setAction("action.CONTROLLER_PLAY");
				serviceIntent.putExtra("extra.POSITION", pos);
				AudioPlaybackController.this.context.startService(serviceIntent);
			}

			@Override
			public void onSeek(int position, MrswServiceAudioController.PlaybackState state) {
				Intent serviceIntent = new Intent(AudioPlaybackController.this.context,
						MrswServiceAudioController.class);
				serviceIntent.setAction("action.UPDATE_NOTIFICATION");
				serviceIntent.putExtra("extra.POSITION", position);
				serviceIntent.putExtra("extra.STATE", state);
				AudioPlaybackController.this.context.startService(serviceIntent);
			}

			@Override
			public void onSetMode(boolean repeat) {
				Intent serviceIntent = new Intent(AudioPlaybackController.this.context,
						MrswServiceAudioController.class);
				serviceIntent.setAction("action.CONTROLLER_REPEAT");
				serviceIntent.putExtra("extra.REPEAT", repeat);
				AudioPlaybackController.this.context.startService(serviceIntent);
			}

			@Override
			public void onPause() {
				Intent serviceIntent = new Intent(AudioPlaybackController.this.context,
						MrswServiceAudioController.class);
				serviceIntent.setAction("action.CONTROLLER_PAUSE");
				AudioPlaybackController.this.context.startService(serviceIntent);
			}

			@Override
			public void onRateChanged(float playbackRate) {
				Intent serviceIntent = new Intent(AudioPlaybackController.this.context,
						MrswServiceAudioController.class);
				serviceIntent.setAction("action.PLAYBACK_SPEED_CHANGED");
				serviceIntent.putExtra("extra.PLAYBACK_RATE", playbackRate);
				AudioPlaybackController.this.context.startService(serviceIntent);
			}
		};

		// The panel is created and shown with the callbacks above before the receiver registers,
		// so broadcasts arriving afterwards always find a panel to update.
		soundController = new SoundControlPanel(context);
		soundController.show(true, controlListener);

		registerStateReceiver();
	}

	private void registerStateReceiver() {
		// A non-null receiver means it is already registered, so repeated calls register nothing
		// new.
		if (receiver == null) {
			IntentFilter actionFilter = new IntentFilter();
			actionFilter.addAction("action.SEND_STATE");
			actionFilter.addAction("action.UPDATE_RUNNING_STATE");

			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context appContext, final Intent intent) {
					// Updates only when the delivering context has the same package name as the
					// controller's context.
					if (context.getPackageName().equals(appContext.getPackageName())) {
						// Panel work is posted so it runs on the handler's thread after onReceive
						// returns.
						handler.post(new Runnable() {
							@Override
							public void run() {
								String action = intent.getAction();

								if (action.equals("action.PREPARE_PLAYLIST")) {
									if (soundController != null) {
										soundController.setEnabledSoundController(true);
									}
								} else if (action.equals("action.SEND_STATE")) {
									if (soundController != null) {
										soundController.setStateSoundController(intent);
									}
								} else if (action.equals("action.UPDATE_RUNNING_STATE")) {
									// A missing extra reads as false, which hides and disables the
									// panel; only an explicit true leaves it unchanged.
									boolean isRunning = intent.getBooleanExtra(
											"extra.RUNNING_STATE", false);
									if (!isRunning && soundController != null) {
										soundController.setEnabledSoundController(false);
										soundController.hide();
									}
								}
							}
						});
					}
				}
			};
			context.registerReceiver(receiver, actionFilter);
		}
	}

	public void unregisterStateReceiver() {
		if (receiver != null) {
			// Stops the service before dropping the receiver, then clears the field so a second
			// call does nothing.
			Intent serviceIntent = new Intent(context, MrswServiceAudioController.class);
			context.stopService(serviceIntent);
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public void preparePlaylist(String contentPath) {
		ReaderController prefs = ReaderController.getInstance();
		// Repeat is reported as on before any of the playlist extras are read.
		listener.onRepeatChanged(true);

		try {
			Intent serviceIntent = new Intent(context, MrswServiceAudioController.class);
			serviceIntent.setAction("action.PREPARE_PLAYLIST");
			// Looping, rate, title and cover art come from the shared ReaderController; the
			// encrypt type extra carries its orientation value.
			serviceIntent.putExtra("extra.REPEAT", prefs.getPreferences().isAudioLooping());
			serviceIntent.putExtra("extra.PLAYBACK_RATE", prefs.getPreferences().getAudioPlaybackRate());
			serviceIntent.putExtra("extra.TITLE", prefs.getTitle());
			serviceIntent.putExtra("extra.COVER_ART", prefs.resolvePath(prefs.getAppName()));
			serviceIntent.putExtra("extra.ENCRYPT_TYPE", prefs.getOrientation());

			String parsedSrcPath = prefs.resolvePath(contentPath);
			// In the default orientation the service reads the resolved source path directly;
			// otherwise it is given a copy under internal storage.
			if (prefs.isDefaultOrientation()) {
				serviceIntent.putExtra("extra.FILE_PATH", parsedSrcPath);
				context.startService(serviceIntent);
			} else {
				String parsedDstPath = FileUtils.getInternalFilePath(context, contentPath);
				FileUtils.ensureParentDirectory(parsedDstPath);
				// Example: the first call finds no copy, starts the writer and sends nothing.
				// After the write returns 0, PlaylistReadyRunnable calls this again with the same
				// contentPath, the copy now exists, and the Intent goes out with parsedDstPath.
				if (!FileUtils.pathExists(parsedDstPath)) {
					// Write the file in the background; the task calls back here once it is done
					if (writerThread == null || !writerThread.isAlive()) {
						writerThread = new Thread(new EncryptWriterTask(this, parsedSrcPath, parsedDstPath, contentPath));
						// The copy runs at minimum priority so it competes less with the UI
						// thread.
						writerThread.setPriority(Thread.MIN_PRIORITY);
						writerThread.start();
					}
				} else {
					serviceIntent.putExtra("extra.FILE_PATH", parsedDstPath);
					context.startService(serviceIntent);
				}
			}
		} catch (Exception e) { }
	}

	public int getControllerHeight() {
		return soundController.getLayoutHeight();
	}

	public View getView() {
		return soundController;
	}

	/**
	 * Only hides the panel; the service and receiver stay active.
	 */
	public void dismissController() {
		if (soundController != null) {
			soundController.hide();
		}
	}

	public boolean isControllerShown() {
		return soundController.isShown();
	}

	/**
	 * Sends the same pause action as the panel's own pause button.
	 */
	public void pausePlayback() {
		Intent serviceIntent = new Intent(context, MrswServiceAudioController.class);
		serviceIntent.setAction("action.CONTROLLER_PAUSE");
		context.startService(serviceIntent);
	}

	public void showController() {
		soundController.showPanel();
	}
}
