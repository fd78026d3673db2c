/*
 * Loads the catalogue XML files into the PolicyManager singleton and checks the answers the app
 * reads from it. served() reads a catalogue file, fills its placeholders and optional text swaps,
 * and writes the result to a temporary file; load() loads the issue list first, then the
 * back-issue list. setUp initializes AppContext and the shelf database and pins the default locale
 * to US, and tearDown restores it, because the localized answers depend on the locale. The tests
 * cover queries, date windows combined with shelf ownership, EULA consent across catalogue
 * updates, and NewsstandXmlParser on inline XML.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.AppContext;
import app.core.AppSettings;
import app.issue.Issue;
import app.shelf2.ShelfRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalogue of the stand-in server (stubs/server/data/catalog) loaded into PolicyManager, and
 * the settings and accounts the catalogue's answers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final String CATALOG = "stubs/server/data/catalog/";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One instance for the whole process; each test loads its catalogue again rather than relying
     * on an earlier one.
     */
    private final PolicyManager policy = PolicyManager.getInstance();
    private Context context;
    private Locale locale;

    @Before public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        ShelfRepository.openDatabase(context);
        locale = Locale.getDefault();
        // US is set so localized lookups pick English entries.
        Locale.setDefault(Locale.US);
    }

    @After public void tearDown() {
        Locale.setDefault(locale);
    }

    /** The catalogue file as the server hands it out, with its placeholders filled in. */
    private String served(String name, String... replacements) throws Exception {
        // Fills the two placeholders, the book id and the base server address, before any
        // test-specific swaps.
        String xml = new String(Files.readAllBytes(Paths.get(CATALOG + name)), StandardCharsets.UTF_8)
                .replace("{{bookId}}", "sample").replace("{{base}}", "http://127.0.0.1:18080");
        // Replacements come in pairs: the text to find, then its replacement; an odd count throws
        // ArrayIndexOutOfBoundsException on the last item.
        for (int i = 0; i < replacements.length; i += 2) {
            // Fails with the searched text as its message if the catalogue no longer holds it,
            // instead of leaving the file silently unchanged.
            assertTrue(replacements[i], xml.contains(replacements[i]));
            // String.replace swaps every occurrence, not just the first.
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private void load(String... backIssueReplacements) throws Exception {
        // The issue list must load before the back-issue list, which is loaded with the flag set
        // to true.
        assertTrue(policy.loadPrimary(served("IssueList.xml")));
        assertTrue(policy.loadConfigFile(served("BackIssueList.xml", backIssueReplacements), true));
    }

    private static List<String> ids(List<? extends Issue> issues) {
        List<String> ids = new ArrayList<>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }

    @Test public void catalogueAnswersTheAppsQueries() throws Exception {
        load();

        assertEquals("sample", policy.getTitle());
        assertEquals("issue003", policy.getSelectedPage().getId());
        // Category ids in key order, as the copied map iterates them.
        assertEquals("[1, 2]", policy.copySections().keySet().toString());
        assertEquals("Star maps", policy.getSection("2").getName());
        assertEquals("1", policy.getFirstValue());
        assertEquals("[issue002, issue003]", ids(policy.getPagesFor("1")).toString());
        // With false, issue003 is left out of category 1's list.
        assertEquals("[issue002]", ids(policy.getFilteredPages("1", false)).toString());
        assertEquals("[issue002-a1]", ids(policy.getSortedSubPages("issue002")).toString());
        assertEquals("issue002", policy.getSubPageAt("issue002", 0).getSortTitle());
        assertEquals("issue002", policy.findPageByPath("sample.issue002").getId());
        assertEquals("[0, 1]", policy.getItems().keySet().toString());
        // The value stored for that subscription path.
        assertEquals("1", policy.getValueByKey("sample.sub.yearly"));
        assertFalse(policy.hasDefault());
        // The US locale selects the English EULA file under the base address.
        assertEquals("http://127.0.0.1:18080/eula/eula_en.txt", policy.getLocalizedText());
        assertTrue(policy.isVersionAtLeast("1.8"));
        assertFalse(policy.isVersionAtLeast("0.9"));
        assertTrue(policy.isSubscribed());
        assertTrue(policy.isTrial());
    }

    @Test public void onlyIssuesInTheirDateWindowAndNotOwnedAreOffered() throws Exception {
        // Each pair rewrites the date block in front of one Released value: the first ends an
        // issue, and the second moves another issue's start into the future.
        load("<DisableDate>2099-12-31T23:59:59+09:00</DisableDate>\n   <Released>2024-06-01",
                "<DisableDate>2020-01-01T00:00:00+09:00</DisableDate>\n   <Released>2024-06-01",
                "<EnableDate>2024-01-01T00:00:00+09:00</EnableDate>\n   <DisableDate>2099-12-31T23:59:59+09:00</DisableDate>\n   <Released>2024-03-01",
                "<EnableDate>2098-01-01T00:00:00+09:00</EnableDate>\n   <DisableDate>2099-12-31T23:59:59+09:00</DisableDate>\n   <Released>2024-03-01");
        // Saves issue002 to the shelf, so it counts as owned.
        ShelfRepository.saveShelfItem(policy.findPage("issue002"), 16);

        // issue002 has ended but is owned, so its category still lists it; the free issue001
        // has not started yet.
        assertEquals("[issue002, issue003]", ids(policy.getPagesFor("1")).toString());
        // Category 2 holds only issue001, which has not started yet.
        assertEquals("[]", ids(policy.getPagesFor("2")).toString());
        // Only issue003 is both inside its date window and not owned.
        assertEquals("[issue003]", ids(policy.getVisiblePages()).toString());
        // The full list ignores date windows and ownership and includes the sub page issue002-a1.
        assertEquals("[issue003, issue002, issue001, issue002-a1]", ids(policy.getAllPages()).toString());
    }

    @Test public void eulaConsentFollowsTheVersionAgreedTo() throws Exception {
        load();
        // Clearing the agreed English version makes consent needed again.
        AppSettings.getInstance().setVersionUserPolicy("en", "");
        assertTrue(policy.needsConsent());
        // No newer terms are loaded yet, so no update is reported.
        assertFalse(policy.needsUpdate());

        // Stores the version of the loaded terms as agreed.
        policy.saveConsent();
        assertFalse(policy.needsConsent());

        // Reloading the issue list with a newer Updated value for English turns the stored
        // agreement into an old one.
        assertTrue(policy.loadPrimary(served("IssueList.xml",
                "<Language Lang=\"en\"><Updated>2024-01-01", "<Language Lang=\"en\"><Updated>2025-01-01")));
        assertTrue(policy.needsUpdate());
        assertTrue(policy.needsConsent());
    }

    @Test public void parserKeepsEachElementsOwnValues() {
        String xml = "<Newsstand><Product Id=\"b\" Title=\"T\"/>"
                + "<Categories><Category Id=\"1\" Name=\"a\" Name_EN=\"A\"/><Category Id=\"2\" Name=\"b\"/></Categories>"
                + "<Advertisement DisplayTime=\"5\"><EnableDate>2024-01-01T00:00:00Z</EnableDate><DisableDate>2099-01-01T00:00:00Z</DisableDate></Advertisement>"
                + "<IssueList><Issue Id=\"i1\" Marker=\"off\" hasSearchIndex=\"true\"><GooglePlayProductId PartyTrackEventId=\"11\">p1</GooglePlayProductId>"
                + "<TableOfContents>one</TableOfContents>"
                + "<Article Id=\"a1\"><ArticleGooglePlayProductId PartyTrackEventId=\"22\">0</ArticleGooglePlayProductId></Article>"
                + "</Issue></IssueList></Newsstand>";
        // Parses inline XML directly, without PolicyManager.
        AppConfig config = new NewsstandXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        AppConfig.Shelves.Shelf issue = config.getShelves().getShelf("i1");
        AppConfig.Groups.GroupItem article = config.getGroup("i1").getItem("a1");
        // Each element's PartyTrackEventId is read from its own product id element: 11 for the
        // issue and 22 for the article.
        assertEquals("11", issue.getPreviewUrl());
        assertEquals("22", article.getPreviewUrl());
        // An article's sort title is the id of its parent issue.
        assertEquals("i1", article.getSortTitle());
        assertEquals("one", issue.getDescriptionText());
        assertTrue(issue.isAvailable());
        // The issue with product id p1 is available; the article whose product id is 0 is not.
        assertFalse(article.isAvailable());

        // Name_EN is used as the name: "A" rather than "a".
        assertEquals("A", config.getCategories().getCategories().get("1").getName());
        // Category 2 has no Name_EN, so its name is empty rather than its Name attribute.
        assertEquals("", config.getCategories().getCategories().get("2").getName());
        // Index is the category's position among the categories, starting at 0.
        assertEquals(1, config.getCategories().getCategories().get("2").getIndex());
        assertEquals(2, config.getCategories().getCategories().size());

        // Ad dates are kept as the raw text from the XML.
        assertEquals("2024-01-01T00:00:00Z", config.getAdSchedule().getEnableDate());
        assertEquals("2099-01-01T00:00:00Z", config.getAdSchedule().getDisableDate());
    }
}
