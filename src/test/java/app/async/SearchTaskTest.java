/*
 * Searches a two-sheet book for a keyword and checks what SearchTask reports back through
 * CompletionListener. search() writes issue.xml and a strings file into a fresh temporary folder,
 * builds TextRegions and a BookAccessor from them, runs the task with the keyword, waits for it,
 * then idles the main looper so the listener calls are recorded. Each test then compares the
 * recorded call sequence in calls and the fields of the SearchHit objects gathered in hits.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bitmap.BitmapLoader;
import app.bitmap.BookAccessor;
import app.callback.CompletionListener;
import app.document.TextRegions;
import app.model2.PageLocation;
import app.model2.SearchHit;

/**
 * In-book text search the way the search screen runs it: the book's strings file read by
 * BitmapLoader.getTable, its issue.xml by BookAccessor, then SearchTask started with the keyword.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {
    /**
     * Each search() takes its own folder from this rule, so a second search in the same test
     * writes fresh files instead of overwriting the first.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // Two sheets: s1 holds p1; s2 is a spread of p2 and p3, with a link on p3's region g3 to a range of an asset.
    private static final String ISSUE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<morissue version=\"1.0\" type=\"magazine\">\n"
            + " <assets><asset id=\"movie\"><source src=\"media/movie.mp4\" type=\"video/mp4\">"
            + "<range id=\"r1\" type=\"byte\">10-20</range></source></asset></assets>\n"
            + " <sheets spine=\"right\">\n"
            + "  <sheet id=\"s1\" width=\"120\" height=\"160\"><pages width=\"120\" height=\"160\">\n"
            + "    <page id=\"p1\" src=\"pages/p1.png\" thumbnail=\"thumbs/p1.png\" type=\"image/png\" x=\"0\"/></pages></sheet>\n"
            + "  <sheet id=\"s2\" width=\"240\" height=\"160\"><pages width=\"120\" height=\"160\">\n"
            + "    <page id=\"p2\" src=\"pages/p2.png\" thumbnail=\"thumbs/p2.png\" type=\"image/png\" x=\"0\"/>\n"
            + "    <page id=\"p3\" src=\"pages/p3.png\" thumbnail=\"thumbs/p3.png\" type=\"image/png\" x=\"120\"/></pages>\n"
            + "   <region><rectangle id=\"g3\" x=\"130\" y=\"20\" width=\"100\" height=\"50\"/></region>\n"
            + "   <overlay><a asset=\"movie\" range=\"r1\" page=\"p3\" region=\"g3\"/></overlay></sheet>\n"
            + " </sheets>\n"
            + "</morissue>\n";

    /** onPageHits calls as "sheet [page ids] hits", then "done <result>". */
    private final List<String> calls = new ArrayList<>();
    /**
     * Holds every hit from every onPageHits call in arrival order, so index 2 in the first test is
     * the third hit overall, the one on p3.
     */
    private final List<SearchHit> hits = new ArrayList<>();

    private final CompletionListener listener = new CompletionListener() {
        @Override public void onComplete(int result) {
            // The result code is recorded as is; every test here expects 0 after a finished
            // search.
            calls.add("done " + result);
        }

        // pages.first is the sheet id and pages.second its matching page ids, so with
        // List.toString a spread records as "s2 [p2, p3] 2".
        @Override public void onPageHits(Pair<String, ArrayList<String>> pages, ArrayList<SearchHit> pageHits) {
            calls.add(pages.first + " " + pages.second + " " + pageHits.size());
            hits.addAll(pageHits);
        }
    };

    /**
     * Neither calls nor hits is cleared here, so a caller that searches twice must clear what it
     * checks.
     */
    private void search(String strings, String keyword) throws Exception {
        File dir = tmp.newFolder();
        File issue = new File(dir, "issue.xml");
        File text = new File(dir, "strings.xml");
        Files.write(issue.toPath(), ISSUE.getBytes(StandardCharsets.UTF_8));
        Files.write(text.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<strings version=\"1.0\">\n"
                + strings + "</strings>\n").getBytes(StandardCharsets.UTF_8));

        TextRegions regions = BitmapLoader.getInstance().getTable(text.getPath());
        // Opened the same way BookAccessorTest opens a book: empty first argument, path to
        // issue.xml, 0.
        BookAccessor book = new BookAccessor("", issue.getPath(), 0);
        SearchTask task = new SearchTask("book-1", regions, book, listener);
        HttpUtils.execute(task, keyword);
        // Blocks until the background work ends; if it takes more than 20 s, get throws a
        // TimeoutException and the test fails.
        task.get(20, TimeUnit.SECONDS);
        // Runs whatever the task queued on the main looper, so the listener calls reach calls and
        // hits before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void hitsComeBackSheetBySheetWithTheirPlaceInTheBook() throws Exception {
        search(" <string page=\"p1\" region=\"g1\">Spring issue</string>\n"
                + " <string page=\"p2\" region=\"g2\">The spring sky</string>\n"
                + " <string page=\"p3\" region=\"g3\">Stars of spring</string>\n", "spring");

        // Matching ignores case: "Spring issue" gives one hit on s1, and p2 and p3 give one each,
        // reported together as the two hits of sheet s2, followed by the completion call.
        assertEquals("[s1 [p1] 1, s2 [p2, p3] 2, done 0]", calls.toString());
        SearchHit last = hits.get(2);
        assertEquals("spring", last.getMainText());
        // The prefix is the text in front of the match: the 9 characters "Stars of ".
        assertEquals("Stars of ", last.getPrefixText());
        PageLocation where = last.getLocation();
        assertEquals("book-1", where.getId());
        assertEquals("p3", where.getPageId());
        // Numbers start at 0: p3 is the third page, so page 2, and it sits on the second sheet, so
        // sheet 1.
        assertEquals(2, where.getPageNumber());
        assertEquals(1, where.getSheetNumber());
        assertEquals(1, where.getSpine());          // spine="right"
        assertEquals("movie", where.getAssetId());  // from the link on p3's region
        assertEquals("r1", where.getRangeId());
        // Positions are character offsets in the region text: the match starts after the
        // 9-character prefix and ends at 9 + 6 ("spring") = 15.
        assertEquals(9, where.getStartPosition());
        assertEquals(15, where.getEndPosition());
    }

    @Test public void matchingIgnoresCaseFindsOverlapsAndSkipsUnknownPages() throws Exception {
        search(" <string page=\"p9\" region=\"g1\">aaa</string>\n"
                + " <string page=\"p2\" region=\"g2\">AAA</string>\n", "aa");

        // p9 is not in the book; "AAA" holds "aa" at 0 and at 1.
        assertEquals("[s2 [p2] 2, done 0]", calls.toString());
        // "aa" is found at offset 0 and again at offset 1 of "AAA", so overlapping matches each
        // count.
        assertEquals(0, hits.get(0).getLocation().getStartPosition());
        assertEquals(1, hits.get(1).getLocation().getStartPosition());
        // The main text keeps the casing of the book's text, not of the keyword.
        assertEquals("AA", hits.get(1).getMainText());

        // Only calls is reset; hits keeps the earlier hits, but this second search asserts nothing
        // on it.
        calls.clear();
        search(" <string page=\"p1\" region=\"g1\">nothing here</string>\n", "spring");
        // With no match, no onPageHits call is made and only the completion is heard.
        assertEquals("[done 0]", calls.toString());
    }
}
