/*
 * Builds, entirely in onCreateView, a page with a seek bar for float alpha and a spinner for float
 * position. Both widgets start from the stored preferences and write changes straight to the
 * ReaderController. Alpha is stored when the finger is lifted, and position is stored as soon as
 * an item is selected.
 */
package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

public class ReaderSettingsFragment extends Fragment {

	public static ReaderSettingsFragment newInstance() {
		ReaderSettingsFragment fragment = new ReaderSettingsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ReaderController controller = ReaderController.getInstance();
		View viewFragment = inflater.inflate(LayoutIds.layoutReaderSettings, container, false);

		SeekBar seekbar = (SeekBar)viewFragment.findViewById(ViewIds.viewIdFloatAlphaSeekBar);
		// Progress is alpha minus 80, so the range 0..20 covers alphas 80 to 100; for example, a
		// stored alpha of 90 shows as progress 10.
		seekbar.setMax(20);
		seekbar.setProgress(controller.getPreferences().getFloatAlpha()-80);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			// Only the released position is stored, so intermediate drag values are not written.
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
				ReaderController controller = ReaderController.getInstance();
				controller.setFloatAlpha(seekBar.getProgress()+80);
			}
		});

		Spinner spinner = (Spinner)viewFragment.findViewById(ViewIds.viewIdFloatPositionSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
		// The spinner index is stored as the float position, so the order of this string array
		// must match the position values the controller expects.
		String layoutExtra[] = getResources().getStringArray(LayoutResourceIds.layoutExtra);
		for (String extra : layoutExtra) {
			adapter.add(extra);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Selection is set before the listener is attached; a Spinner may still report the initial
		// selection once on layout, which writes the same stored position back.
		spinner.setSelection(controller.getPreferences().getFloatPosition());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				ReaderController controller = ReaderController.getInstance();
				controller.setFloatPosition(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return viewFragment;
	}
}
