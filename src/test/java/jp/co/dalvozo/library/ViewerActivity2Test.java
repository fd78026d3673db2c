/*
 * Drives ViewerActivity2 under Robolectric on the MediaBook written into a temporary cache folder.
 * setUp starts from StartDriver's fresh process and registers Spanish with the shadow speech
 * engine, and each test then calls launch, which builds the activity from the three loader extras.
 * The first test goes through the SpeechNavigationView found as the content frame's first child:
 * the item list, picking an item, pause and play, the next page, the engine menu's confirm dialog
 * and the result set on back. awaitSpoken polls the shadow engine because utterances arrive
 * asynchronously. The second test sends the running-state broadcast first and then a headset key,
 * and expects a started audio controller service.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.settings.ConfirmDialogFragment;
import app.speech.SpeechManager;
import jp.co.dalvozo.viewer.SpeechNavigationView;

/**
 * The speech reader as ContentLoader.launchViewer starts it (extras CONTENT_ID, DATASET_CONTENT,
 * DATASET_VIEWER) on a book that the loader has left in a folder. The book language is Spanish,
 * so the platform speech engine (Robolectric's TextToSpeech) reads; the text engine is the
 * libmecl stand-in (stubs.shadows.ShadowMeCL).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivity2Test {
    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards, so a book
     * written by one test never reaches the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File base;

    @Before public void setUp() throws Exception {
        // This runs first in setUp, so the book and its hashes are written into the state it
        // leaves rather than into what an earlier test left.
        jp.co.dalvozo.newsstand.main.StartDriver.freshProcess();
        app = RuntimeEnvironment.getApplication();
        base = folder.newFolder("cache");
        MediaBook.write(app, base);
        // Without this, the shadow engine would not report the "es" locale as available, and
        // launch hands MediaBook.content that language.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
    }

    private ActivityController<ViewerActivity2> launch() {
        Intent intent = new Intent(app, ViewerActivity2.class)
                .putExtra("CONTENT_ID", MediaBook.BOOK_ROOT)
                .putExtra("DATASET_CONTENT", MediaBook.content(base, "es"))
                .putExtra("DATASET_VIEWER", MediaBook.viewerData(base));
        // setup() carries the activity through create, start and resume; the idle that follows
        // runs the posted steps, so the navigation view and its list exist before any assertion.
        ActivityController<ViewerActivity2> controller = Robolectric.buildActivity(ViewerActivity2.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static SpeechNavigationView navigation(Activity activity) {
        // If the layout ever puts another view first in the content frame, this cast throws
        // ClassCastException.
        return (SpeechNavigationView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper (10 ms a step) until the speech engine has spoken count texts. */
    private static List<String> awaitSpoken(int count) throws InterruptedException {
        // The limit is 500 steps of 10 ms looper time plus 10 ms of real sleep each, which gives
        // background threads time to hand their text to the engine.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The last instance is read again on every step because the engine may be created only
            // after some steps; until then it is null and the loop keeps waiting.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // The check is "at least count", so extra utterances end the wait instead of stalling
            // it.
            if (tts != null && shadowOf(tts).getSpokenTextList().size() >= count) {
                return shadowOf(tts).getSpokenTextList();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing spoken");
    }

    @Test public void readsAPickedItemAloudPausesAndOffersTheEngineMenu() throws Exception {
        ActivityController<ViewerActivity2> controller = launch();
        ViewerActivity2 activity = controller.get();
        SpeechNavigationView navigation = navigation(activity);

        // the first page's spoken items are listed
        ListView list = navigation.findViewById(ViewIds.speechItemList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Exactly one item is expected, so a second spoken block on the first page would fail
        // here.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Vega, Deneb and Altair.", ((SpeechNavigationView.SpeechItem) list.getAdapter().getItem(0)).text);
        TextView label = navigation.findViewById(ViewIds.speechPageLabel);
        assertFalse(label.getText().toString().isEmpty());

        // picking it reads its sheet
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(navigation.isSpeaking());
        List<String> spoken = awaitSpoken(1);
        assertTrue(spoken.get(0), spoken.get(0).contains("Vega"));
        assertTrue(SpeechManager.isInitialized());

        // the platform engine cannot hold a sentence, so pause ends the reading; play starts again
        View play = navigation.findViewById(ViewIds.speechPlayButton);
        play.performClick();
        assertFalse(navigation.isSpeaking());
        assertEquals(app.getString(StringIds.speechPlay), play.getContentDescription().toString());
        play.performClick();
        assertTrue(navigation.isSpeaking());
        // spoken.size() is read when the call is made, so the wait ends only on an utterance after
        // those already counted, which shows that play started again.
        awaitSpoken(spoken.size() + 1);

        // the next page's item follows
        navigation.findViewById(ViewIds.speechNextPageButton).performClick();
        // Page indexes start at 0, so one press from the first page gives 1.
        assertEquals(1, navigation.getCurrentPageIndex());
        assertEquals("The Milky Way.", ((SpeechNavigationView.SpeechItem) list.getAdapter().getItem(0)).text);

        // the engine menu asks whether to open the speech settings
        PopupMenu menu = new PopupMenu(activity, navigation);
        activity.getMenuInflater().inflate(MiscIds.speechViewerMenu, menu.getMenu());
        assertNotNull(menu.getMenu().findItem(ViewIds.menuSpeechEngine));
        shadowOf(activity).clickMenuItem(ViewIds.menuSpeechEngine);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG);
        assertNotNull(dialog);
        assertEquals(23, dialog.getArguments().getInt("action"));

        // back closes the reader with its result for the host
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The host reads this extra from the result intent, so its name has to match exactly.
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK"));
    }

    @Test public void headsetKeysReachTheAudioServiceOnceItRuns() {
        launch();

        // the reader's receiver follows the service's running state
        app.sendBroadcast(new Intent("action.UPDATE_RUNNING_STATE").putExtra("extra.RUNNING_STATE", true));
        // The running-state broadcast goes before the key; the test's name ties the forwarding to
        // that state.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the earliest service start not yet consumed, so any other
        // service the reader started first would be the one checked here.
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull(command);
        assertEquals(MrswServiceAudioController.class.getName(), command.getComponent().getClassName());
        assertEquals("action.CONTROLLER_PLAYPAUSE", command.getAction());
    }
}
