/*
 * Creates a new resource from a context when a loader misses.
 */
package app.loader;

import android.content.Context;

public interface ResourceFactory<T> {
    T create(Context context);
}
