package jp.co.dalvozo.newsstand.feature.startup;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.help.EulaFragment;
import listener.DataChangeListener;

/**
 * The stand-alone EULA screen: shows the EULA with its agree button and returns the answer to the
 * screen that started it with request code 10201 (BaseMainActivity.onActivityResult): RESULT_OK
 * when agreed, RESULT_CANCELED when declined or left, RESULT_FIRST_USER when no text could be
 * shown.
 */
public class StartUpActivity extends AppCompatActivity implements DataChangeListener {

    public void setActionBarTitle(String title, boolean showHomeAsUp) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    @Override
    public void onResult(int requestCode, Bundle args) {
        // A missing "result" reads as 0 and so counts as declined. Any value other than 1 or 0,
        // such as -1, gives RESULT_FIRST_USER.
        int result = args.getInt("result");
        if (result == 1) {
            setResult(RESULT_OK);
        } else if (result == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_FIRST_USER);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_actionbar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Only on a fresh start; after a recreation the fragment manager restores EulaFragment.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Asks EulaFragment for the agree button.
            args.putBoolean("showButton", true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, EulaFragment.newInstance(args), "EulaFragment")
                    .commit();
        }
    }
}
