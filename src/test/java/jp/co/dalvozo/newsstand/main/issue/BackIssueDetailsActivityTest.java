/*
 * Drives the back-issue detail screen through its three ownership states, checking the button
 * labels for each. A paid issue offers Purchase, which shows a purchase dialog, and Trial, which
 * hands the issue over with the update flag set. A free issue offers Get, which shelves it and
 * finishes the screen. An owned issue offers Download, which hands it over without the flag. The
 * last test follows the Articles section to the article list and then to the article detail,
 * rebuilds that detail as after a rotation, and gets the free article.
 */
package jp.co.dalvozo.newsstand.main.issue;

import static jp.co.dalvozo.newsstand.main.issue.StubCatalogue.args;
import static jp.co.dalvozo.newsstand.main.issue.StubCatalogue.idle;
import static jp.co.dalvozo.newsstand.main.issue.StubCatalogue.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.config.PolicyManager;
import app.core.ShelfAction;
import app.shelf2.ShelfRepository;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleListActivity;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The back-issue detail screen as BackNumber opens it (openDetailActivity 3, extra "bundle" with
 * issueId and parentName), and the article list and article detail screens it leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class BackIssueDetailsActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private Locale locale;

    @Before public void setUp() throws Exception {
        // Must come before StubCatalogue.load: freshProcess empties PolicyManager's config and
        // reopens the shelf database, so running it later would throw away the loaded catalogue.
        // It also clears shelf rows a previous test left behind.
        jp.co.dalvozo.newsstand.main.StartDriver.freshProcess();
        context = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        StubCatalogue.load(tmp);
    }

    @After public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * These screens put their content fragment in R.id.container; the root view of that fragment
     * is returned.
     */
    private static View content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A successful Get is shown by the screen finishing with RESULT_OK and the
     * ShelfAction.purchase value under "detail_after_type" in its result intent; this checks all
     * three.
     */
    private static void assertFinishedWithPurchase(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertSame(ShelfAction.purchase, shadow.getResultIntent().getSerializableExtra("detail_after_type"));
    }

    @Test public void paidBackIssueOpensThePurchaseDialogAndReadsATrial() {
        BackIssueDetailsActivity activity = launch(context, BackIssueDetailsActivity.class, args("issue003", "Latest"));
        View root = content(activity);
        assertEquals("星空ガイド 秋号", text(root, R.id.text_title));
        assertEquals("Purchase", text(root, R.id.button_action_main));
        assertEquals("Trial", text(root, R.id.button_action_sub));

        root.findViewById(R.id.button_action_main).performClick();
        // The purchase dialog is shown through a fragment transaction that commits on the main
        // looper. Without draining the looper, findFragmentByTag would still return null.
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DialogPurchaseAction"));

        // The trial is handed to the host as the current issue, to be opened with updates.
        root.findViewById(R.id.button_action_sub).performClick();
        assertEquals("issue003", AppApplication.getCurrentIssue().getId());
        assertTrue(AppApplication.isUpdateRequired());
    }

    @Test public void freeBackIssueIsGotOntoTheShelf() {
        BackIssueDetailsActivity activity = launch(context, BackIssueDetailsActivity.class, args("issue001", "Star maps"));
        View root = content(activity);
        assertEquals("Get", text(root, R.id.button_action_main));
        assertEquals("Read", text(root, R.id.button_action_sub));

        root.findViewById(R.id.button_action_main).performClick();
        // The free Get records purchase type 1, the same type ShelfDetailActivityTest saves for an
        // owned free issue.
        assertTrue(ShelfRepository.isOnShelf("issue001"));
        assertEquals(1, ShelfRepository.getPurchaseType("issue001"));
        assertFinishedWithPurchase(activity);
    }

    @Test public void ownedBackIssueReadsAndDownloads() {
        // Purchase type 16 marks issue002, a paid issue, as owned. It is saved before launch
        // because the screen reads ownership when it is created.
        ShelfRepository.saveShelfItem(PolicyManager.getInstance().findPage("issue002"), 16);
        BackIssueDetailsActivity activity = launch(context, BackIssueDetailsActivity.class, args("issue002", "Features"));
        View root = content(activity);
        assertEquals("Read", text(root, R.id.button_action_main));
        Button download = (Button) root.findViewById(R.id.button_action_sub);
        assertEquals("Download", download.getText().toString());
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        assertEquals("issue002", AppApplication.getCurrentIssue().getId());
        assertFalse(AppApplication.isUpdateRequired());
    }

    @Test public void articlesSectionLeadsToTheArticleListAndDetail() {
        BackIssueDetailsActivity issueScreen = launch(context, BackIssueDetailsActivity.class, args("issue002", "Features"));
        RecyclerView sections = (RecyclerView) content(issueScreen).findViewById(R.id.widget_recyclerview);
        // The "Articles" header and the issue's one article.
        assertEquals(2, sections.getAdapter().getItemCount());
        View header = sections.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Articles", text(header, R.id.text_title));

        header.findViewById(R.id.button_see_more).performClick();
        Intent listIntent = shadowOf(issueScreen).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), listIntent.getComponent().getClassName());
        assertEquals("issue002", listIntent.getBundleExtra("bundle").getString("issueId"));

        // The captured intent is launched unchanged, so the list screen gets the same "bundle"
        // extra the detail screen built.
        ArticleListActivity listScreen = launch(ArticleListActivity.class, listIntent);
        RecyclerView articles = (RecyclerView) content(listScreen).findViewById(R.id.widget_recyclerview);
        assertEquals(1, articles.getAdapter().getItemCount());
        View card = articles.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Summer Triangle", text(card, R.id.text_title));

        card.performClick();
        ShadowActivity.IntentForResult detail = shadowOf(listScreen).getNextStartedActivityForResult();
        assertEquals(ArticleDetailsActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(10101, detail.requestCode);

        // A controller is built here instead of calling StubCatalogue.launch, because recreate()
        // is needed later.
        ActivityController<ArticleDetailsActivity> article = Robolectric.buildActivity(ArticleDetailsActivity.class, detail.intent).setup();
        idle();
        assertEquals("Summer Triangle", text(content(article.get()), R.id.text_title));
        // Made again from its saved state, as after a rotation, the screen still shows the article.
        article.recreate();
        idle();
        ArticleDetailsActivity articleScreen = article.get();
        View root = content(articleScreen);
        assertEquals("Summer Triangle", text(root, R.id.text_title));
        assertEquals("Get", text(root, R.id.button_action_main));
        assertEquals("Read", text(root, R.id.button_action_sub));

        root.findViewById(R.id.button_action_main).performClick();
        // issue002-a1 is the free article of the paid issue002, so Get shelves the article by its
        // own id.
        assertTrue(ShelfRepository.isOnShelf("issue002-a1"));
        assertFinishedWithPurchase(articleScreen);
    }
}
