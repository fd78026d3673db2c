/*
 * Immutable cached response: payload, related objects, headers, status code, version and an expiry
 * time.
 */
package app.fetch;

/**
 * Caché個別のエントリ。
 */
public class CacheEntry {

    public final Payload payload;

    public final PageView source;

    public final Clock metadata;

    public final MovieListener info;

    public final Encoding encoding;

    public final Headers headers;

    public final int statusCode;

    public final int version;

    /**
     * 有効期限　（これより期限切れ）
     */
    public final long expiryTime;

    /**
     * The expiry argument comes first, and the arguments follow a different order from the field
     * declarations.
     */
    public CacheEntry(long expireTime, PageView source, Payload payload, Clock metadata, MovieListener info, Encoding encoding, Headers headers, int statusCode, int version) {
        this.expiryTime = expireTime;
        this.source = source;
        this.payload = payload;
        this.metadata = metadata;
        this.info = info;
        this.statusCode = statusCode;
        this.version = version;
        this.encoding = encoding;
        this.headers = headers;
    }

    /**
     * Strict comparison: with expiry 1000, a current time of 1000 is not yet expired, but 1001 is.
     */
    public boolean isExpired(long currentTimeMillis) {
        return this.expiryTime < currentTimeMillis;
    }
}
