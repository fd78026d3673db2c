package app.data.store;

import android.database.Cursor;

/**
 * Access to the cachefiles table, which records cached files per content with their hash.
 */
public interface CacheFileDao {

    /**
     * cachefilesテーブルのすべての行を削除する
     * 
     * @return 削除に成功した場合は削除した行数、失敗した場合は 0
     */
	int deleteAllCacheFiles();
	
	/**
	 * キャッシュファイル情報を追加するメソッド<br>
	 * 
	 * <em>同じキャッシュファイルを記録しないようにするため、追加する前にキャッシュテーブルから同じキャッシュファイルを削除する</em>
	 * 
	 * @param contentId	コンテンツID
	 * @param filePath	キャッシュファイルのパス
	 * @param hash 		キャッシュファイルのハッシュ値
	 * @return 新しく追加された行のID、行の挿入が失敗したとき：-1
	 */
	long insertCacheFile(String contentId, String filePath, String hash);
	
	
	/**
	 * コンテンツIDを指定してキャッシュファイル情報を削除するメソッド
	 * @param contentId	コンテンツID
	 * @return 該当データが無い場合は0を、削除された場合は1以上の値を返す。
	 */
	int deleteCacheFilesByContent(String contentId);

	
	/**
     * 指定されたコンテンツとファイルパスのキャッシュファイル情報をID降順でカーソルオブジェクトに読み込むメソッド
     * 
     * @param contentId 　　コンテンツのID
     * @param filePath     キャッシュファイルのパス
     * @return              キャッシュファイル情報をID降順で読み込んだ Cursor オブジェクト
     */
    public Cursor getCacheFile(String contentId, String filePath);

	
	
}
