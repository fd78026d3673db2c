/*
 * Static helpers over the SQLite store reached through CacheStore's DAO getters, covering bookmark
 * and page records, cached file hashes, per-content download progress and action logs. Type 0 rows
 * hold the page position, other types hold bookmarks with label, comment, dates and device text,
 * and the _validity column marks which pages count as valid. Reader state comes from the
 * ReaderController singleton, which maps page ids to numbers and labels and decides whether a log
 * row is written. Every read opens a cursor and closes it in a finally block.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.ReaderController;

import app.data.store.Bookmark;
import app.data.store.DownloadInfo;
import app.data.store.LogEntry;

import app.util2.DateUtils2;
import app.util2.StringUtils;

import app.zalvovex.AnalyticsLogger;

public class CacheHelper {
	public static void addPageWithoutLabel(Context context, String contentId, String pageId, int pageNumber) {
		addPage(context, contentId, pageId, pageNumber, null);
	}

	/**
	 * Writes a type 0 row with validity 1; upsertPage first tries to update a matching page row
	 * and inserts only when none was updated.
	 */
	public static void addPage(Context context, String contentId, String pageId, int pageNumber, String assetId) {
		upsertPage(context, contentId, pageId, pageNumber, assetId, 0, 1);
	}

	/**
	 * For a spine and direction, writes a type 1 row for each element label the reader returns,
	 * then raises the reader's pending flag, but only when that list is non-null.
	 */
	public static void addPages(Context context, String contentId, int spine, boolean next) {
		// Must run before the loop, because the loop writes validity for these same pages and a
		// check made afterwards would see the rows just written.
		boolean hasValidPage = hasValidPage(context, contentId, spine, next);
		ArrayList<String> pageIds = ReaderController.getInstance().getReader().getElementLabels(spine, next);
		if (pageIds != null) {
			int size = pageIds.size();
			for (int i = 0; i < size; i++) {
				int pageNumber = ReaderController.getInstance().getReader().getElementIndex(pageIds.get(i));
				// The element index is zero-based, so index 4 is stored as page 5. Validity is 0
				// for every page when the range already had a valid page, and 1 otherwise.
				upsertPage(context, contentId, pageIds.get(i), pageNumber + 1, null, 1, hasValidPage ? 0 : 1);
			}
			ReaderController.getInstance().setPendingFlag(true);
		}
	}

	/* returns the validity of the last matching record, or 0 if none */
	private static int getValidity(Context context, String contentId, String pageId) {
		int validity = 0;
		Cursor cursor = null;
		try {
			cursor = CacheStore.getPageDao(context).getBookmark(contentId, pageId);
			// Reads every row, so with duplicate records for one page the result comes from
			// whichever row the cursor returns last.
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
				validity = cursor.getInt(cursor.getColumnIndex("_validity"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return validity;
	}

	private static void deletePages(Context context, String contentId, int type) {
		CacheStore.getPageDao(context).deleteBookmarksByType(contentId, type);
	}

	/* inserts or updates a bookmark record */
	private static void upsertPage(Context context, String contentId, String pageId, int pageNumber, String assetId, int type, int validity) {
		Bookmark bookmark = new Bookmark();
		bookmark.setContentId(contentId);
		bookmark.setPageId(pageId);
		bookmark.setPageNumber(pageNumber);
		bookmark.setAssetId(assetId);
		bookmark.setType(type);
		bookmark.setEnabled(validity);

		// Page rows keep no label, dates or device text, so these fields are blanked and the row
		// is updated in place.
		if (type == 0) { // if page
			bookmark.setRegistrationDate("");
			bookmark.setLabel("");
			bookmark.setComment("");
			bookmark.setPageImage("");
			bookmark.setDeviceType("");
			bookmark.setUpdateDate("");

			// The return value is used as a count of matched rows: 1 means done, 0 means nothing
			// matched, and 2 or more means duplicates that are removed and replaced by a single
			// insert.
			long rowId = CacheStore.getPageDao(context).updateBookmark(bookmark);
			if (rowId >= 2) { // more than one page record: remove them all
				CacheStore.getPageDao(context).deleteBookmarksByType(contentId, 0);
				rowId = 0; // so that a new page bookmark is created afterwards
			}
			if (rowId != 0) {
				return; // an existing record was updated
			}
		}
		else { // if bookmark
			/* get current date */
			String now = DateUtils2.formatDate(DateUtils2.DatePrecision.SECOND);

			// Any nonzero type takes this path. An existing row for the content and page keeps its
			// registration date, label, comment and image, so calling again does not wipe text the
			// user entered.
			boolean insert;
			Cursor cursor = null;
			try {
				cursor = CacheStore.getPageDao(context).getBookmark(contentId, pageId);
				if (cursor.moveToFirst()) {
					insert = false;

					/* set existing values */
					bookmark.setRegistrationDate(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_registration_date"))));
					bookmark.setLabel(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_label"))));
					bookmark.setComment(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_comment"))));
					bookmark.setPageImage(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_page_image"))));
				}
				else {
					insert = true;

					/* set initial values */
					bookmark.setRegistrationDate(now);
					if (type == 1) {
						// The page number is passed to the reader as its decimal string, so 5 is
						// looked up as "5".
						bookmark.setLabel(StringUtils.nullToEmpty(ReaderController.getInstance().getReader().getPageNameForNumber(String.valueOf(pageNumber))));
						bookmark.setComment("");
						bookmark.setPageImage(StringUtils.nullToEmpty(ReaderController.getInstance().getReader().getElementLabel(pageId)));
					}
					else {
						bookmark.setLabel("");
						bookmark.setComment("");
						bookmark.setPageImage("");
					}
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			/* set common values */
			bookmark.setDeviceType(String.format("Android MODEL:%s, PRODUCT:%s, SDK:%s",
					Build.MODEL, Build.PRODUCT, Build.VERSION.SDK_INT));
			bookmark.setUpdateDate(now);

			/* update database */
			if (insert) {
				CacheStore.getPageDao(context).insertBookmark(bookmark);
			}
			else {
				CacheStore.getPageDao(context).updateBookmark(bookmark);
			}
			// Returns so the shared insert below is reached only from the page path.
			return;
		}
		// Reached only when the page update matched no row or the duplicates were just deleted.
		CacheStore.getPageDao(context).insertBookmark(bookmark);
	}

	/**
	 * The hash argument must be non-null. A missing stored hash makes getHash return null, so the
	 * result is false.
	 */
	public synchronized static boolean isHashMatch(Context context, String contentId, String filePath, String hash) {
		return hash.equals(getHash(context, contentId, filePath));
	}

	/**
	 * Empties the hash and download tables only; bookmarks and logs are kept.
	 */
	public static void clearCacheTables(Context context) {
		/* clear database tables */
		CacheStore.getHashDao(context).deleteAllCacheFiles();
		CacheStore.getFileDao(context).deleteAllDownloadInfo();
	}

	/**
	 * Removes one content's hash and download rows; its bookmarks and logs stay.
	 */
	public static void deleteContent(Context context, String contentId) {
		/* delete database table records */
		CacheStore.getHashDao(context).deleteCacheFilesByContent(contentId);
		CacheStore.getFileDao(context).deleteDownloadInfoByContent(contentId);
	}

	public static void deleteLogs(Context context, String contentId) {
		CacheStore.getLogDao(context).deleteLogsByContent(contentId);
	}

	/**
	 * Deletes rows from all four tables; the tables themselves remain.
	 */
	public static void clearAllTables(Context context) {
		CacheStore.getPageDao(context).deleteAllBookmarks();
		CacheStore.getHashDao(context).deleteAllCacheFiles();
		CacheStore.getFileDao(context).deleteAllDownloadInfo();
		CacheStore.getLogDao(context).deleteAllLogs();
	}

	/* delete database tables record */
	public static void deleteContentData(Context context, String contentId) {
		CacheStore.getPageDao(context).deleteBookmarksByContent(contentId);
		CacheStore.getHashDao(context).deleteCacheFilesByContent(contentId);
		CacheStore.getFileDao(context).deleteDownloadInfoByContent(contentId);
		CacheStore.getLogDao(context).deleteLogsByContent(contentId);
	}

	/**
	 * Returns reader page numbers, not ids, for rows with validity 1 whose page id the reader
	 * still knows. They come in cursor order, and a number already in the list is skipped.
	 */
	public static ArrayList<Integer> getValidPageIds(Context context, String contentId) {
		ArrayList<Integer> validPageIds = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = CacheStore.getPageDao(context).getBookmarks(contentId);
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) { // for each bookmark
				if (cursor.getInt(cursor.getColumnIndex("_validity")) == 1) {
					String pageId = cursor.getString(cursor.getColumnIndex("_page_id"));
					if (ReaderController.getInstance().getReader().hasElement(pageId)) {
						int pageNumber = ReaderController.getInstance().getReader().getElementNumber(pageId);
						if (!validPageIds.contains(pageNumber)) { // ensure page uniqueness
							validPageIds.add(pageNumber);
						}
					}
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return validPageIds;
	}

	public static DownloadInfo getContentFileInfo(Context context, String contentId) {
		// Type 0 selects the query without a type filter.
		return getContentFileInfoByType(context, contentId, 0);
	}

	public static DownloadInfo getContentFileInfoByType(Context context, String contentId, int type) {
		DownloadInfo downloadInfo = new DownloadInfo(contentId);
		Cursor cursor = null;
		try {
			cursor = type == 0 ? CacheStore.getFileDao(context).getDownloadInfoByContent(contentId) :
					CacheStore.getFileDao(context).getDownloadInfoByContentAndType(contentId, type);
			// Only the first matching row is read. With no row, counts and loading type are 0, and
			// content format type stays as the DownloadInfo constructor left it.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				downloadInfo.setFileCountMax(cursor.getInt(cursor.getColumnIndex("_file_count_max")));
				downloadInfo.setFileCountProgress(cursor.getInt(cursor.getColumnIndex("_file_count_progress")));
				downloadInfo.setLoadingType(cursor.getInt(cursor.getColumnIndex("_loading_type")));
				downloadInfo.setContentFormatType(cursor.getInt(cursor.getColumnIndex("_content_format_type")));
			}
			else {
				downloadInfo.setFileCountMax(0);
				downloadInfo.setFileCountProgress(0);
				downloadInfo.setLoadingType(0);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadInfo;
	}

	/**
	 * Reads the bookmark DAO's last asset id for the content, not the download table.
	 */
	public static String getFilePath(Context context, String contentId) {
		return CacheStore.getPageDao(context).getLastAssetId(contentId);
	}

	/**
	 * Reads the bookmark DAO's last page id for the content.
	 */
	public static String getFileName(Context context, String contentId) {
		return CacheStore.getPageDao(context).getLastPageId(contentId);
	}

	/**
	 * Returns null when no hash row exists for the content and path; otherwise it uses the first
	 * row.
	 */
	public static String getHash(Context context, String contentId, String filePath) {
		String hash = null;
		Cursor cursor = null;
		try {
			cursor = CacheStore.getHashDao(context).getCacheFile(contentId, filePath);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				hash = cursor.getString(cursor.getColumnIndex("_hash"));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hash;
	}

	public static int getFileCountMax(Context context, String contentId, int type) {
		// Defaults to 1 while progress defaults to 0, so a content with no download row is never
		// reported complete by isDownloadComplete.
		int fileCountMax = 1;
		Cursor cursor = null;
		try {
			cursor = CacheStore.getFileDao(context).getDownloadInfoByContentAndType(contentId, type);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				fileCountMax = cursor.getInt(cursor.getColumnIndex("_file_count_max"));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileCountMax;
	}

	public static int getFileCountProgress(Context context, String contentId, int type) {
		int fileCountProgress = 0;
		Cursor cursor = null;
		try {
			cursor = CacheStore.getFileDao(context).getDownloadInfoByContentAndType(contentId, type);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				fileCountProgress = cursor.getInt(cursor.getColumnIndex("_file_count_progress"));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileCountProgress;
	}

	/**
	 * Adds one entry per matching row, so a content with several loading rows appears more than
	 * once.
	 */
	public static ArrayList<String> getLoadingContentIds(Context context) {
		ArrayList<String> contentIds = new ArrayList<String>();;
		Cursor cursor = null;
		try {
			cursor = CacheStore.getFileDao(context).getAllDownloadInfo();
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
				if (cursor.getInt(cursor.getColumnIndex("_loading_type")) == 2) { // loading
					contentIds.add(cursor.getString(cursor.getColumnIndex("_content_id")));
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contentIds;
	}

	/**
	 * Writes one newline-terminated line per log row with nine comma-separated fields. The action
	 * code supplies two of them through AnalyticsLogger, and the type code supplies a third.
	 * Fields are not quoted; only the page range has its commas escaped, and that happens in
	 * insertLog.
	 */
	public static String exportLogsCsv(Context context, String contentId) {
		StringBuilder logs = new StringBuilder();
		Cursor cursor = CacheStore.getLogDao(context).getLogs(contentId);
		try {
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
				int actionCode = cursor.getInt(cursor.getColumnIndex("_action_code"));
				String actionName = AnalyticsLogger.getCategory(actionCode);
				String actionDescription = AnalyticsLogger.getPhase(actionCode);
				int typeCode = cursor.getInt(cursor.getColumnIndex("_type_code"));
				String contentFormatName = AnalyticsLogger.getActionName(typeCode);

				logs.append(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_date"))));
				logs.append(",");
				logs.append(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_content_id"))));
				logs.append(",");
				logs.append(cursor.getInt(cursor.getColumnIndex("_is_trial")));
				logs.append(",");
				logs.append(StringUtils.nullToEmpty(actionName));
				logs.append(",");
				logs.append(StringUtils.nullToEmpty(actionDescription));
				logs.append(",");
				logs.append(StringUtils.nullToEmpty(contentFormatName));
				logs.append(",");
				logs.append(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_page_range"))));
				logs.append(",");
				logs.append(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_info"))));
				logs.append(",");
				logs.append(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("_lang"))));
				logs.append("\n");
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return logs.toString();
	}
	
	public static long insertHash(Context context, String contentId, String filePath, String hash) {
		return CacheStore.getHashDao(context).insertCacheFile(contentId, filePath, hash);
	}
	
	/**
	 * Builds a download record from the arguments and returns the DAO's insert result.
	 */
	public static long insertContentFile(Context context, String contentId, String url, long fileSize, int fileCountMax, int fileCountProgress, String issueHash, int loadingType, int contentFormatType) {
    	DownloadInfo downloadInfo = new DownloadInfo(contentId);
    	downloadInfo.setUrl(url);
    	downloadInfo.setFileSize(fileSize);
    	downloadInfo.setFileCountMax(fileCountMax);
    	downloadInfo.setFileCountProgress(fileCountProgress);
		downloadInfo.setIssueHash(issueHash);
		downloadInfo.setLoadingType(loadingType);
		downloadInfo.setContentFormatType(contentFormatType);
		return CacheStore.getFileDao(context).insertDownloadInfo(downloadInfo);
    }
	
	/**
	 * Fills the entry from reader state: trial flag, current book root as content id, language,
	 * and the current date.
	 */
	public static void insertLog(Context context, int action, int type, String pageRange, String info) {
		LogEntry logEntry = new LogEntry();
		logEntry.setInfo(StringUtils.nullToEmpty(info));
		logEntry.setIsTrial(AnalyticsLogger.toInt(ReaderController.getInstance().isTrial()));
		logEntry.setDate(DateUtils2.formatNow());
		logEntry.setActionCode(action);
		logEntry.setTypeCode(type);
		logEntry.setContentId(StringUtils.nullToEmpty(ReaderController.getInstance().getBookRoot()));

        if (TextUtils.isEmpty(pageRange)) {
            pageRange = "";
        }
        else {
        	/* escape comma and backslash */
            pageRange = pageRange.replace("\\", "\\\\");
            pageRange = pageRange.replace(",", "\\,");
            pageRange = StringUtils.nullToEmpty(pageRange);
        }
        logEntry.setPageRange(pageRange);
        logEntry.setLang(ReaderController.getInstance().getLanguage());
		
		// Outside landscape the entry is built but never stored.
		if (ReaderController.getInstance().isLandscape()) {
			CacheStore.getLogDao(context).insertLog(logEntry);
		}
	}

	/**
	 * Returns whether any page in the given spine range has a bookmark record with validity 1.
	 */
	public static boolean hasValidPage(Context context, String contentId, int startSpine, boolean forward) {
		ArrayList<String> pageIds = ReaderController.getInstance().getReader().getElementLabels(startSpine, forward);
		if (pageIds != null) {
			for (int index = 0, n = pageIds.size(); index < n; ++index) {
				// One query per page id; stops at the first page whose validity is 1.
				int validity = getValidity(context, contentId, pageIds.get(index));
				if (validity == 1) return true;
			}
		}
		return false;
	}

	public static boolean isDownloadComplete(Context context, String contentId, String issueHash) {
		// The download row's type is derived from the issue hash, so progress is compared within
		// that type's record.
		int loadingType = DownloadInfo.hashOf(issueHash);
		int cacheFileCount = getFileCountMax(context, contentId, loadingType);
		int currentCount = getFileCountProgress(context, contentId, loadingType);

		// With no record this compares 1 against 0 and gives false. A record whose max and
		// progress are both 0 gives true.
		return (cacheFileCount == currentCount);
	}

	/**
	 * Removes type 0 and type 1 rows for the content; rows of other types remain.
	 */
	public synchronized static void deleteAllPages(Context context, String contentId) {
		deletePages(context, contentId, 0);
		deletePages(context, contentId, 1);
	}
}
