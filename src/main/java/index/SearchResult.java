package index;

import java.util.ArrayList;

/**
 * The server's search reply for one issue (GetSearchIssue.php): the pages hit, each with its
 * thumbnail and the matched words with the text around them.
 */
public class SearchResult {

    /**
     * issueId is null when the reply has no issueId attribute; SearchIndex never keeps such a
     * result.
     */
    public SearchResult(String issueId) {
        this.issueId = issueId;
    }

    public String getIssueId() {
        return issueId;
    }

    /**
     * Returns the list itself, so pages added to it are part of this result.
     */
    public ArrayList<PageResult> getPages() {
        return pages;
    }

    private final String issueId;
    private final ArrayList<PageResult> pages = new ArrayList<PageResult>();

    /** One page hit. */
    public static class PageResult {

        /**
         * Package-private, so pages are only made inside the index package.
         */
        PageResult(String pageId, String thumbnail) {
            this.pageId = pageId;
            this.thumbnail = thumbnail;
        }

        public String getPageId() {
            return pageId;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public ArrayList<WordMatch> getMatches() {
            return matches;
        }

        private final String pageId;
        private final String thumbnail;
        private final ArrayList<WordMatch> matches = new ArrayList<WordMatch>();
    }

    /** One matched word with the text before and after it. */
    public static class WordMatch {

        /**
         * Any of the three parts may be null, because SearchIndex passes missing attributes
         * through unchanged.
         */
        WordMatch(String prefix, String match, String suffix) {
            this.prefix = prefix;
            this.match = match;
            this.suffix = suffix;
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

        private final String prefix;
        private final String match;
        private final String suffix;
    }
}
