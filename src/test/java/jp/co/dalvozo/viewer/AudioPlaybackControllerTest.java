/*
 * Drives AudioPlaybackController's sound panel against a real MrswServiceAudioController built by
 * Robolectric. The controller starts service intents, and forward takes each one from the
 * application's started-service queue and delivers it to the service, creating the service on the
 * first one. The service's state broadcasts reach the panel only when the main looper is idled.
 * setUp writes the MediaBook fixture and clears the ViewerPreferences singleton, and open then
 * creates the ReaderController session before building the controller. One test follows prepare,
 * pause, a rate change and the service stopping; the other checks that an encrypted book first
 * gets an internal copy and then reuses it.
 */
package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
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

import app.book.DownloadItem;
import jp.co.dalvozo.library.MediaBook;
import jp.co.dalvozo.library.MrswServiceAudioController;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;
import jp.co.dalvozo.library.ViewerPreferences;

/**
 * A page's audio as the main viewer plays it (MrswActivityMain.showDictionaryPanel): the sound
 * panel of AudioPlaybackController drives the audio service by intents, and the service's state
 * broadcasts come back to the panel. The service runs for real on the OpenSL ES stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackControllerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private Activity activity;
    private File base;
    private ServiceController<MrswServiceAudioController> service;
    /**
     * Every value passed to onRepeatChanged, in the order received.
     */
    private final List<Boolean> repeats = new ArrayList<>();

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = folder.newFolder("cache");
        MediaBook.write(app, base);
        // Sets ViewerPreferences' static instance to null by reflection so no cached preferences,
        // such as a playback rate kept by an earlier test, remain.
        Field instance = ViewerPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The service counts its live instances in a static field. */
    @After public void tearDown() {
        // service is still null if a test never forwarded a command; it is also null after the
        // first test destroys the service itself, which avoids a second destroy.
        if (service != null) {
            service.destroy();
        }
    }

    private AudioPlaybackController open(DownloadItem content) {
        // Starts the reader session for this content before the controller is built; the first
        // test later reads the kept rate back through ReaderController.getInstance.
        ReaderController.create(app, MediaBook.viewerData(base), content);
        AudioPlaybackController controller = new AudioPlaybackController(activity, new AudioPlaybackController.AudioPlaybackListener() {
            @Override public void onRepeatChanged(boolean repeat) {
                repeats.add(repeat);
            }
        });
        // -1 is MATCH_PARENT for both width and height.
        activity.addContentView(controller.getView(), new android.view.ViewGroup.LayoutParams(-1, -1));
        controller.showController();
        return controller;
    }

    /** Hands the next command the controller started on to the service, as the system would. */
    private Intent forward() {
        // getNextStartedService removes and returns the oldest started intent; null means the
        // controller started nothing, which assertNotNull reports.
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull(command);
        if (service == null) {
            // Built with the first command and created once; later commands go to the same
            // instance, as with a single running service.
            service = Robolectric.buildService(MrswServiceAudioController.class, command).create();
        }
        // Delivers the intent with flags 0 and start id 1.
        service.withIntent(command).startCommand(0, 1);
        return command;
    }

    private static void idle() throws InterruptedException {
        // 50 rounds of 10 ms give about half a second of real time for work off the main thread to
        // post back, and each idle drains what arrived.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test public void playsAPageSoundThroughTheServiceAndShowsItsState() throws Exception {
        AudioPlaybackController controller = open(MediaBook.content(base, "ja"));
        View panel = controller.getView();
        View play = panel.findViewById(ViewIds.playButton);
        // The play button is disabled until a playlist has been prepared.
        assertFalse(play.isEnabled());

        controller.preparePlaylist("media/a.wav");
        Intent prepare = forward();
        assertEquals("action.PREPARE_PLAYLIST", prepare.getAction());
        // The relative path is resolved under base/BOOK_ROOT. The title and rate come from the
        // fixture and the just-cleared preferences.
        assertEquals(new File(base, MediaBook.BOOK_ROOT + "/media/a.wav").getPath(), prepare.getStringExtra("extra.FILE_PATH"));
        assertEquals(1.0f, prepare.getFloatExtra("extra.PLAYBACK_RATE", 0), 0f);
        assertEquals("Summer triangle", prepare.getStringExtra("extra.TITLE"));
        assertTrue(repeats.get(0));

        // the service plays and its state reaches the panel
        idle();
        assertTrue(play.isEnabled());
        assertEquals(app.getString(StringIds.pause), play.getContentDescription().toString());
        SeekBar rate = panel.findViewById(ViewIds.rateSeekBar);
        assertTrue(rate.isEnabled());
        // The bar has 60 steps; the top step, 60, is sent as rate 2.0 below.
        assertEquals(60, rate.getMax());

        // pause from the panel
        play.performClick();
        Intent pause = forward();
        assertEquals("action.CONTROLLER_PAUSE", pause.getAction());
        // Lets the service's paused-state broadcast reach the panel so the button switches back to
        // "play".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(StringIds.play), play.getContentDescription().toString());

        // the fastest rate on the speed bar goes to the service and is kept
        rate.setProgress(60);
        // setProgress alone is not expected to send anything; the command is expected after
        // onStopTrackingTouch, which the test calls by hand because no touch gesture happens.
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        Intent speed = forward();
        assertEquals("action.PLAYBACK_SPEED_CHANGED", speed.getAction());
        assertEquals(2.0f, speed.getFloatExtra("extra.PLAYBACK_RATE", 0), 0f);
        assertEquals(2.0f, ReaderController.getInstance().getPreferences().getAudioPlaybackRate(), 0f);

        // when the service stops, the panel goes
        service.destroy();
        // Cleared so tearDown does not destroy the same service again.
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isControllerShown());
        assertFalse(play.isEnabled());
        // Unregisters the panel's broadcast receiver so it does not outlive the test.
        controller.unregisterStateReceiver();
    }

    @Test public void encryptedBookPlaysAnInternalCopy() throws Exception {
        DownloadItem content = MediaBook.content(base, "ja");
        // State 1 marks the content as encrypted, which routes playback through an internal copy.
        content.setState(1);
        AudioPlaybackController controller = open(content);

        // first the copy is written on a worker thread, then the playlist is prepared from it
        controller.preparePlaylist("media/a.wav");
        Intent prepare = null;
        // Polls up to 300 × 10 ms, about 3 s. The copy is written on a worker thread and only then
        // is the prepare intent started, so it is not there at once.
        for (int i = 0; i < 300 && prepare == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            prepare = shadowOf(app).getNextStartedService();
        }
        assertNotNull(prepare);
        File copy = new File(app.getFilesDir(), "media/a.wav");
        assertEquals(copy.getPath(), prepare.getStringExtra("extra.FILE_PATH"));
        assertEquals(1, prepare.getIntExtra("extra.ENCRYPT_TYPE", 0));
        // The internal copy must be byte-for-byte the book's file.
        assertArrayEquals(Files.readAllBytes(new File(base, MediaBook.BOOK_ROOT + "/media/a.wav").toPath()), Files.readAllBytes(copy.toPath()));

        // a later request finds the copy and asks at once
        controller.preparePlaylist("media/a.wav");
        // No idling is needed here: the copy already exists, so the intent is started
        // synchronously.
        assertEquals(copy.getPath(), shadowOf(app).getNextStartedService().getStringExtra("extra.FILE_PATH"));
        // Exactly one intent was started for the repeated request.
        assertNull(shadowOf(app).getNextStartedService());
        controller.unregisterStateReceiver();
    }
}
