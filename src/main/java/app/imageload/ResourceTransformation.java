package app.imageload;

import android.content.Context;

import y0.u_2;

/**
 * Extending Key means every transformation must also implement update(MessageDigest).
 */
public interface ResourceTransformation<T> extends Key {
    u_2<T> transform(Context context,u_2<T> resource,int i,int j);
}
