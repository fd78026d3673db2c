/*
 * Forwards audio-becoming-noisy broadcasts and media button presses to MrswServiceAudioController
 * as controller action intents. It does this only while its running flag is set, and that flag is
 * updated by "action.UPDATE_RUNNING_STATE" broadcasts.
 */
package jp.co.dalvozo.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

public class MrswReceiverAudioController extends BroadcastReceiver {
    /**
     * Starts false, so every broadcast except a state update is ignored until an update arrives
     * with true.
     */
    private boolean running = false;

    @Override
    public void onReceive(Context context, Intent arg) {
        final String action = arg.getAction();
        if (action.equals("action.UPDATE_RUNNING_STATE")) {
            // A state update without the extra sets running to false.
            running = arg.getBooleanExtra("extra.RUNNING_STATE", false);
            return;
        } else if (! MrswReceiverAudioController.this.running) {
            return;
        }

        Intent i;
        boolean becomingNoisy = action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Audio becoming noisy, for example when headphones are unplugged, always maps to pause.
        if (becomingNoisy) {
            i = new Intent(context, MrswServiceAudioController.class);
            i.setAction("action.CONTROLLER_PAUSE");
            context.startService(i);
        } else if (action.equals("android.intent.action.MEDIA_BUTTON")) {
            Bundle extras = arg.getExtras();
            KeyEvent e = (KeyEvent)extras.get("android.intent.extra.KEY_EVENT");
            // Only key-down events are acted on, so one press and release sends a single command,
            // not two.
            if (e.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            i = new Intent(context, MrswServiceAudioController.class);
            boolean sendCommand = true;
            switch (e.getKeyCode()) {
                // The headset hook and play/pause keys both map to the same toggle action.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    i.setAction("action.CONTROLLER_PLAYPAUSE");
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    i.setAction("action.CONTROLLER_PLAY");
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    i.setAction("action.CONTROLLER_PAUSE");
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    i.setAction("action.CONTROLLER_SKIP");
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    i.setAction("action.CONTROLLER_BACKSKIP");
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    i.setAction("action.CONTROLLER_STOP");
                    break;

                default:
                    // Other key codes start no service.
                    sendCommand = false;
                    break;
            }

            if (sendCommand) {
                context.startService(i);
            }
        }
    }
}
