/*
 * Plays a media file inside a layout with MediaPlayer, drawing video on a SurfaceView and
 * overlaying a control bar with play/pause, rewind, a seek bar, time readouts and a mark button.
 * open stores the path and mode and, for the listed modes, asks the shared ReaderController to
 * load the content; its onLoaded callback marks the view prepared and resumes any play call that
 * arrived early. play prepares the player and waits for loading, for a surface or for a background
 * cache-file write as needed; it then sets the data source and prepares, after which onPrepared
 * starts playback. The flags active, prepared, awaitingLoad and awaitingSurface let these
 * callbacks arrive in any order, while stop returns the view to its thumbnail and release frees
 * the player for good.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.IntegerIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import app.callback.LoadCallback;
import app.book.AnnotationHandle;
import app.book.MediaModes;
import app.util2.Animations;
import app.util2.DensityUtil;
import app.util2.FileUtils;
import widget.LoadingLayout;

public class MovieView extends LoadingLayout implements PlaybackControl, LoadCallback {

    /**
     * Shared by every instance; each constructor stores ReaderController.getInstance() in it, and
     * release unregisters this view from it.
     */
    private static ReaderController lib = null;

    private String mediaPath = null;
    /**
     * The mode number given to open; it decides which modes load in open, the thumbnail image in
     * setThumbnailSize, and the MediaModes checks that choose between surface and control
     * handling.
     */
    private int mode = 0;
    private ImageView thumbnail = null;
    private MediaPlayer player = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private ControlPanel controls = null;

    /**
     * True from play until stop, release or showThumbnail; the player listeners return early when
     * it is false, so a prepare or size event that lands after a stop is ignored.
     */
    private boolean active = false;
    /**
     * Set only by a successful onLoaded for the current path and cleared by open; until it is
     * true, play defers by setting awaitingLoad.
     */
    private boolean prepared = false;
    /**
     * Set when onLoaded reports a non-zero code; play then returns right after any surface setup,
     * before touching the player's data source.
     */
    private boolean hasError = false;
    /**
     * Marks that play ran before loading finished, so onLoaded must call play again; stop and
     * release clear it so a late load does not restart playback.
     */
    private boolean awaitingLoad = false;
    /**
     * Chooses the branch in play: true means a data source may be set now, false means play must
     * wait for surfaceCreated, which sets it.
     */
    private boolean videoMode = false;
    /**
     * Set when play is waiting for the surface; surfaceCreated consumes it once and replays with
     * the saved start state.
     */
    private boolean awaitingSurface = false;
    /**
     * Copied from the start state's fullscreen flag by play; onTouchEvent handles touches only
     * while it is true.
     */
    private boolean interactive = false;

    /**
     * Last size reported by onVideoSizeChanged, zero until then; startPlayback fixes the surface
     * buffer to it and updateVideoLayout scales the surface from it.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * The handle passed to play; startPlayback applies its position and playing flag once and then
     * clears it, and ensureViews reads its fullscreen flag for the bar layout.
     */
    private AnnotationHandle startState = null;

    /**
     * The cache-writing worker started by play; a new one starts only when none exists or the last
     * one has finished, so repeated play calls never run two writers at once.
     */
    private Thread encryptThread = null;

    /**
     * Bridges surface creation back to play: a created surface switches the view to video mode,
     * and a play that was waiting on the surface is retried.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            videoMode = true;
            if (awaitingSurface) {
                // Posted rather than called directly so play runs on a later turn of the main
                // loop, after this callback returns; play reads startState at that later time.
                post(new Runnable() {
                    @Override
                    public void run() {
                        play(startState);
                    }
                });
                awaitingSurface = false;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    private AnnotationListener listener = null;

    /**
     * Owns the lazily inflated control bar and its timing values, read once from integer
     * resources; it reads the outer view's player, listener and startState directly, and release
     * drops it together with the view's player.
     */
    protected class ControlPanel {
        private LinearLayout controlBar = null;
        private ImageButton rewindButton = null;
        private ImageButton pauseButton = null;
        private ImageButton markButton = null;
        private Chronometer elapsedTimer = null;
        private SeekBar seekBar = null;
        private Chronometer durationTimer = null;
        private boolean visible = false;
        private int hideDelay;
        private int progressInterval;
        private int animDuration;

        /**
         * Hides the bar after hideDelay ms of idleness; touching the bar or a button removes it
         * without reposting, so after such a touch the bar stays up until toggled.
         */
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideControls(true);
            }
        };

        /**
         * Refreshes the readouts every progressInterval ms and reposts itself only while the
         * player is playing; once paused the loop ends, and startPlayback posts it again.
         */
        private final Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    updateProgress();
                    if (player.isPlaying()) {
                        outer().postDelayed(progressRunnable, progressInterval);
                    }
                }
            }
        };

        ControlPanel() {
            super();
            Resources resources = getResources();
            hideDelay = resources.getInteger(IntegerIds.controlHideDelay);
            progressInterval = resources.getInteger(IntegerIds.progressInterval);
            animDuration = resources.getInteger(IntegerIds.controlAnimationDuration);
        }

        private final MovieView outer() {
            return MovieView.this;
        }

        /**
         * Sorts the width into three bands: at least 280dp shows everything, 180dp up to 280dp
         * hides only the rewind button, and below 180dp also hides both timers and the seek bar.
         * For example a 200dp-wide view lands in the middle band. Before ensureViews inflates the
         * bar it does nothing.
         */
        private void layoutForWidth(int width) {
            if (controlBar != null) {
                if (width >= DensityUtil.dpToPx(getContext(), 280)) {
                    rewindButton.setVisibility(View.VISIBLE);
                } else if (width < DensityUtil.dpToPx(getContext(), 180)) {
                    rewindButton.setVisibility(View.GONE);
                    elapsedTimer.setVisibility(View.GONE);
                    durationTimer.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                    return;
                } else {
                    rewindButton.setVisibility(View.GONE);
                }
                elapsedTimer.setVisibility(View.VISIBLE);
                durationTimer.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Inflates and wires the bar only while controlBar is null; later calls just raise it and
         * reapply the mark button and padding. stop nulls controlBar, so the next play in a
         * special mode inflates a fresh bar, which starts INVISIBLE until showControls.
         */
        protected void ensureViews() {
            if (controlBar == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                controlBar = (LinearLayout)inflater.inflate(LayoutIds.movieControls,
                                                            null,
                                                            false);
                controlBar.setVisibility(View.INVISIBLE);
                // Returning true consumes touches on the bar, so they stop there instead of
                // reaching the view's own onTouchEvent, which would toggle the bar.
                controlBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        outer().removeCallbacks(hideRunnable);
                        return true;
                    }
                });
                rewindButton = (ImageButton)controlBar.findViewById(ViewIds.rewindButton);
                rewindButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        outer().removeCallbacks(hideRunnable);
                        if (active && player != null) {
                            // The seek bar and elapsed timer are reset here directly because the
                            // progress loop is not running while paused.
                            player.seekTo(0);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            if (elapsedTimer != null) {
                                elapsedTimer.setBase(SystemClock.elapsedRealtime());
                            }
                        }
                    }
                });
                pauseButton = (ImageButton)controlBar.findViewById(ViewIds.playPauseButton);
                pauseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        outer().removeCallbacks(hideRunnable);
                        if (active && player != null) {
                            if (player.isPlaying()) {
                                pausePlayback();
                            } else {
                                startPlayback();
                            }
                        }
                    }
                });
                elapsedTimer = (Chronometer)controlBar.findViewById(ViewIds.elapsedTime);
                // A Chronometer shows the time since its base, so a base of now reads 0:00;
                // elsewhere the base is set to now minus a position, e.g. now minus 65000 ms reads
                // 01:05.
                elapsedTimer.setBase(SystemClock.elapsedRealtime());
                seekBar = (SeekBar)controlBar.findViewById(ViewIds.seekBar);
                // Stays disabled until setControlsEnabled(true) gives it a maximum from the
                // duration.
                seekBar.setEnabled(false);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Remembers whether this drag paused a playing player, so that only then does
                    // releasing the thumb resume playback.
                    private boolean tracking = false;
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (player == null)
                            return;
                        if (fromUser) {
                            // progressToMillis turns the bar value back into milliseconds, the
                            // reverse of millisToProgress used for the maximum; each user move
                            // seeks at once and moves the elapsed readout to match.
                            int position = DensityUtil.progressToMillis(progress);
                            player.seekTo(position);
                            if (elapsedTimer != null) {
                                elapsedTimer.setBase(SystemClock.elapsedRealtime() - position);
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        outer().removeCallbacks(hideRunnable);
                        if (player.isPlaying()) {
                            tracking = true;
                            pausePlayback();
                        }
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (tracking) {
                            tracking = false;
                            startPlayback();
                        }
                    }
                });
                durationTimer = (Chronometer)controlBar.findViewById(ViewIds.totalTime);
                durationTimer.setBase(SystemClock.elapsedRealtime());
                markButton = (ImageButton)controlBar.findViewById(ViewIds.markButton);
                markButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null && player != null) {
                            // Floors to whole seconds before making the handle: 12345 ms gives
                            // floor(12.345) = 12, times 1000 is 12000.
                            int position = (int)Math.floor(player.getCurrentPosition() / 1000f) * 1000;
                            AnnotationHandle handle = new AnnotationHandle(position, player.isPlaying(), true);
                            listener.onSelect(handle);
                        }
                    }
                });
                // Spans the full width along the bottom edge.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                     RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                addView(controlBar, params);
                layoutForWidth(getWidth());
            }
            controlBar.bringToFront();
            // When the start handle is fullscreen the mark button is hidden and the bar gets
            // padding from dimension resources; otherwise the padding is left as it was.
            boolean isVoice = (startState != null && startState.isFullscreen());
            markButton.setVisibility(isVoice ? View.GONE : View.VISIBLE);
            if (isVoice) {
                int pad_h = getResources().getDimensionPixelSize(DimenIds.controlPaddingHorizontal);
                int pad_v = getResources().getDimensionPixelSize(DimenIds.controlPaddingVertical);
                controlBar.setPadding(pad_h, pad_v, pad_h, pad_v);
            }
        }

        /**
         * Always clears the pending auto-hide and the visible flag, even when the bar does not
         * exist; the fade or direct hide runs only when the bar is not already INVISIBLE.
         */
        protected void hideControls(boolean animate) {
            removeCallbacks(hideRunnable);
            visible = false;
            if (controlBar != null && controlBar.getVisibility() != View.INVISIBLE) {
                controlBar.clearAnimation();
                if (animate) {
                    controlBar.startAnimation(Animations.fadeOut(controlBar,
                                                                       animDuration));
                } else {
                    controlBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Disabling affects only the two buttons; enabling also sets the seek bar maximum and the
         * duration readout, and needs a player, since it reads getDuration.
         */
        protected void setControlsEnabled(boolean enabled) {
            if (pauseButton != null) {
                pauseButton.setEnabled(enabled);
            }
            if (markButton != null) {
                markButton.setEnabled(enabled);
            }
            if (enabled) {
                if (seekBar != null) {
                    seekBar.setEnabled(true);
                    seekBar.setMax(DensityUtil.millisToProgress(player.getDuration()));
                }
                if (durationTimer != null) {
                    // A duration of 90000 ms puts the base at now minus 90000, so this timer reads
                    // 01:30.
                    durationTimer.setBase(SystemClock.elapsedRealtime() - player.getDuration());
                }
            }
        }

        /**
         * Needs an inflated bar, which toggleControls checks. Each call schedules the auto-hide
         * again, and the bar is raised above the other children.
         */
        protected void showControls(boolean animate) {
            postDelayed(hideRunnable, hideDelay);
            visible = true;
            if (controlBar.getVisibility() != View.VISIBLE) {
                controlBar.clearAnimation();
                if (animate) {
                    controlBar.startAnimation(Animations.fadeIn(controlBar, animDuration));
                } else {
                    controlBar.setVisibility(View.VISIBLE);
                }
            }
            controlBar.bringToFront();
        }

        /**
         * Does nothing before ensureViews has inflated the bar.
         */
        void toggleControls(boolean animate) {
            if (controlBar != null) {
                if (! visible) {
                    showControls(animate);
                } else {
                    hideControls(animate);
                }
            }
        }

        /**
         * Floors the position to whole seconds and clamps it to the duration, then drives both the
         * elapsed timer and the seek bar from that one value.
         */
        void updateProgress() {
            if (player != null) {
                int position = (int)Math.floor(player.getCurrentPosition() / 1000f) * 1000;
                int duration = player.getDuration();
                // For example a duration of 119500 with a position of 120200 floors to 120000,
                // above the duration, so 119500 is shown.
                if (position > duration) {
                    position = duration;
                }
                if (elapsedTimer != null) {
                    elapsedTimer.setBase(SystemClock.elapsedRealtime() - position);
                }
                if (seekBar != null) {
                    seekBar.setProgress(DensityUtil.millisToProgress(position));
                }
            }
        }
    }

    /**
     * The player and its three listeners are made once; later calls reset it to the idle state,
     * which setDataSource requires before a new source is given.
     */
    private void prepareMediaPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Ignores a prepare that finishes after stop or release cleared active.
                    if (! active)
                        return;
                    controls.setControlsEnabled(true);
                    hideLoading();
                    // Black backing for the special modes; showThumbnail sets it back to
                    // transparent.
                    if (MediaModes.isSpecialMode(mode)) {
                        setBackgroundColor(0xff000000);
                    }
                    startPlayback();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // End of media goes through stop, so the listener sees onCancel and the bar is
                    // removed just as on a user stop.
                    stop();
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (! active)
                        return;
                    videoWidth = width;
                    videoHeight = height;
                    updateVideoLayout();
                }
            });
        } else {
            player.reset();
        }
    }

    /**
     * Creates the surface once and registers the callback; its creation is reported asynchronously
     * through surfaceCallback.
     */
    private void attachSurface() {
        if (surfaceView == null) {
            surfaceView = new SurfaceView(getContext());
            // A 1x1 placeholder size; updateVideoLayout replaces these params with fitted margins
            // when the view or video size changes.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            addView(surfaceView, params);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
        }
        showSurface();
    }

    /**
     * Pauses only if playing, but always refreshes the readouts, sets the play icon and picks the
     * thumbnail image for the mode, so it also brings an already paused view's controls up to
     * date.
     */
    private void pausePlayback() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
        }
        controls.updateProgress();
        if (controls.pauseButton != null) {
            controls.pauseButton.setImageResource(DrawableIds.iconPlay);
        }
        if (thumbnail != null) {
            if (MediaModes.isSpecialMode(mode)) {
                if (MediaModes.isHlsType(mode)) {
                    thumbnail.setImageResource(DrawableIds.thumbnailPreview);
                } else {
                    thumbnail.setImageResource(DrawableIds.thumbnailVideo);
                }
            } else {
                thumbnail.setImageResource(DrawableIds.thumbnailAudio);
            }
        }
    }

    /**
     * Starts or resumes the player, or pauses it if it is already playing, and in both cases shows
     * the bar at the end if it is hidden.
     */
    private void startPlayback() {
        if (player == null) return;
        if (surfaceHolder != null) {
            // Before any size is reported both values are 0.
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
        }
        if (! player.isPlaying()) {
            // The start handle is applied only on the first start after play, since it is cleared
            // below; later resumes continue from the current position.
            if (startState != null && startState.getPosition() > 0) {
                player.seekTo(startState.getPosition());
                controls.updateProgress();
            }
            player.start();
            // When the handle says not playing, the player is started and then paused on the next
            // loop turn, leaving it at the seek position; the pause icon is not set in this case.
            if (startState != null && ! startState.isPlaying()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        player.pause();
                    }
                });
            } else {
                if (controls.pauseButton != null) {
                    controls.pauseButton.setImageResource(DrawableIds.iconPause);
                }
                if (thumbnail != null) {
                    thumbnail.setImageResource(DrawableIds.thumbnailPlaying);
                }
            }
            startState = null;
            post(controls.progressRunnable);
        } else {
            pausePlayback();
        }
        if (! controls.visible) {
            controls.toggleControls(true);
        }
    }

    private void showSurface() {
        if (thumbnail != null) {
            thumbnail.setVisibility(View.INVISIBLE);
        }
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fits the video inside the view keeping its aspect ratio and centres it with margins.
     * Example: view 1000x600, video 640x480: scale = min(1.5625, 1.25) = 1.25, giving 800x600, so
     * mw = 200, mh = 0 and the margins are 100, 0, 100, 0.
     */
    private void updateVideoLayout() {
        if (surfaceView != null) {
            float scale = 1;
            // With an unknown size, scale stays 1 and the margins take up the whole view, leaving
            // the surface no area. The 160 floor keeps the scale from collapsing in a tiny or
            // unmeasured view.
            if (videoWidth * videoHeight > 0) {
                int dw = Math.max(getWidth(), 160);
                int dh = Math.max(getHeight(), 160);
                scale = Math.min((float)dw / (float)videoWidth, (float)dh / (float)videoHeight);
            }
            int mw = getWidth() - Math.round(videoWidth * scale);
            int mh = getHeight() - Math.round(videoHeight * scale);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                 RelativeLayout.LayoutParams.MATCH_PARENT);
            // The odd pixel goes to the left and top: mw = 201 gives left 101 and right 100.
            params.setMargins(mw - mw / 2, mh - mh / 2, mw / 2, mh / 2);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(params);
        }
    }

    /**
     * Maps an error code to a string resource; most messages are formatted with the code as a
     * decimal string, while -100 and unlisted codes use a fixed text. For example 11 uses the
     * errorCode10 text with "11", and 5 gives the default text.
     */
    public static String errorMessage(Context context, int err) {
        switch (err) {
            case -100:
                return context.getResources().getString(StringIds.errorMinus100);
            case -99:
                return String.format(context.getResources().getString(StringIds.errorMinus99), "" + err);
            case -32:
                return String.format(context.getResources().getString(StringIds.errorMinus32), "" + err);
            case -31:
                return String.format(context.getResources().getString(StringIds.errorMinus31), "" + err);
            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -11:
            case -10:
                // same message as -1, shown after the switch
                break;
            case -1:
                return String.format(context.getResources().getString(StringIds.errorGeneral), "" + err);
            case 10:
            case 11:
                return String.format(context.getResources().getString(StringIds.errorCode10), "" + err);
            default:
                return context.getResources().getString(StringIds.errorDefault);
        }
        return String.format(context.getResources().getString(StringIds.errorGeneral), "" + err);
    }

    /**
     * Any code above -200 counts as playable: -199 does, while -200 and below do not.
     */
    public static boolean isPlayableError(int err) {
        return (err > -200);
    }

    /**
     * Also ends the active session and hides the bar without animation, so stop and abortPlayback
     * share it to return to the idle look.
     */
    private void showThumbnail() {
        if (thumbnail != null) {
            thumbnail.setVisibility(View.VISIBLE);
        }
        if (surfaceView != null) {
            surfaceView.setVisibility(View.INVISIBLE);
        }
        setBackgroundColor(0);
        active = false;
        controls.hideControls(false);
    }

    /**
     * Used when setting the source or preparing throws; the listener is told through onCancel
     * rather than onError.
     */
    private void abortPlayback() {
        hideLoading();
        showThumbnail();
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Only the controller reference and the panel are made here; the player, surface and thumbnail
     * are created when first needed.
     */
    public MovieView(Context context) {
        super(context);

        lib = ReaderController.getInstance();
        controls = new ControlPanel();
    }

    /**
     * Returns true only if a session was active. It clears both wait flags so a late onLoaded or
     * surfaceCreated does not restart playback, stops the player, which prepareMediaPlayer later
     * resets, and discards the bar.
     */
    @Override
    public boolean stop() {
        boolean result = false;
        if (active) {
            active = false;
            result = true;
        }
        awaitingLoad = false;
        awaitingSurface = false;
        if (player != null) {
            pausePlayback();
            player.stop();
        }
        showThumbnail();
        if (listener != null) {
            listener.onCancel();
        }
        removeView(controls.controlBar);
        controls.controlBar = null;
        hideLoading();
        return result;
    }

    /**
     * Releases the player and sets controls to null, so it must come after every other call on
     * this view.
     */
    @Override
    public void release() {
        lib.unregisterCallback(this);
        active = false;
        awaitingLoad = false;
        awaitingSurface = false;
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        surfaceHolder = null;
        surfaceView = null;
        controls = null;
    }

    /**
     * Reacts only to its own path. Success marks the content prepared and reruns a deferred play;
     * failure records the error, reports the code, and drops the spinner if play was waiting.
     */
    @Override
    public void onLoaded(String path, int priority, int errorCode) {
        if (path.equals(mediaPath)) {
            if (errorCode == 0) {
                prepared = true;
                if (awaitingLoad) {
                    awaitingLoad = false;
                    play(startState);
                }
            } else {
                hasError = true;
                if (listener != null) {
                    listener.onError(errorCode);
                }
                if (awaitingLoad) {
                    awaitingLoad = false;
                    hideLoading();
                }
            }
        }
    }

    /**
     * An inactive view starts a session; while loading, the call is ignored; special modes toggle
     * the bar instead of pausing. It always returns true.
     */
    @Override
    public boolean togglePlayback() {
        if (! active) {
            play(startState);
        } else if (! isLoading()) {
            if (MediaModes.isSpecialMode(mode)) {
                controls.toggleControls(true);
            } else if (player.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
        return true;
    }

    /**
     * Resets load state for the new path but leaves active, hasError and the player as they are.
     */
    public void open(String path, int mode, AnnotationListener listener) {
        // Passed through as loadContent's second argument.
        int duration = 30000;
        this.mediaPath = path;
        this.mode = mode;
        this.listener = listener;
        prepared = false;
        awaitingLoad = false;
        // The case labels fall through on purpose: the audio modes need no surface, so they set
        // videoMode and then also load, like the video modes 769 and 770. Any other mode loads
        // nothing.
        switch (mode) {
            case 1025:
            case 1026:
            case 1027:
            case 1028:
                videoMode = true;
            case 769:
            case 770:
                lib.loadContent(mediaPath, duration, this);
                break;
        }
    }

    /**
     * Stores the start handle, marks the session active and prepares the player, then stops early
     * on an error, waits for loading or for a surface, or builds a file descriptor and prepares.
     */
    public void play(AnnotationHandle state) {
        startState = state;
        interactive = (state != null && state.isFullscreen());
        active = true;
        prepareMediaPlayer();
        if (MediaModes.isSpecialMode(mode)) {
            attachSurface();
            controls.ensureViews();
            // HLS-type modes return here with the surface and bar in place and no data source set.
            if (MediaModes.isHlsType(mode)) {
                return;
            }
        }
        if (hasError) {
            return;
        }
        // onLoaded calls play again with startState once loading completes.
        if (! prepared) {
            awaitingLoad = true;
            showLoading(this);
            return;
        }
        // Buttons stay disabled until onPrepared enables them with the real duration.
        controls.setControlsEnabled(false);
        if (videoMode) {
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            try {
                final String resolved = lib.resolvePath(mediaPath);
                FileDescriptor fd = null;
                // With a non-default orientation the source is a cache file in internal storage,
                // named from the store id and media path, written by
                // MrswMeCLSupporter.writeEncryptFile only if missing and reused afterwards.
                if (! lib.isDefaultOrientation()) {
                    final String cachePath = FileUtils.getInternalFilePath(getContext(),
                                                                           FileUtils.joinPath(lib.getStoreId(), mediaPath));
                    FileUtils.ensureParentDirectory(cachePath);
                    if (! FileUtils.pathExists(cachePath)) {
                        // Write the cache file in the background, then retry playback
                        if (encryptThread == null || ! encryptThread.isAlive()) {
                            // The spinner stays up while the worker runs; if a worker is already
                            // running, this call just returns and that worker's own replay covers
                            // it.
                            showLoading(this);
                            encryptThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int result = -1;
                                    try {
                                        result = MrswMeCLSupporter.writeEncryptFile(resolved,
                                                                                    cachePath,
                                                                                    lib.getOrientation());
                                    } catch (OutOfMemoryError e) {
                                        // Out of memory ends the write quietly: the spinner is
                                        // hidden on the main thread and nothing is retried or
                                        // reported.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                            }
                                        });
                                        return;
                                    }
                                    if (result == 0) {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Posting back to the main thread lets play rerun,
                                                // now finding the cache file and taking the
                                                // descriptor path; the active check skips this if
                                                // the view stopped meanwhile.
                                                if (active) {
                                                    play(startState);
                                                }
                                            }
                                        });
                                    } else {
                                        final int error = result;
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                                if (listener != null) {
                                                    listener.onError(error);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            // Low priority keeps the file write from competing with the UI thread.
                            encryptThread.setPriority(Thread.MIN_PRIORITY);
                            encryptThread.start();
                        }
                        return;
                    }
                    fd = new FileInputStream(cachePath).getFD();
                } else {
                    fd = new FileInputStream(resolved).getFD();
                }
                player.setDataSource(fd);
                // The spinner is hidden here, before prepare runs.
                hideLoading();
                // A synchronous prepare; onPrepared then starts playback. IO and state errors end
                // the attempt and return the view to its thumbnail.
                player.prepare();
            } catch (IllegalStateException e) {
                abortPlayback();
            } catch (IOException e) {
                abortPlayback();
            }
        } else {
            // No surface yet: surfaceCreated sees this flag and calls play again.
            awaitingSurface = true;
            showLoading(this);
        }
    }

    /**
     * On a size change the video is refitted and the bar re-banded for the new width.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateVideoLayout();
            controls.layoutForWidth(right - left);
        }
    }

    /**
     * Only an interactive view handles touches; on a finger lift it toggles the bar in special
     * modes or play/pause otherwise, and does nothing while loading.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (interactive) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    if (! isLoading()) {
                        if (MediaModes.isSpecialMode(mode)) {
                            controls.toggleControls(true);
                        } else if (player.isPlaying()) {
                            pausePlayback();
                        } else {
                            startPlayback();
                        }
                    }
                // ACTION_UP falls through here, so every action, DOWN included, returns true; a
                // view that declines DOWN would not receive the later UP.
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Creates the thumbnail once, with its image chosen from the mode at that moment, so open must
     * already have set the mode; modes other than the seven listed get no image.
     */
    public void setThumbnailSize(int size) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (thumbnail == null) {
            int padding = DensityUtil.dpToPx(getContext(), 6);
            thumbnail = new ImageView(getContext());
            // The size is kept as a string tag so a later call with the same size skips re-layout:
            // 120 then 120 does nothing, 120 then 160 applies new params.
            thumbnail.setTag("" + size);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setPadding(padding, padding, padding, padding);
            switch (mode) {
                case 769:
                case 770:
                    thumbnail.setImageResource(DrawableIds.thumbnailVideo);
                    break;
                case 771:
                    thumbnail.setImageResource(DrawableIds.thumbnailPreview);
                    break;
                case 1025:
                case 1026:
                case 1027:
                case 1028:
                    thumbnail.setImageResource(DrawableIds.thumbnailAudio);
                    break;
            }
            addView(thumbnail, params);
        } else if (! thumbnail.getTag().equals("" + size)) {
            thumbnail.setTag("" + size);
            thumbnail.setLayoutParams(params);
        }
    }
}
