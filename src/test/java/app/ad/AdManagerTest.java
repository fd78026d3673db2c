/*
 * Loads recommend XML files through the process-wide AdManager singleton and checks what getSlot
 * and getItems return afterwards. Each test writes its XML to a temporary file with served and
 * passes that path to load. Because the singleton keeps its state between calls, the last test can
 * check that a failed load leaves the previous good result in place.
 */
package app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recommend_Android.xml as the start-up loads it (MainActivity.loadPurchaseFile → AdManager.load)
 * and the Latest tab reads it (getSlot for the AdGeneration banner, getItems for the strip).
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Swaps every {{base}} placeholder for the local server address and writes the text as UTF-8
     * to a new file in the rule's folder. It returns the file's path, and JUnit deletes the file
     * after the test.
     */
    private String served(String xml) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.replace("{{base}}", "http://127.0.0.1:18080").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test public void theServersFileGivesTheBannerSlotAndTheRecommendPages() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/server/data/catalog/Recommend_Android.xml")), StandardCharsets.UTF_8);
        // load reports true once the file has parsed. The repository's catalogue file holds one
        // banner slot and two recommend pages.
        assertTrue(AdManager.getInstance().load(served(xml)));

        AdResponse.AdSlot slot = AdManager.getInstance().getSlot();
        assertTrue(slot.isAdGeneration());
        // findFrame chooses a frame by device kind, so the phone and tablet entries carry
        // different ids.
        assertEquals("10001", slot.findFrame("SP").getId());
        assertEquals("10002", slot.findFrame("TABLET").getId());
        List<AdResponse.RecommendItem> items = AdManager.getInstance().getItems();
        assertEquals(2, items.size());
        assertEquals(1, items.get(0).getId());
        assertTrue(items.get(0).isInternal());
        // The href comes back with the placeholder already filled in by served.
        assertEquals("http://127.0.0.1:18080/map/map.html", items.get(0).getHref());
        assertEquals(5000, items.get(0).getDuration());
        assertTrue(items.get(1).isExternal());
    }

    @Test public void onlyPagesWithinTheirDatesAreShown() throws Exception {
        // The first page's end date has passed and the third page's start date lies decades ahead.
        // Only page 2 spans the present, so the test depends on the clock falling inside its
        // window.
        assertTrue(AdManager.getInstance().load(served("<Recommend>"
                + "<RecommendPage id=\"1\" type=\"internal\" href=\"a\" start=\"2024-01-01T00:00:00+09:00\" end=\"2025-01-01T00:00:00+09:00\" duration=\"1\"/>"
                + "<RecommendPage id=\"2\" type=\"internal\" href=\"b\" start=\"2024-01-01T00:00:00+09:00\" end=\"2099-01-01T00:00:00+09:00\" duration=\"1\"/>"
                + "<RecommendPage id=\"3\" type=\"internal\" href=\"c\" start=\"2098-01-01T00:00:00+09:00\" end=\"2099-01-01T00:00:00+09:00\" duration=\"1\"/>"
                + "</Recommend>")));
        List<AdResponse.RecommendItem> items = AdManager.getInstance().getItems();
        assertEquals(1, items.size());
        assertEquals(2, items.get(0).getId());
        // This file has no Ad element, so no slot is kept and getSlot gives null.
        assertEquals(null, AdManager.getInstance().getSlot());
    }

    @Test public void aBrokenFileKeepsTheLastGoodOne() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/server/data/catalog/Recommend_Android.xml")), StandardCharsets.UTF_8);
        assertTrue(AdManager.getInstance().load(served(xml)));
        // Putting an x in front of every width value makes load return false. The checks after it
        // show that the items and slot from the previous successful load are still in place.
        assertFalse(AdManager.getInstance().load(served(xml.replace("width=\"", "width=\"x"))));
        assertEquals(2, AdManager.getInstance().getItems().size());
        assertTrue(AdManager.getInstance().getSlot().isAdGeneration());
    }
}
