/*
 * Shows the license agreement text from a stored file, downloading it to that file first when
 * needed, and reports the outcome to the host as a "result" int: 1 for agree, 0 for home, -1 when
 * nothing can be shown. onViewCreated picks the path, and a download finishes through
 * EulaLoadCallback and LoadEulaRunnable, which call back into loadEula on the UI thread.
 */
package app.help;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.util2.NetworkUtils;
import app.util.FileUtils;
import app.core.FilePaths;
import app.core.AppContext;
import app.config.PolicyManager;
import app.main.BaseFragment;
import listener.DataChangeListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.help.HelpActivity;
import jp.co.dalvozo.newsstand.feature.startup.StartUpActivity;

public class EulaFragment extends BaseFragment {

	/**
	 * Set only when the host context implements DataChangeListener; while it is null, notifyResult
	 * sends nothing.
	 */
	private DataChangeListener listener = null;

	/**
	 * The arguments must be non-null, because onViewCreated reads "showButton" from them without a
	 * check.
	 */
	public static EulaFragment newInstance(Bundle args) {
		EulaFragment fragment = new EulaFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof DataChangeListener) {
			listener = (DataChangeListener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getActivity() != null) {
			if (getActivity() instanceof HelpActivity) {
				((HelpActivity)getActivity()).setActionBarTitle(getString(R.string.help_eula_header));
			}
			if (getActivity() instanceof StartUpActivity) {
				((StartUpActivity)getActivity()).setActionBarTitle(getString(R.string.help_eula_header), true);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_help_eula, container, false);
	}

	@Override
	public void onDestroyView() {
		if (getActivity() != null) {
			if (getActivity() instanceof HelpActivity) {
				((HelpActivity)getActivity()).setActionBarTitle(getString(R.string.feature_help));
			}
			if (getActivity() instanceof StartUpActivity) {
				((StartUpActivity)getActivity()).setActionBarTitle(getString(R.string.app_name), false);
			}
		}
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			// Home maps to result 0; the options menu is enabled only when the agree button is
			// hidden.
			case android.R.id.home:
				notifyResult(0);
				break;
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);
		
		final String path = FilePaths.getEulaPath();
		
		// With showButton true, the agree button reports 1; otherwise the button is removed and
		// the options menu is turned on, so the home item reports 0 instead.
		if (getArguments().getBoolean("showButton", false)) {
			if (PolicyManager.getInstance().needsUpdate()) {
				// アップデートされたら通知
				showResultDialog(null, getString(R.string.eula_message_update), 0, this);
			}
			view.findViewById(R.id.button_agree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyResult(1);
				}
			});
		} else {
			view.findViewById(R.id.button_agree).setVisibility(View.GONE);
			setHasOptionsMenu(true);
		}

		// Stays false when offline, so an offline device with a stored file shows that file;
		// online, a download happens only when needsConsent is true.
		boolean needsDownload = false;
		if (NetworkUtils.isOnline(AppContext.getInstance().getContext())) {
			needsDownload = PolicyManager.getInstance().needsConsent();
		} else {
			// When offline and no stored file exists, -1 is sent and loadEula is not run.
			if (!FileUtils.fileExists(path)) {
				notifyResult(-1);
				view.findViewById(R.id.progress_indicator).setVisibility(View.INVISIBLE);
				return;
			}
		}

		if (needsDownload) {
			final String url = PolicyManager.getInstance().getLocalizedText();
			// The localized text value serves as the download URL; when it is empty there is
			// nothing to fetch, so -1 is reported.
			if (TextUtils.isEmpty(url)) {
				notifyResult(-1);
			} else {
				// The progress indicator stays visible here; LoadEulaRunnable hides it once the
				// download has been written to path.
				EulaLoadCallback callback = new EulaLoadCallback(this, path, view);
				AppApplication.getFileCache().downloadSimple(url, callback);
			}
		} else {
			// If no file exists at path, FileInputStream throws FileNotFoundException, which is an
			// IOException, so loadEula reports -1.
			loadEula(view, path);
			view.findViewById(R.id.progress_indicator).setVisibility(View.INVISIBLE);
		}
	}

	final void notifyResult(int result) {
		if (listener != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("result", result);
			// The first argument to onResult is always 0; the outcome travels only in the bundle.
			listener.onResult(0, bundle);
		}
	}

	final void loadEula(View view, String path) {
		InputStream is = null;
		BufferedReader reader = null;
		try {
			StringBuilder sb = new StringBuilder();
			is = new BufferedInputStream(new FileInputStream(path));
			reader = new BufferedReader(new InputStreamReader(is));
			String str;
			while ((str = reader.readLine()) != null) {
				sb.append(str);
				// readLine strips line ends, so each line is re-terminated with the system
				// separator; a file with lines "a" and "b" becomes "a\nb\n" on Android, with a
				// trailing separator.
				sb.append(System.getProperty("line.separator"));
			}
			((TextView)view.findViewById(R.id.text_eula)).setText(sb.toString());
		} catch (IOException e) {
			// EULAを読み込めなかった場合は結果-1を通知
			notifyResult(-1);
		} finally {
			FileUtils.closeQuietly(is);
			FileUtils.closeQuietly(reader);
		}
	}
}
