/*
 * Runs the sample book's files and short inline XML through the parsers behind ResourceLoader and
 * checks the model objects they build. BookXmlParser turns issue.xml into BookSettings, whose
 * Document holds sheets, pages, regions and links, beside the table of contents, text settings and
 * assets. MetadataParser, StringsParser and SlicesParser handle the metadata, the region texts and
 * a page's tile layers. Further tests check language filtering for both the issue and the metadata
 * parsers, and that malformed XML gives null from each of them.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.document.BookMetadata;
import app.document.BookSettings;
import app.document.ContentInfo;
import app.document.Document;
import app.document.TextRegions;
import app.document.TileMap;

/**
 * The book files under src/test/resources/book go through the parsers that ResourceLoader runs
 * (issue.xml, metadata.xml, strings.xml and a page's slices XML) into the model classes.
 */
@RunWith(RobolectricTestRunner.class)
public class BookParsingTest {

    private static InputStream book(String name) {
        // getResourceAsStream returns null for a missing resource.
        return BookParsingTest.class.getResourceAsStream("/book/" + name);
    }

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void bookFilesParseIntoTheModel() {
        // An empty language is passed here; the language test below passes "en" to filter the
        // sections that carry a lang.
        BookSettings settings = new BookXmlParser().parse("", book("issue.xml"));
        Document doc = settings.getOther();
        // sheets are the spreads, page objects the single pages, numbered across the whole book
        assertEquals(2, doc.getPageCount());
        // Page count is of sheets (2) and object count of single pages (3).
        assertEquals(3, doc.getObjectCount());
        Document.Page spread = doc.getPage("s2");
        assertEquals(1, spread.getPageIndex());
        assertEquals(2, spread.getObjects().size());
        Document.Page.Layout.MediaObject p3 = doc.getObject("p3");
        // Both numbers start at 0: p3 is the third page and lies on the second sheet.
        assertEquals(2, p3.getPageNumber());
        assertEquals(1, p3.getSheetNumber());
        assertEquals("pages/p3/slices.xml", p3.getSrc());
        assertEquals("thumbs/p3.png", p3.getThumbnail());
        // Rect takes left, top, right, bottom: p3 starts at x 120 on its sheet and is 120 wide and
        // 160 high.
        assertEquals(new Rect(120, 0, 240, 160), p3.getRect());
        assertTrue(spread.hasAudio());
        assertEquals("right", doc.getPageDirection());
        assertTrue(settings.getText().getDisableTextLightnessAdjustment());
        // table of contents: the nested heading points at its parent
        assertEquals("h2", settings.getPageTable().getPage("h3").getParentId());
        assertEquals("p3", settings.getPageTable().getPage("h3").getPage());
        // regions: a percent value marks the region, autozoom="no" hides it
        Document.Page.Region g1 = doc.getPage("s1").getRegionsById().get("g1");
        assertEquals(1, g1.getZIndex());
        assertFalse(g1.isVisible());
        // navigation rectangles keep the previous rectangle's omitted values
        ArrayList<Document.Page.Region> blocks = spread.getRegions();
        assertEquals(new Rect(10, 80, 110, 140), blocks.get(1).getRect());
        // The sheet's first link keeps the range id it names.
        assertEquals("r1", spread.getAnnotations().get(0).getRange());
        // assets: the MIME type becomes its code, the range text is split at the dash
        ContentInfo.PageInfo.PageObject movie = settings.getViewer().getPages().get("movie").getObjects().get(0);
        // The MIME type is stored as a numeric code, not as text.
        assertEquals(0x302, movie.getType());
        // Range values stay strings: "10-20" splits into "10" and "20".
        assertEquals("10", movie.getRanges().get(0).getValue());
        assertEquals("20", movie.getRanges().get(0).getValueEnd());

        BookMetadata metadata = new MetadataParser().parse(book("metadata.xml"));
        assertEquals("Star Guide", metadata.getTitle().getName());
        assertEquals("Stub Editors", metadata.getAuthor().getName());
        assertEquals("Two sheets, three pages.", metadata.getDescription().getDetails());
        assertEquals("p1", metadata.getTrialPageId());

        TextRegions strings = new StringsParser().parse(book("strings.xml"));
        // Region texts are keyed by page id, an underscore and region id.
        assertEquals("Leo and Virgo.", strings.getRegions().get("p3_g2").getText());

        TileMap tiles = new SlicesParser().parse(book("pages/p3/slices.xml"));
        assertEquals(240, tiles.getWidth());
        // Tile size comes from the slices root and is independent of the 240-pixel width.
        assertEquals(128, tiles.getTileWidth());
        assertEquals(2, tiles.getLayerCount());
        assertEquals(6, tiles.getLayers().get(0).getImageCount());
        assertEquals(2, tiles.getLayers().get(1).getLevel());
        // Images keep their order within a layer; index 1 of the second layer is the second img.
        assertEquals("2/1.png", tiles.getLayers().get(1).getImages().get(1).getSrc());
    }

    @Test public void aRequestedLanguageFiltersTheLanguageScopedSections() {
        // Two language-scoped toc and defaults sections plus tts and tables that carry no lang, so
        // one parse shows both filtering and pass-through.
        String issue = "<morissue>"
                + "<toc lang=\"ja\"><heading id=\"j1\" page=\"p1\"/></toc>"
                + "<toc lang=\"en\"><heading id=\"e1\" page=\"p1\"/></toc>"
                + "<tts speed=\"2.0\"/>"
                + "<assets><defaults lang=\"ja\" type=\"vertical\"/><defaults lang=\"en\" type=\"horizontal\"/>"
                + "<tables view=\"v.tbl\" fonts=\"f.tbl\"/>"
                + "<asset id=\"a1\"><source lang=\"ja\" src=\"ja.mp4\" type=\"video/mp4\"/>"
                + "<source lang=\"en\" src=\"en.m4a\" type=\"audio/m4a\"><tables view=\"en.tbl\"/></source></asset>"
                + "</assets></morissue>";
        BookSettings settings = new BookXmlParser().parse("en", xml(issue));
        // The ja heading is dropped and the en one kept.
        assertNull(settings.getPageTable().getPage("j1"));
        assertNotNull(settings.getPageTable().getPage("e1"));
        // a section without lang serves every language
        assertEquals("2.0", settings.getTts().getSpeed());
        // Of the two defaults sections, only the one for the requested language supplies the type.
        assertEquals("horizontal", settings.getViewer().getSettings().getType());
        assertEquals("v.tbl", settings.getViewer().getSettings().toMeclTables().getViewerSetting());
        assertEquals("f.tbl", settings.getViewer().getSettings().toMeclTables().getFont());
        ArrayList<ContentInfo.PageInfo.PageObject> sources = settings.getViewer().getPages().get("a1").getObjects();
        // The ja source is dropped; the en source's id is its src.
        assertEquals(1, sources.size());
        assertEquals("en.m4a", sources.get(0).getId());
        assertEquals(0x402, sources.get(0).getType());
        // A tables element inside a source applies to that source, independent of the asset-level
        // tables.
        assertEquals("en.tbl", sources.get(0).getMeclTables().getViewerSetting());
    }

    @Test public void localizedMetadataGoesIntoPerLanguageEntries() {
        // A two-language metadata file: titles for both languages and two en descriptions of
        // different types.
        String metadata = "<metadata version=\"1.0\"><languages>ja,en</languages>"
                + "<title lang=\"en\"><name>Star Guide</name><ruby>star</ruby></title>"
                + "<title lang=\"ja\"><name>Hoshi</name></title>"
                + "<description lang=\"en\" type=\"notice\">New issue</description>"
                + "<description lang=\"en\" type=\"other\">dropped</description></metadata>";
        BookMetadata book = new MetadataParser().parse(xml(metadata));
        assertEquals("ja,en", book.getLanguages());
        // getPerson looks up the title for one language, with its ruby reading.
        assertEquals("Star Guide", book.getPerson("en").getName());
        assertEquals("star", book.getPerson("en").getRuby());
        assertEquals("Hoshi", book.getPerson("ja").getName());
        // The notice-type description fills the notice; the other type is dropped, so details stay
        // empty.
        assertEquals("New issue", book.getNote("en").getNotice());
        assertEquals("", book.getNote("en").getDetails());
        // With no unlocalized title element, the default title's name is an empty string, not
        // null.
        assertEquals("", book.getTitle().getName());
    }

    @Test public void aBrokenFileParsesToNull() {
        // Each input breaks XML nesting, and each parser returns null instead of throwing.
        assertNull(new BookXmlParser().parse("", xml("<morissue><sheets><sheet id=\"s1\"></sheets>")));
        assertNull(new MetadataParser().parse(xml("<metadata><uid>u1</metadata>")));
        assertNull(new StringsParser().parse(xml("<strings><string page=\"p1\">t</strings>")));
        // an img outside any layer has nowhere to go
        assertNull(new SlicesParser().parse(xml("<slices width=\"10\"><img src=\"0.png\"/></slices>")));
    }
}
