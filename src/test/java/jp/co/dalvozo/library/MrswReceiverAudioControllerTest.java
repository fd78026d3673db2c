package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Headset and media keys reach the audio service through the receiver, registered as
 * ViewerActivity2 registers it, once the service has said that it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MrswReceiverAudioControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void key(int action, int code) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action of the next command sent to the service, or null when none was sent. */
    private String nextCommand() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        assertEquals(MrswServiceAudioController.class.getName(), started.getComponent().getClassName());
        return started.getAction();
    }

    @Test public void headsetKeysReachTheServiceWhileItRuns() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction("action.UPDATE_RUNNING_STATE");
        app.registerReceiver(new MrswReceiverAudioController(), filter);

        // before the service runs, keys are left alone
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertNull(nextCommand());

        ServiceController<MrswServiceAudioController> service = Robolectric.buildService(MrswServiceAudioController.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("action.CONTROLLER_PLAYPAUSE", nextCommand());
        // the key-up of the same press sends nothing more
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        assertNull(nextCommand());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("action.CONTROLLER_PLAY", nextCommand());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("action.CONTROLLER_SKIP", nextCommand());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("action.CONTROLLER_BACKSKIP", nextCommand());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals("action.CONTROLLER_STOP", nextCommand());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertNull(nextCommand());

        // unplugging the headset pauses
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("action.CONTROLLER_PAUSE", nextCommand());

        // once the service has stopped, keys are left alone again
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertNull(nextCommand());
    }
}
