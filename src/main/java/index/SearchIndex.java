package index;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;

/**
 * The results of the search over unowned issues (UnownedSearchFragment): matches reads one
 * GetSearchIssue.php reply, keeps its hits under the reply's issue id and tells whether the issue
 * had any. The detail screen reads them back with isIndexed and getResult.
 */
public class SearchIndex {

    /**
     * One index per process, made on first use and kept for the process's lifetime; clear is the
     * only way to drop kept results.
     */
    private static SearchIndex instance = null;

    private final HashMap<String, SearchResult> results = new HashMap<String, SearchResult>();

    private SearchIndex() {
    }

    /**
     * Synchronized so that two first callers cannot each create their own index.
     */
    public static synchronized SearchIndex getInstance() {
        if (instance == null) {
            instance = new SearchIndex();
        }
        return instance;
    }

    /**
     * Reads a reply of the form {@code <searchResult issueId><page id thumbnail><match prefix match
     * suffix/></page></searchResult>}. True when at least one page was hit; a reply that cannot be
     * read gives false and keeps nothing.
     */
    public synchronized boolean matches(String xml) {
        SearchResult result = null;
        SearchResult.PageResult page = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // Only start tags are read; text, end tags and unknown elements are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("searchResult".equals(name)) {
                    // A later searchResult in the same reply replaces the earlier one, so only the
                    // last is kept.
                    result = new SearchResult(parser.getAttributeValue(null, "issueId"));
                } else if ("page".equals(name) && result != null) {
                    page = new SearchResult.PageResult(parser.getAttributeValue(null, "id"),
                            parser.getAttributeValue(null, "thumbnail"));
                    result.getPages().add(page);
                } else if ("match".equals(name) && page != null) {
                    page.getMatches().add(new SearchResult.WordMatch(parser.getAttributeValue(null, "prefix"),
                            parser.getAttributeValue(null, "match"), parser.getAttributeValue(null, "suffix")));
                }
            }
        } catch (Exception e) {
            // Whatever was collected before the failure is thrown away and the index is left
            // unchanged.
            return false;
        }

        // A reply without an issueId or without pages keeps nothing, so an earlier result for the
        // same issue stays in place.
        if (result == null || result.getIssueId() == null || result.getPages().isEmpty()) {
            return false;
        }
        // A new reply for the same issue id replaces the older result.
        results.put(result.getIssueId(), result);
        return true;
    }

    /**
     * True when the issue's kept result has matched words, so the word list can be shown.
     */
    public synchronized boolean isIndexed(String issueId) {
        SearchResult result = results.get(issueId);
        if (result == null) {
            return false;
        }
        // Pages that were hit but have no matched words do not count.
        for (SearchResult.PageResult page : result.getPages()) {
            if (!page.getMatches().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The kept result of the issue; an issue without hits gives an empty result.
     */
    public synchronized SearchResult getResult(String issueId) {
        SearchResult result = results.get(issueId);
        // The empty result is not stored, so isIndexed stays false for that issue.
        return result != null ? result : new SearchResult(issueId);
    }

    /**
     * After this, getResult gives an empty result for every issue.
     */
    public synchronized void clear() {
        results.clear();
    }
}
