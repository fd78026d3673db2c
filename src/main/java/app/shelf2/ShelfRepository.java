/*
 * Static entry point for shelf, viewer-location and account storage. Most methods scope their work
 * to the current title by taking the book id from PolicyManager and passing it, with an issue id,
 * to a DAO from ShelfDatabase. Reads all follow one pattern: get a cursor, read the first row or
 * every row by column name, and close the cursor in finally. Updates load the stored ShelfItem,
 * change some fields and write the whole item back through the DAO's insertItem, so a missing row
 * means -1 and no write. Shelf listings are ordered by the user's sort settings in the query,
 * resolved to Issue objects, then sorted again in memory.
 */
package app.shelf2;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.config.PolicyManager;
import app.core.AppSettings;
import app.issue.Account2;
import app.issue.Issue;
import app.main.ShelfItemComparator;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Simple repository for shelf item.
 */
public class ShelfRepository {
    /**
     * Every member is static, so no instances are made.
     */
    private ShelfRepository() {

    }

    /**
     * Refreshes the cache and release dates from the issue and sets the access date, with blank
     * values stored as empty strings. Returns -1 when the issue isn't on the shelf; otherwise
     * returns the DAO's result.
     */
    public static long updateAccessDate(Issue issue, String accessedDate) {
        ShelfItem item = loadItem(issue.getId());

        if (item != null) {
            item.setCacheDate(StringUtils.emptyIfBlank(issue.getUpdated()));
            item.setReleaseDate(StringUtils.emptyIfBlank(issue.getReleased()));
            item.setLastAccessDate(StringUtils.emptyIfBlank(accessedDate));
            return upsertShelfEntry(item);
        }

        return -1;
    }

    public static long setFavorite(String issueId, boolean isFavorite) {
        ShelfItem item = loadItem(issueId);

        if (item != null) {
            // Stored as 1 or 0. isFavorite treats only 1 as true.
            item.setFavoriteFlag(isFavorite? 1: 0);
            return upsertShelfEntry(item);
        }

        return -1;
    }

    /**
     * The read date is also written as the access date, so getRecentIssueIds ranks the issue as
     * just accessed.
     */
    public static long updateLastRead(Issue issue, String readDate) {
        ShelfItem item = loadItem(issue.getId());

        if (item != null) {
            item.setCacheDate(StringUtils.emptyIfBlank(issue.getUpdated()));
            item.setReleaseDate(StringUtils.emptyIfBlank(issue.getReleased()));
            item.setLastReadDate(StringUtils.emptyIfBlank(readDate));
            item.setLastAccessDate(StringUtils.emptyIfBlank(readDate));
            return upsertShelfEntry(item);
        }

        return -1;
    }

    public static void closeDatabase(){
        ShelfDatabase.closeDatabase();
    }

    public static void openDatabase(Context context){
        ShelfDatabase.openDatabase(context);
    }

    /**
     * Deletes the row only under the current title. The same issue id stored under another book id
     * is left alone.
     */
    public static void removeFromShelf(String issueId) {
        String bookId = PolicyManager.getInstance().getTitle();
        ShelfDatabase.getShelfDao().deleteByBookAndIssue(bookId, issueId);
    }

    public static void removeAccount(String account){
        ShelfDatabase.getAccountDao().deleteByAccount(account);
    }

    /**
     * Returns " ASC" when isShelfSelectOrder is true and " DESC" otherwise, leading space
     * included, in the same form other callers pass to queryByBookOrdered.
     */
    private static String sortDirection() {
        return AppSettings.getInstance().isShelfSelectOrder() ? " ASC" : " DESC";
    }

    /**
     * Maps the "issueDate" sort key to _release_date and "accessDate" to _last_access_date. Any
     * other key gives null, which is passed on to queryByBookOrdered as is.
     */
    private static String sortColumn() {
        if (AppSettings.getInstance().getShelfSortKey().equals("issueDate")) {
            return "_release_date";
        } else if (AppSettings.getInstance().getShelfSortKey().equals("accessDate")) {
            return "_last_access_date";
        } else {
            return null;
        }
    }

    /**
     * True when at least one row matches the current title and this issue id. An exception from
     * the query propagates after the cursor is closed.
     */
    public static boolean isOnShelf(String issueId) {
        Cursor cursor = null;
        int count;
        try {
            String bookId = PolicyManager.getInstance().getTitle();
            cursor = ShelfDatabase.getShelfDao().queryByBookAndIssue(bookId, issueId);
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (count > 0);
    }

    /**
     * Returns null when no row matches. The user name in the result is the argument itself; only
     * the password is decoded from the stored blob. If several rows matched, the last one wins.
     */
    public static Account2 getAccount(String accountUser) {
        Account2 account = null;

        Cursor cursor = null;
        try {
            cursor = ShelfDatabase.getAccountDao().queryByAccount(accountUser);

            if (cursor.getCount() > 0) {
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    AccountRow row = new AccountRow();
                    row.setEncryptedPassword(cursor.getBlob(cursor.getColumnIndex("_password")));
                    account = new Account2(accountUser, row.getPassword());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return account;
    }

    /**
     * Decodes both the account and password blobs of every row. The list is empty, never null,
     * when no accounts are stored.
     */
    public static ArrayList<Account2> getAllAccounts() {
        ArrayList<Account2> accounts = new ArrayList<Account2>();

        Cursor cursor = null;
        try {
            cursor = ShelfDatabase.getAccountDao().queryAll();

            if (cursor.getCount() > 0) {
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    AccountRow row = new AccountRow();
                    row.setEncryptedAccount(cursor.getBlob(cursor.getColumnIndex("_account")));
                    row.setEncryptedPassword(cursor.getBlob(cursor.getColumnIndex("_password")));
                    accounts.add(new Account2(row.getAccount(), row.getPassword()));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return accounts;
    }

    /**
     * Always ordered by last access date descending, whatever the user's sort settings. The column
     * is TEXT, so rows are compared as strings.
     */
    public static ArrayList<String> getRecentIssueIds() {
        ArrayList<String> issueIds = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String bookId = PolicyManager.getInstance().getTitle();

            cursor = ShelfDatabase.getShelfDao().queryByBookOrdered(bookId,
                    "_last_access_date", " DESC");

            if (cursor.getCount() > 0) {
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    issueIds.add(cursor.getString(cursor.getColumnIndex("_issue_id")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return issueIds;
    }


    /**
     * Reads only the first matching row. Returns null when there is none, and the stored value
     * unchanged otherwise, without blank-to-empty conversion.
     */
    public synchronized static String getLastAccessDate(String issueId) {
        Cursor cursor = null;
        String lastAccess = null;
        try {
            String bookId = PolicyManager.getInstance().getTitle();
            cursor = ShelfDatabase.getShelfDao().queryByBookAndIssue(bookId, issueId);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastAccess = cursor.getString(cursor.getColumnIndex("_last_access_date"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastAccess;
    }

    /**
     * Same lookup as getLastAccessDate, but reads the last read date.
     */
    public synchronized static String getLastReadDate(String issueId) {
        Cursor cursor = null;
        String lastRead = null;
        try {
            String bookId = PolicyManager.getInstance().getTitle();
            cursor = ShelfDatabase.getShelfDao().queryByBookAndIssue(bookId, issueId);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastRead = cursor.getString(cursor.getColumnIndex("_last_read_date"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastRead;
    }

    /**
     * Returns 0 when the issue isn't on the shelf.
     */
    public static int getPurchaseType(String issueId){
        Cursor cursor = null;
        int purchaseType = 0;
        try {
            String bookId = PolicyManager.getInstance().getTitle();
            cursor = ShelfDatabase.getShelfDao().queryByBookAndIssue(bookId, issueId);

            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                purchaseType = cursor.getInt(cursor.getColumnIndex("_purchase_type"));
            }

        } finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return purchaseType;
    }

    /**
     * Issue ids that findAnyPage can't resolve are dropped. The final in-memory sort with
     * ShelfItemComparator sets the returned order, after the SQL ordering.
     */
    public static ArrayList<Issue> getShelfItems() {
        ArrayList<Issue> issues = new ArrayList<Issue>();
        Cursor cursor = null;
        try {
            String bookId = PolicyManager.getInstance().getTitle();
            cursor = ShelfDatabase.getShelfDao().queryByBookOrdered(bookId, sortColumn(), sortDirection());

            if (cursor.getCount() > 0) {
                PolicyManager policy = PolicyManager.getInstance();
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    String issueId = cursor.getString(cursor.getColumnIndex("_issue_id"));
                    Issue issue = policy.findAnyPage(issueId);
                    if (issue != null) {
                        issues.add(issue);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Collections.sort(issues, new ShelfItemComparator(10, -1));

        return issues;
    }

    /**
     * Runs the same query, filtering and in-memory sort as getShelfItems.
     */
    public static ArrayList<Issue> getAllShelfItems() {
        ArrayList<Issue> issues = new ArrayList<Issue>();
        Cursor cursor = null;
        try {
            String bookId = PolicyManager.getInstance().getTitle();
            cursor = ShelfDatabase.getShelfDao().queryByBookOrdered(bookId, sortColumn(), sortDirection());

            if (cursor.getCount() > 0) {
                PolicyManager policy = PolicyManager.getInstance();
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    String issueId = cursor.getString(cursor.getColumnIndex("_issue_id"));
                    Issue issue = policy.findAnyPage(issueId);
                    if (issue != null) {
                        issues.add(issue);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Collections.sort(issues, new ShelfItemComparator(10, -1));

        return issues;
    }

    /**
     * Scopes the lookup to the current title.
     */
    private static ShelfItem loadItem(String issueId) {
        return loadItem(PolicyManager.getInstance().getTitle(), issueId);
    }

    /**
     * Returns null when no row matches. Book and issue ids come from the arguments, the other
     * fields from the first row, and blank text columns become empty strings.
     */
    private static ShelfItem loadItem(String bookId, String issueId) {
        ShelfItem item = null;
        Cursor cursor = null;

        try {
            cursor = ShelfDatabase.getShelfDao().queryByBookAndIssue(bookId, issueId);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new ShelfItem();

                item.setBookId(bookId);
                item.setIssueId(issueId);

                item.setCacheDate(StringUtils.emptyIfBlank(cursor.getString(cursor.getColumnIndex("_cache_date"))));
                item.setReleaseDate(StringUtils.emptyIfBlank(cursor.getString(cursor.getColumnIndex("_release_date"))));
                item.setLastReadDate(StringUtils.emptyIfBlank(cursor.getString(cursor.getColumnIndex("_last_read_date"))));
                item.setLastAccessDate(StringUtils.emptyIfBlank(cursor.getString(cursor.getColumnIndex("_last_access_date"))));

                item.setPurchaseType(cursor.getInt(cursor.getColumnIndex("_purchase_type")));

                item.setFavoriteFlag(cursor.getInt(cursor.getColumnIndex("_favorite")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Lists only rows stored with purchase type 32 under the given book id, not under the current
     * title.
     */
    public static ArrayList<String> getIssueIds(String bookId) {
        ArrayList<String> issueIdList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = ShelfDatabase.getShelfDao().queryByPurchaseType(bookId, 32);

            if (cursor.getCount() > 0) {
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    issueIdList.add(cursor.getString(cursor.getColumnIndex("_issue_id")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return issueIdList;
    }

    /**
     * Above this count, getUnreadBadge shows "10+" instead of the number.
     */
    private static final int MAX_READ_COUNT = 10;

    /**
     * Counts rows under bookId whose issue id is non-empty, not "9999", and whose last read date
     * is empty. For example, 11 such rows give "10+", 10 give "10", and 0 give "".
     */
    public static String getUnreadBadge(String bookId) {
        int count = 0;

        Cursor cursor = null;
        try {
            cursor = ShelfDatabase.getShelfDao().queryByBookOrdered(bookId, null, " ASC");

            if (cursor.getCount() > 0) {
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    String issueId = cursor.getString(cursor.getColumnIndex("_issue_id"));
                    String lastReadDate = cursor.getString(cursor.getColumnIndex("_last_read_date"));

                    if(!TextUtils.isEmpty(issueId) && !issueId.equals("9999")) {
                        if(TextUtils.isEmpty(lastReadDate)) {
                            count++;
                        }
                    }
                }
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        if(count > MAX_READ_COUNT){
            return "10+";
        } else if(count == 0){
            return "";
        } else{
            return String.valueOf(count);
        }
    }

    /**
     * The record's book id is the current title. Returns whatever insertLocation returns.
     */
    public static long saveViewerLocation(String issueId, int viewerMode) {
        String bookId = PolicyManager.getInstance().getTitle();
        ViewerRecord viewerLocation = new ViewerRecord();
        viewerLocation.setBookId(bookId);
        viewerLocation.setIssueId(issueId);
        viewerLocation.setViewerMode(viewerMode);
        return ShelfDatabase.getLocationDao().insertLocation(viewerLocation);
    }

    /**
     * Stores no read or access date; the nulls become empty strings in saveShelfItemWithDates.
     */
    public static long saveShelfItem(Issue issue, int purchaseType) {
        return saveShelfItemWithDates(issue, null, null, purchaseType);
    }

    /**
     * Cache and release dates are copied from the issue without blank-to-empty conversion, unlike
     * the update paths above. The favorite flag isn't set here.
     */
    public static long saveShelfItemWithDates(Issue issue, String lastReaded, String lastAccessed, int purchaseType) {
        String bookId = PolicyManager.getInstance().getTitle();

        ShelfItem item = new ShelfItem();
        item.setBookId(bookId);
        item.setIssueId(issue.getId());

        item.setCacheDate(issue.getUpdated());
        item.setReleaseDate(issue.getReleased());

        item.setLastReadDate(StringUtils.emptyIfBlank(lastReaded));
        item.setLastAccessDate(StringUtils.emptyIfBlank(lastAccessed));

        item.setPurchaseType(purchaseType);
        return upsertShelfEntry(item);
    }

    /**
     * Every shelf write, new or changed, goes through the DAO's insertItem, and its return value
     * is passed back to the callers.
     */
    private static long upsertShelfEntry(ShelfItem entity) {
        return ShelfDatabase.getShelfDao().insertItem(entity);
    }

    public static boolean isFavorite(String issueId) {
        Cursor cursor = null;
        boolean isFavorite = false;
        try {
            String bookId = PolicyManager.getInstance().getTitle();
            cursor = ShelfDatabase.getShelfDao().queryByBookAndIssue(bookId, issueId);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                isFavorite = (cursor.getInt(cursor.getColumnIndex("_favorite")) == 1);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isFavorite;
    }

    /**
     * True when no location row matches the current title, issue id and viewer mode.
     */
    public static boolean isViewerLocationNew(String issueId, int viewerMode) {
        Cursor cursor = null;
        boolean isViewerLocationNew = true;
        try {
            String bookId = PolicyManager.getInstance().getTitle();
            cursor = ShelfDatabase.getLocationDao().queryLocation(bookId, issueId, viewerMode);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                isViewerLocationNew = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isViewerLocationNew;
    }

    /**
     * AccountRow receives the plain strings; turning them into the stored form is left to
     * AccountRow and the DAO.
     */
    public static void saveAccount(String username, String password){
        AccountRow row = new AccountRow();
        row.setAccount(username);
        row.setPassword(password);
        ShelfDatabase.getAccountDao().saveAccount(row);
    }

    /**
     * For rows under bookId whose cache date is empty, sets the last read date to the non-empty
     * "1". getUnreadBadge no longer counts those rows afterwards.
     */
    public static void markNewIssuesRead(String bookId){
        Cursor cursor = null;
        try {
            cursor =  ShelfDatabase.getShelfDao().queryByBookOrdered(bookId, null, " ASC");

            if (cursor.getCount() > 0) {
                ShelfDao dao = ShelfDatabase.getShelfDao();

                // The lock is held on the shared DAO for the whole loop; each row is reloaded by
                // issue id under bookId.
                synchronized (dao) {
                    for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                        String issueId = cursor.getString(cursor.getColumnIndex("_issue_id"));
                        // Each row is reloaded as a full ShelfItem, so that writing it back keeps
                        // its other columns.
                        ShelfItem item = loadItem(bookId, issueId);

                        if(item != null && TextUtils.isEmpty(item.getCacheDate())) {
                            item.setLastReadDate("1");
                            upsertShelfEntry(item);
                        }
                    }
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
}
