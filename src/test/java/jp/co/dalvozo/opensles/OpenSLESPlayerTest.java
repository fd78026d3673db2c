/*
 * Tests OpenSLESPlayer only through the AudioPlayer interface under Robolectric. One test takes a
 * generated WAV through prepare, start, pause and start again, then waits on the main looper for
 * the completion callback. The other checks two things: a second setDataSource without reset
 * throws IllegalStateException, and preparing a missing file reports error code 1 to the error
 * listener. Input files come from wav, which writes into the TemporaryFolder directory. Posted
 * callbacks only run when idle advances the paused main looper.
 */
package jp.co.dalvozo.opensles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.shadows.ShadowOpenSLESPlayer;

/**
 * OpenSLESPlayer as the audio service drives it through AudioPlayer (the native OpenSL ES player
 * through its stand-in, stubs.shadows.ShadowOpenSLESPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSLESPlayerTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards; the generated WAV files and
     * the missing-file path both live under it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A silent 8 kHz 8-bit mono WAV file of the given length. */
    private File wav(int milliseconds) throws IOException {
        // At 8000 samples a second and one byte per sample, a millisecond is 8 data bytes, so
        // wav(300) holds 2400 bytes, 0.3 s of audio.
        int size = 8 * milliseconds;
        // 44 bytes is the length of the header written below; RIFF fields are little-endian, and
        // the data bytes stay as allocate zeroed them.
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF length 36 + size (file length less the 8-byte RIFF header),
        // fmt chunk length 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 (8000 × 1
        // channel × 1 byte), block align 1, 8 bits per sample, then the data chunk length.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + size).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes("US-ASCII")).putInt(size);
        // newFile creates a uniquely named empty file, so two wav calls in one test give two
        // distinct files.
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The backing array is exactly 44 + size long, so writing all of it produces the whole
            // file whatever the buffer position is.
            out.write(b.array());
        }
        return file;
    }

    private static void idle(long milliseconds) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // in that time; idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test public void playsPausesAndTellsItsCompletion() throws Exception {
        // A one-element array lets the anonymous listener store the player, since a captured local
        // variable must stay effectively final.
        final AudioPlayer[] completed = new AudioPlayer[1];
        AudioPlayer player = new OpenSLESPlayer();
        player.setOnCompletionListener(new AudioPlayer.CompletionListener() {
            @Override public void onCompletion(AudioPlayer p) {
                completed[0] = p;
            }
        });
        player.setDataSource(wav(300).getPath());
        player.prepare();

        player.start();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());

        // the end of the track reaches the listener on the main thread
        player.start();
        // 1000 ms of looper time is well past the 300 ms track, so the completion delivered to the
        // main looper has run by the next assertion.
        idle(1000);
        assertSame(player, completed[0]);
        assertFalse(player.isPlaying());
        player.release();
    }

    @Test public void aSecondSourceNeedsAResetAndAMissingFileIsAnError() throws Exception {
        final int[] error = {0};
        AudioPlayer player = new OpenSLESPlayer();
        player.setOnErrorListener(new AudioPlayer.ErrorListener() {
            @Override public boolean onError(AudioPlayer p, int what, int extra) {
                error[0] = what;
                return true;
            }
        });
        player.setDataSource(wav(100).getPath());
        try {
            // Must throw IllegalStateException because a source is already set; fail is reached
            // only if it does not.
            player.setDataSource(wav(100).getPath());
            fail("took a second source");
        } catch (IllegalStateException expected) {
        }

        // After reset the player accepts a data source again.
        player.reset();
        player.setDataSource(new File(folder.getRoot(), "missing.wav").getPath());
        player.prepare();
        // Runs what is already queued on the main looper, where the error for the missing file is
        // expected to arrive.
        idle(0);
        assertEquals(1, error[0]);
        player.release();
    }
}
