package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.TestBook;
import jp.co.dalvozo.library.ViewIds;

/**
 * The reader's first-launch tutorial (HelpDialog type 1) as MrswActivityMain's start-up shows it:
 * on the first opening only, paged with next and ending on the closing page. Waits for the viewer
 * loop to come into the build.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpDialogTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private File base;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
    }

    @Test public void tutorialShowsOnTheFirstLaunchOnly() {
        MrswActivityMain main = ViewerLaunch.open(context, base);
        // The tutorial is looked up by a tag equal to the class's simple name.
        HelpDialog tutorial = (HelpDialog) ViewerLaunch.find(main, HelpDialog.class.getSimpleName());
        assertNotNull(tutorial);
        assertTrue(ReaderController.getInstance().getPreferences().isTutorialStartUp());

        // three content pages (four in colour mode 3) and the closing page, where skip and next
        // hide and the close button ends the tutorial
        ViewPager pages = ((jp.co.dalvozo.common.widgets.MrswOverScrollViewPager) tutorial.getView().findViewById(ViewIds.helpPager)).getOverScrollView();
        int count = pages.getAdapter().getCount();
        // Three content pages plus the closing page; a book in colour mode 3 would give five.
        assertEquals(4, count);
        // count − 1 presses of next move from the first page (0) to the closing page.
        for (int i = 1; i < count; i++) {
            tutorial.getView().findViewById(ViewIds.nextButton).performClick();
            // The looper is idled after each click so the page change has happened before the next
            // press.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count - 1, pages.getCurrentItem());
        assertEquals(View.INVISIBLE, tutorial.getView().findViewById(ViewIds.skipButton).getVisibility());
        pages.findViewById(ViewIds.helpCloseButton).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ViewerLaunch.find(main, HelpDialog.class.getSimpleName()));

        // the next opening goes straight to the book
        main.finish();
        MrswActivityMain again = ViewerLaunch.open(context, base);
        assertNull(ViewerLaunch.find(again, HelpDialog.class.getSimpleName()));
    }
}
