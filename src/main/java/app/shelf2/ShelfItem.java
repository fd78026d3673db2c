package app.shelf2;

import android.provider.BaseColumns;

import java.io.Serializable;

import app.util.StringUtils;

/**
 * Holds one shelf entry for a book issue: its dates, purchase type and favorite flag. The string
 * getters pass each field through StringUtils.emptyIfBlank, so callers such as SqliteShelfDao bind
 * those results rather than the raw fields. The two int fields start at 0, and toString reports
 * every field through the same getters.
 */
class ShelfItem implements Serializable, BaseColumns {
    private String bookId = null;
    private String issueId = null;
    private String releaseDate = null;
    private String lastReadDate = null;
    private String lastAccessDate = null;
    /**
     * Stored as a plain integer and matched by SqliteShelfDao.queryByPurchaseType.
     */
    private int purchaseType = 0;
    /**
     * Only the value 1 counts as favorite; 0, 2 or any other value makes isFavorite false.
     */
    private int favoriteFlag = 0;
    private String cacheDate = null;

    public String getBookId() {
        return StringUtils.emptyIfBlank(bookId);
    }

    /**
     * The cache date as a string. SqliteShelfDao writes it to _cache_date.
     */
    public String getCacheDate() {
        return StringUtils.emptyIfBlank(cacheDate);
    }

    public int getFavoriteFlag() {
        return favoriteFlag;
    }

    public String getIssueId() {
        return StringUtils.emptyIfBlank(issueId);
    }

    public String getLastAccessDate() {
        return StringUtils.emptyIfBlank(lastAccessDate);
    }

    public String getLastReadDate() {
        return StringUtils.emptyIfBlank(lastReadDate);
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public String getReleaseDate() {
        return StringUtils.emptyIfBlank(releaseDate);
    }

    public boolean isFavorite() {
        // Compares with 1 exactly rather than testing for non-zero.
        return this.favoriteFlag == 1;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setCacheDate(String cacheDate) {
        this.cacheDate = cacheDate;
    }

    public void setFavoriteFlag(int favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setLastAccessDate(String lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public void setLastReadDate(String lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public void setPurchaseType(int purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    @Override
    public String toString() {
        return "{" +
                " bookId=" + getBookId() +
                ", issueId=" + getIssueId() +
                ", releaseDate=" + getReleaseDate() +
                ", lastReadDate=" + getLastReadDate() +
                ", lastAccessDate=" + getLastAccessDate() +
                ", purchaseType=" + getPurchaseType() +
                ", isFavorite=" + isFavorite() +
                ", cacheDate=" + getCacheDate() +
                " }";
    }
}
