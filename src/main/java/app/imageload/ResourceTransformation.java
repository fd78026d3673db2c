package app.imageload;

import android.content.Context;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

/**
 * Extending Key means every transformation must also implement updateDiskCacheKey(MessageDigest).
 */
public interface ResourceTransformation<T> extends Key {
    Resource<T> transform(Context context,Resource<T> resource,int i,int j);
}
