package app.shelf2;

import android.database.Cursor;

/**
 * Declares shelf storage by book and issue id: cursor queries, insert, delete.
 */
interface ShelfDao {
    Cursor queryByBookOrdered(String bookId, String orderColumn, String orderType);
    Cursor queryByBookAndIssue(String bookId, String issueId);
    long insertItem(ShelfItem item);
    int deleteByBookAndIssue(String bookId, String issueId);
    Cursor queryByPurchaseType(String bookId, int purchaseType);
}
