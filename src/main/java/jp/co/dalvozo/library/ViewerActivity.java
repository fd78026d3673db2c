/*
 * Shows a CropPageView for the current page in a content container and lets the user share the
 * cropped area as a PNG. Setup runs as a chain of handler posts: onCreate sets the layout and
 * posts setupToolbar, which posts setupContent, which builds the viewer through ViewerController
 * and then posts onContentReady. A configuration change reruns setupContent, which replaces the
 * viewer and uses a two-page layout in landscape. Back and the toolbar's navigation both finish
 * with a null result, and analytics record a crop end on finish and when the window loses focus.
 */
package jp.co.dalvozo.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import app.zalvovex.AnalyticsLogger;
import jp.co.dalvozo.viewer.CropPageView;
import jp.co.dalvozo.viewer.ViewerListener;
import app.store.CacheHelper;
import app.util2.ColorUtils;
import app.util2.DisplayUtils;
import app.util2.FileUtils;

public class ViewerActivity extends BaseActivity {
    private ViewGroup contentContainer;

    /**
     * Owns the single CropPageView in contentContainer and passes load errors to the activity's
     * error dialog.
     */
    class ViewerController implements ViewerListener {
        private Rect bounds = null;
        private CropPageView viewer = null;
        private int pageIndex = -1;
        private boolean twoPage = false;

        ViewerController() {}

        @Override
        public void showLoadError(int errorCode) {
            ViewerActivity.this.showErrorDialog(errorCode);
        }

        protected void setupViewer(Configuration config) {
            // Removes any previous viewer first so a rebuild after rotation never leaves two
            // viewers in the container.
            removeViewer();

            twoPage = DisplayUtils.isLandscape(config);

            String uid = CacheHelper.getFileName(getApplicationContext(), sharedLicenseManager.getStoreId());

            // The starting page depends on the page mode, since the index is looked up with
            // twoPage.
            pageIndex = sharedLicenseManager.getReader().getIndexOf(uid, twoPage);

            viewer = new CropPageView(getApplicationContext(), pageIndex, twoPage);

            // -1 is MATCH_PARENT, so the viewer fills the container in both directions.
            ViewerActivity.this.contentContainer.addView(viewer, new FrameLayout.LayoutParams(-1, -1));
            // The crop area takes the container's edges when this runnable runs, mediumAnimTime
            // after setup, and cropping starts only then.
            viewer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bounds = new Rect(ViewerActivity.this.contentContainer.getLeft(), ViewerActivity.this.contentContainer.getTop(), ViewerActivity.this.contentContainer.getRight(), ViewerActivity.this.contentContainer.getBottom());
                    viewer.setCropArea(bounds, ViewerController.this);
                    viewer.startCropping();
                }
            }, sharedLicenseManager.mediumAnimTime);
        }

        protected void removeViewer() {
            if (viewer != null) {
                ViewerActivity.this.contentContainer.removeView(viewer);

                // The viewer is reset after removal and the reference dropped, so getCroppedBitmap
                // needs setupViewer to have run again.
                viewer.reset();
                viewer = null;
            }
        }

        protected Bitmap getCroppedBitmap() {
            return viewer.getCroppedImage();
        }
    }

    private ViewerController viewerController = null;

    @Override
    protected void finishWithResult(Bundle extras) {
        // Logs the crop end with false, unlike the true logged on focus loss, then closes the
        // activity.
        super.finishWithResult(extras);
        AnalyticsLogger.logCropEnd(getApplicationContext(), false);
        finish();
    }

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(StringIds.viewerTitle);
            toolbar.setSubtitle(StringIds.viewerSubtitle);
            toolbar.setNavigationIcon(ColorUtils.tintDrawable(getApplicationContext(), DrawableIds.navigationIcon, ColorIds.toolbarIconTint));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewerActivity.this.onBackPressed();
                }
            });
            setSupportActionBar(toolbar);
        }
        // Content setup runs on a later message than the toolbar setup.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ViewerActivity.this.setupContent();
            }
        });
    }

    protected void setupContent() {
        this.contentContainer = (ViewGroup) findViewById(ViewIds.contentContainer);
        this.contentContainer.setBackgroundColor(sharedLicenseManager.getViewWidth(getApplicationContext()));
        // The controller is created once and reused; each call rebuilds only its viewer.
        if (this.viewerController == null) {
            this.viewerController = new ViewerController();
        }

        viewerController.setupViewer(getResources().getConfiguration());

        // onContentReady runs one message after setupViewer returns, while the crop area is set
        // only after mediumAnimTime.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ViewerActivity.this.onContentReady();
            }
        });
    }

    /**
     * Empty and protected, so subclasses can override it to act once the content is set up.
     */
    protected void onContentReady() {
    }

    @Override
    public void onBackPressed() {
        // Back always finishes without extras.
        finishWithResult(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the viewer on a later message so the new orientation selects the one- or
        // two-page layout.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ViewerActivity.this.setupContent();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.viewerActivity);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ViewerActivity.this.setupToolbar();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MiscIds.viewerMenu, menu);
        MenuItem saveItem = menu.findItem(ViewIds.menuShare);
        ColorUtils.tintDrawableWith(getApplicationContext(), saveItem.getIcon(), ColorIds.toolbarIconTint);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Sharing needs the controller, which exists only after setupContent has run.
        if (itemId == ViewIds.menuShare && this.viewerController != null) {
            Bitmap bitmap = this.viewerController.getCroppedBitmap();
            if (bitmap != null) {
                FileOutputStream fos = null;
                try {
                    File dir = new File(getCacheDir(), "images");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    String dirName = CacheHelper.getFileName(getApplicationContext(), sharedLicenseManager.getStoreId());

                    // The name is fixed for a given store id, so each share overwrites the
                    // previous image instead of adding files.
                    File file = new File(dir, "share_image_" + dirName + "_" + sharedLicenseManager.getStoreId() + ".png");

                    fos = new FileOutputStream(file.getAbsolutePath());
                    // PNG is lossless, so the quality value 95 has no effect.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos)) {
                        String shareText = getString(StringIds.shareText) + " " + sharedLicenseManager.getTitle();
                        // The PNG goes to the share intent as a content URI of the app's
                        // FileProvider (cache-path "images"), readable by the receiving app.
                        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, null));
                        // Returning here still runs the finally block, which closes the stream
                        // after the chooser starts.
                        return true;
                    }
                    // Reached when compress reports failure; this path and the exception path both
                    // fall through to the superclass handler.
                    showToastResource(StringIds.imageCompressFailed);
                } catch (Exception e) {
                    showToastResource(StringIds.imageSaveFailed);
                } finally {
                    FileUtils.closeQuietly(fos);
                }
            } else {
                showToastResource(StringIds.imageUnavailable);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Analytics are initialised on focus only once setupContent has set the container; losing
        // focus, for example to the share chooser, logs a crop end with true.
        if (hasFocus) {
            if (this.contentContainer != null) {
                AnalyticsLogger.init(getApplicationContext());
            }
        } else {
            AnalyticsLogger.logCropEnd(getApplicationContext(), true);
        }
    }
}
