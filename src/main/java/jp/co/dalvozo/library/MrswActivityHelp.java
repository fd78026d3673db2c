/*
 * Shows the help pages in a HelpPagerFragment below an action bar with an up arrow and logs the
 * help menu's analytics session, starting it on creation and focus gain and ending it on focus
 * loss and on leaving.
 */
package jp.co.dalvozo.library;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import help.HelpPagerFragment;
import app.zalvovex.AnalyticsLogger;
import app.util2.ColorUtils;

/**
 *  簡単ヘルプ画面
 */
public class MrswActivityHelp extends BaseActivity {

	@Override
	protected void finishWithResult(Bundle bundle) {
		// The help session is logged as ended before the activity finishes.
		super.finishWithResult(bundle);
		AnalyticsLogger.logMenuEnd(getApplicationContext(), null, false);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch(id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.layoutHelp);

		ReaderController readerController = ReaderController.getInstance();
		// Without a ReaderController instance the screen closes before the action bar or fragment
		// are set up.
		if(readerController == null) {
			finish();
			return;
		} else {
			AnalyticsLogger.logMenuStart(getApplicationContext(), "help");
		}

		ActionBar supportActionBar = getSupportActionBar();
		if(supportActionBar != null) {
			supportActionBar.setTitle(StringIds.titleHelp);
			supportActionBar.setHomeAsUpIndicator(ColorUtils.loadTintedDrawable(getApplicationContext(),
				DrawableIds.iconBack));
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);
			supportActionBar.setElevation(0.0f);
		}

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it.
		if(savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(ViewIds.helpContainer,
				HelpPagerFragment.newInstance(),
				HelpPagerFragment.TAG).commit();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus gain restarts the "help" session, and focus loss ends it with the true flag.
		if(hasFocus) {
			AnalyticsLogger.logMenuStart(getApplicationContext(), "help");
		} else {
			AnalyticsLogger.logMenuEnd(getApplicationContext(), null, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
