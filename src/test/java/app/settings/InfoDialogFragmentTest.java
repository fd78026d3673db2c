/*
 * Opens the viewer on a test book whose content item carries metadata, then picks drawer item 702
 * and finds the InfoDialogFragment by its TAG. It checks that the toolbar shows the title from
 * that metadata, and that the fragment shows the reader's app id and fixed viewer version and
 * library texts.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.DownloadItem;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.TestBook;
import jp.co.dalvozo.library.ViewIds;

/**
 * The About screen as the drawer opens it (item 702): InfoDialogFragment titled with the book,
 * AboutFragment with the app id and the viewer's name and version. Waits for the viewer loop to
 * come into the build.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogFragmentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private File base;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
    }

    @Test public void aboutShowsTheBooksInformation() {
        // the content item carries the metadata ContentLoader read from metadata.xml
        DownloadItem content = TestBook.content(base);
        // Of these values, only the first, the title, is checked below.
        content.setMetadata("Star Atlas", "Observatory", "science", "A small atlas", null);
        // The content item is passed in so that the viewer is opened with this metadata rather
        // than the book's own.
        MrswActivityMain main = ViewerLaunch.open(context, base, content);
        ViewerLaunch.clickDrawer(main, 702);
        InfoDialogFragment info = (InfoDialogFragment) ViewerLaunch.find(main, InfoDialogFragment.TAG);
        assertNotNull(info);

        ReaderController reader = ReaderController.getInstance();
        assertEquals("Star Atlas", ((Toolbar) info.getView().findViewById(ViewIds.toolbar)).getTitle().toString());
        // The expected id is the controller's app id with surrounding whitespace trimmed.
        assertEquals(reader.getAppId().trim(), ((TextView) info.getView().findViewById(ViewIds.appIdText)).getText().toString());
        // These texts are fixed strings and do not depend on the book.
        assertEquals("Viewer Version 3.5.8", ((TextView) info.getView().findViewById(ViewIds.viewerVersionText)).getText().toString());
        assertEquals("Sampleworks Viewer Library\nCopyright Sampleworks Inc. All rights reserved.",
                ((TextView) info.getView().findViewById(ViewIds.viewerInfoText)).getText().toString());
    }
}
