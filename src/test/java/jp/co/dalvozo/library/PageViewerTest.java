/*
 * Tests the page viewer on the stub server's issue001 through its toolbar, drawer, navigation
 * screen, note editor and audio service. Before each test the server starts on its fixed default
 * port, and a fresh viewer is built from the intent ShelfReader.read makes. Screens the viewer
 * starts are built from its started intents, and their results are fed back with receiveResult,
 * standing in for the system. Between steps, idle advances the main looper and sleeps briefly, so
 * that work posted from other threads lands. All helpers act on the shared viewer field.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.annotation.AnnotationManager;
import app.annotation.NoteAnnotation;
import app.config.PolicyManager;
import app.settings.EditDialogFragment;
import app.settings.HelpDialog;
import app.settings.ViewerLaunch;
import app.store.CacheHelper;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.StartDriver;
import jp.co.dalvozo.viewer.AnnotationView;
import jp.co.dalvozo.viewer.ViewerControl;
import stubs.server.StubServer;

/**
 * The page viewer on the stand-in server's spring issue (issue001), opened as the shelf's Read
 * opens it (ShelfReader), and the jobs of its toolbar, drawer and pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageViewerTest {
    /**
     * The temporary folder is handed to ShelfReader.read when each test's viewer is built.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private Context context;
    /**
     * Rebuilt before every test; currentPage, drawerRows, clickDrawer and back all read this
     * instance.
     */
    private MrswActivityMain viewer;

    @Before public void readTheSpringIssue() throws Exception {
        server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        context = RuntimeEnvironment.getApplication();
        // The server is already running when the activity is built and set up.
        viewer = Robolectric.buildActivity(MrswActivityMain.class, ShelfReader.read(tmp, "issue001")).setup().get();
        // Lets the viewer's first second of posted work run before any test looks at its views.
        idle(1000);
    }

    @After public void stopServer() {
        server.stop();
    }

    /**
     * Advances the main looper's clock by ms, running every task due in that span. The real 10 ms
     * sleep gives background threads time to post their results for the next idle.
     */
    private static void idle(long ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    private int currentPage() {
        // The ViewerControl is the content frame's first child, and its page number is zero-based,
        // so 2 means the book's third page.
        return ((ViewerControl) ((ViewGroup) viewer.findViewById(ViewIds.contentFrame)).getChildAt(0)).getCurrentViewNumber();
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart. x and y are in the view's own
     * coordinates.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The drawer's rows by menu id and label. */
    private List<String> drawerRows() {
        ListView list = (ListView) viewer.getWindow().getDecorView().findViewById(ViewIds.drawerList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build every row fresh, including rows that are
            // not on screen.
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            StartDriver.collectTexts(row, texts);
            // Each entry reads as the row's id and then its texts, for example "202 Notes".
            rows.add(row.getId() + " " + String.join(" ", texts));
        }
        return rows;
    }

    /** Taps the drawer row of the menu id and returns the screen the viewer started for it. */
    private Intent clickDrawer(int id) {
        ViewerLaunch.clickDrawer(viewer, id);
        // Robolectric returns null here when the row started no screen; the tool-row test ignores
        // this value.
        return shadowOf(viewer).getNextStartedActivity();
    }

    /** The row at the position of the list the navigation screen shows. */
    private static View row(Activity screen, int position) {
        RecyclerView list = null;
        // Keeps the last fragment that is user-visible and has a recycler view, which is the
        // selected tab. If none matches, list stays null and the next line throws.
        for (android.support.v4.app.Fragment f : ((MrswActivityNavigation) screen).getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() != null && f.getView().findViewById(ViewIds.recyclerView) != null) {
                list = (RecyclerView) f.getView().findViewById(ViewIds.recyclerView);
            }
        }
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers idle after selecting a tab.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Hands the navigation screen's result back to the viewer, as the system does. */
    private void back(Activity screen, Intent started) throws InterruptedException {
        // Delivers the screen's result code and intent to the viewer's onActivityResult; the 500
        // ms idle lets the viewer act on it.
        shadowOf(viewer).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(500);
    }

    @Test public void bookmarksKeepTheirSectionAndOpenTheirPage() throws Exception {
        // Marks page 0. After the jump to index 2, the second click marks that page too.
        shadowOf(viewer).clickMenuItem(ViewIds.menuBookmark);
        viewer.navigateToPage(2, false, true, true);
        idle(300);
        shadowOf(viewer).clickMenuItem(ViewIds.menuBookmark);
        // The cache keeps zero-based page ids [0, 2], while the bookmark rows below use the book's
        // page ids 1 and 3.
        assertEquals("[0, 2]", CacheHelper.getValidPageIds(context, "issue001").toString());
        // the newsstand's bookmark list shows each with its section of the contents
        android.database.Cursor rows = app.store.CacheStore.getPageDao(context).getBookmarks("issue001");
        List<String> labels = new ArrayList<>();
        while (rows.moveToNext()) {
            labels.add(rows.getString(rows.getColumnIndex("_page_id")) + " " + rows.getString(rows.getColumnIndex("_label")));
        }
        rows.close();
        assertEquals("[1 Cover, 3 Star map]", labels.toString());

        // the Bookmarks tab lists both pages; a tap on the first opens it
        viewer.findViewById(ViewIds.leadingButton).performClick();
        // The leading button starts the navigation screen, which is built from that very intent.
        Intent started = shadowOf(viewer).getNextStartedActivity();
        MrswActivityNavigation screen = Robolectric.buildActivity(MrswActivityNavigation.class, started).setup().get();
        ((TabLayout) screen.findViewById(ViewIds.tabLayout)).getTabAt(2).select();
        idle(500);
        assertEquals("1", ((TextView) row(screen, 0).findViewById(ViewIds.pageLabel)).getText().toString());
        assertEquals("3", ((TextView) row(screen, 1).findViewById(ViewIds.pageLabel)).getText().toString());
        // Taps the thumbnail 5 px in from its corner. The screen's result then carries page id
        // "1", which the viewer maps to index 0.
        tap(row(screen, 0).findViewById(ViewIds.thumbnailImage), 5, 5);
        assertEquals("1", shadowOf(screen).getResultIntent().getStringExtra("pageId"));
        back(screen, started);
        assertEquals(0, currentPage());

        // the toolbar's button on a marked page takes its bookmark away
        shadowOf(viewer).clickMenuItem(ViewIds.menuBookmark);
        // Back on page 0, the same menu item removes that page's mark, so only 2 is left.
        assertEquals("[2]", CacheHelper.getValidPageIds(context, "issue001").toString());
    }

    @Test public void aNoteStaysWhereItIsPutAndItsEntryOpensItsPage() throws Exception {
        // Index 2 is page 3, the page the note will belong to.
        viewer.navigateToPage(2, false, true, true);
        idle(300);
        Intent started = clickDrawer(202);
        assertEquals(MrswActivityEdit.class.getName(), started.getComponent().getClassName());
        MrswActivityEdit editor = Robolectric.buildActivity(MrswActivityEdit.class, started).setup().get();
        AnnotationView page = null;
        // Polls up to 100 times at 100 ms each, until the editor's container holds an
        // AnnotationView that has children.
        for (int i = 0; i < 100 && (page == null || page.getChildCount() == 0); i++) {
            idle(100);
            ViewGroup container = (ViewGroup) editor.findViewById(ViewIds.editContainer);
            for (int c = 0; c < container.getChildCount(); c++) {
                if (container.getChildAt(c) instanceof AnnotationView) page = (AnnotationView) container.getChildAt(c);
            }
        }
        // The help dialog, found by its class's simple name as tag, has to be skipped before taps
        // reach the page.
        idle(1000);
        ((HelpDialog) editor.getSupportFragmentManager().findFragmentByTag(HelpDialog.class.getSimpleName())).getView()
                .findViewById(ViewIds.skipButton).performClick();
        idle(100);

        // a tap a quarter into the page, some text and save
        View layer = page.getChildAt(page.getChildCount() - 1);
        // Both events share the timestamp now. A quarter of the layer's size on a 1200 x 1600 page
        // lands at (300, 400).
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            layer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, layer.getWidth() / 4f, layer.getHeight() / 4f, 0));
        }
        idle(500);
        EditDialogFragment edit = (EditDialogFragment) editor.getSupportFragmentManager().findFragmentByTag(EditDialogFragment.TAG2);
        ((EditText) edit.getView().findViewById(ViewIds.editText)).setText("Regulus");
        ((Toolbar) edit.getView().findViewById(ViewIds.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        idle(100);
        // Reads the first note stored under entry "s3".
        NoteAnnotation note = AnnotationManager.getInstance().getEntry(context, "s3").getNotes().get(0);
        // on the 1200 x 1600 page: around (300, 400), a note's size, not the whole page
        assertTrue(note.getBounds().toShortString(), Math.abs(note.getBounds().centerX() - 300) < 30 && Math.abs(note.getBounds().centerY() - 400) < 30);
        assertTrue(note.getBounds().toShortString(), note.getBounds().width() < 1200 && note.getBounds().height() < 1600);
        editor.onBackPressed();
        // Returns the editor's result to the viewer, as back does for the navigation screen.
        shadowOf(viewer).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle(500);

        // the Notes tab lists it; its entry opens page 3
        viewer.findViewById(ViewIds.leadingButton).performClick();
        Intent tabs = shadowOf(viewer).getNextStartedActivity();
        MrswActivityNavigation screen = Robolectric.buildActivity(MrswActivityNavigation.class, tabs).setup().get();
        ((TabLayout) screen.findViewById(ViewIds.tabLayout)).getTabAt(3).select();
        idle(500);
        // The note's entry sits at position 1 of the Notes tab's list.
        View entry = row(screen, 1);
        assertEquals("Regulus", ((TextView) entry.findViewById(ViewIds.noteText)).getText().toString());
        entry.performClick();
        assertEquals("3", shadowOf(screen).getResultIntent().getStringExtra("pageId"));
        // Moving the viewer to page 0 first means that ending on index 2 can only come from the
        // returned page id "3".
        viewer.navigateToPage(0, false, true, true);
        back(screen, tabs);
        assertEquals(2, currentPage());
    }

    @Test public void theBottomBarCoversOnlyTheBottomStrip() throws Exception {
        View bar = viewer.findViewById(ViewIds.bottomBarBackground);
        float density = context.getResources().getDisplayMetrics().density;
        // 48 dp converted with the display density and rounded; at density 2 that is 96 px.
        assertEquals(Math.round(48 * density), bar.getHeight());
        // The pages must stay more than four bar heights tall, so the bar cannot be covering them.
        assertTrue(viewer.findViewById(ViewIds.contentFrame).getHeight() > 4 * bar.getHeight());
    }

    @Test public void theDrawersToolRowsOpenTheToolTheyName() throws Exception {
        List<String> rows = drawerRows();
        assertTrue(rows.toString(), rows.contains("201 Marker") && rows.contains("202 Notes") && rows.contains("203 Lines"));
        clickDrawer(201);
        // The manager's getCurrentPage reads 1, 2 and 3 after rows 201, 202 and 203 respectively.
        assertEquals(1, AnnotationManager.getInstance().getCurrentPage()); // the marker
        clickDrawer(202);
        assertEquals(2, AnnotationManager.getInstance().getCurrentPage()); // notes
        clickDrawer(203);
        assertEquals(3, AnnotationManager.getInstance().getCurrentPage()); // lines
    }

    @Test public void theCataloguesDrawFlagOffersCropAndShare() throws Exception {
        // Precondition: the policy flag is on, so row 301 is offered at all.
        assertTrue(PolicyManager.getInstance().isEnabledFlag());
        assertTrue(drawerRows().toString(), drawerRows().contains("301 Crop and share"));
        Intent started = clickDrawer(301);
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void aTapOnThePagesSoundPlaysItInTheAudioService() throws Exception {
        // Index 1 is page 2, the page with the sound.
        viewer.navigateToPage(1, false, true, true);
        idle(1000);
        // the sound's region lies in the middle of page 2
        View pages = viewer.findViewById(ViewIds.contentFrame);
        tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        // the panel stops what played before and hands the page's file to the audio service
        ServiceController<MrswServiceAudioController> service = null;
        Intent prepare = null;
        // Polls up to 100 times. Every service intent the app starts is fed to one controller,
        // created on the first intent, with the loop count as start id. The loop stops once
        // PREPARE_PLAYLIST arrives.
        for (int i = 0; i < 100 && prepare == null; i++) {
            idle(50);
            Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (command != null) {
                // Reusing one controller keeps the service's state across commands, as one running
                // service would.
                service = service != null ? service : Robolectric.buildService(MrswServiceAudioController.class, command).create();
                service.withIntent(command).startCommand(0, i);
                prepare = "action.PREPARE_PLAYLIST".equals(command.getAction()) ? command : null;
            }
        }
        assertNotNull(prepare);
        assertTrue(prepare.getStringExtra("extra.FILE_PATH"), prepare.getStringExtra("extra.FILE_PATH").endsWith("issue001/audio/note.wav"));
        View play = viewer.findViewById(ViewIds.playButton);
        // Waits up to 100 rounds of 20 ms for the button's description to become the pause string,
        // which shows playback has begun.
        for (int i = 0; i < 100 && !context.getString(StringIds.pause).equals(String.valueOf(play.getContentDescription())); i++) {
            idle(20);
        }
        assertTrue(play.isShown());
        assertEquals(context.getString(StringIds.pause), play.getContentDescription().toString());
        play.performClick();
        // Robolectric only records started services, so the pause command is delivered to the
        // controller by hand.
        Intent pause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action.CONTROLLER_PAUSE", pause.getAction());
        service.withIntent(pause).startCommand(0, 2);
        idle(100);
        assertEquals(context.getString(StringIds.play), play.getContentDescription().toString());
        // Destroying the service leaves the play button disabled.
        service.destroy();
        idle(100);
        assertTrue(!play.isEnabled());
    }
}
