/*
 * Reads and writes shelf items in SQLite by book and issue id. Each query selects the same nine
 * columns. insertItem deletes any row for the same book and issue and inserts the new one in one
 * transaction, so this path keeps at most one row per pair.
 */
package app.shelf2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

class SqliteShelfDao implements ShelfDao {
    private SQLiteDatabase database;

    SqliteShelfDao(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public Cursor queryByBookOrdered(String bookId, String orderColumn, String orderType) {
        String[] columns = new String[] {
                "_id", "_book_id", "_issue_id", "_cache_date", "_release_date", "_last_read_date", "_last_access_date", "_purchase_type", "_favorite"
        };
        String selection = "_book_id = ?";
        String[] selectionArgs = new String[] { bookId };
        StringBuilder orderBy = new StringBuilder();
        if (!TextUtils.isEmpty(orderColumn)) {
            // With orderColumn "_release_date" and orderType " DESC" this yields "_release_date
            // DESC, _issue_id DESC". An empty column leaves only "_issue_id DESC".
            orderBy.append(orderColumn).append(orderType).append(", ");
        }
        // _issue_id always comes last as the tie-breaker, sorted in the same direction.
        orderBy.append("_issue_id").append(orderType);
        return database.query("shelfContentsTable7", columns, selection, selectionArgs, null, null, orderBy.toString());
    }

    @Override
    public Cursor queryByBookAndIssue(String bookId, String issueId) {
        String[] columns = new String[] {
                "_id", "_book_id", "_issue_id", "_cache_date", "_release_date", "_last_read_date", "_last_access_date", "_purchase_type", "_favorite"
        };
        String selection = "_book_id = ? AND _issue_id = ?";
        String[] selectionArgs = new String[] { bookId, issueId };

        return database.query("shelfContentsTable7", columns, selection, selectionArgs, null, null, null);
    }

    @Override
    public long insertItem(ShelfItem item) {
        database.beginTransaction();
        try {
            // Delete and insert share one transaction, so a failed insert also restores the
            // deleted row.
            deleteByBookAndIssue(item.getBookId(), item.getIssueId());

            String sql =
                    "INSERT INTO shelfContentsTable7 " +
                            "(_book_id, _issue_id, _cache_date, _release_date, _last_read_date, _last_access_date, _purchase_type, _favorite) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
            SQLiteStatement statement = database.compileStatement(sql);
            // The values are the ShelfItem getter results, which pass through emptyIfBlank.
            statement.bindString(1, item.getBookId());
            statement.bindString(2, item.getIssueId());
            statement.bindString(3, item.getCacheDate());
            statement.bindString(4, item.getReleaseDate());
            statement.bindString(5, item.getLastReadDate());
            statement.bindString(6, item.getLastAccessDate());
            statement.bindLong(7, item.getPurchaseType());
            statement.bindLong(8, item.getFavoriteFlag());

            long result = statement.executeInsert(); // returns the row ID of the inserted row
            statement.close();
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int deleteByBookAndIssue(String bookId, String issueId) {
        String selection = "_book_id = ? AND _issue_id = ?";
        String[] selectionArgs = new String[] { bookId, issueId };
        return database.delete("shelfContentsTable7", selection, selectionArgs); // returns the number of affected rows
    }

    @Override
    public Cursor queryByPurchaseType(String bookId, int purchaseType) {
        String[] columns = new String[] {
                "_id", "_book_id", "_issue_id", "_cache_date", "_release_date", "_last_read_date", "_last_access_date", "_purchase_type", "_favorite"
        };
        String selection = "_book_id = ? AND _purchase_type = ?";
        // The purchase type is passed as text, like the viewer mode in SqliteLocationDao.
        String[] selectionArgs = new String[] { bookId, purchaseType + "" };

        return database.query("shelfContentsTable7", columns, selection, selectionArgs, null, null, null);
    }
}
