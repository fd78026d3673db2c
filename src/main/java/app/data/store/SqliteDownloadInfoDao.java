package app.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Implements DownloadInfoDao over the content_settings table. The database is passed in and owned
 * by the caller.
 * <p>
 * The type that rows are looked up by is the one stored in _content_format_type: BookPageLoader
 * writes the hash of its book id there (and the trial mode in _loading_type), then reads its counts
 * back by that hash.
 */
public class SqliteDownloadInfoDao implements DownloadInfoDao {
	/**
	 * The column order of every Cursor this class returns.
	 */
	private static final String[] COLUMNS = new String[] { "_id", "_content_id", "_url", "_file_size",
			"_file_count_max", "_file_count_progress", "_issue_hash", "_loading_type", "_content_format_type" };

	private SQLiteDatabase db;

	public SqliteDownloadInfoDao(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public int deleteAllDownloadInfo() {
		return db.delete("content_settings", null, null);
	}

	@Override
	public Cursor getAllDownloadInfo() {
		return db.query("content_settings", COLUMNS, null, null, null, null, "_id DESC");
	}

	@Override
	public Cursor getDownloadInfoByContent(String contentId) {
		// Newest first, so a caller reading only the first row gets the latest state.
		return db.query("content_settings", COLUMNS, "_content_id = ?", new String[] { contentId },
				null, null, "_id DESC");
	}

	@Override
	public Cursor getDownloadInfoByContentAndType(String contentId, int loadingType) {
		// loadingType is matched against _content_format_type, not _loading_type, as the class
		// note explains.
		return db.query("content_settings", COLUMNS, "_content_id = ? AND _content_format_type = ?",
				new String[] { contentId, String.valueOf(loadingType) }, null, null, "_id DESC");
	}

	@Override
	public int deleteDownloadInfoByContent(String contentId) {
		return db.delete("content_settings", "_content_id = ?", new String[] { contentId });
	}

	@Override
	public long insertDownloadInfo(DownloadInfo downloadInfo) {
		long newRowId = -1;
		// Delete and insert share one transaction; an exception before setTransactionSuccessful
		// rolls back the delete too, so the old row stays.
		db.beginTransaction();
		try {
			// 同じコンテンツ・種別の情報を一旦削除して、最新の進捗だけを残す。
			db.delete("content_settings", "_content_id = ? AND _content_format_type = ?",
					new String[] { downloadInfo.getContentId(), String.valueOf(downloadInfo.getContentFormatType()) });
			ContentValues values = new ContentValues();
			values.put("_content_id", downloadInfo.getContentId());
			values.put("_url", downloadInfo.getUrl());
			values.put("_file_size", downloadInfo.getFileSize());
			values.put("_file_count_max", downloadInfo.getFileCountMax());
			values.put("_file_count_progress", downloadInfo.getFileCountProgress());
			values.put("_issue_hash", downloadInfo.getIssueHash());
			values.put("_loading_type", downloadInfo.getLoadingType());
			values.put("_content_format_type", downloadInfo.getContentFormatType());
			// db.insert returns -1 instead of throwing when the row cannot be inserted; that value
			// goes back to the caller.
			newRowId = db.insert("content_settings", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return newRowId;
	}
}
