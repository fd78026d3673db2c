/*
 * Exercises both tabs of the search screen. The store tab (page 1 of the view pager) searches the
 * server for issues not on the shelf. The shelf tab searches the shelved issues' books and shows
 * its empty view when the shelf is empty. The helpers find fragments by type, switch tabs, and
 * wait until a search reaches a status and its progress dialog has closed. Tests then follow a
 * result into the detail screens and check the intents they send. One test swaps the server for a
 * local HttpServer that holds its reply, to show that a cancelled search ends only once.
 */
package jp.co.dalvozo.newsstand.feature.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.PolicyManager;
import app.issue.Issue;
import app.search.PageResultsFragment;
import app.search.WordResultsFragment;
import app.shelf2.ShelfRepository;
import index.SearchIndex;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.DrawerRig;

/**
 * The drawer's search as MainActivity starts it (SearchActivity.start), against the stand-in
 * server's catalogue (issue003 and issue002 share the summer book, issue001 is the spring book):
 * the store tab asks GetSearchIssue.php about each issue not on the shelf, the shelf tab searches
 * the issues on the shelf through the book searcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class SearchActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private DrawerRig rig;

    @Before public void setUp() throws Exception {
        rig = DrawerRig.start(tmp);
        // Clears the search index shared between tests, so an earlier test's words cannot change
        // what the detail screens find.
        SearchIndex.getInstance().clear();
    }

    @After public void tearDown() {
        rig.stop();
    }

    private static SearchActivity searchScreen() throws Exception {
        return DrawerRig.launch(DrawerRig.sentBy(SearchActivity::start));
    }

    private static SearchView searchBox(SearchActivity activity) {
        return DrawerRig.find(activity.findViewById(R.id.toolbar), SearchView.class);
    }

    /**
     * Returns the first attached fragment of the given type. If there is none it throws an
     * AssertionError, so a missing tab fails the test with its class name.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static UnownedSearchFragment storeTab(SearchActivity activity) {
        ((ViewPager) activity.findViewById(R.id.view_viewpager)).setCurrentItem(1);
        DrawerRig.idle();
        return fragment(activity, UnownedSearchFragment.class);
    }

    private static List<String> ids(List<Issue> issues) {
        List<String> ids = new ArrayList<>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }

    /**
     * Waits for the search to reach the status with its progress dialog gone, then lets the
     * main thread run what the search's end posted (the toast).
     */
    private static void awaitEnd(final BaseSearchFragment fragment, final BaseSearchFragment.SearchStatus status, long timeoutMs) throws Exception {
        // The dialog is taken before waiting, so the condition watches the progress dialog of the
        // search just started. The search counts as ended only when both the status matches and
        // that dialog is closed.
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(DrawerRig.runUntil(() -> fragment.status == status && !progress.isShowing(), timeoutMs));
        DrawerRig.idle();
    }

    private static RecyclerView list(Fragment fragment, int id) {
        return (RecyclerView) fragment.getView().findViewById(id);
    }

    @Test public void storeSearchFindsIssuesOnTheServerAndOpensTheirWordAndPageResults() throws Exception {
        SearchActivity activity = searchScreen();
        final UnownedSearchFragment store = storeTab(activity);

        searchBox(activity).setQuery("Vega", true);
        awaitEnd(store, BaseSearchFragment.SearchStatus.Completion, 20000);
        // The store returns issue003 before issue002, and the test checks that order.
        assertEquals(Arrays.asList("issue003", "issue002"), ids(store.results));
        // Lays the screen out, because a RecyclerView has no child views to count or click until
        // it has been laid out.
        DrawerRig.layout(activity);
        RecyclerView results = list(store, R.id.widget_recyclerview);
        assertEquals(2, results.getChildCount());

        results.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnownedSearchDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Bundle bundle = intent.getBundleExtra("bundle");
        assertEquals("issue003", bundle.getString("issueId"));
        assertEquals("Vega", bundle.getString("SearchWords"));

        // The issue's words were indexed, so both tabs are there: the two matches and their pages.
        UnownedSearchDetailsActivity details = DrawerRig.launch(intent);
        // Two tabs are shown only because the issue's words were in the index, as the comment
        // above says.
        assertEquals(2, ((TabLayout) details.findViewById(R.id.widget_tablayout)).getTabCount());
        DrawerRig.layout(details);
        RecyclerView words = list(fragment(details, WordResultsFragment.class), R.id.mrsw_widget_recyclerview);
        assertEquals(2, words.getAdapter().getItemCount());
        assertEquals(2, list(fragment(details, PageResultsFragment.class), R.id.mrsw_widget_recyclerview).getAdapter().getItemCount());

        // A match opens the issue's back-issue detail screen.
        words.getChildAt(0).performClick();
        // The back-issue screen is started for a result, so it is read from the next
        // started-for-result intent, not from getNextStartedActivity.
        Intent detail = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals("jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity", detail.getComponent().getClassName());
        assertEquals("issue003", detail.getBundleExtra("bundle").getString("issueId"));
    }

    @Test public void emptyKeywordEmptyShelfAndKeywordWithoutHits() throws Exception {
        SearchActivity activity = searchScreen();
        final OwnedSearchFragment shelf = fragment(activity, OwnedSearchFragment.class);
        SearchView box = searchBox(activity);

        // The search box does not hand an empty keyword on: nothing starts.
        box.setQuery("", true);
        DrawerRig.idle();
        assertNull(ShadowDialog.getLatestDialog());
        // searchWords stays null because no search was started with the empty query.
        assertNull(shelf.searchWords);

        // Nothing on the shelf: the shelf tab shows its empty page and answers at once.
        assertEquals(android.view.View.VISIBLE, shelf.getView().findViewById(R.id.emptyView).getVisibility());
        box.setQuery("Vega", true);
        DrawerRig.idle();
        // With nothing on the shelf, no progress dialog is shown; the empty-result toast is the
        // whole answer.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(rig.context.getString(R.string.message_search_result_is_empty), ShadowToast.getTextOfLatestToast());

        // The store knows no issue with the word.
        ShadowToast.reset();
        final UnownedSearchFragment store = storeTab(activity);
        box.setQuery("nebula", true);
        awaitEnd(store, BaseSearchFragment.SearchStatus.Completion, 20000);
        assertTrue(store.results.isEmpty());
        assertEquals(rig.context.getString(R.string.message_search_result_is_empty), ShadowToast.getTextOfLatestToast());
        // Exactly one toast shows that the empty-result message is given once per search.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void storeSearchCancelledWhileAskingTheServerEndsOnce() throws Exception {
        // A server that holds the first question until the test lets it answer.
        rig.stop();
        // The asked latch tells the test that the request has arrived. The handler blocks on the
        // answer latch, for at most 20 s, until the test releases it.
        final CountDownLatch answer = new CountDownLatch(1);
        final CountDownLatch asked = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 18080), 0);
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<searchResult issueId=\"issue003\"/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            SearchActivity activity = searchScreen();
            final UnownedSearchFragment store = storeTab(activity);
            searchBox(activity).setQuery("nebula", true);
            // Cancelling only after the request is in flight is what makes this a
            // cancel-while-waiting case.
            assertTrue(asked.await(10, TimeUnit.SECONDS));

            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // The negative button of the progress dialog cancels the search.
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            DrawerRig.idle();
            assertFalse(progress.isShowing());
            assertEquals(BaseSearchFragment.SearchStatus.Canceled, store.status);
            assertEquals(1, ShadowToast.shownToastCount());

            // The question still open comes back and does not end the search a second time.
            answer.countDown();
            // The condition is never true, so this just runs the main thread for 2000 ms, giving
            // the late reply time to post anything it would post.
            DrawerRig.runUntil(() -> false, 2000);
            assertEquals(BaseSearchFragment.SearchStatus.Canceled, store.status);
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            // Releases the handler even if an assertion failed earlier, so it does not stay
            // blocked; stop(0) then closes the server at once.
            answer.countDown();
            slow.stop(0);
        }
    }

    @Test public void shelfSearchFindsTheIssueThroughTheBookSearcherAndListsItsHits() throws Exception {
        Issue spring = PolicyManager.getInstance().findPage("issue001");
        ShelfRepository.saveShelfItem(spring, 1);
        // The data store must initialize, returning 0, before the shelf search can read the book.
        assertEquals(0, AppApplication.getDataStore().initialize());

        SearchActivity activity = searchScreen();
        final OwnedSearchFragment shelf = fragment(activity, OwnedSearchFragment.class);
        searchBox(activity).setQuery("Spica", true);
        // Waits up to 60 000 ms, because the shelf search reads the issue's book content.
        awaitEnd(shelf, BaseSearchFragment.SearchStatus.Completion, 60000);
        assertEquals(Arrays.asList("issue001"), ids(shelf.results));

        DrawerRig.layout(activity);
        list(shelf, R.id.widget_recyclerview).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OwnedSearchDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Bundle bundle = intent.getBundleExtra("bundle");
        assertEquals("issue001", bundle.getString("issueId"));
        // The detail screen gets the issue's extracted URL, so it can search the same book again.
        assertEquals(spring.getExtractedUrl(), bundle.getString("url"));
        assertEquals("Spica", bundle.getString("SearchWords"));
        // The spring book is bound on the left (page direction code 0): the grids are not mirrored.
        assertEquals(0, bundle.getInt("spine"));

        // The issue is searched again for its hits: "Spica" is on page p2 only.
        final OwnedSearchDetailsActivity details = DrawerRig.launch(intent);
        final RecyclerView words = list(fragment(details, app.search.WordResultFragment.class), R.id.widget_recyclerview);
        final RecyclerView pages = list(fragment(details, app.search.OwnedPagesFragment.class), R.id.widget_recyclerview);
        // The detail lists fill as the second search runs, so this polls until each holds the one
        // hit.
        assertTrue(DrawerRig.runUntil(() -> words.getAdapter().getItemCount() == 1
                && pages.getAdapter().getItemCount() == 1, 60000));

        // A hit opens the viewer at its page.
        DrawerRig.layout(details);
        words.getChildAt(0).performClick();
        // Tapping the hit makes issue001 the current issue with no update pending, as the viewer
        // needs.
        assertEquals("issue001", AppApplication.getCurrentIssue().getId());
        assertFalse(AppApplication.isUpdateRequired());
    }
}
