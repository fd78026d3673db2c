/*
 * Runs audio playback of a playlist as a started service, driven by the intent actions in
 * onStartCommand and by the player's completion and error callbacks. A PREPARE_PLAYLIST request
 * moves the state to Preparing, and its result callback stores the playlist. Every track change
 * then goes through prepareRunnable on the handler into prepareCurrentTrack, which builds or
 * resets the one player, loads the track, and either starts it or leaves it paused. The control
 * methods and callbacks share state, playOnPrepared, seekPosition and trackIndex, so play or pause
 * during Preparing only set playOnPrepared. State and progress go out as broadcasts limited to
 * this package, every 100 ms while polling.
 */
package jp.co.dalvozo.library;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;
import java.util.List;

import app.async.BuildResultsTask;
import jp.co.dalvozo.opensles.AudioPlayer;
import jp.co.dalvozo.opensles.OpenSLESPlayer;
import app.book.Suggestion;
import app.util2.DensityUtil;

public class MrswServiceAudioController extends Service implements AudioPlayer.CompletionListener, AudioPlayer.ErrorListener {
    /**
     * Values passed to PlaybackStateCompat.Builder.setState; they equal
     * PlaybackStateCompat.STATE_PAUSED and STATE_PLAYING.
     */
    private static final int PLAYBACK_STATE_PAUSED = 2;
    private static final int PLAYBACK_STATE_PLAYING = 3;
    private static final String TAG = MrswServiceAudioController.class.getSimpleName();
    /**
     * Static, so it counts live instances in the process: onCreate raises it, onDestroy lowers it,
     * the change to 1 and the change back to 0 broadcast the running state, and onCompletion does
     * nothing while it is 0 or below.
     */
    private static int serviceCount = 0;
    /**
     * Wall-clock time of the last control action, refreshed by play and stopPlayback.
     */
    private long lastActionTime;
    private NotificationManagerCompat notificationManager;
    private MediaSessionCompat mediaSession;
    private AudioPlayer player;
    /**
     * Decides whether prepareCurrentTrack starts the track or leaves it Paused; while the state is
     * Preparing, play and pause only flip this flag so the load callback acts on the latest
     * choice.
     */
    private boolean playOnPrepared;
    /**
     * Rate given to each newly created player; it stays 0 until PREPARE_PLAYLIST sets it (default
     * 1.0).
     */
    private float playbackRate;
    private List<Suggestion> playlist;
    private Runnable prepareRunnable;
    /**
     * While true, progressRunnable reposts itself every 100 ms; clearing it ends the chain.
     */
    private boolean progressPolling;
    private Runnable progressRunnable;
    private boolean repeat;
    private Handler handler;
    /**
     * Position handed to seekTo the next time prepareCurrentTrack starts a track; pause stores the
     * player position here so a resume continues from it.
     */
    private int seekPosition;
    /**
     * Kept here rather than read from the player; every control method branches on it.
     */
    private PlaybackState state;
    private int trackIndex;
    /**
     * Set in onDestroy so a playlist load that finishes afterwards is ignored.
     */
    private boolean destroyed;

    /**
     * Each state carries a code that the is* checks compare; Stopped, Paused and Playing use the
     * same numbers as PlaybackStateCompat.STATE_STOPPED, STATE_PAUSED and STATE_PLAYING.
     */
    public static enum PlaybackState {
        Stopped(1),
        Preparing(6),
        Prepared(8),
        Playing(3),
        Paused(2);

        private int code;

        private PlaybackState(int code) {
            this.code = code;
        }

        public boolean isPreparing() {
            return this.code == 6;
        }

        public boolean isPrepared() {
            return this.code == 8;
        }

        public boolean isPlaying() {
            return this.code == 3;
        }

        public boolean isPaused() {
            return this.code == 2;
        }

        public boolean isStopped() {
            return this.code == 1;
        }

        /**
         * With isPrepareSkip true, a loaded but never-started playlist (Prepared) also counts.
         * Both callers here pass false, so only Playing or Paused allow a skip.
         */
        public boolean isSkippable(boolean isPrepareSkip) {
            if (isPrepareSkip) {
                if (isPrepared() || isPlaying() || isPaused()) {
                    return true;
                }
            } else if (isPlaying() || isPaused()) {
                return true;
            }
            return false;
        }
    }

    public MrswServiceAudioController() {
        this.player = null;
        this.state = PlaybackState.Stopped;
        this.playOnPrepared = false;
        this.seekPosition = 0;
        this.repeat = false;
        // Replaced before any player exists: prepareCurrentTrack only runs after a load, and loads
        // only start from PREPARE_PLAYLIST, which sets this rate.
        this.playbackRate = 0.0f;
        this.trackIndex = 0;
        this.lastActionTime = System.currentTimeMillis();
        this.prepareRunnable = new Runnable() {
            @Override
            public void run() {
                MrswServiceAudioController.this.prepareCurrentTrack();
            }
        };
        this.progressPolling = false;
        // Polls the player. When the duration is known (not negative) and the position has run
        // past it, playback stops; otherwise the state is broadcast. For example, duration 5000
        // with position 5100 calls stop, while position 4900 only broadcasts.
        this.progressRunnable = new Runnable() {

            @Override
            public void run() {
                if (MrswServiceAudioController.this.player != null) {
                    int currentPosition = MrswServiceAudioController.this.player.getCurrentPosition();
                    int duration = MrswServiceAudioController.this.player.getDuration();
                    if (duration >= 0 && currentPosition > duration) {
                        MrswServiceAudioController.this.stop();
                    } else {
                        MrswServiceAudioController.this.broadcastCurrentState();
                    }
                }
                // Checked after the work, so a run that is already posted when the flag clears
                // still executes once before the chain ends.
                if (MrswServiceAudioController.this.progressPolling) {
                    MrswServiceAudioController.this.handler.postDelayed(MrswServiceAudioController.this.progressRunnable, 100L);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                while (MrswServiceAudioController.this.state.isPrepared() && MrswServiceAudioController.this.lastActionTime + DensityUtil.scale(10) > System.currentTimeMillis()) {
                    try {
                        Thread.sleep(DensityUtil.scale(1));
                    } catch (InterruptedException e) {
                    }
                }
                MrswServiceAudioController.this.stopSelf();
            }
        };
        // The no-argument Handler posts to the looper of the thread that constructs the service,
        // and every runnable here runs there.
        this.handler = new Handler();
    }

    private void broadcastCurrentState() {
        broadcastState(false);
    }

    private void startProgressUpdates() {
        // Removing any pending run before posting keeps a single polling chain; otherwise each
        // call would add a chain and multiply the broadcast rate.
        this.progressPolling = true;
        this.handler.removeCallbacks(this.progressRunnable);
        this.handler.post(this.progressRunnable);
    }

    private void onPlaybackStateChanged() {
    }

    private void loadPlaylist(String filePath) {
        // Preparing is set before the load starts, so control actions that arrive meanwhile only
        // record playOnPrepared.
        this.state = PlaybackState.Preparing;
        // A new playlist always starts from its first track.
        this.trackIndex = 0;
        new BuildResultsTask(new BuildResultsTask.ResultCallback() {
            @Override
            public void onResults(List<Suggestion> results) {
                if (MrswServiceAudioController.this.destroyed) {
                    return;
                }
                MrswServiceAudioController.this.playlist = results;
                // With playOnPrepared the first track is prepared through the handler; otherwise
                // the state becomes Prepared, and a later play triggers the preparation.
                if (MrswServiceAudioController.this.playOnPrepared) {
                    MrswServiceAudioController.this.handler.post(MrswServiceAudioController.this.prepareRunnable);
                } else {
                    MrswServiceAudioController.this.setState(PlaybackState.Prepared);
                }
            }
        }, filePath).execute(new Void[0]);
    }

    private void setState(PlaybackState state) {
        this.state = state;
    }

    private void stopPlayback(boolean all) {
        // Always drops foreground status and stamps lastActionTime. With all true it also releases
        // the player and cancels the notification posted under TAG.hashCode(), so the next prepare
        // builds a new player.
        stopForeground(true);
        if (all) {
            if (this.player != null) {
                this.player.reset();
                this.player.release();
                this.player = null;
            }
            if (this.notificationManager != null) {
                this.notificationManager.cancel(TAG.hashCode());
            }
        }
        this.lastActionTime = System.currentTimeMillis();
    }

    /**
     * Called through the handler for every track change; it throws if trackIndex is outside a
     * non-empty playlist, and an IOException from the data source leaves the state Prepared.
     */
    private void prepareCurrentTrack() {
        // Only leaves foreground here; the player object is kept so it can be reset and reused
        // below.
        stopPlayback(false);
        try {
            // An empty result list ends in stop(), which sets Stopped and releases the player.
            if (this.playlist.isEmpty()) {
                stop();
                return;
            }
            Suggestion track = this.playlist.get(this.trackIndex);
            if (track == null) {
                stop();
                return;
            }

            // A new player gets the stored rate and both listeners; an existing one is only reset
            // before the new data source is set.
            if (this.player == null) {
                this.player = new OpenSLESPlayer();
                this.player.setPlaybackRate(this.playbackRate);
                this.player.setOnCompletionListener(this);
                this.player.setOnErrorListener(this);
            } else {
                this.player.reset();
            }
            this.player.setDataSource(track.getKey());
            this.player.prepare();
            if (this.playOnPrepared) {
                setState(PlaybackState.Playing);
                // Seeks and starts only when the player is not already playing; progress polling
                // starts in both cases.
                if (!this.player.isPlaying()) {
                    this.player.seekTo(this.seekPosition);
                    this.player.start();
                    broadcastState(true);
                }
                startProgressUpdates();
            } else {
                // Stops polling without removing the posted run, so one more progress broadcast
                // can follow.
                setState(PlaybackState.Paused);
                broadcastState(true);
                stopProgressUpdates(false);
            }
            onPlaybackStateChanged();
        } catch (IOException e) {
            setState(PlaybackState.Prepared);
            stopProgressUpdates(true);
        }
    }

    private void broadcastState(boolean changed) {
        // Receivers in this package get the state. Position, duration and rate limits are added
        // only while a player exists, so after stop they get the state alone.
        Intent intent = new Intent("action.SEND_STATE");
        intent.setPackage(getPackageName());
        intent.putExtra("extra.STATE", this.state);
        if (this.player != null) {
            intent.putExtra("extra.POSITION", this.player.getCurrentPosition());
            intent.putExtra("extra.DURATION", this.player.getDuration());
            intent.putExtra("extra.MIN_PLAYBACK_RATE", this.player.getMinPlaybackRate());
            intent.putExtra("extra.MAX_PLAYBACK_RATE", this.player.getMaxPlaybackRate());
        }
        sendBroadcast(intent);
        if (changed) {
            onPlaybackStateChanged();
        }
    }

    private void skipToPrevious() {
        // Resetting the seek target means both outcomes start at 0. A player still at position 0
        // moves back one track; any other position restarts the current track.
        this.seekPosition = 0;
        // Playing or Paused is only reached after prepareCurrentTrack ran with a non-empty
        // playlist, so the size used below is not 0.
        if (this.state.isSkippable(false) && this.player != null) {
            if (this.player.getCurrentPosition() == 0) {
                // Wraps around to the last track when already on the first one
                this.trackIndex = (this.trackIndex - 1 + this.playlist.size()) % this.playlist.size();
            }
            // Keeps playing if it was playing; otherwise the chosen track loads Paused.
            this.playOnPrepared = this.state.isPlaying();
            this.handler.post(this.prepareRunnable);
        }
    }

    private void broadcastRunningState(boolean running) {
        Intent intent = new Intent("action.UPDATE_RUNNING_STATE");
        intent.setPackage(getPackageName());
        intent.putExtra("extra.RUNNING_STATE", running);
        sendBroadcast(intent);
    }

    private void pause() {
        // During a load, pausing only withdraws the request to play, so the load ends in Prepared
        // instead of starting.
        if (this.state.isPreparing()) {
            this.playOnPrepared = false;
            return;
        }
        if (this.state == PlaybackState.Playing) {
            this.state = PlaybackState.Paused;
            // Saves the position before pausing so play resumes there; the Playing state implies a
            // player exists.
            this.seekPosition = this.player.getCurrentPosition();
            this.player.pause();
            // Leaves foreground but keeps the player for the resume.
            stopPlayback(false);
            broadcastState(true);
        }

        if (this.mediaSession != null && this.player != null) {
            PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
            state.setState(PLAYBACK_STATE_PAUSED, this.seekPosition, this.player.getPlaybackRate());
            this.mediaSession.setPlaybackState(state.build());
        }
        // Clears the flag without removing a posted run, so at most one more broadcast goes out.
        stopProgressUpdates(false);
    }

    private void stopProgressUpdates(boolean stop) {
        this.progressPolling = false;
        if (stop) {
            this.handler.removeCallbacks(this.progressRunnable);
        }
    }

    private void play() {
        if (this.state.isPreparing()) {
            this.playOnPrepared = true;
            return;
        }

        lastActionTime = System.currentTimeMillis();

        // Resuming re-prepares the current track instead of restarting the paused player:
        // prepareCurrentTrack resets it, reloads the data source, seeks to seekPosition and
        // starts. In Playing or Stopped nothing is prepared.
        if (this.state.isPrepared() || this.state.isPaused()) {
            this.playOnPrepared = true;
            this.handler.post(this.prepareRunnable);
        }

        if (mediaSession != null && player != null) {
            PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
            state.setState(PLAYBACK_STATE_PLAYING, seekPosition, player.getPlaybackRate());
            mediaSession.setPlaybackState(state.build());
        }
    }

    private void skipToNext() {
        this.seekPosition = 0;
        if (this.state.isSkippable(false)) {
            // Wraps to the first track, e.g. index 2 of 3 gives (2 + 1) % 3 = 0; unlike
            // skipToPrevious, it does not require a player.
            this.trackIndex = (this.trackIndex + 1) % this.playlist.size();
            this.playOnPrepared = this.state.isPlaying();
            this.handler.post(this.prepareRunnable);
        }
    }

    private void stop() {
        // Resets the position and the state, releases the player, and cancels progress polling
        // including any run already posted.
        this.seekPosition = 0;
        setState(PlaybackState.Stopped);
        stopPlayback(true);

        if (mediaSession != null && player != null) {
            PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
            state.setState(1, seekPosition, player.getPlaybackRate());
            mediaSession.setPlaybackState(state.build());
        }
        stopProgressUpdates(true);
    }

    private void togglePlayPause() {
        if (this.state == PlaybackState.Paused || this.state == PlaybackState.Stopped) {
            play();
        } else {
            pause();
        }
    }

    @Override
    public void onCompletion(AudioPlayer mp) {
        boolean playOnPrepared;
        // Ignores completions while no service instance is alive.
        if (serviceCount <= 0) {
            return;
        }
        // Back to 0 so the next prepare starts the track from the beginning.
        this.seekPosition = 0;
        if (this.player != null) {
            this.player.seekTo(0);
        }
        if (this.repeat) {
            playOnPrepared = true;
        } else {
            // Without repeat, an earlier track advances to the next one and the last track is
            // reloaded paused at 0; with repeat it replays the same index.
            if (this.trackIndex + 1 != this.playlist.size()) {
                // For example, with 3 tracks, finishing index 0 or 1 moves to 1 or 2 and keeps
                // playing.
                this.trackIndex++;
                playOnPrepared = true;
            } else {
                playOnPrepared = false;
            }
        }
        this.playOnPrepared = playOnPrepared;
        // Reloads after 500 ms through the handler, the same path every other track change takes.
        this.handler.postDelayed(this.prepareRunnable, 500);
    }

    @Override
    public boolean onError(AudioPlayer mp, int what, int extra) {
        // Any error ends playback: the state becomes Stopped, the player is released, and polling
        // is cancelled with any posted run.
        setState(PlaybackState.Stopped);
        stopPlayback(true);
        stopProgressUpdates(true);
        return true;
    }

    /**
     * Binding returns null, so clients drive the service only through the intents handled in
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.notificationManager = NotificationManagerCompat.from(this);
        this.mediaSession = new MediaSessionCompat(this, TAG);
        serviceCount++;
        // Only the first live instance announces that the service is running.
        if (serviceCount == 1) {
            broadcastRunningState(true);
        }
    }

    @Override
    public void onDestroy() {
        serviceCount--;
        if (serviceCount == 0) {
            broadcastRunningState(false);
        }
        // Marking destroyed makes a later onResults return early. Removing prepareRunnable keeps a
        // pending track change, such as the 500 ms one from onCompletion, from running after
        // release.
        this.destroyed = true;
        setState(PlaybackState.Stopped);
        stopPlayback(true);
        stopProgressUpdates(true);
        this.handler.removeCallbacks(this.prepareRunnable);
        this.mediaSession.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent that carries an action, since the action is compared without a
        // null check.
        String action = intent.getAction();
        if (action.equals("action.PREPARE_PLAYLIST")) {
            this.repeat = intent.getBooleanExtra("extra.REPEAT", false);
            this.playbackRate = intent.getFloatExtra("extra.PLAYBACK_RATE", 1.0f);
            intent.getStringExtra("extra.TITLE");
            intent.getIntExtra("extra.ENCRYPT_TYPE", 0);
            intent.getStringExtra("extra.COVER_ART");
            // A new playlist plays from position 0 once loaded, unless a pause arrives while it is
            // still Preparing.
            this.playOnPrepared = true;
            String filePath = intent.getStringExtra("extra.FILE_PATH");
            this.seekPosition = 0;
            loadPlaylist(filePath);
        } else if (action.equals("action.CONTROLLER_PLAYPAUSE")) {
            togglePlayPause();
        } else if (action.equals("action.CONTROLLER_PLAY")) {
            // -1 means no position was sent, so the stored seekPosition is kept.
            int newPosition = intent.getIntExtra("extra.POSITION", -1);
            if (newPosition != -1) {
                this.seekPosition = newPosition;
            }
            play();
        } else if (action.equals("action.CONTROLLER_PAUSE")) {
            pause();
        } else if (action.equals("action.CONTROLLER_BACKSKIP")) {
            skipToPrevious();
        } else if (action.equals("action.CONTROLLER_SKIP")) {
            skipToNext();
        } else if (action.equals("action.CONTROLLER_STOP")) {
            stop();
        } else if (action.equals("action.CONTROLLER_REPEAT")) {
            this.repeat = intent.getBooleanExtra("extra.REPEAT", false);
        } else if (action.equals("action.REQUEST_STATE")) {
            broadcastCurrentState();
        } else if (action.equals("action.PLAYBACK_SPEED_CHANGED")) {
            // Only the current player gets the new rate; playbackRate keeps the PREPARE_PLAYLIST
            // value, and a player created after a stop starts with that value.
            if (this.player != null) {
                this.player.setPlaybackRate(intent.getFloatExtra("extra.PLAYBACK_RATE", 1.0f));
            }
        } else if (action.equals("action.POSITION_CHANGED") || action.equals("action.UPDATE_NOTIFICATION")) {
            // Only stores the position; it takes effect the next time prepareCurrentTrack seeks.
            this.seekPosition = intent.getIntExtra("extra.POSITION", 0);
        }
        // 2 is Service.START_NOT_STICKY, so a killed service is not recreated until a new start
        // intent arrives.
        return 2;
    }
}
