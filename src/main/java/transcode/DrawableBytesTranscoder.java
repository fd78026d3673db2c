package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import app.imageload.Options;

import com.bumptech.glide.load.engine.Resource;

/**
 * An {@link ResourceTranscoder} that converts an {@link Drawable} into a byte array.
 * If the {@link Drawable} is a {@link BitmapDrawable} this uses its contained
 * {@link Bitmap}, otherwise if the {@link Drawable} is a
 * {@link GifDrawable}, this uses the gif transcoder.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
  private final BitmapPool bitmapPool;
  private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

  public DrawableBytesTranscoder(BitmapPool bitmapPool,
      ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
      ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapTranscoder = bitmapTranscoder;
    this.gifTranscoder = gifTranscoder;
  }

  @Override
  public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
    Drawable drawable = toTranscode.get();
    // Only BitmapDrawable and GifDrawable are handled. Any other drawable type falls through to a
    // null result, so callers must check for null.
    if (drawable instanceof BitmapDrawable) {
      // The contained bitmap is wrapped in a new resource backed by the pool. The bitmap
      // transcoder receives this wrapper, not toTranscode, so toTranscode itself is never recycled
      // on this path.
      Resource<Bitmap> bitmapResource =
          BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool);
      return bitmapTranscoder.transcode(bitmapResource, options);
    } else if (drawable instanceof GifDrawable) {
      return gifTranscoder.transcode(castGifResource(toTranscode), options);
    }
    // We can only handle these resource types.
    return null;
  }

  /**
   * Casting through Resource<?> is required because Resource<Drawable> cannot be cast to
   * Resource<GifDrawable> directly. It is only reached after the instanceof GifDrawable check.
   */
  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> castGifResource(Resource<Drawable> toCast) {
    // We can only handle GifDrawables so in practice this method is safe.
    return (Resource<GifDrawable>) (Resource<?>) toCast;
  }
}
