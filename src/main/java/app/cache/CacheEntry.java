package app.cache;

import java.util.ArrayList;

import app.model2.PageLocation;

/**
 * One search hit of a book, kept for the cross-issue search results: where it is, the matched
 * text split into prefix, match and suffix, and the pages of its sheet (shown as thumbnails).
 * Not the HTTP cache entry of app.fetch.
 */
public class CacheEntry {

    private final PageLocation page;
    private final String fullText;
    private final String prefix;
    private final String match;
    private final String suffix;
    /**
     * Starts empty, so getPages returns null only if setPages was given null.
     */
    private ArrayList<CachePage> pages = new ArrayList<CachePage>();

    public CacheEntry(PageLocation page, String fullText, String prefix, String match, String suffix) {
        this.page = page;
        this.fullText = fullText;
        this.prefix = prefix;
        this.match = match;
        this.suffix = suffix;
    }

    public PageLocation getPage() {
        return page;
    }

    /**
     * Keeps the given list, not a copy; later changes to it show here.
     */
    public void setPages(ArrayList<CachePage> pages) {
        this.pages = pages;
    }

    public ArrayList<CachePage> getPages() {
        return pages;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMatch() {
        return match;
    }

    public String getSuffix() {
        return suffix;
    }
}
