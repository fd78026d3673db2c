package app.cache;

import app.document.Document.Page.Layout.MediaObject;

/**
 * One page of a search hit's sheet: its id, the thumbnail file it is shown with, and its
 * zero-based page number.
 */
public class CachePage {

    private final String pageId;
    private final String pageName;
    private final int number;

    /**
     * The values are read once here; later changes to the MediaObject do not show.
     */
    public CachePage(MediaObject object) {
        this.pageId = object.getId();
        this.pageName = object.getThumbnail();
        this.number = object.getPageNumber();
    }

    public String getPageId() {
        return pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public int getNumber() {
        return number;
    }
}
