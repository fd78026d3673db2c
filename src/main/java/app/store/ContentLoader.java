/*
 * Turns every bookmark row of one content into a SearchResponse, with the content id as its query
 * and one SearchItem per row carrying the page location and the row's text fields.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;

import app.model2.PageLocation;
import app.model2.SearchItem;
import app.model2.SearchResponse;

public final class ContentLoader extends CacheHelper {
	public static SearchResponse loadContent(Context context,  String contentId) {
		SearchResponse searchResponse = new SearchResponse();
		searchResponse.setQuery(contentId);

		Cursor cursor = null;
		try {
			cursor = CacheStore.getPageDao(context).getBookmarks(contentId);
			// The array is sized from the row count, so the index stays in range, and a content
			// with no rows yields an empty array.
			searchResponse.setItems(new SearchItem[cursor.getCount()]);
			int index = 0;
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
				searchResponse.getItems()[index] = new SearchItem();

				PageLocation pageLocation = new PageLocation();
				pageLocation.setId(contentId);
				pageLocation.setPageId(cursor.getString(cursor.getColumnIndex("_page_id")));
				pageLocation.setPageNumber(cursor.getInt(cursor.getColumnIndex("_page_number")));

				searchResponse.getItems()[index].setLocation(pageLocation);
				// Columns are remapped: update date to prefix, device type to suffix, comment to
				// highlight, validity to flag and page image to main text.
				searchResponse.getItems()[index].setPrefix(cursor.getString(cursor.getColumnIndex("_update_date")));
				searchResponse.getItems()[index].setSuffix(cursor.getString(cursor.getColumnIndex("_device_type")));
				searchResponse.getItems()[index].setLabel(cursor.getString(cursor.getColumnIndex("_label")));
				searchResponse.getItems()[index].setHighlight(cursor.getString(cursor.getColumnIndex("_comment")));
				searchResponse.getItems()[index].setFlag(cursor.getInt(cursor.getColumnIndex("_validity")));
				searchResponse.getItems()[index].setMainText(cursor.getString(cursor.getColumnIndex("_page_image")));

				++ index;
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return searchResponse;
	}
}
