/*
 * Shows three radio buttons that select text mode 2 (flow), 1 (text) or 0 (page), and checks the
 * one that matches the stored preferences. When the controller reports text as not viewable, the
 * flow button and all three subtitles are hidden, and a stored mode two is shown on the text
 * button instead. Each listener writes its mode only when its button becomes checked. The flow
 * button also notifies the ToolbarDialog host of every check change. Two views navigate the dialog
 * to pages three and four.
 */
package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

public class PageModeFragment extends Fragment {

	public static PageModeFragment newInstance() {
		PageModeFragment fragment = new PageModeFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewFragment = inflater.inflate(LayoutIds.layoutPageMode, container, false);
		return viewFragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RadioButton flowModeBtn = (RadioButton)view.findViewById(ViewIds.viewIdFlowMode);
		RadioButton textModeBtn = (RadioButton)view.findViewById(ViewIds.viewIdTextMode);
		RadioButton pageModeBtn = (RadioButton)view.findViewById(ViewIds.viewIdPageMode);

		ReaderController controller = ReaderController.getInstance();
		// With text viewable, mode two checks the flow button; otherwise flow is hidden and mode
		// two falls back to the text button.
		if(controller.isTextViewable()) {
			if(controller.getPreferences().isTextModeTwo()) {
				flowModeBtn.setChecked(true);
			}
		} else {
			if(controller.getPreferences().isTextModeTwo()) {
				textModeBtn.setChecked(true);
			}
			flowModeBtn.setVisibility(View.GONE);
			view.findViewById(ViewIds.viewId_flowSubtitle).setVisibility(View.GONE);
			view.findViewById(ViewIds.viewId_textSubtitle).setVisibility(View.GONE);
			view.findViewById(ViewIds.viewId_pageSubtitle).setVisibility(View.GONE);
		}

		// Modes one and zero are checked after the viewability branch; if no mode query is true,
		// no button starts checked.
		if(controller.getPreferences().isTextModeOne()) {
			textModeBtn.setChecked(true);
		} else if(controller.getPreferences().isTextModeZero()) {
			pageModeBtn.setChecked(true);
		}

		// Listeners are attached only after the initial setChecked calls, so restoring the state
		// does not write the mode or notify the host.
		flowModeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The mode is written only when checked, but the host below is notified on both
				// transitions, with "enabled" carrying the new checked state.
				if(isChecked) {
					ReaderController controller = ReaderController.getInstance();
					controller.setTextMode(2);
				}

				final Fragment toolbarDialog = getActivity().getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
				if (toolbarDialog != null && toolbarDialog instanceof ToolbarDialog) {
					Bundle args = new Bundle();
					// The host receives action 203 in the Bundle; the text and page buttons send
					// no such notification.
					args.putInt("action", 203);
					args.putBoolean("enabled", isChecked);
					((ToolbarDialog)toolbarDialog).notifyHost(args);
				}
			}
		});

		textModeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					ReaderController controller = ReaderController.getInstance();
					controller.setTextMode(1);
				}
			}
		});

		pageModeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					ReaderController controller = ReaderController.getInstance();
					controller.setTextMode(0);
				}
			}
		});

		// The text subtitle doubles as a link to page three, although it is hidden when text is
		// not viewable.
		view.findViewById(ViewIds.viewId_textSubtitle).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				final Fragment toolbarDialog = getActivity().getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
				if (toolbarDialog != null && toolbarDialog instanceof ToolbarDialog) {
					((ToolbarDialog)toolbarDialog).showPageThree();
				}
			}
		});

		view.findViewById(ViewIds.viewIdShowPageFour).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				final Fragment toolbarDialog = getActivity().getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
				if (toolbarDialog != null && toolbarDialog instanceof ToolbarDialog) {
					((ToolbarDialog)toolbarDialog).showPageFour();
				}
			}
		});
	}
}
