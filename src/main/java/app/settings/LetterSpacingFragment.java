/*
 * Builds a settings page with a seek bar for character size, a label showing the preferences'
 * colour type label, and buttons that hand navigation to a ToolbarDialog. The seek bar maps
 * progress 0..8 to sizes 6..14 and stores the size only when the finger is lifted. The letter
 * spacing row is hidden when the reader's page options are disabled. The page buttons find the
 * dialog by tag in the activity's fragment manager, while the font setting button requires the
 * dialog to be this fragment's parent.
 */
package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

public class LetterSpacingFragment extends Fragment {
	@SuppressWarnings("unused")
	protected static final String TAG = "q";

	/**
	 * Assigned in onViewCreated, so updateSpacingLabel must not be called before the view exists
	 * or it will dereference null.
	 */
	private TextView spacingLabel = null;

	public static LetterSpacingFragment newInstance() {
		LetterSpacingFragment fragment = new LetterSpacingFragment();
		return fragment;
	}

	/** Shows the current colour type in the label. */
	protected void updateSpacingLabel() {
		ReaderController controller = ReaderController.getInstance();
		// Despite the label name, the text shown is the colour type chosen on the 612 page.
		String fontName = controller.getPreferences().getColorTypeLabel(getContext());
		spacingLabel.setText(fontName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewFragment = inflater.inflate(LayoutIds.layoutLetterSpacing, container, false);
		
		// hide the letter spacing row when the feature is not supported
		ReaderController controller = ReaderController.getInstance();
		// When page options are disabled, the row is removed from layout with GONE; the rest of
		// the page stays.
		if (!controller.getReader().getPageOptions().getEnabled()) {
			viewFragment.findViewById(ViewIds.viewIdLetterSpacingRow).setVisibility(View.GONE);
		}
		
		return viewFragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ReaderController controller = ReaderController.getInstance();

		// Progress is character size minus 6, so max 8 covers sizes 6 to 14; for example, a stored
		// size of 10 shows as progress 4.
		int max = 8;
		SeekBar seekbar = (SeekBar)view.findViewById(ViewIds.viewIdLetterSpacingSeekBar);
		seekbar.setMax(max);
		// SeekBar clamps values outside 0..max, so a stored size below 6 or above 14 shows at the
		// nearest end.
		seekbar.setProgress(controller.getPreferences().getCharSize()-6);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			// The size is written only on release, so dragging does not store every intermediate
			// value.
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
				ReaderController.getInstance().setCharSize(seekBar.getProgress()+6);
			}
		});

		view.findViewById(ViewIds.viewIdShowPageTwo).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Nothing happens if no fragment with the ToolbarDialog tag is attached to the
				// activity.
				final Fragment toolbarDialog = getActivity().getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
				if (toolbarDialog != null && toolbarDialog instanceof ToolbarDialog) {
					((ToolbarDialog)toolbarDialog).showPageTwo();
				}
			}
		});

		view.findViewById(ViewIds.viewIdCharFontSetting).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Unlike the page buttons, this looks only at the parent fragment, so it does
				// nothing unless the page is nested inside a ToolbarDialog.
				if( getParentFragment() instanceof ToolbarDialog ) {
					((ToolbarDialog)getParentFragment()).showOptionsDialog(612);
				}
			}
		});

		spacingLabel = (TextView)view.findViewById(ViewIds.viewIdSpacingLabel);
		// Fills the label the same way updateSpacingLabel does, using the label field assigned on
		// the previous line.
		spacingLabel.setText(controller.getPreferences().getColorTypeLabel(getContext()));
		
		view.findViewById(ViewIds.viewIdShowPageOne).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				final Fragment toolbarDialog = getActivity().getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
				if (toolbarDialog != null && toolbarDialog instanceof ToolbarDialog) {
					((ToolbarDialog)toolbarDialog).showPageOne();
				}
			}
		});
	}
}
