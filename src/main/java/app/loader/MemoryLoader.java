/*
 * Keeps the resource in a single field, so it lives as long as this loader. With no fallback, the
 * factory is called on a miss.
 */
package app.loader;

import android.content.Context;

public class MemoryLoader<T> extends ChainedLoader<T> {
    private T value;

    public MemoryLoader() {
        this(null);
    }

    public MemoryLoader(Loader<T> fallback) {
        super(fallback);
    }

    @Override
    protected void store(Context context, T resource) {
        value = resource;
    }

    @Override
    protected T retrieve(Context context) {
        return value;
    }
}
