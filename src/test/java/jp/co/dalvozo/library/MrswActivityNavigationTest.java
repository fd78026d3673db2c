/*
 * Each test sets up the same sample book and then drives one tab of the navigation screen. setUp
 * clears the static preference and annotation singletons, writes the sample book into a temporary
 * cache folder, opens it and points the annotation manager at the book's root. start builds the
 * activity through its whole startup, then lets the main looper run. The helpers then find the
 * tab's fragment by class, take one of its RecyclerView rows, tap or click it, and assertResult
 * checks the result the finishing activity leaves behind.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.annotation.AnnotationManager;
import app.annotation.NoteAnnotation;
import app.annotation.Sheet;
import app.data.store.Bookmark;
import app.panel.ContentListFragment;
import app.panel.HotspotListFragment;
import app.panel.SheetGridFragment;
import app.panel.ThumbnailGridFragment;
import app.store.CacheStore;

/**
 * The navigation screen started as MrswActivityMain.startActivityByCode(4097, args) starts it:
 * "args" with position (the tab), sheetNumber (the current sheet) and pagerCount, over the sample
 * book (right-to-left, so each grid row is mirrored). Each tab returns RESULT_OK with the
 * fragmentId of the tab and the pageId that MrswActivityMain jumps to.
 */
@RunWith(RobolectricTestRunner.class)
public class MrswActivityNavigationTest {
    /**
     * Gives each test its own empty folder, which is deleted afterwards, so books and bookmarks
     * written by one test never reach the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private ReaderController controller;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Static fields can outlive a single test in the same class loader, so preferences or
        // notes left by an earlier test would otherwise carry over into this one.
        reset(ViewerPreferences.class);
        reset(AnnotationManager.class);
        File base = folder.newFolder("cache");
        SampleBook.write(context, base);
        controller = SampleBook.open(context, base);
        AnnotationManager.setAnnotationDir(SampleBook.ROOT);
    }

    /** Drops a process-wide singleton, as a new viewer process would. */
    private static void reset(Class<?> type) throws Exception {
        // Fails setUp with NoSuchFieldException if the class has no field named instance;
        // set(null, null) only works because the field is static.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * position picks the tab (0 sheets, 1 contents, 2 bookmarks, 3 notes in these tests),
     * sheetNumber is zero-based (1 marks s2 as current), and pagerCount is the tab count (3, or 4
     * to reach the notes tab).
     */
    private MrswActivityNavigation start(int position, int sheetNumber, int pagerCount) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("sheetNumber", sheetNumber);
        args.putInt("pagerCount", pagerCount);
        Intent intent = new Intent(context, MrswActivityNavigation.class).putExtra("args", args);
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // tabs and the first fragment's views exist before settle.
        MrswActivityNavigation activity = Robolectric.buildActivity(MrswActivityNavigation.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Ten steps of 50 ms move the looper clock forward 500 ms in all, so work posted with delays
     * up to that has run, including adapter binding.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Searches only the activity's own fragment manager, not child managers, and returns the first
     * fragment of the requested type.
     */
    private static <T extends Fragment> T fragment(MrswActivityNavigation activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out and
     * bound, hence the assertion with the row number.
     */
    private static View cell(Fragment fragment, int position) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(ViewIds.recyclerView);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /**
     * Sends a real down/up touch pair at (5, 5), 50 ms apart, rather than performClick, so
     * handlers that react to touch events, not only to click listeners, receive it.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * getIntExtra falls back to 0, so a missing fragmentId fails here, because every expected id
     * is nonzero.
     */
    private static void assertResult(Activity activity, int fragmentId, String pageId) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(fragmentId, data.getIntExtra("fragmentId", 0));
        assertEquals(pageId, data.getStringExtra("pageId"));
    }

    @Test public void sheetGridReturnsTheTappedPage() {
        MrswActivityNavigation activity = start(0, 1, 3);
        TabLayout tabs = (TabLayout) activity.findViewById(ViewIds.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Contents", tabs.getTabAt(1).getText().toString());

        // Two columns, mirrored: the first cell is sheet s2 (p3 left of p2), the second sheet s1.
        View pair = cell(fragment(activity, SheetGridFragment.class), 0);
        // The spread is labelled right-to-left with the higher page first, matching the mirrored
        // images below it.
        assertEquals("3  -  2", ((TextView) pair.findViewById(ViewIds.pageLabel)).getText().toString());
        assertEquals("p3", pair.findViewById(ViewIds.pairLeftImage).getTag());
        assertEquals("p2", pair.findViewById(ViewIds.pairRightImage).getTag());
        // s2 is the current sheet; it plays a video (its object) and has audio (hasAudio)
        assertEquals(ContextCompat.getColor(context, ColorIds.colorCurrent), ((ColorDrawable) pair.getBackground()).getColor());
        assertEquals(View.VISIBLE, pair.findViewById(ViewIds.markBadge).getVisibility());
        assertEquals(View.VISIBLE, pair.findViewById(ViewIds.noteBadge).getVisibility());
        View single = cell(fragment(activity, SheetGridFragment.class), 1);
        assertEquals(View.GONE, single.findViewById(ViewIds.markBadge).getVisibility());

        // s1 holds only p1, so tapping its single image returns p1 with the sheet tab's id 4097.
        tap(single.findViewById(ViewIds.primaryImage));
        assertResult(activity, 4097, "p1");
    }

    @Test public void contentsListReturnsTheHeadingsPage() {
        MrswActivityNavigation activity = start(1, 0, 3);
        ContentListFragment contents = fragment(activity, ContentListFragment.class);

        View cover = cell(contents, 0);
        assertEquals("Cover", ((TextView) cover.findViewById(ViewIds.titleText)).getText().toString());
        // The indent layout gains one child per level: 1 for a top-level heading, 2 for one nested
        // a level down.
        assertEquals(1, ((LinearLayout) cover.findViewById(ViewIds.indentLayout)).getChildCount());
        // "Star map" sits under "Feature" (no colour of its own): one indent strip before the title
        View nested = cell(contents, 2);
        assertEquals("Star map", ((TextView) nested.findViewById(ViewIds.titleText)).getText().toString());
        assertEquals(2, ((LinearLayout) nested.findViewById(ViewIds.indentLayout)).getChildCount());

        // Contents rows react to a plain click, so performClick is enough here, unlike the image
        // cells.
        nested.performClick();
        assertResult(activity, 4098, "p3");
    }

    @Test public void bookmarkGridShowsBookmarkedSheetsOnly() {
        // no bookmark yet: the empty state
        MrswActivityNavigation empty = start(2, 0, 3);
        View none = fragment(empty, ThumbnailGridFragment.class).getView();
        assertEquals("No bookmarks", ((TextView) none.findViewById(ViewIds.emptyTitle)).getText().toString());

        Bookmark bookmark = new Bookmark();
        bookmark.setContentId(SampleBook.ROOT);
        bookmark.setPageId("p3");
        bookmark.setPageNumber(3);
        bookmark.setType(1);
        bookmark.setEnabled(1);
        bookmark.setUpdateDate("2024-05-06 07:08:09");
        // The bookmark goes straight into the page DAO, so the second screen only shows it if it
        // reads the store when it opens.
        CacheStore.getPageDao(context).insertBookmark(bookmark);

        MrswActivityNavigation activity = start(2, 0, 3);
        ThumbnailGridFragment grid = fragment(activity, ThumbnailGridFragment.class);
        RecyclerView list = (RecyclerView) grid.getView().findViewById(ViewIds.recyclerView);
        // one sheet in a mirrored row of two: a blank cell, then s2
        assertEquals(2, list.getAdapter().getItemCount());
        // INVISIBLE, not GONE, so the blank cell still takes its slot and s2 stays in the mirrored
        // second column.
        assertEquals(View.INVISIBLE, cell(grid, 0).getVisibility());
        View sheet = cell(grid, 1);
        // p3 is drawn on the left, so its mark is the first one
        assertEquals(View.VISIBLE, sheet.findViewById(ViewIds.firstMark).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(ViewIds.secondMark).getVisibility());

        // Tapping the left image returns p3 with the bookmark tab's id 4099.
        tap(sheet.findViewById(ViewIds.leftImage));
        assertResult(activity, 4099, "p3");
    }

    @Test public void notesListReturnsThePageUnderTheNote() throws Exception {
        AnnotationManager manager = AnnotationManager.getInstance();
        // The note is added to sheet s2 at bounds 130, 20, 200, 60 and stored through putEntry and
        // saveHistory.
        Sheet sheet = manager.pushEntry(context, "s2");
        NoteAnnotation note = new NoteAnnotation();
        note.setText("Find Leo");
        note.setBounds(130, 20, 200, 60);
        // The title is a Date parsed from a fixed pattern, and parse can throw ParseException,
        // which the test declares.
        note.setTitle(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse("2024/05/06 07:08:09"));
        sheet.addAnnotation(note);
        manager.putEntry(sheet);
        manager.saveHistory(context);
        // Drops the instance that holds the note in memory, so the screen cannot reach it through
        // the static field and has only what saveHistory wrote.
        reset(AnnotationManager.class);

        // four tabs, as MrswActivityMain sends with speech enabled
        MrswActivityNavigation activity = start(3, 0, 4);
        HotspotListFragment notes = fragment(activity, HotspotListFragment.class);
        // Row 0 is the page-range header for the sheet; the note itself follows at row 1.
        assertEquals("Pages 2 - 3", ((TextView) cell(notes, 0).findViewById(ViewIds.headerTitle)).getText().toString());
        View row = cell(notes, 1);
        assertEquals("Find Leo", ((TextView) row.findViewById(ViewIds.noteText)).getText().toString());

        // the note's corner lies on p3, the right half of s2
        row.performClick();
        // The notes tab answers with 4100, one past the bookmark tab's 4099, and the page under
        // the note.
        assertResult(activity, 4100, "p3");
    }
}
