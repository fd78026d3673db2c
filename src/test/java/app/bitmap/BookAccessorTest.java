/*
 * Loads the sample book from the test resources through ResourceLoader, BitmapLoader and
 * BookAccessor, and checks the answers against the book's known contents. The index file names the
 * issue file, which BookAccessor then opens; the first test checks its page, sheet, label,
 * table-of-contents, region and asset queries, along with a parsed strings table and a slices
 * file. A second test fills the book's URL template from a link's query, and a third checks that
 * missing or unreadable files give null or an empty index.
 */
package app.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.document.ItemGroup;
import app.document.TextRegions;
import app.document.TileMap;

/**
 * The book under src/test/resources/book loaded the way ContentLoader and the viewer load it
 * (ResourceLoader, BitmapLoader) and queried through BookAccessor.
 */
@RunWith(RobolectricTestRunner.class)
public class BookAccessorTest {

    private static String path(String name) {
        // Turns the classpath resource into a file path that the loaders can open; a missing
        // resource makes getResource return null and the call fail with a NullPointerException.
        return new File(BookAccessorTest.class.getResource("/book/" + name).getPath()).getPath();
    }

    @Test public void aLoadedBookAnswersPageSheetAndContentsQueries() {
        ItemGroup list = ResourceLoader.loadIndex(path("issuelist"), 0);
        assertEquals("20240301-1", list.getTitle());
        assertEquals(Arrays.asList("issue.xml"), list.getItems());
        assertEquals("Star Guide", ResourceLoader.loadRecord(path("metadata.xml"), 0).getTitle().getName());
        TextRegions strings = BitmapLoader.getInstance().getTable(path("strings.xml"));
        assertEquals("Tap here for the star map.", strings.getRegions().get("p1_g1").getText());

        // The index's first item is the issue file name, resolved next to the index file.
        BookAccessor book = new BookAccessor("", path(list.getItems().get(0)), 0);
        // two sheets (spreads) holding three pages
        assertEquals(2, book.getCount(true));
        assertEquals(3, book.getCount(false));
        // Page index 2, the third page, lies on sheet s2, whose sheet index is 1.
        assertEquals("s2", book.getPageId(2, false));
        assertEquals(1, book.getPageIndex(2, false));
        // Point x 150 on sheet 1 lies in the span 120 to 240 that the third page covers, so page
        // index 2 is found.
        assertEquals(2, book.findElementIndexAt(1, 150, 10));
        assertEquals(1, book.getTextAlignmentCode());
        // page images for the page loader, thumbnails for the thumbnail loader
        assertArrayEquals(new String[] { "pages/p2.png", "pages/p3/slices.xml" }, book.getItemNames(1, true));
        // Sheet 1's pages in order give their thumbnail paths, while getItemNames gives the page
        // images, with a slices file for the sliced page.
        assertArrayEquals(new String[] { "thumbs/p2.png", "thumbs/p3.png" }, book.toLabelArray(book.getPageElements(1)));
        assertEquals("thumbs/p1.png", book.getElementLabel("p1"));
        assertTrue(book.isSlicePage(1));
        assertFalse(book.isSlicePage(0));
        // For a spread, the 1-based numbers 2 and 3 of its pages are joined with the separator
        // given.
        assertEquals("Pages 2-3", book.getPageNumberLabel(RuntimeEnvironment.getApplication(), 1, true, "-"));
        assertEquals("Page 1", book.getPageNumberLabel(RuntimeEnvironment.getApplication(), 0, false, "-"));
        // table of contents
        assertEquals(3, book.getAllSections().size());
        assertEquals("h2", book.findSection("h3").getParentId());
        // regions and the media on a sheet
        assertFalse(book.getPageFragment(0, "g1").isVisible());
        assertEquals(2, book.getPageFragments(1).size());
        assertEquals("g2", book.getFragmentFor(1, "movie", "r1").getId());
        // The value of range r1 of the movie asset, whose text is "10-20".
        assertEquals(20, book.getByteValue("movie", "r1"));
        assertTrue(book.hasSpecialContent(1));
        assertFalse(book.hasRestrictedContent(1));
        assertFalse(book.hasSpecialContent(0));

        // The sliced page's src is resolved to a file path before BitmapLoader reads its tile map.
        String slices = path(book.getElementAt(2).getSrc());
        TileMap tiles = BitmapLoader.getInstance().getMeta(slices);
        assertEquals(2, tiles.getLayerCount());
    }

    @Test public void aLinkFillsTheBooksUrlTemplateFromItsQuery() throws Exception {
        BookAccessor book = new BookAccessor("", path("issue.xml"), 0);
        // a tapped "msvar://shop?item=42" link reaches the template as http://shop?item=42
        assertEquals("https://shop.invalid/?item=42", book.resolveUrlTemplate(new URL("http://shop?item=42")));
        // without a query, or with a key and no value, the template is still resolved
        assertEquals("https://shop.invalid/?item=@@(item)@@", book.resolveUrlTemplate(new URL("http://shop")));
        // A key with no value is filled with an empty string.
        assertEquals("https://shop.invalid/?item=", book.resolveUrlTemplate(new URL("http://shop?item")));
    }

    @Test public void aMissingOrBrokenBookGivesNoSettings() {
        // Both a missing file and a file not in the expected format give null rather than
        // throwing.
        assertNull(ResourceLoader.loadBinaryData("", path("issuelist") + ".missing", 0));
        assertNull(ResourceLoader.loadBinaryData("", path("issuelist"), 0));
        // A missing index still gives a group, with no items.
        assertEquals(0, ResourceLoader.loadIndex(path("issuelist") + ".missing", 0).getItems().size());
    }
}
