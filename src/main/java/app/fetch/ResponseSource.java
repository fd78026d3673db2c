/*
 * Supplies cache entries, either under a CachePolicy or as the cached entry.
 */
package app.fetch;

public interface ResponseSource {

    /**
     * キャッシュ・ポリシーに従って、エントリを取得します。
     *
     * @param policy キャッシュのエントリを取得するポリシー
     */
    CacheEntry get(CachePolicy policy);

    CacheEntry getCached();

}
