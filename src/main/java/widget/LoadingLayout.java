package widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can show a spinner while its content loads. The spinner goes into the
 * given view when that is a ViewGroup (centred), otherwise into this layout.
 */
public class LoadingLayout extends RelativeLayout {
	private ProgressBar progressBar = null;

	public LoadingLayout(Context context) {
		super(context);
	}

	/**
	 * Shows the spinner over the given view; a second call while it is shown only moves it there.
	 */
	public void showLoading(View view) {
		// Anything that is not a ViewGroup, null included, falls back to this layout.
		ViewGroup parent = view instanceof ViewGroup ? (ViewGroup) view : this;
		// A view can have only one parent, so an attached bar is taken from its old parent before
		// addView.
		if (progressBar == null) {
			progressBar = new ProgressBar(getContext());
		} else if (progressBar.getParent() == parent) {
			return;
		} else if (progressBar.getParent() != null) {
			((ViewGroup) progressBar.getParent()).removeView(progressBar);
		}
		ViewGroup.LayoutParams params;
		// The parameters match the parent's class so the bar is centred; other ViewGroups place it
		// uncentred.
		if (parent instanceof RelativeLayout) {
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);
			params = rp;
		} else if (parent instanceof FrameLayout) {
			params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
		} else {
			params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		parent.addView(progressBar, params);
	}

	public void hideLoading() {
		// Detached rather than hidden, since isLoading tests for a parent.
		if (progressBar != null && progressBar.getParent() != null) {
			((ViewGroup) progressBar.getParent()).removeView(progressBar);
		}
	}

	public boolean isLoading() {
		return progressBar != null && progressBar.getParent() != null;
	}
}
