/*
 * Implements BookmarkDao on the "bookmarks" table of a SQLiteDatabase supplied by the caller. Rows
 * split by _type: the list and single-page lookups read only type 1, while the last page and asset
 * lookups read only type 0. Inserts and updates each run in their own transaction, so an exception
 * inside rolls the change back.
 */
package app.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class SqliteBookmarkDao implements BookmarkDao {
	private SQLiteDatabase db;
	
	public SqliteBookmarkDao(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public int deleteAllBookmarks() {
    	return db.delete("bookmarks", null, null);
	}

	@Override
	public Cursor getBookmarks(String contentId) {
		return db.query(
    			"bookmarks", 
    			new String[] { "_id", "_content_id", "_page_id", "_page_number", 
    							"_page_image", "_asset_id", "_type", 
    							"_label", "_comment", "_device_type", 
    							"_validity", "_update_date", "_registration_date" 
    							}, 
    			"_content_id = ? AND _type = ?", 
    			new String[] { contentId, "1" }, 
    			null, 
    			null, 
    			"_page_number ASC");
	}
	
	@Override
	public int deleteBookmarksByType(String contentId, int type) {
    	// Unlike the readers, the type here is chosen by the caller, so passing 0 removes the
    	// content's last-position rows and 1 removes its listed rows.
    	return db.delete(
    			"bookmarks", 
    			"_content_id = ? AND _type = ?", 
    			new String[] { contentId, String.valueOf(type) });
	}
	
	@Override
	public int deleteBookmarksByContent(String contentId) {
    	return db.delete(
    			"bookmarks", 
    			"_content_id = ?", 
    			new String[] { contentId });
	}
	
	@Override
	public Cursor getBookmark(String contentId, String pageId) {
		return db.query(
    			"bookmarks", 
    			new String[] { "_id", "_content_id", "_page_id", "_page_number", 
    							"_page_image", "_asset_id", "_type", 
    							"_label", "_comment", "_device_type", 
    							"_validity", "_update_date", "_registration_date" 
    							}, 
    			"_content_id = ? AND _page_id = ? AND _type = ?", 
    			new String[] { contentId, pageId, "1" }, 
    			null, 
    			null, 
    			"_page_number ASC");
	}
	
	@Override
	public String getLastPageId(String contentId) {
		String lastPageId = "";
		// Ordering by _id DESC puts the most recently inserted type-0 row first; with no such row
		// the method returns the empty string set above.
		Cursor cursor = db.query(
    			"bookmarks", 
    			new String[] { "_page_id" }, 
    			"_content_id = ? AND _type = ?", 
    			new String[] { contentId, "0" },
    			null,
    			null, 
    			"_id DESC");
		if(cursor.moveToFirst()){
			lastPageId = cursor.getString(cursor.getColumnIndex("_page_id"));
		}
		cursor.close();
		return lastPageId;
	}
	
	@Override
	public String getLastAssetId(String contentId) {
		String lastAssetId = "";
		// Grouping on _type, which the selection already fixes at 0, folds all matching rows into
		// at most one result row; with none, the empty string is returned.
		Cursor cursor = db.query(
    			"bookmarks", 
    			new String[] { "_asset_id" }, 
    			"_content_id = ? AND _type = ?", 
    			new String[] { contentId, "0" },
    			"_type",
    			null, 
    			null);
		if(cursor.moveToFirst()){
			lastAssetId = cursor.getString(cursor.getColumnIndex("_asset_id"));
		}
		cursor.close();
		return lastAssetId;
	}
	
	@Override
	public long insertBookmark(Bookmark item) {
		long newRowId = -1;
		db.beginTransaction();
		try{
			String query = "INSERT INTO bookmarks (_content_id, _page_id, _page_number, _page_image, _asset_id, _type, _label, _comment, _device_type, _validity, _update_date, _registration_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
			SQLiteStatement statement = db.compileStatement(query);
			statement.bindString(1, item.getContentId());
			statement.bindString(2, item.getPageId());
			// bindLong unboxes the Integer getters here and at parameters 6 and 10, so a null page
			// number, type or enabled value throws before the insert and the transaction ends
			// without being marked successful.
			statement.bindLong(3, item.getPageNumber());
			statement.bindString(4, item.getPageImage());
			statement.bindString(5, item.getAssetId());
			statement.bindLong(6, item.getType());
			statement.bindString(7, item.getLabel());
			statement.bindString(8, item.getComment());
			statement.bindString(9, item.getDeviceType());
			statement.bindLong(10, item.getEnabled());
			statement.bindString(11, item.getUpdateDate());
			statement.bindString(12, item.getRegistrationDate());
			newRowId = statement.executeInsert();
			statement.close();
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
		return newRowId;
	}

	@Override
	public long updateBookmark(Bookmark item) {

		long result = -1;
		db.beginTransaction();
		try{
			// A null type throws on unboxing here. Type 0 rewrites page id, number and asset id on
			// every type-0 row of the content, with no page filter: an item for content c1 at page
			// p5 moves all type-0 rows of c1 to p5.
			if(item.getType() == 0){
				ContentValues values = new ContentValues();
				values.put("_page_id", item.getPageId());
				values.put("_page_number", item.getPageNumber());
				values.put("_asset_id", item.getAssetId());
				result = db.update(
						"bookmarks", 
						values, 
						"_content_id = ? AND _type = ?",
						new String[] {item.getContentId(), String.valueOf(item.getType())});
			}else{
				// Other types only touch device type, validity and update date of the row matching
				// content, page and type; label, comment and the other columns keep their stored
				// values.
				ContentValues values = new ContentValues();
				values.put("_device_type", item.getDeviceType());
				values.put("_validity", item.getEnabled());
				values.put("_update_date", item.getUpdateDate());
				
				result = db.update(
						"bookmarks", 
						values, 
						"_content_id = ? AND _page_id = ? AND _type = ?",
						new String[] {item.getContentId(), item.getPageId(), String.valueOf(item.getType())});
			}
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
		return result;
	}

}
