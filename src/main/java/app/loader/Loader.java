/*
 * Contract for loaders that return a resource, given a factory to create it.
 */
package app.loader;

import android.content.Context;

public interface Loader<T> {
    T get(Context context, ResourceFactory<T> factory);
}
