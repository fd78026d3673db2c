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
import subscription.ImageRequestBuilder;

import com.SeibundoShinkosha.android.tenmonguide.R;

public class StorageHelper {
    private final int sampleWidth;
    private final int sampleHeight;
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
        int longerSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shorterSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int lowerBound = ConfigUtils.columnCountForSize(shorterSide, longerSide);
        int higherBound = ConfigUtils.columnCountForSize(longerSide, shorterSide);
        int width = Math.max(shorterSide / lowerBound, longerSide / higherBound);
        int height = width * 43 / 30;
        this.sampleWidth = width;
        this.sampleHeight = height;
    }

    private static boolean isAtLeastLollipop() {
        return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
    }

    public void loadThumbnail(String url, String version, ImageView imageView) {
        buildDrawableRequest(url, version).m(imageView);
    }

    public void loadSampledThumbnail(String url, String version, ImageView imageView) {
        buildSizedDrawableRequest(url, version, sampleWidth, sampleHeight).m(imageView);
    }

    public ImageRequestBuilder<Bitmap> buildBitmapRequest(String url, String version) {
        ImageRequestBuilder<Bitmap> requestBuilder = ContextServices.with(context)
                .j()
                .q(url)
                .w(y0.i_2.a)
                .E(new s1.b_2(version))
                .C(R.drawable.thumbnail_default);

        if (isAtLeastLollipop()) {
            requestBuilder = requestBuilder.x();
        } else {
            requestBuilder = requestBuilder.B(coverMaxSize, coverMaxSize);
        }

        return requestBuilder;
    }

    public ImageRequestBuilder<Drawable> buildDrawableRequest(String url, String version) {
        ImageRequestBuilder<Drawable> requestBuilder = ContextServices.with(context)
                .y(url)
                .w(y0.i_2.a)
                .E(new s1.b_2(version))
                .C(R.drawable.thumbnail_default);
        if (isAtLeastLollipop()) {
            requestBuilder = requestBuilder.x();
        } else {
            requestBuilder = requestBuilder.B(coverMaxSize, coverMaxSize);
        }
        return requestBuilder;
    }

    public ImageRequestBuilder<Drawable> buildSizedDrawableRequest(String url, String version, int width, int height) {
        return ContextServices.with(context)
                .y(url)
                .w(y0.i_2.a)
                .E(new s1.b_2(version))
                .C(R.drawable.thumbnail_default)
                .B(width, height);
    }
}
