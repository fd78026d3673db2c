/*
 * Builds and drives an audio playback toolbar: a main row of transport buttons, a progress bar and
 * elapsed and duration chronometers, and a slide-out sub panel with a logarithmic rate seek bar
 * and a looping toggle. show must come first, because it stores the ControlListener that every
 * click and seek callback uses, then inflates the views (only on the first call). Play, pause and
 * seek actions mostly just report to the listener; the visible playback state changes when
 * setStateSoundController receives an Intent with the state, duration, position and rate range.
 * The position field, in milliseconds, is shared by the chronometers, the progress bar and the
 * listener calls.
 */
package app.ui.toolbar;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util2.ColorUtils;
import app.util2.DensityUtil;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.MrswServiceAudioController;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class SoundControlPanel extends BaseControlPanel {

    /**
     * Callbacks through which the panel asks the playback side to act; apart from the rate and
     * looping preferences it also writes to ReaderController, the panel does not change playback
     * itself.
     */
    public interface ControlListener {
        void onStop();
        void onPause();
        void onPlay(int position);
        void onRewindToStart();

        void onSeek(int sec, MrswServiceAudioController.PlaybackState audioState);
        void onRateChanged(float rate);
        void onSetMode(boolean loop);
    }

    protected View mainPanel;
    protected View speedPanel;

    private ImageButton rewindButton = null;
    private ImageButton stopButton = null;

    private ImageButton playPauseButton = null;
    protected ImageButton toggleButton = null;

    private Chronometer elapsedTimer = null;
    private SeekBar progressBar = null;
    private Chronometer durationTimer = null;

    private ImageButton speedButton = null;
    private SeekBar speedBar = null;

    /**
     * True while the rate sub panel is slid into view; getLayoutHeight counts that panel only
     * then.
     */
    private boolean expanded = false;
    /**
     * Last state received in setStateSoundController; click and seek handlers read it but never
     * write it, so it stays unchanged after a user action until the next state Intent arrives.
     */
    private MrswServiceAudioController.PlaybackState audioState = MrswServiceAudioController.PlaybackState.Stopped;
    /**
     * Playback position in milliseconds; chronometer bases are set to elapsedRealtime minus this
     * value so they display it, and it is passed to onPlay and onSeek.
     */
    private int position = 0;

    private ControlListener listener = null;

    /**
     * Index of the lowest rate, so that rate maps to progress 0; minRateIndex to maxRateIndex is
     * the snap window around normalRateIndex, the index for rate 1.0.
     */
    private int rateBias = 0;
    private int minRateIndex = 0;
    private int normalRateIndex = 0;
    private int maxRateIndex = 0;

    public SoundControlPanel(Context context) {
        super(context);
        panelType = 0;
    }

    // Seek bar positions map to playback rates on a logarithmic scale, offset by rateBias.
    private float indexToRate(int index) {
        // Inverse of rateToIndex, rounded to tenths: with rateBias 70, index 30 gives
        // round(10^1.0)/10 = 1.0 and index 0 gives round(10^0.7 ≈ 5.01)/10 = 0.5.
        return (float)Math.round(Math.pow(10, ((double)index + rateBias) / 100)) / 10;
    }

    private int rateToIndex(float rate) {
        // Each tenfold rate step spans 100 indices: with rateBias 0, rate 1.0 gives
        // round(100·log10(10)) = 100 and rate 0.5 gives round(69.9) = 70.
        return (int)Math.round(100 * Math.log10(10 * (double)rate)) - rateBias;
    }

    private void initViews() {
        // Stays 0 on every call after the first, so a repeated show collapses the sub panel at
        // once; only the first call waits reader.shortAnimTime.
        long hideDelayMillis = 0;

        if (rootView == null) {
            ReaderController reader = ReaderController.getInstance();

            rootView = inflate(getContext(), LayoutIds.soundControl, null);
            rootView.setVisibility(View.INVISIBLE);
            rootView.setAlpha(0);
            addView(rootView);

            mainPanel = rootView.findViewById(ViewIds.mainPanel);
            mainPanel.setOnTouchListener(touchListener);
            mainPanel.bringToFront();

            ImageButton closeButton = rootView.findViewById(ViewIds.closeButton);
            ColorUtils.tintImageButtonWith(getContext(), closeButton, ColorIds.closeButtonTint);
            closeButton.setOnClickListener(this);

            speedPanel = rootView.findViewById(ViewIds.subPanel);
            speedPanel.setOnTouchListener(touchListener);
            speedPanel.setVisibility(View.INVISIBLE);
            // The sub panel button found under the loop id toggles audio looping in onClick and is
            // tinted from the looping preference at the end of setup.
            speedButton = speedPanel.findViewById(ViewIds.loopButton);
            ColorUtils.tintImageButtonDefault(getContext(), speedButton);
            speedButton.setOnClickListener(this);

            speedBar = (SeekBar)speedPanel.findViewById(ViewIds.rateSeekBar);
            // Stays disabled until setStateSoundController receives a nonzero maximum rate and
            // builds the index scale.
            speedBar.setEnabled(false);
            speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                private boolean wasPlaying = false;

                // Converts an index to a rate and shows it; the rate is written to
                // ReaderController and reported to the listener only when applyNow is set, so
                // dragging previews and releasing applies.
                private void showSpeed(int rateIdx, boolean applyNow) {
                    float rate = indexToRate(rateIdx);
                    if (applyNow) {
                        ReaderController.getInstance().setAudioPlaybackRate(rate);
                        listener.onRateChanged(rate);
                    }

                    View txt = speedPanel.findViewById(ViewIds.rateText);
                    if (txt instanceof TextView) {
                        String msg = getResources().getString(StringIds.rateFormat, rate);
                        ((TextView) txt).setText(msg);
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls, including the snap below, report fromUser
                    // false and are ignored here.
                    if (fromUser) {
                        // Snap to the normal rate when close to it
                        if ((progress >= minRateIndex) && (progress <= maxRateIndex)) {
                            progress = normalRateIndex;
                            seekBar.setProgress(progress);
                        }
                        showSpeed(progress, false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Asks the listener to pause for the length of the drag and remembers to
                    // resume in onStopTrackingTouch.
                    if (audioState.isPlaying()) {
                        wasPlaying = true;
                        setStatePausedSoundController(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Applies the released index first; resuming then goes through onPlay with the
                    // current position.
                    showSpeed(seekBar.getProgress(), true);
                    if (wasPlaying) {
                        setStatePlayingSoundController(true);
                    }
                    wasPlaying = false;
                }
            });

            // The initial label comes from the stored rate preference, before any rate range is
            // known.
            View txt = speedPanel.findViewById(ViewIds.rateText);
            if (txt instanceof TextView) {
                String msg = getResources().getString(StringIds.rateFormat, reader.getPreferences().getAudioPlaybackRate());
                ((TextView) txt).setText(msg);
            }

            rewindButton = mainPanel.findViewById(ViewIds.rewindButton);
            ColorUtils.tintImageButtonDefault(getContext(), rewindButton);
            rewindButton.setOnClickListener(this);

            stopButton = mainPanel.findViewById(ViewIds.stopButton);
            ColorUtils.tintImageButtonDefault(getContext(), stopButton);
            stopButton.setOnClickListener(this);

            playPauseButton = mainPanel.findViewById(ViewIds.playButton);
            ColorUtils.tintImageButtonDefault(getContext(), playPauseButton);
            playPauseButton.setOnClickListener(this);

            toggleButton = mainPanel.findViewById(ViewIds.expandButton);
            ColorUtils.tintImageButtonDefault(getContext(), toggleButton);
            toggleButton.setOnClickListener(this);

            elapsedTimer = mainPanel.findViewById(ViewIds.elapsedTime);
            elapsedTimer.setClickable(false);
            elapsedTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // elapsedRealtime minus the base is elapsed milliseconds, so while the
                    // chronometer runs the progress bar follows playback time.
                    int sec = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
                    progressBar.setProgress(DensityUtil.millisToProgress(sec));
                }
            });

            progressBar = (SeekBar) mainPanel.findViewById(ViewIds.progressSeekBar);
            // Enabled together with the buttons by setEnabledSoundController.
            progressBar.setEnabled(false);
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                private boolean wasPlaying = false;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Only while the last reported state is paused does dragging move position
                        // and the elapsed display at once; a pause requested in
                        // onStartTrackingTouch shows up in audioState only after a new state
                        // Intent.
                        if (audioState.isPaused()) {
                            position = DensityUtil.progressToMillis(progress);
                            elapsedTimer.setBase(SystemClock.elapsedRealtime() - position);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (audioState.isPlaying()) {
                        wasPlaying = true;
                        setStatePausedSoundController(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The final position goes to onPlay when playback was running before the drag,
                    // otherwise to onSeek with the current state.
                    position = DensityUtil.progressToMillis(seekBar.getProgress());
                    if (wasPlaying) {
                        setStatePlayingSoundController(true);
                    } else {
                        listener.onSeek(position, audioState);
                    }
                    wasPlaying = false;
                }
            });

            durationTimer = mainPanel.findViewById(ViewIds.durationTime);
            durationTimer.setClickable(false);

            // Controls start disabled; within this class they are turned on only by
            // setStatePlayingSoundController.
            setEnabledSoundController(false);

            boolean mode = reader.getPreferences().isAudioLooping();
            ColorUtils.tintImageButtonByFlag(getContext(), speedButton, mode);

            hideDelayMillis = reader.shortAnimTime;
        }

        // Runs on every show, so the sub panel is collapsed each time the toolbar is shown.
        hideAfterDelay(hideDelayMillis);
    }

    /**
     * With true it only asks the listener to pause and leaves the views alone; with false, as
     * called from setStateSoundController, it freezes the elapsed chronometer at position and sets
     * the play icon and the play description that the play button's click handler tests.
     */
    private void setStatePausedSoundController(boolean fromSoundController) {
        if (fromSoundController) {
            listener.onPause();
        } else {
            if (elapsedTimer != null) {
                elapsedTimer.setBase(SystemClock.elapsedRealtime() - position);
                elapsedTimer.stop();
            }
            if (playPauseButton != null) {
                playPauseButton.setImageResource(DrawableIds.iconPlay);
                playPauseButton.setContentDescription(getResources().getText(StringIds.play));
            }
        }
    }

    /**
     * Same split as the paused variant, but both branches end with the controls enabled.
     */
    private void setStatePlayingSoundController(boolean fromSoundController) {
        if (fromSoundController) {
            listener.onPlay(position);
        } else {
            if (elapsedTimer != null) {
                elapsedTimer.setBase(SystemClock.elapsedRealtime() - position);
                elapsedTimer.start();
            }
            if (playPauseButton != null) {
                playPauseButton.setImageResource(DrawableIds.iconPause);
                playPauseButton.setContentDescription(getResources().getText(StringIds.pause));
            }
        }
        setEnabledSoundController(true);
    }

    /**
     * The false branch resets the elapsed display to zero rather than to position.
     */
    private void setStateStoppedSoundController(boolean fromSoundController) {
        if (fromSoundController) {
            listener.onStop();
        } else {
            if (elapsedTimer != null) {
                elapsedTimer.setBase(SystemClock.elapsedRealtime());
                elapsedTimer.stop();
            }
            if (playPauseButton != null) {
                playPauseButton.setImageResource(DrawableIds.iconPlay);
                playPauseButton.setContentDescription(getResources().getText(StringIds.play));
            }
        }
    }

    /**
     * Zero before the views exist; otherwise the main panel height, plus the sub panel height
     * while expanded.
     */
    public int getLayoutHeight() {
        int totalHeight = 0;

        if (mainPanel != null) {
            totalHeight += mainPanel.getHeight();
        }
        if ((speedPanel != null) && expanded) {
            totalHeight += speedPanel.getHeight();
        }
        return totalHeight;
    }

    protected void hideAfterDelay(long delayMillis) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSpeedPanel(false);
            }
        }, delayMillis);
    }

    /**
     * Stores the listener before initViews so the callbacks wired there have a target; each call
     * replaces the previous listener.
     */
    public void show(boolean fromLayout, ControlListener listener) {
        this.listener = listener;
        initViews();
        super.activate(fromLayout);
    }

    protected void hideSpeedPanel(boolean animate) {
        if (speedPanel != null) {
            if (animate) {
                // Slides the sub panel down by its own height; expanded is cleared at once, not
                // when the animation ends.
                speedPanel.animate().translationY(speedPanel.getHeight()).setListener(animationListener);
            } else {
                speedPanel.setTranslationY(speedPanel.getHeight());
            }
            expanded = false;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == ViewIds.closeButton) {
            // Asks for a pause and disables the controls before dismissing, without waiting for
            // the new state.
            setStatePausedSoundController(true);
            setEnabledSoundController(false);
            dismiss();
        } else if (viewId == ViewIds.rewindButton) {
            // Rewind works in progress-bar units: with a replay setting of 10, progress 25 becomes
            // 15 and progress 5 becomes 0, and the result is converted back to milliseconds.
            synchronized (this) {
                ReaderController reader = ReaderController.getInstance();
                boolean wasPlaying = false;

                if (audioState.isPlaying()) {
                    position = DensityUtil.progressToMillis(progressBar.getProgress());
                    setStatePausedSoundController(true);
                    wasPlaying = true;
                }

                int rewindTime = reader.getPreferences().getAudioReplaySec();
                position = DensityUtil.progressToMillis((progressBar.getProgress() >= rewindTime) ? (progressBar.getProgress() - rewindTime) : 0);
                elapsedTimer.setBase(SystemClock.elapsedRealtime() - position);
                // Playback that was running is resumed at the new position through onPlay;
                // otherwise the listener only gets onSeek.
                if (wasPlaying) {
                    setStatePlayingSoundController(true);
                } else {
                    listener.onSeek(position, audioState);
                }
            }

        } else if (viewId == ViewIds.stopButton) {
            // Resets both displays to zero directly and asks the listener to rewind to the start
            // instead of calling onStop.
            position = 0;
            elapsedTimer.setBase(SystemClock.elapsedRealtime());
            progressBar.setProgress(0);
            listener.onRewindToStart();
        } else if (viewId == ViewIds.playButton) {
            // Chooses play or pause by comparing the button's content description, set by the
            // state methods, with the play string.
            if (v.getContentDescription().equals(getResources().getText(StringIds.play))) {
                setStatePlayingSoundController(true);
            } else {
                setStatePausedSoundController(true);
            }
        } else if (viewId == ViewIds.expandButton) {
            togglePanel();
        } else if (viewId == ViewIds.loopButton) {
            ReaderController reader = ReaderController.getInstance();

            // Flips the stored looping preference, retints the button to match, saves it and
            // reports the new value.
            boolean mode = !reader.getPreferences().isAudioLooping();
            ColorUtils.tintImageButtonByFlag(getContext(), speedButton, mode);
            reader.setAudioLooping(mode);
            listener.onSetMode(mode);
        }
    }

    protected void animateHide() {
        hideSpeedPanel(true);
    }

    /**
     * Covers the progress bar and the main buttons only; the rate bar and the loop button are not
     * touched.
     */
    public void setEnabledSoundController(boolean enable) {
        progressBar.setEnabled(enable);
        rewindButton.setEnabled(enable);
        stopButton.setEnabled(enable);
        playPauseButton.setEnabled(enable);
    }

    public void setStateSoundController(Intent intent) {
        // The state extra is read on every call; the rate, duration and position extras default to
        // 0 when absent.
        audioState = (MrswServiceAudioController.PlaybackState)intent.getSerializableExtra("extra.STATE");
        // The rate scale is built only once, from the first Intent with a nonzero maximum rate;
        // enabling the bar afterwards makes later calls skip this block.
        if ( ! speedBar.isEnabled()) {
            float rateScaleMin = intent.getFloatExtra("extra.MIN_PLAYBACK_RATE", 0);
            float rateScaleMax = intent.getFloatExtra("extra.MAX_PLAYBACK_RATE", 0);

            if (rateScaleMax != 0) {
                ReaderController reader = ReaderController.getInstance();
                // Reset first so rateToIndex(rateScaleMin) is measured on the unbiased scale; the
                // following indices are then relative to the minimum, which becomes progress 0.
                rateBias = 0;
                rateBias = rateToIndex(rateScaleMin);
                minRateIndex = rateToIndex(0.9f);
                normalRateIndex = rateToIndex(1.0f);
                maxRateIndex = rateToIndex(1.1f);

                // With a range of 0.5 to 2.0 the bias is 70 and the max is round(100·log10(20)) −
                // 70 = 130 − 70 = 60.
                speedBar.setMax(rateToIndex(rateScaleMax));
                float rate = reader.getPreferences().getAudioPlaybackRate();
                speedBar.setProgress(rateToIndex(rate));
                speedBar.setEnabled(true);
            }
        }
        int duration = intent.getIntExtra("extra.DURATION", 0);
        // The duration chronometer gets a base that displays the duration but is never started in
        // this class, so it stays fixed; position is taken from the Intent only when a positive
        // duration is present.
        if (duration > 0) {
            durationTimer.setBase(SystemClock.elapsedRealtime() - duration);
            progressBar.setMax(DensityUtil.millisToProgress(duration));
            position = intent.getIntExtra("extra.POSITION", 0);
            elapsedTimer.setBase(SystemClock.elapsedRealtime() - position);
        }

        // A state that is none of these three leaves the views unchanged.
        if (audioState.isPlaying()) {
            setStatePlayingSoundController(false);
        } else if (audioState.isPaused()) {
            setStatePausedSoundController(false);
        } else if (audioState.isStopped()) {
            setStateStoppedSoundController(false);
        }
    }

    protected void showSpeedPanel() {
        if (speedPanel != null) {
            speedPanel.setVisibility(View.VISIBLE);
            speedPanel.animate().translationY(0).setListener(animationListener);
            expanded = true;
        }
    }

    /**
     * Ignored while locked; afterwards the expand button tint follows the new expanded flag, and
     * exLink is notified on both opening and closing.
     */
    protected void togglePanel() {
        if ( ! locked) {
            if (expanded) {
                animateHide();
            } else {
                showSpeedPanel();
            }

            ColorUtils.tintImageButtonByFlag(getContext(), toggleButton, expanded);
            if (exLink != null) {
                exLink.onPanelOpened();
            }
        }
    }
}
