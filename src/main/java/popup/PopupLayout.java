package popup;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Base of the viewer's full-screen popups (NavigationWindow): a RelativeLayout that can show an
 * indeterminate progress indicator centred over its content while a page loads.
 */
public class PopupLayout extends RelativeLayout
{
	/** Created on the first showProgress and kept for later calls. */
	private ProgressBar progressBar = null;

	public PopupLayout(Context context)
	{
		super(context);
	}

	/**
	 * Shows the progress indicator in front of everything the popup holds. The popup passes
	 * itself as the view that is busy; a second call while shown changes nothing.
	 */
	public void showProgress(View view)
	{
		// Built once; later calls reuse it rather than adding another child.
		if (progressBar == null)
		{
			progressBar = new ProgressBar(getContext());
			progressBar.setIndeterminate(true);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_IN_PARENT);
			addView(progressBar, params);
		}
		// Views added after the bar was created would otherwise draw over it.
		progressBar.bringToFront();
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress()
	{
		if (progressBar != null)
		{
			// Kept as a child, so showProgress only has to show it again.
			progressBar.setVisibility(View.GONE);
		}
	}
}
