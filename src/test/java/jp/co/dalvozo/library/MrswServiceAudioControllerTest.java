package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The audio service as AudioPlaybackController and the headset receiver drive it: start intents
 * in, state broadcasts out. The player is OpenSLESPlayer on its stand-in
 * (stubs.shadows.ShadowOpenSLESPlayer: silence for as long as the WAV header says).
 */
@RunWith(RobolectricTestRunner.class)
public class MrswServiceAudioControllerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ServiceController<MrswServiceAudioController> service;

    private boolean destroyed;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MrswServiceAudioController.class).create();
    }

    /** The service counts its live instances in a static field. */
    @After public void tearDown() {
        // The first test destroys the service itself and sets destroyed, so the service is
        // destroyed once per test.
        if (!destroyed) {
            service.destroy();
        }
    }

    /** A silent 8 kHz 8-bit mono WAV file of the given length. */
    private File wav(int milliseconds) throws IOException {
        // 8000 one-byte samples a second make 8 data bytes per millisecond. wav(1000) has 8000
        // data bytes and a file of 8044.
        int size = 8 * milliseconds;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // A standard 44-byte RIFF header: chunk size 36 + data, a 16-byte PCM fmt chunk, 1
        // channel, 8000 Hz, 8000 bytes a second, block align 1 and 8 bits.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + size).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes("US-ASCII")).putInt(size);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** The number of state broadcasts before the last request. */
    private int mark;

    private void send(String action, String key, Object value) {
        // mark is taken before the request, so awaitState waits for a broadcast newer than it.
        mark = states().size();
        Intent intent = new Intent(app, MrswServiceAudioController.class).setAction(action);
        // Only Integer, Float and Boolean values become extras; a null value sends the action
        // alone.
        if (value instanceof Integer) intent.putExtra(key, (Integer) value);
        if (value instanceof Float) intent.putExtra(key, (Float) value);
        if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
        service.withIntent(intent).startCommand(0, 1);
    }

    /** PREPARE_PLAYLIST as AudioPlaybackController sends it. */
    private void prepare(File track, boolean repeat) {
        Intent intent = new Intent(app, MrswServiceAudioController.class).setAction("action.PREPARE_PLAYLIST")
                .putExtra("extra.REPEAT", repeat).putExtra("extra.PLAYBACK_RATE", 1.0f)
                .putExtra("extra.TITLE", "Summer").putExtra("extra.ENCRYPT_TYPE", 0)
                .putExtra("extra.COVER_ART", "thumbs/p1.png").putExtra("extra.FILE_PATH", track.getPath());
        mark = states().size();
        service.withIntent(intent).startCommand(0, 1);
    }

    private static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Runs the main looper until the last request has brought a state broadcast (the playlist is
     * built on a worker thread).
     */
    private Intent awaitState() throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, before failing.
        for (int i = 0; i < 500 && states().size() == mark; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no state broadcast", states().size() > mark);
        return lastState();
    }

    private List<Intent> states() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> states = new java.util.ArrayList<>();
        for (Intent i : all) {
            // Running-state broadcasts share this list and are left out.
            if ("action.SEND_STATE".equals(i.getAction())) states.add(i);
        }
        return states;
    }

    private Intent lastState() {
        List<Intent> states = states();
        return states.get(states.size() - 1);
    }

    private Intent requestState() {
        send("action.REQUEST_STATE", null, null);
        // Reads the last broadcast at once, so REQUEST_STATE must answer within startCommand.
        return lastState();
    }

    private static MrswServiceAudioController.PlaybackState state(Intent intent) {
        return (MrswServiceAudioController.PlaybackState) intent.getSerializableExtra("extra.STATE");
    }

    @Test public void playsAPreparedTrackWithPauseSeekSpeedAndStop() throws Exception {
        // the first start tells the app's receivers that the service runs
        Intent running = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("action.UPDATE_RUNNING_STATE", running.getAction());
        assertTrue(running.getBooleanExtra("extra.RUNNING_STATE", false));
        // Addressed to the app's own package.
        assertEquals(app.getPackageName(), running.getPackage());

        prepare(wav(1000), false);
        Intent playing = awaitState();
        assertEquals(MrswServiceAudioController.PlaybackState.Playing, state(playing));
        assertEquals(1000, playing.getIntExtra("extra.DURATION", -1));
        assertEquals(0.5f, playing.getFloatExtra("extra.MIN_PLAYBACK_RATE", 0), 0f);
        assertEquals(2.0f, playing.getFloatExtra("extra.MAX_PLAYBACK_RATE", 0), 0f);

        // pause keeps the position
        idle(300);
        send("action.CONTROLLER_PAUSE", null, null);
        Intent paused = lastState();
        assertEquals(MrswServiceAudioController.PlaybackState.Paused, state(paused));
        // 300 ms of looper time at rate 1.0 give position 300.
        assertEquals(300, paused.getIntExtra("extra.POSITION", -1));

        // play from a seek position, then at double speed
        send("action.CONTROLLER_PLAY", "extra.POSITION", 500);
        Intent resumed = awaitState();
        assertEquals(MrswServiceAudioController.PlaybackState.Playing, state(resumed));
        assertEquals(500, resumed.getIntExtra("extra.POSITION", -1));
        send("action.PLAYBACK_SPEED_CHANGED", "extra.PLAYBACK_RATE", 2.0f);
        idle(100);
        // At rate 2.0, 100 ms of looper time advance the track 200 ms: 500 + 200 = 700.
        assertEquals(700, requestState().getIntExtra("extra.POSITION", -1));

        // at the end of the last track without repeat it waits paused at the start
        idle(200);
        idle(600);
        Intent ended = lastState();
        assertEquals(MrswServiceAudioController.PlaybackState.Paused, state(ended));
        assertEquals(0, ended.getIntExtra("extra.POSITION", -1));

        // stop releases the player
        send("action.CONTROLLER_STOP", null, null);
        Intent stopped = requestState();
        assertEquals(MrswServiceAudioController.PlaybackState.Stopped, state(stopped));
        // A stopped state carries no duration.
        assertFalse(stopped.hasExtra("extra.DURATION"));

        service.destroy();
        destroyed = true;
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("action.UPDATE_RUNNING_STATE", last.getAction());
        // Destroy announces that the service no longer runs.
        assertFalse(last.getBooleanExtra("extra.RUNNING_STATE", true));
    }

    @Test public void requestsWhileTheListLoadsAndRepeatAndSkips() throws Exception {
        // a pause while the list loads holds the track back until play is asked for
        prepare(wav(1000), true);
        send("action.CONTROLLER_PAUSE", null, null);
        Intent prepared = requestState();
        // The pause comes while the list is still being built on the worker thread.
        assertEquals(MrswServiceAudioController.PlaybackState.Preparing, state(prepared));
        // Polls with fresh requests until the worker has finished, about 5 s at most.
        for (int i = 0; i < 500 && state(prepared) != MrswServiceAudioController.PlaybackState.Prepared; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            prepared = requestState();
        }
        assertEquals(MrswServiceAudioController.PlaybackState.Prepared, state(prepared));
        // Prepared carries no position.
        assertFalse(prepared.hasExtra("extra.POSITION"));
        send("action.CONTROLLER_PLAY", null, null);
        assertEquals(MrswServiceAudioController.PlaybackState.Playing, state(awaitState()));

        // with repeat on, the end of the track plays it again from the start
        idle(1000);
        idle(550);
        // This is the broadcast sent at the restart, hence position 0.
        Intent replay = lastState();
        assertEquals(MrswServiceAudioController.PlaybackState.Playing, state(replay));
        assertEquals(0, replay.getIntExtra("extra.POSITION", -1));

        // back-skip inside a track restarts it; skip past the only track wraps to it
        idle(400);
        send("action.CONTROLLER_BACKSKIP", null, null);
        Intent restarted = awaitState();
        assertEquals(MrswServiceAudioController.PlaybackState.Playing, state(restarted));
        assertEquals(0, restarted.getIntExtra("extra.POSITION", -1));
        send("action.CONTROLLER_SKIP", null, null);
        assertEquals(MrswServiceAudioController.PlaybackState.Playing, state(awaitState()));

        // repeat can be turned off; the track then ends paused
        send("action.CONTROLLER_REPEAT", "extra.REPEAT", false);
        idle(1000);
        idle(600);
        assertEquals(MrswServiceAudioController.PlaybackState.Paused, state(lastState()));

        // back-skip while paused inside the track restarts it and stays paused
        send("action.CONTROLLER_PLAY", null, null);
        assertEquals(MrswServiceAudioController.PlaybackState.Playing, state(awaitState()));
        idle(300);
        send("action.CONTROLLER_PAUSE", null, null);
        send("action.CONTROLLER_BACKSKIP", null, null);
        Intent held = awaitState();
        assertEquals(MrswServiceAudioController.PlaybackState.Paused, state(held));
        // The position goes back from 300 to 0.
        assertEquals(0, held.getIntExtra("extra.POSITION", -1));
    }
}
