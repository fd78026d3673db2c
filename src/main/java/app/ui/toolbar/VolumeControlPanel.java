/*
 * Builds a speech toolbar whose seek bar sets the SpeechManager volume on the same logarithmic
 * index scale as the audio rate bar, beside a mute button and a speaker switch button whose clicks
 * go straight to the VolumeListener. Views are built in the constructor. The bar's start value
 * comes from SpeechManager.getVolume, but a positive stored speech playback rate preference
 * replaces it and is pushed back into SpeechManager, both at setup and in refresh. updateLayout
 * fits the bar weight and switch visibility to the width in dp and runs again after each size
 * change.
 */
package app.ui.toolbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import app.speech.SpeechManager;
import app.util2.ColorUtils;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class VolumeControlPanel extends BaseControlPanel {

    public interface VolumeListener {
        void onMute();
        void onSwitch();
        void onClose();
    }

    protected View mainPanel;

    private ImageButton muteButton = null;
    private ImageButton switchButton = null;
    private SeekBar volumeBar = null;

    /**
     * Index of the lowest bar value, taken from SpeechManager.getSpeed at setup; the three indices
     * below mark the 0.9 to 1.1 snap window and 1.0.
     */
    private int volumeBias = 0;
    private int minVolumeIndex = 0;
    private int normalVolumeIndex = 0;
    private int maxVolumeIndex = 0;

    /**
     * Visibility the switch button gets when the panel is wide enough: GONE when there are no
     * speaker names, the style settings forbid changing speaker, or fewer than two speakers exist.
     */
    private int switchVisibility = View.VISIBLE;
    private VolumeListener controller = null;

    /**
     * Builds the views at once; with updateLayout true it also runs refresh, which reapplies the
     * stored value.
     */
    public VolumeControlPanel(Context context, boolean updateLayout, VolumeListener controller) {
        super(context);
        panelType = 1;
        this.controller = controller;
        initViews();
        if (updateLayout) {
            refresh();
        }
    }

    // Seek bar positions map to values on a logarithmic scale, offset by volumeBias.
    private int volumeToIndex(float volume) {
        // With volumeBias 0, a value of 1.0 is index 100; once the bias is set, indices count from
        // the getSpeed value.
        return (int)Math.round(100 * Math.log10(10 * (double)volume)) - volumeBias;
    }

    private void showVolume(double v) {
        View txt = rootView.findViewById(ViewIds.volumeText);
        if (txt instanceof TextView) {
            String msg = getResources().getString(StringIds.volumeFormat, v);
            ((TextView) txt).setText(msg);
        }
    }

    private float indexToVolume(int index) {
        // Rounds to tenths: with volumeBias 70, index 30 gives round(10^1.0)/10 = 1.0.
        return (float)Math.round(Math.pow(10, ((double)index + volumeBias) / 100)) / 10;
    }

    private void initViews() {
        if (rootView == null) {
            ReaderController reader = ReaderController.getInstance();

            rootView = inflate(getContext(), LayoutIds.speechControl, null);
            rootView.setVisibility(View.INVISIBLE);
            rootView.setAlpha(0);
            addView(rootView);

            mainPanel = rootView.findViewById(ViewIds.mainPanel);
            mainPanel.setOnTouchListener(touchListener);
            mainPanel.bringToFront();

            ImageButton closeButton = rootView.findViewById(ViewIds.closeButton);
            ColorUtils.tintImageButtonWith(getContext(), closeButton, ColorIds.closeButtonTint);
            closeButton.setOnClickListener(this);

            switchButton = rootView.findViewById(ViewIds.speakerButton);
            ColorUtils.tintImageButtonDefault(getContext(), switchButton);
            switchButton.setOnClickListener(this);
            ArrayList<String> speakers = SpeechManager.getSpeakerNames(getContext());
            if (speakers == null) {
                switchVisibility = View.GONE;
            } else {
                if ( ! reader.getReader().getStyleSettings().getChangeableSpeaker()) {
                    switchVisibility = View.GONE;
                }
                if (speakers.size() < 2 ){
                    switchVisibility = View.GONE;
                }
            }

            muteButton = mainPanel.findViewById(ViewIds.playButton);
            ColorUtils.tintImageButtonDefault(getContext(), muteButton);
            muteButton.setOnClickListener(this);
            muteButton.setImageResource(DrawableIds.iconPlay);
            // Starts disabled with the play icon until updateMuteIcon reports a status.
            muteButton.setEnabled(false);
            ColorUtils.tintImageButtonByFlag(getContext(), muteButton, false);

            float scaleVolume = (float) SpeechManager.getVolume();
            float scaleSpeed = (float) SpeechManager.getSpeed();
            float scalePitch = (float) SpeechManager.getPitch();

            // Cleared first so the bias is measured on the unbiased scale; progress 0 then stands
            // for the getSpeed value, and the bar's max, set from getPitch, for the top.
            volumeBias = 0;
            volumeBias = volumeToIndex(scaleSpeed);
            minVolumeIndex = volumeToIndex(0.9f);
            normalVolumeIndex = volumeToIndex(1.0f);
            maxVolumeIndex = volumeToIndex(1.1f);

            // A positive stored preference overrides the SpeechManager volume and is written back
            // into it.
            if (reader.getPreferences().getSpeechPlaybackRate() > 0) {
                scaleVolume = reader.getPreferences().getSpeechPlaybackRate();
                SpeechManager.setVolume(scaleVolume);
            }

            volumeBar = (SeekBar)rootView.findViewById(ViewIds.rateSeekBar);
            volumeBar.setMax(volumeToIndex(scalePitch));
            volumeBar.setProgress(volumeToIndex(scaleVolume));
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Shadows the outer showVolume; with applyNow the value goes into SpeechManager
                // and is stored as the speech playback rate, otherwise it is only displayed.
                private void showVolume(int progress, boolean applyNow) {

                    double volume_scale = indexToVolume(progress);
                    if (applyNow) {
                        SpeechManager.setVolume(volume_scale);
                        ReaderController.getInstance().setSpeechPlaybackRate((float) volume_scale);
                    }
                    VolumeControlPanel.this.showVolume(volume_scale);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Snap to the normal value when close to it
                        if (progress >= minVolumeIndex) {
                            if (progress <= maxVolumeIndex) {
                                progress = normalVolumeIndex;
                                seekBar.setProgress(progress);
                            }
                        }
                        showVolume(progress, false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only the release applies the value; dragging just updates the label.
                    showVolume(seekBar.getProgress(), true);
                }
            });

            showVolume(scaleVolume);

            updateLayout();
        }
    }

    private void updateLayout() {
        float density = getResources().getDisplayMetrics().density;
        // Width in dp: a 1080 px view at density 3 is 360 dp, so the bar keeps weight 1 and the
        // switch shows switchVisibility; a width of 0 before layout gives weight 1 and hides the
        // switch.
        float width = getWidth() / density;

        if (volumeBar != null) {
            ViewGroup.LayoutParams params = volumeBar.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams)params).weight = (width < 480) ? 1 : 0;
                volumeBar.setLayoutParams(params);
            }
        }

        if (switchButton != null) {
            switchButton.setVisibility((width < 320) ? View.GONE : switchVisibility);
        }
    }

    @Override
    public void refresh() {
        // Same override as at setup: a positive preference replaces the SpeechManager volume and
        // is written back.
        float scale = (float)SpeechManager.getVolume();
        if (volumeBar != null) {
            ReaderController reader = ReaderController.getInstance();
            if (reader.getPreferences().getSpeechPlaybackRate() > 0) {
                scale = reader.getPreferences().getSpeechPlaybackRate();
                SpeechManager.setVolume(scale);
            }
            volumeBar.setProgress(volumeToIndex(scale));
        }

        showVolume(scale);

        super.refresh();
    }

    /**
     * Status 1 gives a disabled greyed play icon, 2 an enabled play icon, and 4 a disabled play
     * icon while SpeechManager is speaking or an enabled pause icon otherwise; other values leave
     * the button as it is.
     */
    public void updateMuteIcon(int audioStatus) {
        switch (audioStatus) {

            case 1: {
                muteButton.setImageResource(DrawableIds.iconPlay);
                muteButton.setEnabled(false);
                ColorUtils.tintImageButtonByFlag(getContext(), muteButton, false);

            }break;

            case 2: {
                muteButton.setImageResource(DrawableIds.iconPlay);
                muteButton.setEnabled(true);
                ColorUtils.tintImageButtonDefault(getContext(), muteButton);
            }break;

            case 4: {
                if (SpeechManager.isSpeaking()) {
                    muteButton.setImageResource(DrawableIds.iconPlay);
                    muteButton.setEnabled(false);
                    ColorUtils.tintImageButtonByFlag(getContext(), muteButton, false);
                } else {
                    muteButton.setImageResource(DrawableIds.iconPause);
                    muteButton.setEnabled(true);
                    ColorUtils.tintImageButtonDefault(getContext(), muteButton);
                }
            }break;
        }
    }

    /**
     * Counts only the main panel; this toolbar has no expandable sub panel.
     */
    public int getLayoutHeight() {
        int totalHeight = 0;

        if (mainPanel != null) {
            totalHeight += mainPanel.getHeight();
        }

        return totalHeight;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == ViewIds.closeButton) {
            controller.onClose();

        } else if (viewId == ViewIds.playButton) {
            controller.onMute();

        } else if (viewId == ViewIds.speakerButton) {
            controller.onSwitch();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted, so updateLayout reads the new width and sets layout params in a later
        // message-loop turn rather than inside this callback.
        post(new Runnable() {
            @Override
            public void run() {
                updateLayout();
            }
        });
    }
}
