/*
 * Records a viewer location per book, issue and viewer mode in SQLite. insertLocation replaces any
 * earlier row for the book and issue inside one transaction, and queryLocation reads back the row
 * for one mode.
 */
package app.shelf2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class SqliteLocationDao implements ViewerLocationDao {
    private SQLiteDatabase database;

    SqliteLocationDao(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public Cursor queryLocation(String bookId, String issueId, int mode) {
        String[] columns = new String[] {
                "_id", "_book_id", "_issue_id", "_viewer_mode"
        };
        String selection = "_book_id = ? AND _issue_id = ? AND _viewer_mode = ?";
        // The mode is passed as text; SQLite compares it with the stored integer.
        String[] selectionArgs = new String[] { bookId, issueId, mode + "" };

        return database.query("postHistoryLocation", columns, selection, selectionArgs, null, null, null);
    }

    @Override
    public long insertLocation(ViewerRecord record) {
        database.beginTransaction();
        try {
            // Deletes rows for this book and issue in every viewer mode, so after the insert only
            // the new mode's row remains. Since this runs in the same transaction, a failed insert
            // also rolls the delete back.
            deleteLocation(record.getBookId(), record.getIssueId());

            String sql =
                "INSERT INTO postHistoryLocation (_book_id, _issue_id, _viewer_mode, _extra_string1, _extra_integer1) " +
                "VALUES (?, ?, ?, ?, ?);";
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, record.getBookId());
            statement.bindString(2, record.getIssueId());
            statement.bindLong(3, record.getViewerMode());
            // The record's cache date goes into _extra_string1 and its purchase type into
            // _extra_integer1; queryLocation does not select either column.
            statement.bindString(4, record.getCacheDate());
            statement.bindLong(5, record.getPurchaseType());

            long result = statement.executeInsert(); // returns the row ID of the inserted row
            statement.close();
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs outside a transaction of its own when called directly, and inside insertLocation's when
     * called from there.
     */
    public int deleteLocation(String bookId, String issueId) {
        String selection = "_book_id = ? AND _issue_id = ?";
        String[] selectionArgs = new String[] { bookId, issueId };
        return database.delete("postHistoryLocation", selection, selectionArgs); // returns the number of affected rows
    }
}
