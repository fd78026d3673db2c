/*
 * Builds a page with a main switch for turning pages on tap and a checkbox for displaying the tap
 * area. The checkbox is enabled only while the switch is on. Both controls write to the
 * ReaderController and send the ToolbarDialog host action 1001. The switch sends its new state.
 * The checkbox notifies the host only while tap turning is on, and then always sends enabled true.
 */
package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

public class ToggleSettingsFragment extends Fragment {
	/**
	 * Both fields are assigned in onCreateView, so handlers that run earlier would see null;
	 * setOptionEnabled and the row click handler check for that.
	 */
	private SwitchCompat mainSwitch = null;
	private CheckBox optionCheckBox = null;

	public static ToggleSettingsFragment newInstance() {
		ToggleSettingsFragment fragment = new ToggleSettingsFragment();
		return fragment;
	}

	private void setOptionEnabled(boolean enabled) {
		if (optionCheckBox != null) {
			optionCheckBox.setEnabled(enabled);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ReaderController controller = ReaderController.getInstance();
		View viewFragment = inflater.inflate(LayoutIds.layoutToggleSettings, container, false);

		boolean enabled = controller.getPreferences().isTurningPageOnTap();
		mainSwitch = (SwitchCompat)viewFragment.findViewById(ViewIds.viewIdMainSwitch);
		mainSwitch.setChecked(enabled);
		// The listener is attached after setChecked, so restoring the stored state does not write
		// preferences or notify the host.
		mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ReaderController.getInstance().setTurningPageOnTap(isChecked);
				final Fragment toolbarDialog = getActivity().getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
				if (toolbarDialog != null && toolbarDialog instanceof ToolbarDialog) {
					Bundle args = new Bundle();
					args.putInt("action", 1001);
					args.putBoolean("enabled", isChecked);
					((ToolbarDialog)toolbarDialog).notifyHost(args);
				}
				// The checkbox stays usable only while page turning on tap is on; its checked
				// state is kept.
				setOptionEnabled(isChecked);
			}
		});

		// Tapping the whole row toggles the switch, which triggers the listener above.
		viewFragment.findViewById(ViewIds.viewIdMainSwitchRow).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mainSwitch != null) {
					mainSwitch.toggle();
				}
			}
		});

		optionCheckBox = (CheckBox)viewFragment.findViewById(ViewIds.viewIdOptionCheckBox);
		optionCheckBox.setChecked(controller.getPreferences().isDisplayTapArea());
		optionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ReaderController controller = ReaderController.getInstance();
				controller.setDisplayTapArea(isChecked);
				// Repeats action 1001 with enabled true so the host can refresh the tap area; when
				// tap turning is off, the host is not told.
				if (controller.getPreferences().isTurningPageOnTap()) {
					final Fragment toolbarDialog = getActivity().getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
					if (toolbarDialog != null && toolbarDialog instanceof ToolbarDialog) {
						Bundle args = new Bundle();
						args.putInt("action", 1001);
						args.putBoolean("enabled", true);
						((ToolbarDialog)toolbarDialog).notifyHost(args);
					}
				}
			}
		});
		
		// Sets the checkbox's initial enablement from the stored preference; this must come after
		// optionCheckBox is assigned, or the call does nothing.
		setOptionEnabled(enabled);

		// The about subtitle is hidden unconditionally each time the view is built.
		viewFragment.findViewById(ViewIds.viewId_aboutSubtitle).setVisibility(View.GONE);

		return viewFragment;
	}
}
