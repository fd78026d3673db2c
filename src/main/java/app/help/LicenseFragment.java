/*
 * Shows the license page in a WebView, loading the address held in a string resource. While its
 * view exists, the help activity's title is set to the license header, and the help title is
 * restored when the view is destroyed.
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

public class LicenseFragment extends Fragment {
	
	/**
	 * The tag that HelpFragment passes to Navigation.replaceFragment when opening this screen.
	 */
	protected static final String FRAGMENT_TAG = "d";

	public static LicenseFragment newInstance() {
		return new LicenseFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a HelpActivity host gets the title change; other hosts keep their own title.
		if (getActivity() != null && getActivity() instanceof HelpActivity) {
			((HelpActivity)getActivity()).setActionBarTitle(getString(R.string.help_license_header));
		}
		return inflater.inflate(R.layout.fragment_help_license, container, false);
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

		// The license page (an app asset) loads into the WebView each time the view is
		// created.
		final String url = getString(R.string.help_license_url);
		((WebView)view.findViewById(R.id.view_web)).loadUrl(url);
	}

}
