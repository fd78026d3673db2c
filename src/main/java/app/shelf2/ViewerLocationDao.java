/*
 * Storage contract for viewer-location rows, written per record and looked up by book, issue and
 * viewer mode.
 */
package app.shelf2;

import android.database.Cursor;

interface ViewerLocationDao {
    long insertLocation(ViewerRecord viewerLocation);

    Cursor queryLocation(String bookId, String issueId, int viewerMode);
}
