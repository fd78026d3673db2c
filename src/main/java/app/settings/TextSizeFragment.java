/*
 * Builds a speech settings page: a speaker name that opens options dialog 601, a logarithmic
 * slider whose scale is shown in a label, a highlight switch, and a voice data action button. The
 * slider range is derived from SpeechManager's getSpeed and getPitch values through
 * progressOffset. A stored playback rate seeds the slider. On release, the scale is written to
 * both SpeechManager.setVolume and the controller's playback rate. Fields are assigned in
 * onViewCreated, so updateFontName and updateActionButton rely on views set there.
 */
package app.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.speech.SpeechManager;
import app.util2.ColorUtils;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

import java.util.ArrayList;

public class TextSizeFragment extends Fragment {
	@SuppressWarnings("unused")
	protected static final String TAG = "p";

	private TextView fontNameView = null;
	private TextView sizeLabel = null;
	/**
	 * Stays null when style settings are disabled, which is why the row click handler checks for
	 * null.
	 */
	SwitchCompat toggleSwitch = null;
	private Button actionButton;
	/**
	 * The raw log value of the getSpeed scale, so that progress 0 corresponds to that scale.
	 */
	private int progressOffset = 0;
	/** Progress values used for snapping the slider to a scale of exactly 1.0. */
	private int minProgress = 0, defaultProgress=0, maxProgress = 0;

	/** Converts a progress amount to floating point scale amount. */
	private float progressToScale(int progress) {
		// The result is rounded to one decimal place; for example, a raw value of 104 gives
		// 10^1.04 ≈ 10.96, which rounds to 11 and yields 1.1, and a raw value of 100 yields 1.0.
		return Math.round(Math.pow(10, (double)(progress + progressOffset) / 100)) / 10f;
	}

	// Inverse of progressToScale: the progress is on a logarithmic scale
	private int scaleToProgress(float scale) {
		// For example, with an offset of 0, a scale of 0.9 gives round(log10(9) × 100) = 95, 1.0
		// gives 100, and 1.1 gives 104.
		return (int)Math.round(Math.log10((double)scale*10) * 100 ) - progressOffset;
	}

	public static TextSizeFragment newInstance() {
		TextSizeFragment fragment = new TextSizeFragment();
		return fragment;
	}

	/** Shows the scale for the passed progress value in the size label.
	 * When apply is set, the scale is also stored and applied.
	 */
	private void applyScale(int progress, boolean apply) {
		float scale = progressToScale(progress);
		// Without apply, only the label changes, which lets dragging preview values without
		// storing them.
		if (apply) {
			SpeechManager.setVolume(scale);
			ReaderController.getInstance().setSpeechPlaybackRate(scale);
		}
		String scaleString = getResources().getString(StringIds.stringIdScaleFormat, scale);
		sizeLabel.setText(scaleString);
	}

	/** Updates the action button text and icon depending on the chosen language
	 * and whether its voice data is ready. */
	protected void updateActionButton() {
		ReaderController controller = ReaderController.getInstance();
		// Returns before any change when text is not viewable, leaving the button as inflated.
		if (!controller.isTextViewable()) {
			return;
		}
		// Downloadable languages get new text only; their icon is left unchanged.
		if (SpeechManager.isDownloadableLanguage()) {
			actionButton.setText(StringIds.stringIdDownloadableLanguage);
		} else {
			int icon;
			if (SpeechManager.isVoiceDataReady(getContext())) {
				actionButton.setText(StringIds.stringIdVoiceDataUpdate);
				icon = DrawableIds.drawableIdReady;
			} else {
				actionButton.setText(StringIds.stringIdVoiceDataDownload);
				icon = DrawableIds.drawableIdNotReady;
			}
			Drawable iconDrawable = ContextCompat.getDrawable(getContext(), icon);
			ColorUtils.tintDrawableDefault(getContext(), iconDrawable);
			actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
		}
		// The text colour is reset in both branches after the text changes.
		actionButton.setTextColor(ContextCompat.getColor(getContext(), ColorIds.colorIdButton));
	}

	/** Shows the selected speaker name, or the first one when speaker selection
	 * is not available. */
	protected void updateFontName() {
		ArrayList<String> names = SpeechManager.getSpeakerNames(getContext());
		// Without speaker names, the label keeps its current text.
		if (names == null) {
			return;
		}
		// The stored speaker index is used only when the speaker is changeable and there are at
		// least two names; otherwise the first name is shown.
		if (ReaderController.getInstance().getReader().getStyleSettings().getChangeableSpeaker() && names.size() >= 2) {
			int selected = SpeechManager.getSpeakerId();
			fontNameView.setText(names.get(selected));
		} else {
			fontNameView.setText(names.get(0));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewFragment = inflater.inflate(LayoutIds.layoutTextSize, container, false);

		final TextView speedView = (TextView) viewFragment.findViewById(ViewIds.viewIdSpeed);
		// Speed and pitch are shown with one decimal, formatted in the default locale.
		speedView.setText(String.format("%.1f", SpeechManager.getSpeed()));
		final TextView pitchView = (TextView) viewFragment.findViewById(ViewIds.viewIdPitch);
		pitchView.setText(String.format("%.1f", SpeechManager.getPitch()));

		return viewFragment;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final ReaderController controller = ReaderController.getInstance();

		fontNameView = (TextView)view.findViewById(ViewIds.viewIdFontName);
		// For downloadable languages, the font rows are hidden and updateFontName is not called,
		// so fontNameView keeps its inflated text.
		if (SpeechManager.isDownloadableLanguage()) {
			view.findViewById(ViewIds.viewIdFontSetting).setVisibility(View.GONE);
			view.findViewById(ViewIds.viewId_fontSubtitle).setVisibility(View.GONE);
		} else {
			view.findViewById(ViewIds.viewIdFontSetting).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					if (getParentFragment() instanceof ToolbarDialog) {
						((ToolbarDialog) getParentFragment()).showOptionsDialog(601);
					}
				}
			});
			updateFontName();
		}

		sizeLabel = (TextView)view.findViewById(ViewIds.viewIdSizeLabel);
		float initScale = (float)SpeechManager.getVolume();
		float maxScale = (float)SpeechManager.getSpeed();
		float prevScale = (float)SpeechManager.getPitch();
		// Reset to 0 first so the next call returns the raw log value rather than one shifted by
		// an earlier offset.
		progressOffset = 0;
		// For example, if getSpeed returned 0.5, the offset would be round(log10(5) × 100) = 70,
		// and a scale of 1.0 would then sit at progress 30.
		progressOffset = scaleToProgress(maxScale);

		// With that offset of 70, the snap window would be progress 25 to 34, both snapping to 30;
		// these values must be computed after the offset is set.
		minProgress = scaleToProgress(0.9f);
		defaultProgress = scaleToProgress(1.0f);
		maxProgress = scaleToProgress(1.1f);

		// A stored rate above zero overrides the SpeechManager volume and is pushed back to it;
		// zero or less means no rate is stored.
		if (controller.getPreferences().getSpeechPlaybackRate() > 0) {
			initScale = controller.getPreferences().getSpeechPlaybackRate();
			SpeechManager.setVolume(initScale);
		}
		// Only the label is updated here, so opening the page stores nothing.
		applyScale(scaleToProgress(initScale), false);

		SeekBar seekbar = (SeekBar)view.findViewById(ViewIds.viewIdSizeSeekBar);
		// The maximum is the getPitch scale in progress units; with the example offset of 70, a
		// pitch of 2.0 gives round(log10(20) × 100) − 70 = 60.
		seekbar.setMax(scaleToProgress(prevScale));
		seekbar.setProgress(scaleToProgress(initScale));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Setting progress from code reports fromUser as false, so the snap's setProgress
				// call does not re-enter this branch.
				if (fromUser) {
					// snap values close to 1.0 to exactly 1.0
					if ( (progress >= minProgress) && (progress <= maxProgress) ) {
						progress = defaultProgress;
						seekBar.setProgress(progress);
					}
					applyScale(progress, false);
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the released value is stored, after any snap applied while dragging.
				applyScale(seekBar.getProgress(), true);
			}
		});

		if (controller.getReader().getStyleSettings().getEnabled()) {
			toggleSwitch = (SwitchCompat) view.findViewById(ViewIds.viewIdToggleSwitch);
			toggleSwitch.setChecked(controller.getPreferences().isSpeechHighlightEnabled());
			toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ReaderController.getInstance().setSpeechHighlightEnabled(isChecked);
				}
			});
			// Tapping anywhere on the row toggles the switch, which runs the listener above.
			view.findViewById(ViewIds.viewIdToggleRow).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (toggleSwitch != null) {
						toggleSwitch.toggle();
					}
				}
			});
		} else {
			view.findViewById(ViewIds.viewIdToggleRow).setVisibility(View.GONE);
		}
		actionButton = (Button)view.findViewById(ViewIds.viewIdActionButton);
		// Downloadable languages request an action from the host; otherwise an alert is shown, 23
		// when voice data is ready and 22 when it is not.
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				final Fragment toolbarDialog = getActivity().getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
				if (toolbarDialog instanceof ToolbarDialog) {
					if (SpeechManager.isDownloadableLanguage()) {
						((ToolbarDialog) toolbarDialog).requestAction();
					} else {
						int alert = SpeechManager.isVoiceDataReady(getContext())
							? 23 : 22;
						((ToolbarDialog) toolbarDialog).showAlert(alert);
					}
				}
			}
		});
		// Called only after actionButton is assigned, because updateActionButton dereferences it.
		updateActionButton(); // download or update button
	}
}
