package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.model2.PageLocation;
import app.pages.LinearPageFragment;
import app.pages.PageGridFragment;

/**
 * The search screen started as MrswActivityMain.startActivityByCode(4098, args) starts it: "args"
 * with queryText (or none), over the text table strings.xml of the sample book: "Tap here for the
 * star map." on p1 (sheet s1) and "Leo and Virgo." on p3 (sheet s2). A picked text hit returns
 * fragmentId 4353 with the hit's PageLocation as documentState, a picked page 4354 with pageId.
 */
@RunWith(RobolectricTestRunner.class)
public class MrswActivitySearchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private ReaderController controller;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Preferences are cleared so settings from an earlier test do not change how this search
        // runs.
        Field instance = ViewerPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        File base = folder.newFolder("cache");
        SampleBook.write(context, base);
        controller = SampleBook.open(context, base);
    }

    private MrswActivitySearch start(String queryText) {
        Intent intent = new Intent(context, MrswActivitySearch.class);
        // A null query leaves out "args" entirely, while "" sends args holding an empty query. The
        // last test covers both cases.
        if (queryText != null) {
            Bundle args = new Bundle();
            args.putString("queryText", queryText);
            intent.putExtra("args", args);
        }
        MrswActivitySearch activity = Robolectric.buildActivity(MrswActivitySearch.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The search runs as an AsyncTask; its end shows the hit count (or a message) as a toast. */
    private static String awaitToast() throws InterruptedException {
        // Up to 500 rounds of 10 ms real sleep, about 5 s, so the AsyncTask's thread can finish.
        // idle() then delivers its result on the main thread.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Work posted after the toast, such as the list update, runs before the caller reads the
        // lists.
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static RecyclerView list(MrswActivitySearch activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (RecyclerView) f.getView().findViewById(ViewIds.recyclerView);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View cell(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    @Test public void textHitsAreListedAndThePickedOneIsReturned() throws Exception {
        MrswActivitySearch activity = start("o");
        // "for" on p1, "Leo" and "Virgo" on p3
        assertEquals("3 hits", awaitToast());
        assertEquals("o", controller.getSearchQuery());
        RecyclerView hits = list(activity, LinearPageFragment.class);
        assertEquals(3, hits.getAdapter().getItemCount());
        // Hits are listed in page order: row 0 is p1 and rows 1 and 2 are p3.
        assertEquals("Leo and Virgo.", ((TextView) cell(hits, 1).findViewById(ViewIds.resultText)).getText().toString());

        cell(hits, 2).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(4353, data.getIntExtra("fragmentId", 0));
        PageLocation location = (PageLocation) data.getSerializableExtra("documentState");
        // the second "o" of "Leo and Virgo.", in region g2, which the book links to movie range r1
        assertEquals("p3", location.getPageId());
        // In "Leo and Virgo." the second "o" is at index 12, and the end is exclusive, so the
        // range is 12 to 13.
        assertEquals(12, location.getStartPosition());
        assertEquals(13, location.getEndPosition());
        assertEquals("movie", location.getAssetId());
        assertEquals("r1", location.getRangeId());
    }

    @Test public void pagesWithHitsAreGriddedAndThePickedPageIsReturned() throws Exception {
        MrswActivitySearch activity = start("o");
        awaitToast();
        RecyclerView pages = list(activity, PageGridFragment.class);
        // two sheets in one mirrored row: s2 first, then s1
        assertEquals(2, pages.getAdapter().getItemCount());
        View spread = cell(pages, 0);
        // only p3 of s2 has hits: it is drawn on the left, so only the top badge shows
        assertEquals(View.VISIBLE, spread.findViewById(ViewIds.badgeTop).getVisibility());
        assertEquals(View.GONE, spread.findViewById(ViewIds.badgeBottom).getVisibility());
        // s1 is a single page, so its image is shown in the bottom slot.
        assertEquals(View.VISIBLE, cell(pages, 1).findViewById(ViewIds.bottomImage).getVisibility());

        View left = spread.findViewById(ViewIds.leftImage);
        long now = SystemClock.uptimeMillis();
        // A touch sequence rather than performClick, as the navigation tests also use.
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(4354, data.getIntExtra("fragmentId", 0));
        assertEquals("p3", data.getStringExtra("pageId"));
    }

    @Test public void emptyQueryWaitsForInputAndUnknownWordFindsNothing() throws Exception {
        // an empty query starts nothing: the search box waits, empty and focused
        MrswActivitySearch waiting = start("");
        SearchView box = (SearchView) waiting.findViewById(ViewIds.searchView);
        assertEquals("", box.getQuery().toString());
        assertTrue(box.hasFocus());
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // An empty query is not stored, and no search runs.
        assertNull(controller.getSearchQuery());
        assertEquals(0, list(waiting, LinearPageFragment.class).getAdapter().getItemCount());

        // a word that is not in the book: a message and no results; the word is kept for next time
        MrswActivitySearch activity = start("zebra");
        assertEquals("No matches found.", awaitToast());
        assertEquals("zebra", controller.getSearchQuery());
        assertEquals(0, list(activity, LinearPageFragment.class).getAdapter().getItemCount());
        assertEquals(0, list(activity, PageGridFragment.class).getAdapter().getItemCount());

        // opened again without a query (drawer 101), the kept word is searched again
        ShadowToast.reset();
        // No "args" at all, so the screen falls back to the query the controller kept.
        start(null);
        assertEquals("No matches found.", awaitToast());
    }
}
