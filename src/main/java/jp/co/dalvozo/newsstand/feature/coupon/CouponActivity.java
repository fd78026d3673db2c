package jp.co.dalvozo.newsstand.feature.coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.SeibundoShinkosha.android.tenmonguide.R;

/**
 * The drawer's coupon screen. Its drawer item is always hidden, and nothing in the app, its
 * catalogue or its server says what a coupon is or where coupons come from, so the screen has
 * only its title ("Coupons") and an empty page.
 */
public class CouponActivity extends AppCompatActivity {

    /**
     * No extras are sent; the screen reads nothing from its intent.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, CouponActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_actionbar);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is handled in onOptionsItemSelected by finishing, which returns to whichever
            // screen started this one.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.drawer_coupon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
