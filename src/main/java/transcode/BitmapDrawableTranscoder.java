/*
 * Wraps a bitmap resource as a lazily created BitmapDrawable resource using the given Resources,
 * without copying or re-encoding the bitmap.
 */
package transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.util.Preconditions;

import app.imageload.Options;

import com.bumptech.glide.load.engine.Resource;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;

  public BitmapDrawableTranscoder(Resources resources) {
    // A null Resources fails here at construction rather than later during transcoding.
    this.resources = Preconditions.checkNotNull(resources);
  }

  @Override public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode,
      Options options) {
    return LazyBitmapDrawableResource.obtain(resources, toTranscode);
  }
}
