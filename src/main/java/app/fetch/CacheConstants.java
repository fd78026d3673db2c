/*
 * Holds one shared constant, DEFAULT_KEY, defined as null.
 */
package app.fetch;

public class CacheConstants {
    public static final String DEFAULT_KEY = null;

}
