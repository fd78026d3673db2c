package app.list;

import app.core.MagazineType;

/**
 * One hit of MagazineManager.listItems: where the archive is, its content type, the text
 * shown as its header, and the cache key of the issue that was searched.
 */
public class ListItem {
    private final String archivedUrl;
    private final MagazineType type;
    private final String header;
    private final String cacheKey;

    public ListItem(String archivedUrl, MagazineType type, String header, String cacheKey) {
        this.archivedUrl = archivedUrl;
        this.type = type;
        this.header = header;
        this.cacheKey = cacheKey;
    }
}
