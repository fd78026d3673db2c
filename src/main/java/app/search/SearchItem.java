/*
 * Holds one search result for an issue, built from a cache entry. It keeps the anchor page's id,
 * sheet number and spine, the pages to show as SearchPage values, and the prefix, match and suffix
 * text around the hit.
 */
package app.search;

import java.util.ArrayList;

import app.cache.CacheEntry;
import app.cache.CachePage;
import app.util.StringUtils;

public class SearchItem {

    protected String issueId;
    protected String pageId;
    protected ArrayList<SearchPage> pages;

    // set when the entry opens at a text position instead of showing page thumbnails
    protected boolean textResult = false;
    /**
     * The text-result fields are not set by the constructor, so items built from a CacheEntry
     * start as page results.
     */
    protected String excerpt;
    protected String pageLabel;
    protected String title;
    protected int textPosition;

    private int pageIndex;
    private int spineIndex;
    protected String prefix;
    protected String match;
    protected String suffix;

    public SearchItem(String issueId, CacheEntry entry) {
        this.issueId = issueId;
        this.pageId = entry.getPage().getPageId();
        this.pageIndex = entry.getPage().getSheetNumber();
        this.spineIndex = entry.getPage().getSpine();

        this.pages = new ArrayList<SearchPage>();
        for (CachePage cp : entry.getPages()) {
            // Each cached page keeps its id, name and number; OwnedPagesAdapter shows number + 1
            // as the page label.
            pages.add(new SearchPage(cp.getPageId(), cp.getPageName(), cp.getNumber()));
        }

        this.prefix = entry.getPrefix();
        this.match = entry.getMatch();
        this.suffix = entry.getSuffix();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * The book's page direction code (0 left, 1 right, 2 top, 3 bottom); 1 mirrors the result
     * grids.
     */
    public int getSpineIndex() {
        return spineIndex;
    }

    /**
     * A page of a result, holding what the adapters need to load and label a thumbnail.
     */
    public static class SearchPage {

        private String pageId;
        private String pageName;
        private int number;

        public SearchPage(String pageId, String pageName, int number) {
            this.pageId = pageId;
            this.pageName = pageName;
            this.number = number;
        }

        public String getPageId() {
            return StringUtils.emptyIfBlank(pageId);
        }

        public String getPageName() {
            return StringUtils.emptyIfBlank(pageName);
        }

        public int getNumber() {
            return number;
        }
    }
}
