/*
 * Implements CacheFileDao on the "cachefiles" table of a caller-supplied SQLiteDatabase.
 * insertCacheFile replaces any row with the same content id and file path, and releases SQLite
 * memory after each insert.
 */
package app.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class SqliteCacheFileDao implements CacheFileDao {
	private SQLiteDatabase db;

	public SqliteCacheFileDao(SQLiteDatabase db) {
		this.db = db;
	}
	
	@Override
	public int deleteAllCacheFiles() {
		return db.delete("cachefiles", null, null);
	}

	@Override
	public long insertCacheFile(String contentId, String filePath, String hash) {
		long res = -1;
		db.beginTransaction();
		try {
			// 登録するキャッシュファイルを一旦削除しておく。
			deleteCacheFile(contentId, filePath);
			String query = "INSERT INTO cachefiles (_content_id, _file_path, _hash) VALUES (?, ?, ?);";
			SQLiteStatement statement = db.compileStatement(query);
			statement.bindString(1, contentId);
			statement.bindString(2, filePath);
			statement.bindString(3, hash);
			res = statement.executeInsert();
			// The delete above and this insert commit together, so a failed insert leaves the
			// previous row in place; otherwise the result is the new row id, or -1 if
			// executeInsert fails.
			db.setTransactionSuccessful();
			statement.clearBindings();
			statement.close();
		} finally{
			db.endTransaction();
		}
		// Runs after endTransaction, once per insert, whether or not the insert succeeded; an
		// exception from the transaction skips it.
		releaseMemory();
		return res;
	}
	
    /**
     * SQLiteが保持しているメモリを解放する。
     * @return 解放されたサイズ
     */
    public int releaseMemory() {
        return SQLiteDatabase.releaseMemory();
    }
    
    /**
     * キャッシュファイル情報を削除するメソッド
     * @param contentId	コンテンツID
     * @param filePath	キャッシュファイルのパス
     * @return 該当データが無い場合は0を、削除された場合は1以上の値を返す。
     */
    public int deleteCacheFile(String contentId, String filePath){
    	return db.delete("cachefiles", "_content_id = ? AND _file_path = ?", new String[] { contentId, filePath });
    }

	@Override
	public int deleteCacheFilesByContent(String contentId){
    	return db.delete("cachefiles", "_content_id = ?", new String[] { contentId });
	}

	@Override
	public Cursor getCacheFile(String contentId, String filePath) {
		// Newest first: with more than one row for the pair, the highest _id is at the front of
		// the cursor.
		return db.query(
                "cachefiles", 
                new String[] { "_id", "_content_id", "_file_path", "_hash" }, 
                "_content_id = ? AND _file_path = ?", 
                new String[] { contentId, filePath }, 
                null, 
                null, 
                "_id DESC");
	}

}
