/*
 * Runs four operations on the logs table: delete all rows, delete by content, query by content and
 * insert. Each call goes straight to the database it was given, and only insertLog runs inside an
 * explicit transaction.
 */
package app.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Implements LogDao over the logs table. The database is passed in and owned by the caller.
 */
public class SqliteLogDao implements LogDao {
	private SQLiteDatabase db;

	public SqliteLogDao(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public int deleteAllLogs() {
		return db.delete("logs", null, null);
	}

	@Override
	public int deleteLogsByContent(String contentId) {
		return db.delete("logs", "_content_id = ?", new String[] { contentId });
	}

	@Override
	public Cursor getLogs(String contentId) {
		// Oldest first, so the exported lines keep the order in which they were recorded.
		return db.query(
				"logs",
				new String[] { "_id", "_content_id", "_is_trial", "_date", "_action_code",
								"_type_code", "_page_range", "_info", "_lang" },
				"_content_id = ?",
				new String[] { contentId },
				null,
				null,
				"_id ASC");
	}

	@Override
	public long insertLog(LogEntry entry) {
		long newRowId = -1;
		db.beginTransaction();
		try {
			// The eight placeholders match bind indexes 1 to 8 in column order. _id is left out,
			// so SQLite assigns it.
			String query = "INSERT INTO logs (_content_id, _is_trial, _date, _action_code, _type_code, _page_range, _info, _lang) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
			SQLiteStatement statement = db.compileStatement(query);
			// bindString rejects null, and the LogEntry getters never return null because they
			// turn unset strings into empty ones.
			statement.bindString(1, entry.getContentId());
			statement.bindLong(2, entry.getIsTrial());
			statement.bindString(3, entry.getDate());
			statement.bindLong(4, entry.getActionCode());
			statement.bindLong(5, entry.getTypeCode());
			statement.bindString(6, entry.getPageRange());
			statement.bindString(7, entry.getInfo());
			statement.bindString(8, entry.getLang());
			// executeInsert returns the new row id, or -1 when the insert fails. An exception
			// skips setTransactionSuccessful, so endTransaction rolls back and the exception
			// propagates.
			newRowId = statement.executeInsert();
			statement.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return newRowId;
	}
}
