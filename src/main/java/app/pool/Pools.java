/*
 * Wraps support-library object pools so that an empty pool builds a new object through a factory
 * instead of returning null, and every released object is reset first. Poolable objects also carry
 * a recycled flag in their state holder: acquire clears it and release sets it. List pools clear
 * each list on release, while pools of Poolable types use a resetter that does nothing.
 */
package app.pool;

import android.support.v4.util.Pools.Pool;
import android.support.v4.util.Pools.SynchronizedPool;
import android.support.v4.util.Pools.SimplePool;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Pools {

    public interface Poolable {
        StateHolder getStateHolder();
    }

    public interface Resetter<T> {
        public void reset(T object);
    }

    /**
     * One shared instance serves every type argument, which the unchecked cast in noOpResetter
     * relies on; it never touches its argument.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        public void reset(Object object) {
        }
    };

    private static <T extends Poolable> Pool<T> withFactory(Pool<T> pool, Factory<T> factory) {
        return withFactoryAndResetter(pool, factory, Pools.<T>noOpResetter());
    }

    private static <T> Pool<T> withFactoryAndResetter(Pool<T> pool, Factory<T> factory,
                                                     Resetter<T> resetter) {
        return new ManagedPool<T>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * Thread-safe variant; simplePool below is the same with a SimplePool.
     */
    public static <T extends Poolable> Pool<T> synchronizedPool(int size, Factory<T> factory) {
        return withFactory(new SynchronizedPool<T>(size), factory);
    }

    public static <T extends Poolable> Pool<T> simplePool(int size, Factory<T> factory) {
        return withFactory(new SimplePool<T>(size), factory);
    }

    public static <T> Pool<List<T>> listPool() {
        // Default capacity of 20 lists.
        return listPoolOfSize(20);
    }

    public static <T> Pool<List<T>> listPoolOfSize(int size) {
        return withFactoryAndResetter(new SimplePool<List<T>>(size),
                new Factory<List<T>>() {
                    public List<T> create() {
                        return new ArrayList<T>();
                    }
                }, new Resetter<List<T>>() {
                    public void reset(List<T> object) {
                        object.clear();
                    }
                });
    }

    public interface Factory<T> {
        public T create();
    }

    /**
     * Storage stays in the wrapped pool; this class adds only creation, reset and the recycled
     * flag.
     */
    private static final class ManagedPool<T> implements Pool<T> {
        private final Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ManagedPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        // acquire
        @Override
        public T acquire() {
            // Null means the wrapped pool is empty, so the factory makes a fresh object, which is
            // logged under the FactoryPools tag when verbose logging is on.
            T instance = pool.acquire();
            if (instance == null) {
                instance = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + instance.getClass());
                }
            }
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateHolder().setRecycled(false);
            }
            return instance;
        }

        // release
        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateHolder().setRecycled(true);
            }
            // The reset runs even when the wrapped pool is full. In that case release returns
            // false and the object is left with the caller.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}
