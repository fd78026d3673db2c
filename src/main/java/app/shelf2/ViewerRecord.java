/*
 * Holds the book id, issue id and viewer mode of a viewer-location row, and hands out its text
 * fields with blank values turned into empty strings.
 */
package app.shelf2;

import android.provider.BaseColumns;

import app.util.StringUtils;

import java.io.Serializable;

/**
 * An entity.
 */
class ViewerRecord implements Serializable, BaseColumns {

    private String bookId = null;
    private String issueId = null;
    /**
     * -1 until setViewerMode is called.
     */
    private int viewerMode = -1;

    /**
     * Neither field has a setter, so getCacheDate returns an empty string and getPurchaseType
     * returns 0.
     */
    private String cacheDate = null;
    private int purchaseType = 0;

    public ViewerRecord() {
    }

    public String getBookId() {
        return StringUtils.emptyIfBlank(bookId);
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public String getCacheDate() {
        return StringUtils.emptyIfBlank(cacheDate);
    }

    public String getIssueId() {
        return StringUtils.emptyIfBlank(issueId);
    }

    public int getViewerMode() {
        return viewerMode;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setViewerMode(int viewerMode) {
        this.viewerMode = viewerMode;
    }

    /**
     * Prints the values through the getters, so an unset id shows as an empty string rather than
     * null.
     */
    @Override
    public String toString() {
        return "{ "
                + "bookId=" + getBookId() + ", "
                + "issueId=" + getIssueId() + ", "
                + "viewerMode=" + getViewerMode()
                + " }";
    }
}
