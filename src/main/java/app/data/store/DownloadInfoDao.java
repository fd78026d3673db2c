package app.data.store;

import android.database.Cursor;

/**
 * Access to the download info table; the Cursors it returns must be closed by the caller.
 */
public interface DownloadInfoDao {
	
	/**
	 * ダウンロード情報のすべての行を削除する
	 * 
	 * @return 削除に成功した場合は削除した行数、失敗した場合は 0
	 */
    int deleteAllDownloadInfo();
	
	/**
	 * ダウンロード情報のすべての行をカーソルオブジェクトに読み込むメソッド
	 * 
	 * @return ダウンロード情報の値を読み込んだ Cursor オブジェクト
	 */
	Cursor getAllDownloadInfo();
	
	/**
	 * 指定されたコンテンツのIDに基づいたダウンロード情報を読み込むメソッド
	 * 
	 * @param contentId　コンテンツのID
	 * 
	 * @return　ダウンロード情報を読み込んだ Cursor オブジェクト
	 */
	Cursor getDownloadInfoByContent(String contentId);
	
	/**
	 * 指定されたコンテンツのIDに基づいたダウンロード中情報を読み込むメソッド
	 * 
	 * @param contentId　　コンテンツのID
	 * @param loadingType    読み込み種別
	 * 
	 * @return 　ダウンロード中情報を読み込んだ情報の Cursor オブジェクト
	 */
	Cursor getDownloadInfoByContentAndType(String contentId, int loadingType);
	
	/**
	 * 指定されたコンテンツのIDに基づいたダウンロード情報の削除
	 * 
	 * @param contentId　コンテンツのID
	 * 
	 * @return 削除に成功した場合は削除した行数、失敗した場合は 0
	 */
	int deleteDownloadInfoByContent(String contentId);
	
	/**
     * ダウンロード中情報を追加するメソッド
     * 
     * @param downloadInfo DownloadInfo　オブジェクト
     * 
     * @return 追加した行の ID
     */
	long insertDownloadInfo(DownloadInfo downloadInfo);
	
}
