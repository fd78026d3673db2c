/*
 * Shows the widget help page in a WebView from an address held in a string resource. It switches
 * the help activity's title to the widget title while its view exists and back to the help title
 * in onDestroyView.
 */
package app.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import jp.co.dalvozo.newsstand.feature.help.HelpActivity;

public class WidgetHelpFragment extends Fragment {

	/**
	 * The tag that HelpFragment passes to Navigation.replaceFragment when opening this screen.
	 */
	protected static final String FRAGMENT_TAG = "c";

	public static WidgetHelpFragment newInstance() {
		return new WidgetHelpFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a HelpActivity host gets the title change; other hosts keep their own title.
		if (getActivity() != null && getActivity() instanceof HelpActivity) {
			((HelpActivity)getActivity()).setActionBarTitle(getString(R.string.fragment_title_widget));
		}
		return inflater.inflate(R.layout.fragment_help_widget, container, false);
	}

	@Override
	public void onDestroyView() {
		if (getActivity() != null && getActivity() instanceof HelpActivity) {
			((HelpActivity)getActivity()).setActionBarTitle(getString(R.string.feature_help));
		}
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The page is loaded from a URL held in a resource string (an app asset).
		final String url = getString(R.string.help_widget_url);
		((WebView)view.findViewById(R.id.view_web)).loadUrl(url);
	}
}
