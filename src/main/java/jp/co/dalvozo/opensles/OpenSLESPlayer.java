/*
 * Implements AudioPlayer on top of native OpenSL ES code loaded from the "mecl" library. Each
 * instance owns one native player handle, and all instances share one static engine handle whose
 * users are counted in engineUsers. Calls follow the order setDataSource, prepare, start; reset or
 * release clears the source so a new one can be set. setCallback hands this object to the native
 * player, and the public on… callbacks update fields and post their real work onto a Handler,
 * where it runs under the instance lock. A 500 ms check may rebuild the player with playerKind 1
 * when playback is running but no URI buffer-queue event has arrived.
 */
package jp.co.dalvozo.opensles;

import android.os.Build;
import android.os.Handler;

public class OpenSLESPlayer implements AudioPlayer {

	/**
	 * Built with the constructing thread's Looper, so the player must be created on a thread that
	 * has one, and all posted work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shared by every instance, where 0 means no engine exists. It is freed only once engineUsers
	 * reaches 0.
	 */
	private static long engineHandle;
	private static int engineUsers;
	/**
	 * 0 means no native player. Every public method checks this before calling native code and
	 * otherwise does nothing or returns a default: 0, false, or a rate of 1.0.
	 */
	private long playerHandle = 0L;
	private String dataSource = null;
	/**
	 * Passed to createPlayer2 whenever a player is created. It starts at 0, only restartRunnable
	 * sets it to 1, and resetSource returns it to 0.
	 */
	private int playerKind = 0;
	/**
	 * Last rate in thousandths, where 1000 is normal speed. It is kept so the prefetch callback
	 * can reapply it after the native player changes.
	 */
	private int playbackRateMillis = 1000;
	private boolean completed = false;
	/**
	 * -1 means no pending seek; otherwise it holds a position in ms that seekTo requested after
	 * completion, and the next start applies it.
	 */
	private int pendingSeekPosition = -1;
	private boolean uriQueued = false;
	/**
	 * Collects flag bits from prefetch callbacks by OR. releaseHandle treats prefetching as
	 * finished only when both the 1 bit and the 2 bit are set.
	 */
	private int prefetchStatus = 0;
	private boolean started = false;

	static {
		try {
			// A failed load is swallowed here, so a missing library only shows up as an
			// UnsatisfiedLinkError when a native method is first called.
			System.loadLibrary("mecl");
		} catch (UnsatisfiedLinkError e) {
		}
	}

	// -------- JNI native functions ---------------------------------------------------------------------------------------------

	private static native long createEngine(int sdkVersion);
	private static native void releaseEngine(long engineHandle);

	private static native long createPlayer2(long engineHandle, int playerKind);
	private static native void releasePlayer(long playerHandle);

	private static native void onBufferQueuePlayerBufferQueueCallback(long playerHandle);
	private static native void onURIPlayerBufferQueueCallback(long playerHandle);
	private static native void onURIPlayerPlayCallback(long playerHandle, int event);
	private static native void onURIPlayerPrefetchCallback(long playerHandle, int prefetchStatus);

	private static native void setCallback(long playerHandle, OpenSLESPlayer player);
	private static native void setDataSource(long playerHandle, String uri);
	private static native int getPlaybackRate(long playerHandle);
	private static native void setPlaybackRate(long playerHandle, int iPermille);
	private static native int getMinPlaybackRate(long playerHandle);
	private static native int getMaxPlaybackRate(long playerHandle);
	private static native int getPosition(long playerHandle);
	private static native int getDuration(long playerHandle);
	private static native boolean getPlaying(long playerHandle);
	private static native void setPlaying(long playerHandle, boolean bPlaying);
	private static native void setPosition(long playerHandle, int iMSec);

	//---------------------------------------------------------------------------------------------------------------------------------

	public OpenSLESPlayer() {
		// Create a OpenSL ES engine in thread-safe manner
		synchronized (this) {
			// Create a global engine
			if (engineHandle == 0) {
				engineHandle = createEngine(Build.VERSION.SDK_INT);
				// The count restarts at 0 with each new engine, because engineHandle only returns
				// to 0 after engineUsers has dropped to 0 or below.
				engineUsers = 0;
			}

			// Create a new player
			playerHandle = createPlayer2(engineHandle, playerKind);
			if (playerHandle != 0) {
				setCallback(playerHandle, this);
			}
			++engineUsers;
		}
	}

	/**
	 * True only while releaseHandle is waiting. During that time the prefetch callback records its
	 * bits but posts no work against the handle that is being freed.
	 */
	private boolean releasing = false;

	private void releaseHandle() {
		// 再生開始後にプリフェッチが完了していない場合は、解放前に待つ
		if ((playerHandle != 0) && started && (((prefetchStatus & 1) == 0) || ((prefetchStatus & 2) == 0))) {
			releasing = true;
			try {
				// wait is legal here because every caller holds this object's monitor through a
				// synchronized method, and it gives up the monitor for up to 200 ms. Example:
				// prefetchStatus 1 lacks the 2 bit, so the release waits; prefetchStatus 3 has
				// both bits and releases at once.
				wait(200);
			} catch (InterruptedException e) {
			}
			releasing = false;
		}
		if (playerHandle != 0) {
			releasePlayer(playerHandle);
		}
	}

	/**
	 * Returns all per-source state to its start values and cancels any pending restart check. It
	 * does not touch the native player, so callers recreate or release the player separately.
	 */
	private void resetSource(String filename) {
		dataSource = filename;
		playerKind = 0;
		uriQueued = false;
		prefetchStatus = 0;
		started = false;
		handler.removeCallbacks(restartRunnable);
	}

	/**
	 * Hands the stored URI to the native player and clears completed. With no player it does
	 * nothing; with a player but no source it throws IllegalStateException.
	 */
	@Override
	public synchronized void prepare() {
		if (playerHandle != 0) {
			if (dataSource == null) {
				throw new IllegalStateException();
			}
			completed = false;
			setDataSource(playerHandle, dataSource);
		}
	}

	@Override
	public synchronized void reset() {
		// Recreate player if engine is already created
		if ((playerHandle != 0) && (engineHandle != 0)) {
			releaseHandle();
			playerHandle = 0L;
			// Runs before createPlayer2, so the new player is built with kind 0 rather than the
			// kind the old player used.
			resetSource(null);
			playerHandle = createPlayer2(engineHandle, playerKind);
			if (playerHandle != 0) {
				setCallback(playerHandle, this);
			}
		} else {
			resetSource(null);
		}
	}

	/**
	 * engineUsers drops only while this instance still holds a player, so a second release call
	 * does not decrement the count again.
	 */
	@Override
	public synchronized void release() {
		// Release the player
		if (playerHandle != 0) {
			releaseHandle();
			playerHandle = 0L;
			--engineUsers;
		}
		resetSource(null);

		// Release the engine if there is no one
		if ((engineHandle != 0) && (engineUsers <= 0)) {
			// Example: two instances give a count of 2. Releasing one leaves 1 and keeps the
			// engine; releasing the second reaches 0 and frees the engine.
			releaseEngine(engineHandle);
			engineHandle = 0L;
		}
	}

	@Override
	public synchronized void start() {
		if (playerHandle != 0) {
			// After completion, start reapplies the position that seekTo recorded, so playback
			// resumes from that point.
			if (completed && (pendingSeekPosition >= 0)) {
				setPosition(playerHandle, pendingSeekPosition);
				pendingSeekPosition = -1;
			}
			setPlaying(playerHandle, true);
			started = true;
		}
	}

	/**
	 * Stops by freeing and recreating the native player with the current playerKind. dataSource,
	 * started and prefetchStatus are kept, and restartRunnable relies on this when it calls
	 * prepare and start right after.
	 */
	public synchronized void stop() {
		// プレーヤーを作り直して停止する
		if ((playerHandle != 0) && (engineHandle != 0)) {
			releaseHandle();
			playerHandle = 0L;
			playerHandle = createPlayer2(engineHandle, playerKind);
			if (playerHandle != 0) {
				setCallback(playerHandle, this);
				handler.removeCallbacks(restartRunnable);
			}
		}
	}

	@Override
	public synchronized void pause() {
		if (playerHandle != 0) {
			setPlaying(playerHandle, false);
		}
	}

	@Override
	public synchronized void setDataSource(String path) {
		// A source can be set only once; reset or release must clear it first.
		if (dataSource != null) {
			throw new IllegalStateException();
		}
		stop();

		resetSource("file://" + path);
	}

	@Override
	public synchronized int getCurrentPosition() {
		return (playerHandle != 0) ? getPosition(playerHandle) : 0;
	}

	@Override
	public synchronized int getDuration() {
		return (playerHandle != 0) ? getDuration(playerHandle) : 0;
	}

	@Override
	public synchronized float getMaxPlaybackRate() {
		// Native code works in thousandths, and with no player the rate reports 1.0. Example: 2000
		// becomes 2.0f.
		int permille = (playerHandle != 0) ? getMaxPlaybackRate(playerHandle) : 1000;
		return permille / 1000.0f;
	}

	@Override
	public synchronized float getMinPlaybackRate() {
		int permille = (playerHandle != 0) ? getMinPlaybackRate(playerHandle) : 1000;
		return permille / 1000.0f;
	}

	@Override
	public synchronized float getPlaybackRate() {
		int permille = (playerHandle != 0) ? getPlaybackRate(playerHandle) : 1000;
		return permille / 1000.0f;
	}

	@Override
	public synchronized boolean isPlaying() {
		return (playerHandle != 0) ? getPlaying(playerHandle) : false;
	}

	@Override
	public synchronized void seekTo(int milliseconds) {
		if (playerHandle != 0) {
			// completed is set by the posted work in onCompletion and cleared by prepare.
			if (completed) {
				pendingSeekPosition = milliseconds;
			}
			setPosition(playerHandle, milliseconds);
		}
	}

	@Override
	public synchronized void setPlaybackRate(float rate) {
		if (playerHandle != 0) {
			// Example: 1.25f becomes 1250, and 0.8f becomes 800. The value is stored only when a
			// player exists, so a rate set with no player is dropped.
			playbackRateMillis = Math.round(rate * 1000);
			setPlaybackRate(playerHandle, playbackRateMillis);
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------

	private final Runnable resumeRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (OpenSLESPlayer.this) {
				if (playerHandle != 0) {
					setPlaying(playerHandle, true);
				}
			}
		}
	};

	@SuppressWarnings("unused")
	public void onURIPlayerSeekCallback(int result, int position) {
		// シーク後の再生再開を少し遅らせる
		handler.removeCallbacks(resumeRunnable);
		// Each seek result removes any pending resume before posting a new one, so a burst of
		// seeks resumes playing only once, 50 ms after the last result.
		handler.postDelayed(resumeRunnable, 50);
	}

	@SuppressWarnings("unused")
	public int getPlayerKind() {
		return playerKind;
	}

	private Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			boolean resume = isPlaying();
			// Fires only while playback is running with kind 0, a source is set, and no URI
			// buffer-queue event has arrived within 500 ms of the last prefetch callback.
			if ((playerKind == 0) && !uriQueued && (dataSource != null) && resume) {
				// Set before stop so the recreated player uses kind 1. Clearing started makes
				// releaseHandle inside stop skip its 200 ms wait.
				playerKind = 1;
				prefetchStatus = 0;
				started = false;
				stop();
				prepare();
				start();
			}
		}
	};

	@SuppressWarnings("unused")
	public void onURIPlayerPrefetchCallback(final int prefetchStatus) {
		// ORed in at once on the calling thread, before the releasing check, so the bits are
		// recorded even while a release is waiting.
		this.prefetchStatus |= prefetchStatus;
		if (releasing) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (OpenSLESPlayer.this) {
					if (playerHandle != 0) {
						// 保持している再生速度を再適用する
						setPlaybackRate(playerHandle, playbackRateMillis);
						onURIPlayerPrefetchCallback(playerHandle, prefetchStatus);
					}
					// Each prefetch event pushes the restart check back by a full 500 ms.
					handler.removeCallbacks(restartRunnable);
					handler.postDelayed(restartRunnable, 500);
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void onURIPlayerPlayCallback(final int event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (OpenSLESPlayer.this) {
					if (playerHandle != 0) {
						onURIPlayerPlayCallback(playerHandle, event);
					}
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void onURIPlayerBufferQueueCallback() {
		// Marks that the URI player delivered a buffer-queue event, which stops restartRunnable
		// from switching the player kind.
		uriQueued = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (OpenSLESPlayer.this) {
					if (playerHandle != 0) {
						onURIPlayerBufferQueueCallback(playerHandle);
					}
				}
			}
		});
	}

	//---------------------------------------------------------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	public void onBufferQueuePlayerBufferQueueCallback() {
		// Forwarded on the handler thread, and only while a player still exists when the posted
		// work runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (OpenSLESPlayer.this) {
					if (playerHandle != 0) {
						onBufferQueuePlayerBufferQueueCallback(playerHandle);
					}
				}
			}
		});
	}

	//---------------------------------------------------------------------------------------------------------------------------------

	private CompletionListener completionListener = null;
	private ErrorListener errorListener = null;

	@Override
	public synchronized void setOnCompletionListener(CompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public synchronized void setOnErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	@SuppressWarnings("unused")
	public void onCompletion() {
		// The listener fires 100 ms after the native event and runs under the instance lock.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (OpenSLESPlayer.this) {
					// Clearing the pending seek means start reapplies only seeks that were made
					// after completion.
					completed = true;
					pendingSeekPosition = -1;
					if (completionListener != null) {
						completionListener.onCompletion(OpenSLESPlayer.this);
					}
				}
			}
		}, 100);
		// Cancelled at once, without waiting for the delayed work, so a finished source is never
		// rebuilt by the restart check.
		handler.removeCallbacks(restartRunnable);
	}

	@SuppressWarnings("unused")
	public void onError(final int what, final int extra) {
		// The error codes pass unchanged to the listener on the handler thread; with no listener
		// set they are dropped.
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (OpenSLESPlayer.this) {
					if (errorListener != null) {
						errorListener.onError(OpenSLESPlayer.this, what, extra);
					}
				}
			}
		});
		handler.removeCallbacks(restartRunnable);
	}

	//---------------------------------------------------------------------------------------------------------------------------------

}
