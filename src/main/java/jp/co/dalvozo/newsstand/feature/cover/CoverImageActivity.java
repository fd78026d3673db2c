/*
 * Opens with a shared-element transition from the caller's view and sets the toolbar title and
 * subtitle from the bundle. It then loads the cover into the image view through the app's storage
 * helper. Both views get the same transition name, which is how the two are paired. The enter
 * animation is held back until Glide reports the image ready or failed, so an error does not leave
 * it waiting. The up button plays the transition in reverse on the way out.
 */
package jp.co.dalvozo.newsstand.feature.cover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import jp.co.dalvozo.newsstand.app.AppApplication;

/**
 * Shows the large cover of one issue or article (BaseMainActivity.openDetailActivity type 0). The
 * bundle carries "parentName", "issueTitle", "url" (cover image) and "date" (its version); the
 * tapped cover view is the shared element of the transition.
 */
public class CoverImageActivity extends AppCompatActivity {

    /**
     * Must be the same on the caller's view and on image_cover, or the shared element does not
     * match.
     */
    private static final String TRANSITION_NAME = "cover";

    /**
     * The caller's bundle travels whole under the extra "bundle", which onCreate reads back.
     */
    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, CoverImageActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    public static void start(Activity activity, int requestCode, Bundle bundle, View sharedView) {
        ViewCompat.setTransitionName(sharedView, TRANSITION_NAME);
        // Started for a result with the caller's request code, although this class never calls
        // setResult.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, TRANSITION_NAME);
        ActivityCompat.startActivityForResult(activity, createIntent(activity, bundle), requestCode, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cover_image);

        // Precondition: the intent must carry the bundle that createIntent puts in, because its
        // values are read below without a null check.
        Bundle bundle = getIntent().getBundleExtra("bundle");

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(bundle.getString("issueTitle"));
            actionBar.setSubtitle(bundle.getString("parentName"));
        }

        ImageView image = (ImageView)findViewById(R.id.image_cover);
        ViewCompat.setTransitionName(image, TRANSITION_NAME);

        // The enter transition waits for the cover, as on the detail screens.
        supportPostponeEnterTransition();
        AppApplication.getStorageHelper().buildDrawableRequest(bundle.getString("url"), bundle.getString("date")).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // The transition also starts on failure, so the screen does not stay postponed
                // with nothing shown.
                supportStartPostponedEnterTransition();
                // Returning false lets Glide carry on with its normal handling of the target, on
                // failure here and on success below.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                supportStartPostponedEnterTransition();
                return false;
            }
        }).into(image);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Finishes with the reverse shared-element animation back to the caller's cover view.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
