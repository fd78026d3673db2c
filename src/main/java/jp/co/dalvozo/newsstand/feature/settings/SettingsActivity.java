/*
 * Hosts the settings fragment and watches one value across the visit, the purchase account. It
 * records the account when the screen is first created, carries it across recreation through the
 * saved state, and compares it in finish to choose the result. It also turns the location log
 * switch off when the permission answer holds a refusal.
 */
package jp.co.dalvozo.newsstand.feature.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.AppSettings;
import app.settings2.SettingsFragment;

/**
 * The app settings screen (drawer, deep link openConfigView), started for a result with request
 * code 10301. It hosts SettingsFragment; when the purchase account was changed here it returns
 * RESULT_OK, and the caller restores the purchases of the new account.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * The account as it was when the screen first opened, not the current one.
     */
    private String purchaseAccount;

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_actionbar);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.drawer_settings);
        }

        // The account is read only on first creation; on recreation the saved value is used, so a
        // change made before a rotation still counts.
        if (savedInstanceState == null) {
            purchaseAccount = AppSettings.getInstance().getPurchaseAccount();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SettingsFragment.newInstance(), "SettingsFragment")
                    .commit();
        } else {
            purchaseAccount = savedInstanceState.getString("purchaseAccount");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here because onCreate restores the comparison value from this key.
        outState.putString("purchaseAccount", purchaseAccount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes through the finish override below, so the result is set on up as well as on
            // back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answer to the location permission the location log switch asks for (request code 4): without
     * it the switch goes back off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            // The first result that is not a grant turns the switch off and stops the loop; an
            // empty array, as given when the request is interrupted, leaves the switch unchanged.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // Found by the tag given in onCreate; instanceof is also false when no
                    // fragment is found.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("SettingsFragment");
                    if (fragment instanceof SettingsFragment) {
                        ((SettingsFragment) fragment).setLocationLogChecked(false);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void finish() {
        // TextUtils.equals counts two nulls as equal. For example, opened with account a and
        // changed to b gives RESULT_OK; otherwise no result is set and the caller gets
        // RESULT_CANCELED.
        if (!TextUtils.equals(purchaseAccount, AppSettings.getInstance().getPurchaseAccount())) {
            setResult(RESULT_OK);
        }
        // The result must be set before super.finish, which hands it to the caller.
        super.finish();
    }
}
