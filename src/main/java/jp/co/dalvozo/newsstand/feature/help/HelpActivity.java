package jp.co.dalvozo.newsstand.feature.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.Navigation;
import app.help.HelpFragment;

/**
 * The drawer's help screen. It hosts HelpFragment, which opens the widget help, the EULA and the
 * licences in the same container (back returns to the help); each page sets the title through
 * setActionBarTitle. The store item of the menu is shown by HelpFragment only.
 */
public class HelpActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }

    public void setActionBarTitle(String title) {
        // Without an action bar the title is dropped and nothing else happens.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_actionbar);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only on a fresh start. After a recreation the fragment manager restores HelpFragment and
        // any page opened over it, and a new replace would reset the screen to the help page.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, HelpFragment.newInstance(), "HelpFragment")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up acts as back, so from the widget help, the EULA or the licences it returns to the
            // help instead of leaving the screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_go_store:
                Navigation.openStorePage(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
