/*
 * Three modes that tell ResponseSource.get how to treat the cache.
 */
package app.fetch;

public enum CachePolicy {

    USE_CACHE,

    SKIP_CACHE_LOOKUP,

    IGNORE_CACHE_EXPIRATION
}
