/*
 * Resolves a resource through a chain of caches. get first checks this level with retrieve. On a
 * miss, it asks the fallback loader or, at the end of the chain, the factory, then stores the
 * result here so later calls find it at this level.
 */
package app.loader;

import android.content.Context;

public abstract class ChainedLoader<T> implements Loader<T> {
    private final Loader<T> fallback;

    public ChainedLoader(Loader<T> fallback) {
        this.fallback = fallback;
    }

    private void put(Context context, T resource) {
        // getClass on a null resource throws NullPointerException, so null is never stored.
        resource.getClass();
        store(context, resource);
    }

    @Override
    public final synchronized T get(Context context, ResourceFactory<T> factory) {
        T resource = retrieve(context);
        if (resource == null) {
            if (fallback != null) {
                resource = fallback.get(context, factory);
            } else {
                resource = factory.create(context);
            }
            put(context, resource);
        }

        return resource;
    }

    protected abstract void store(Context context, T resource);

    protected abstract T retrieve(Context context);
}
