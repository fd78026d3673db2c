/*
 * Keeps one shared writable SQLite database, opened lazily, and caches one DAO per table over it.
 * Each getter calls openDatabase first, which opens the database again when it is null or closed.
 * DatabaseHelper creates the four tables and moves older schemas forward to version 3.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.store.BookmarkDao;
import app.data.store.CacheFileDao;
import app.data.store.DownloadInfoDao;
import app.data.store.LogDao;
import app.data.store.SqliteBookmarkDao;
import app.data.store.SqliteCacheFileDao;
import app.data.store.SqliteDownloadInfoDao;
import app.data.store.SqliteLogDao;

public class CacheStore {
	private static BookmarkDao pageDao = null;
	private static CacheFileDao hashDao = null;
	private static DownloadInfoDao fileDao = null;
	private static LogDao logDao = null;

	public static BookmarkDao getPageDao(Context context) {
		openDatabase(context);
		if (pageDao == null) {
			pageDao = new SqliteBookmarkDao(database);
		}
		return pageDao;
	}

	public static CacheFileDao getHashDao(Context context) {
		openDatabase(context);
		if (hashDao == null) {
			hashDao = new SqliteCacheFileDao(database);
		}
		return hashDao;
	}

	private static boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}

	public static DownloadInfoDao getFileDao(Context context) {
		openDatabase(context);
		if (fileDao == null) {
			fileDao = new SqliteDownloadInfoDao(database);
		}
		return fileDao;
	}

	public static LogDao getLogDao(Context context) {
		openDatabase(context);
		if (logDao == null) {
			logDao = new SqliteLogDao(database);
		}
		return logDao;
	}

	/**
	 * Synchronized on the class so only one caller at a time can find the database closed and open
	 * it.
	 */
	public static synchronized void openDatabase(Context context) {
		if (!isDatabaseOpen()) {
			database = new DatabaseHelper(context).getWritableDatabase();
		}
	}

	/**
	 * Null until the first openDatabase call.
	 */
	private static SQLiteDatabase database = null;

	private static final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Raising the version number here makes SQLiteOpenHelper run onUpgrade for existing
			// installs.
			super(context, "MrswViewerLib.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		/**
		 * The steps are cumulative. From version 1 both run: logs is dropped and _asset_id is
		 * added. From version 2 only the column is added.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			/* upgrade from schema version 1 */
			if (oldVersion < 2) {
				db.beginTransaction();
				try {
					db.execSQL("DROP TABLE IF EXISTS logs;");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			/* upgrade from schema version 2 */
			if (oldVersion < 3) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE bookmarks ADD COLUMN _asset_id TEXT;");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			// Every statement uses IF NOT EXISTS, so existing tables are untouched while a dropped
			// logs table is recreated empty with current columns.
			createTables(db);
		}

		private static void createTables(SQLiteDatabase db) {
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS " +
					"bookmarks" +
							" ( " +
							"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
							"_content_id" + " TEXT NOT NULL, " +
							"_page_id" + " TEXT, " +
							"_page_number" + " INTEGER, " +
							"_page_image" + " TEXT, " +
							"_asset_id" + " TEXT, " +
							"_type" + " INTEGER, " +
							"_label" + " TEXT, " +
							"_comment" + " TEXT, " +
							"_device_type" + " TEXT, " +
							"_validity" + " INTEGER, " +
							"_update_date" + " TEXT, " +
							"_registration_date" + " TEXT );"
			);
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS " +
					"cachefiles" +
							" ( " +
							"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
							"_content_id" + " TEXT NOT NULL, " +
							"_file_path" + " TEXT, " +
							"_hash" + " TEXT );"
			);
			// The index covers content id and file path, the pair CacheHelper uses to look up
			// hashes.
			db.execSQL(
					"CREATE INDEX IF NOT EXISTS " +
							"cachefiles_idx" +
							" ON " + "cachefiles" +
							" ( " +
							"_content_id" + " , " +
							"_file_path" + " );"
			);

			// Counts and types are declared TEXT; CacheHelper reads them back with getInt, and
			// SQLite converts the stored value.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS " +
					"content_settings" +
							" ( " +
							"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
							"_content_id" + " TEXT NOT NULL, " +
							"_url" + " TEXT, " +
							"_file_size" + " TEXT, " +
							"_file_count_max" + " TEXT, " +
							"_file_count_progress" + " TEXT, " +
							"_issue_hash" + " TEXT, " +
							"_loading_type" + " TEXT, " +
							"_content_format_type" + " TEXT );"
			);
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS " +
					"logs" +
							" ( " +
							"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
							"_content_id" + " TEXT NOT NULL, " +
							"_is_trial" + " INTEGER, " +
							"_date" + " TEXT, " +
							"_action_code" + " INTEGER, " +
							"_type_code" + " INTEGER, " +
							"_page_range" + " TEXT, " +
							"_info" + " TEXT, " +
							"_lang" + " TEXT );"
			);
		}
	}
}
