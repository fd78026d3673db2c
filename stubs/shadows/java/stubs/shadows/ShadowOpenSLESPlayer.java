package stubs.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import jp.co.dalvozo.opensles.OpenSLESPlayer;

/**
 * Stand-in for the OpenSL ES player in libmecl (native, can't be had): a Robolectric shadow of
 * OpenSLESPlayer's natives that plays silence. A source plays for as long as its WAV header says
 * (other files last 0 ms), the position follows the clock at the playback rate (0.5x to 2.0x),
 * and at the end the player's onCompletion is called on the main looper. A missing file is
 * reported through onError(1, 0). Like the native player it reports the prefetch of a source and
 * its first queued buffer back to the player. It decodes nothing.
 */
@Implements(value = OpenSLESPlayer.class, isInAndroidSdk = false)
public class ShadowOpenSLESPlayer {

	private static final class Player {
		OpenSLESPlayer callback;
		int duration;
		int position;
		int rate = 1000;
		boolean playing;
		long startedAt;
		Runnable completion;
		Handler handler;
	}

	private static final Map<Long, Player> players = new HashMap<Long, Player>();
	private static long nextHandle = 1;

	@Resetter
	public static void clearPlayers() {
		players.clear();
	}

	@Implementation
	protected static long createEngine(int sdkVersion) {
		return 1;
	}

	@Implementation
	protected static void releaseEngine(long engineHandle) {
	}

	@Implementation
	protected static long createPlayer2(long engineHandle, int playerKind) {
		long handle = nextHandle++;
		players.put(handle, new Player());
		return handle;
	}

	@Implementation
	protected static void releasePlayer(long playerHandle) {
		Player p = players.remove(playerHandle);
		if (p != null) {
			stopClock(p);
		}
	}

	@Implementation
	protected static void setCallback(long playerHandle, OpenSLESPlayer player) {
		players.get(playerHandle).callback = player;
	}

	@Implementation
	protected static void setDataSource(long playerHandle, String uri) {
		Player p = players.get(playerHandle);
		File file = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
		p.position = 0;
		p.duration = 0;
		if (!file.isFile()) {
			p.callback.onError(1, 0);
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] header = new byte[44];
			if (in.read(header) == 44 && new String(header, 0, 4, "US-ASCII").equals("RIFF")
					&& new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
				long byteRate = littleEndian(header, 28);
				long dataSize = littleEndian(header, 40);
				if (byteRate > 0) {
					p.duration = (int) (dataSize * 1000 / byteRate);
				}
			}
		} catch (IOException e) {
			p.callback.onError(1, 0);
			return;
		}
		// both prefetch bits: the source is ready (the player applies its playback rate again)
		p.callback.onURIPlayerPrefetchCallback(3);
	}

	@Implementation
	protected static int getPlaybackRate(long playerHandle) {
		return players.get(playerHandle).rate;
	}

	@Implementation
	protected static void setPlaybackRate(long playerHandle, int permille) {
		Player p = players.get(playerHandle);
		boolean playing = p.playing;
		stopClock(p);
		p.rate = Math.max(500, Math.min(permille, 2000));
		if (playing) {
			startClock(p);
		}
	}

	@Implementation
	protected static int getMinPlaybackRate(long playerHandle) {
		return 500;
	}

	@Implementation
	protected static int getMaxPlaybackRate(long playerHandle) {
		return 2000;
	}

	@Implementation
	protected static int getPosition(long playerHandle) {
		Player p = players.get(playerHandle);
		if (!p.playing) {
			return p.position;
		}
		long played = (SystemClock.uptimeMillis() - p.startedAt) * p.rate / 1000;
		return (int) Math.min(p.position + played, p.duration);
	}

	@Implementation
	protected static int getDuration(long playerHandle) {
		return players.get(playerHandle).duration;
	}

	@Implementation
	protected static boolean getPlaying(long playerHandle) {
		return players.get(playerHandle).playing;
	}

	@Implementation
	protected static void setPlaying(long playerHandle, boolean playing) {
		Player p = players.get(playerHandle);
		if (playing && !p.playing) {
			startClock(p);
			// the first buffer of the source has been queued
			p.callback.onURIPlayerBufferQueueCallback();
		} else if (!playing && p.playing) {
			stopClock(p);
		}
	}

	@Implementation
	protected static void setPosition(long playerHandle, int milliseconds) {
		Player p = players.get(playerHandle);
		boolean playing = p.playing;
		stopClock(p);
		p.position = Math.max(0, Math.min(milliseconds, p.duration));
		if (playing) {
			startClock(p);
		}
	}

	private static void startClock(final Player p) {
		p.playing = true;
		p.startedAt = SystemClock.uptimeMillis();
		p.completion = new Runnable() {
			@Override
			public void run() {
				p.position = p.duration;
				p.playing = false;
				p.completion = null;
				p.callback.onCompletion();
			}
		};
		p.handler = new Handler(Looper.getMainLooper());
		p.handler.postDelayed(p.completion, (long) (p.duration - p.position) * 1000 / p.rate);
	}

	/** Stops the clock, keeping the position reached. */
	private static void stopClock(Player p) {
		if (p.playing) {
			p.position = (int) Math.min(p.position + (SystemClock.uptimeMillis() - p.startedAt) * p.rate / 1000, p.duration);
			p.playing = false;
		}
		if (p.completion != null) {
			p.handler.removeCallbacks(p.completion);
			p.completion = null;
		}
	}

	private static long littleEndian(byte[] b, int offset) {
		return (b[offset] & 0xffL) | (b[offset + 1] & 0xffL) << 8 | (b[offset + 2] & 0xffL) << 16 | (b[offset + 3] & 0xffL) << 24;
	}
}
