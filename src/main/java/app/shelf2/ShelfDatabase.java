/*
 * Keeps one process-wide SQLite connection and builds the shelf, viewer-location and account DAOs
 * over it on first use. openDatabase opens the connection through the nested SQLiteOpenHelper
 * subclass at schema version 8. A fresh install creates the shelf, cover-date, viewer-location and
 * account tables. An upgrade copies shelf rows from an older table into the current one and
 * rewrites stored account rows through AccountRow. Each get*Dao call first makes sure the
 * connection is open, then creates its DAO once over the current handle. closeDatabase closes the
 * handle and drops all three DAOs, so the next getter call rebuilds them on a new connection.
 */
package app.shelf2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.core.AppContext;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Database Helper.
 */
class ShelfDatabase {
    /**
     * The single shared handle. It is null until the first openDatabase call, and null again after
     * closeDatabase.
     */
    private static SQLiteDatabase mDb = null;

    /**
     * The DAOs are cached. Each one is built over whatever mDb held when it was created, so all
     * three are cleared together with mDb.
     */
    private static ShelfDao       shelfDao   = null;
    private static ViewerLocationDao locationDao = null;
    private static AccountDao       accountDao = null;

    /**
     * SQLiteOpenHelper calls onCreate when the database file doesn't exist yet. It calls onUpgrade
     * when the stored version is lower than the 8 passed in the constructor.
     */
    private static final class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            // Version 8 is the newVersion that onUpgrade receives; its version checks compare the
            // stored oldVersion against this value.
            super(context, "mrsw_application.db", null, 8);
        }

        /**
         * Every statement here uses IF NOT EXISTS or IF EXISTS, so the method can run on a fresh
         * file and again at the end of an upgrade without failing on tables that are already
         * there.
         */
        private static void createTables(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Shelf contents
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "shelfContentsTable7"
                    + " ( "
                    + "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                    + "_book_id" + " TEXT NOT NULL, "
                    + "_issue_id" + " TEXT NOT NULL, "

                    + "_cache_date"  + " TEXT, "
                    + "_release_date" + " TEXT, "

                    + "_last_read_date"+ " TEXT, "
                    + "_last_access_date"+ " TEXT, "
                    + "_purchase_type" + " INTEGER, "

                    + "_favorite" + " INTEGER );"
                    + "_cache_date" + " TEXT );"

            );

            // Cover image cache dates
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "coverImageCacheDate"
                    + " ( "
                    + "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                    + "_key" + " TEXT NOT NULL, "
                    + "_date" + " TEXT, "
                    + "_extra_string1" + " TEXT, "
                    + "_extra_integer1" + " INTEGER );"
            );

            // Viewer locations
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "postHistoryLocation"
                    + " ( "
                    + "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                    + "_book_id" + " TEXT NOT NULL, "
                    + "_issue_id" + " TEXT, "
                    + "_viewer_mode" + " INTEGER, "

                    + "_extra_string1" + " TEXT, "
                    + "_extra_integer1" + " INTEGER );"
            );

            // Subscription accounts
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "subscriptionAccount"
                    + " ( "
                    + "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                    + "_account" + " BLOB NOT NULL, "
                    + "_password" + " BLOB, "

                    + "_extra_string1" + " TEXT, "
                    + "_extra_integer1" + " INTEGER );"
            );

            // Create unique index on subscription account
            db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s);",
                    "unique_index_subscriptionAccount_on__account",
                    "subscriptionAccount", "_account"));

            // Drop the obsolete cover image cache table
            db.execSQL("DROP TABLE IF EXISTS " + "cacheHistoryCoverImage"
                    + ";");
        }

        /**
         * Runs only for a new database file, so 0 stands for the old version.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db, 0, 8);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops, table creation and row copies commit together. If any statement throws,
            // endTransaction runs without setTransactionSuccessful and everything rolls back.
            db.beginTransaction();
            try {

                // This table is dropped on every upgrade, whatever the old version.
                db.execSQL("DROP TABLE IF EXISTS " + "postHistoryPurchase" + ";");

                // The target table has to exist before either INSERT ... SELECT below can copy
                // rows into it.
                db.execSQL("CREATE TABLE IF NOT EXISTS "
                        + "shelfContentsTable7"
                        + " ( "
                        + "_id"
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                        + "_book_id" + " TEXT NOT NULL, "
                        + "_issue_id" + " TEXT NOT NULL, "

                        + "_cache_date"  + " TEXT, "
                        + "_release_date" + " TEXT, "

                        + "_last_read_date"+ " TEXT, "
                        + "_last_access_date"+ " TEXT, "
                        + "_purchase_type" + " INTEGER, "

                        + "_favorite" + " INTEGER );"

                );

                // A version-6 database kept shelf rows in shelfContentsTable. The copy sets
                // _cache_date to '', fills both _last_read_date and _last_access_date from the old
                // access date, and sets _favorite to 0. For example, an old row with access date D
                // ends up with read date D and access date D.
                if (oldVersion == 6) {
                    db.execSQL("INSERT INTO "
                                    + "shelfContentsTable7" + " ( "

                                    + "_book_id" + ", "
                                    + "_issue_id" + ", "
                                    + "_cache_date" + ", "
                                    + "_release_date" + ", "
                                    + "_last_read_date" + ", "
                                    + "_last_access_date" + ", "
                                    + "_purchase_type" + ", "
                                    + "_favorite" + ") "

                                    + "SELECT "
                                    + "_book_id" + ", "
                                    + "_issue_id" + ", "
                                    + "''" + ", "
                                    + "_release_date" + ", "
                                    + "_last_access_date" + ", "
                                    + "_last_access_date" + ", "
                                    + "_purchase_type" + ", "
                                    + "0"
                                    + " FROM "
                                    + "shelfContentsTable"
                                    + ";"
                    );

                    // The old table is dropped only after its rows are copied, inside the same
                    // transaction.
                    db.execSQL("DROP TABLE IF EXISTS " + "shelfContentsTable" + ";");
                }

                // Older versions used shelfItems, with the same column mapping. Because the two
                // conditions exclude each other, at most one copy runs, and neither runs when
                // upgrading from version 7.
                if (oldVersion < 6) {
                    db.execSQL("INSERT INTO "
                                    + "shelfContentsTable7" + " ( "

                                    + "_book_id" + ", "
                                    + "_issue_id" + ", "
                                    + "_cache_date" + ", "
                                    + "_release_date" + ", "
                                    + "_last_read_date" + ", "
                                    + "_last_access_date" + ", "
                                    + "_purchase_type" + ", "
                                    + "_favorite" + ") "

                                    + "SELECT "
                                    + "_book_id" + ", "
                                    + "_issue_id" + ", "
                                    + "''" + ", "
                                    + "_release_date" + ", "
                                    + "_last_access_date" + ", "
                                    + "_last_access_date" + ", "
                                    + "_purchase_type" + ", "
                                    + "0"
                                    + " FROM "
                                    + "shelfItems"
                                    + ";"
                    );

                    db.execSQL("DROP TABLE IF EXISTS " + "shelfItems" + ";");
                }

                // For old versions 3 to 7, each account row is read back as strings and
                // overwritten with the bytes AccountRow returns. This is a nested transaction: on
                // Android, if it ends without being marked successful, the outer transaction fails
                // as well.
                if (oldVersion >= 3 && oldVersion < 8) {
                    db.beginTransaction();
                    try {
                        // Rows are read in ascending _id order.
                        Cursor queryCursor = db.query("subscriptionAccount",
                                new String[] { "_id", "_account", "_password" },
                                null, null, null, null,
                                String.format("%s ASC", "_id"));

                        // All rows are collected into memory first, and the cursor is closed
                        // before any UPDATE runs on the same table.
                        List<AccountRow> oldAccountRows = new ArrayList<AccountRow>();
                        if (queryCursor.getCount() > 0) {
                            for (boolean hasNext = queryCursor.moveToFirst(); hasNext; hasNext = queryCursor.moveToNext()) {
                                AccountRow row = new AccountRow();
                                int index = 0;
                                // The index follows the column order of the query projection: _id,
                                // _account, _password. A NULL password (the column allows it)
                                // is kept as an empty one.
                                row.setId(queryCursor.getInt(index++));
                                row.setAccount(queryCursor.getString(index++));
                                row.setPassword(StringUtils.nullToEmpty(queryCursor.getString(index++)));
                                oldAccountRows.add(row);
                            }
                        }
                        // The cursor is released here, before the update loop starts.
                        queryCursor.close();

                        if (!oldAccountRows.isEmpty()) {
                            for (AccountRow row : oldAccountRows) {

                                // A statement is compiled and closed for each row. Matching on _id
                                // overwrites each row in place, so the row count stays the same.
                                SQLiteStatement sqlStatement = db.compileStatement(
                                        String.format("UPDATE %s SET %s = ?, %s = ? WHERE %s = ?;",
                                                "subscriptionAccount",
                                                "_account", "_password", "_id"));
                                // _account and _password are written back as blobs, matching the
                                // BLOB columns that createTables declares.
                                sqlStatement.bindBlob(1, row.getEncryptedAccount());
                                sqlStatement.bindBlob(2, row.getEncryptedPassword());
                                sqlStatement.bindLong(3, row.getId());
                                sqlStatement.executeUpdateDelete();
                                sqlStatement.close();
                            }
                        }

                        // Marks the nested transaction as successful. Without this call, the outer
                        // commit at the end would be rolled back.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                // Commits the drops, the shelf copy and the account rewrite as one unit.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Runs after the commit, so the cover-date, viewer-location and account tables and the
            // unique index exist whichever version the upgrade started from. The shelf table
            // create inside it is a no-op at this point.
            createTables(db, oldVersion, newVersion);
        }
    }

    /**
     * Does nothing if no connection is open. Otherwise it clears the DAOs together with the
     * handle, because they keep the connection that has just been closed.
     */
    public static void closeDatabase() {
        if (isOpen()) {
            mDb.close();
            mDb = null;
            shelfDao = null;
            locationDao = null;
            accountDao = null;
        }
    }

    /**
     * The DAO is created once and keeps the connection it was given, so closeDatabase discards it
     * along with the handle.
     */
    static ViewerLocationDao getLocationDao() {
        // Opens the connection with the app-wide context if needed, before mDb is read below.
        openDatabase(AppContext.getInstance().getContext());

        if (locationDao == null) {
            locationDao = new SqliteLocationDao(mDb);
        }

        return locationDao;
    }

    static ShelfDao getShelfDao() {
        openDatabase(AppContext.getInstance().getContext());

        if (shelfDao == null) {
            // Built only once per open connection. After closeDatabase the field is null, so this
            // line runs again.
            shelfDao = new SqliteShelfDao(mDb);
        }

        return shelfDao;
    }

    static AccountDao getAccountDao() {
        openDatabase(AppContext.getInstance().getContext());

        if (accountDao == null) {
            // Like the other DAOs, it wraps the handle that is current at this point.
            accountDao = new SqliteAccountDao(mDb);
        }

        return accountDao;
    }

    /**
     * Both checks are needed: the field can still point at a handle that has already been closed.
     */
    private static boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * Synchronized so that two threads can't both open a helper at the same time.
     * getWritableDatabase is where onCreate or onUpgrade runs on the first open.
     */
    public static synchronized void openDatabase(Context context) {
        if(!isOpen()) {
            mDb = new OpenHelper(context).getWritableDatabase();
        }
    }
}
