package app.data.store;

import android.database.Cursor;

/**
 * Access to the bookmarks table. Type 1 rows are table-of-contents entries and type 0 rows hold
 * the last opened position of a content.
 */
public interface BookmarkDao {
	
	/**
	 * bookmarksテーブルのすべての行を削除する
	 * 
	 * @return 削除に成功した場合は削除した行数、失敗した場合は 0
	 */
    int deleteAllBookmarks();

    /**
     * 指定されたコンテンツの目次情報の全行をページ番号の昇順でカーソルオブジェクトに読み込むメソッド
     * 
     * @param contentId　　　コンテンツのID
     * 
     * @return　目次情報の全行をページ番号の昇順で読み込んだ Cursor オブジェクト
     */
    Cursor getBookmarks(String contentId);
    
    /**
     * 指定されたコンテンツの種別による目次情報の削除
     * 
     * @param contentId　　　コンテンツのID
     * @param type             目次ならば 1、しおりならば 0
     * 
     * @return 削除に成功した場合は削除した行数、失敗した場合は 0
     */
    int deleteBookmarksByType(String contentId, int type);
    
    /**
     * 指定されたコンテンツの目次情報の削除
     * 
     * @param contentId　コンテンツのID
     * 
     * @return 削除に成功した場合は削除した行数、失敗した場合は 0
     */
    int deleteBookmarksByContent(String contentId);
    
    /**
     * 指定されたコンテンツとページのしおり情報を読み込むメソッド
     * 
     * @param contentId　コンテンツのID
     * @param pageId     ページのID
     * 
     * @return 指定されたコンテンツとページのしおり情報を読み込んだ Cursor オブジェクト
     */
    Cursor getBookmark(String contentId, String pageId);
    
    /**
     * 指定されたコンテンツの最後に開いたページIDを読み込むメソッド
     * 
     * @param contentId　コンテンツのID
     * 
     * @return 指定されたコンテンツの最後に開いたページIDの String オブジェクト
     */
    String getLastPageId(String contentId);
    
    /**
     * 指定されたコンテンツの最後に開いたアセットIDを読み込むメソッド
     * 
     * @param contentId　コンテンツのID
     * 
     * @return 指定されたコンテンツの最後に開いたアセットIDの String オブジェクト
     */
    String getLastAssetId(String contentId);
    
    /**
     * 目次、またはしおりを追加するメソッド
     * 
     * @param item　Bookmark　クラスのオブジェクト
     * 
     * @return 追加した行の ID、追加できなかった場合は -1
     */
    long insertBookmark(Bookmark item);
    
    /**
     * コンテンツの現在のページ、またはしおりを更新するメソッド
     * 
     * @param item Bookmark クラスオブジェクト
     * 
     * @return 更新された行数
     */
    long updateBookmark(Bookmark item);
    
}
