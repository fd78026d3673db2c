/*
 * Loads remote cover images into views through Glide request builders. It fixes two sizes when
 * constructed: a maximum cover edge chosen by screen class, and a sample thumbnail size derived
 * from the display's column layout. Every request caches on disk and keys its cache entries by a
 * version string, so a new version reloads the same URL. The unsized builders leave the image
 * untransformed on Lollipop and later, and cap it to the maximum edge on older systems.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import app.main.ConfigUtils;
import app.util.ScreenUtils;
import subscription.ContextServices;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import com.SeibundoShinkosha.android.tenmonguide.R;

public class StorageHelper {
    /**
     * Thumbnail size used by loadSampledThumbnail, worked out once in the constructor from the
     * display metrics.
     */
    private final int sampleWidth;
    private final int sampleHeight;
    /**
     * Largest edge in pixels used to cap covers on systems older than Lollipop.
     */
    private final int coverMaxSize;
    private final Context context;

    public StorageHelper(Context context) {
        this.context = context;

        if (ScreenUtils.isLargeScreen(context.getApplicationContext())) {
            this.coverMaxSize = context.getResources().getDimensionPixelSize(R.dimen.image_cover_max_size);
        } else {
            this.coverMaxSize = context.getResources().getDimensionPixelSize(R.dimen.image_cover_max_size_small);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sorting the sides makes the result the same in portrait and landscape, whichever way the
        // device is held when this runs.
        int longerSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shorterSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int lowerBound = ConfigUtils.columnCountForSize(shorterSide, longerSide);
        int higherBound = ConfigUtils.columnCountForSize(longerSide, shorterSide);
        // Takes the wider of the two column widths. For a 1080x1920 display with column counts 3
        // and 5 this gives max(360, 384) = 384 and a height of 384*43/30 = 550, since the integer
        // division drops the fraction. A column count of zero would throw ArithmeticException.
        int width = Math.max(shorterSide / lowerBound, longerSide / higherBound);
        int height = width * 43 / 30;
        this.sampleWidth = width;
        this.sampleHeight = height;
    }

    private static boolean isAtLeastLollipop() {
        // True on API level 21 and above.
        return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
    }

    public void loadThumbnail(String url, String version, ImageView imageView) {
        buildDrawableRequest(url, version).into(imageView);
    }

    public void loadSampledThumbnail(String url, String version, ImageView imageView) {
        // Always forces the sample size, on every API level, unlike loadThumbnail.
        buildSizedDrawableRequest(url, version, sampleWidth, sampleHeight).into(imageView);
    }

    /**
     * Bitmap form of buildDrawableRequest, for callers that need the decoded bitmap rather than a
     * drawable.
     */
    public RequestBuilder<Bitmap> buildBitmapRequest(String url, String version) {
        RequestBuilder<Bitmap> requestBuilder = ContextServices.with(context)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new ObjectKey(version))
                .placeholder(R.drawable.thumbnail_default);

        if (isAtLeastLollipop()) {
            requestBuilder = requestBuilder.dontTransform();
        } else {
            requestBuilder = requestBuilder.override(coverMaxSize, coverMaxSize);
        }

        return requestBuilder;
    }

    public RequestBuilder<Drawable> buildDrawableRequest(String url, String version) {
        RequestBuilder<Drawable> requestBuilder = ContextServices.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new ObjectKey(version))
                .placeholder(R.drawable.thumbnail_default);
        if (isAtLeastLollipop()) {
            requestBuilder = requestBuilder.dontTransform();
        } else {
            requestBuilder = requestBuilder.override(coverMaxSize, coverMaxSize);
        }
        return requestBuilder;
    }

    /**
     * Forces the given size on every API level, without the Lollipop split of the other builders.
     */
    public RequestBuilder<Drawable> buildSizedDrawableRequest(String url, String version, int width, int height) {
        return ContextServices.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new ObjectKey(version))
                .placeholder(R.drawable.thumbnail_default)
                .override(width, height);
    }
}
