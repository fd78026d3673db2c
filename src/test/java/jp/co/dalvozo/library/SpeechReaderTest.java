/*
 * Drives ViewerActivity2 under Robolectric for the book issue002, using the intent
 * ShelfReader.read builds, against a StubServer that is started before each test and stopped after
 * it. The idle helper advances the main looper and then sleeps briefly in real time so that work
 * on other threads can post its results. stored resets ViewerPreferences' static instance so that
 * settings are read back the way a new process would read them. The tests poll in bounded loops
 * for dialogs, voice data, playback and page changes before they assert, and a condition that
 * never arrives surfaces as a failed assert or a null dereference.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.settings.ConfirmDialogFragment;
import app.settings.OptionsDialogFragment;
import app.settings.ProgressDialogFragment;
import app.settings.ToolbarDialog;
import app.speech.SpeechManager;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.viewer.SpeechNavigationView;
import stubs.server.StubServer;

/**
 * The speech reader on the stand-in server's summer issue (issue002, a Japanese book of viewer type
 * "speech", read by the VoiceText stand-in), opened as the shelf's Read opens it (ShelfReader).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
public class SpeechReaderTest {
    /**
     * Passed to ShelfReader.read in each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private Context context;

    @Before public void startServer() throws Exception {
        // The server serves the repository's data folder with these credentials, and "sample" is
        // the book id the catalogue files use.
        server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/server/data"), "reader", "stubpass", "sample");
        server.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** The reader's process ends: what it still reads aloud stops with it. */
    @After public void stopServer() {
        SpeechManager.stop();
        server.stop();
    }

    /**
     * Runs the main-looper tasks that fall within ms of the shadow clock, then sleeps 10 ms so
     * background threads can hand their work back to it.
     */
    private static void idle(long ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    private static ViewerActivity2 open(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start, resume and becoming visible. The
        // half-second idle then lets the book finish opening.
        ViewerActivity2 reader = Robolectric.buildActivity(ViewerActivity2.class, intent).setup().get();
        idle(500);
        return reader;
    }

    private static SpeechNavigationView navigation(ViewerActivity2 reader) {
        // The speech book's content root is expected to be the navigation view. Any other layout
        // fails here with a ClassCastException.
        return (SpeechNavigationView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The preferences as a new viewer process reads them. */
    private static ViewerPreferences stored(Context context) throws Exception {
        // Clearing the cached instance makes getInstance build a new one from what was saved to
        // storage.
        Field instance = ViewerPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ViewerPreferences.getInstance(context);
    }

    /**
     * Looks a view up inside a fragment and fails with the fragment and id in the message when the
     * view is missing.
     */
    private static View view(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        assertNotNull(fragment + " " + id, view);
        return view;
    }

    @Test public void aSpeechBookKeepsTheViewersSettings() throws Exception {
        // a page-viewer setting from an earlier reading
        stored(context).setCharSize(12, true);
        Intent intent = ShelfReader.read(tmp, "issue002");
        assertEquals(ViewerActivity2.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals(12, ReaderController.getInstance().getPreferences().getCharSize());
    }

    @Test public void theVoiceDataIsDownloadedAndTheBookIsReadAloud() throws Exception {
        ViewerActivity2 reader = open(ShelfReader.read(tmp, "issue002"));
        SpeechNavigationView navigation = navigation(reader);

        // the Japanese voice is not on the device yet: the reader offers to download it
        DialogFragment ask = null;
        // Polls up to 100 times, 50 ms apart, for the confirmation fragment tagged "c".
        for (int i = 0; i < 100 && ask == null; i++) {
            idle(50);
            ask = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("c");
        }
        // The dialog's message argument must be the voice-download text, and the voice must not be
        // ready yet.
        assertEquals(context.getString(StringIds.voiceDataDownloadMessage), ask.getArguments().getString("message"));
        assertFalse(SpeechManager.isVoiceDataReady(context));
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the download. This loop waits up to about five seconds for
        // the voice data to be reported as ready.
        for (int i = 0; i < 100 && !SpeechManager.isVoiceDataReady(context); i++) {
            idle(50);
        }
        assertTrue(SpeechManager.isVoiceDataReady(context));

        // picking the first item reads it, then the reader moves on to page 2
        ListView list = navigation.findViewById(ViewIds.speechItemList);
        // Position 0 with id 0 sends the list's item-click listener the same call a tap on the
        // first row would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        for (int i = 0; i < 100 && !SpeechManager.isPlaying(); i++) {
            idle(50);
        }
        assertTrue(SpeechManager.isPlaying());
        View play = navigation.findViewById(ViewIds.speechPlayButton);
        // pause holds the reading, play goes on with it
        play.performClick();
        assertFalse(navigation.isSpeaking());
        play.performClick();
        assertTrue(navigation.isSpeaking());
        // Waits up to 300 steps of 50 ms for the reader to move from page index 0 to the next
        // page.
        for (int i = 0; i < 300 && navigation.getCurrentPageIndex() == 0; i++) {
            idle(50);
        }
        assertEquals(1, navigation.getCurrentPageIndex());
        assertEquals("The Milky Way.", ((SpeechNavigationView.SpeechItem) list.getAdapter().getItem(0)).text);
    }

    @Test public void theReadersSpeechPageKeepsRateHighlightAndSpeaker() throws Exception {
        Intent intent = ShelfReader.read(tmp, "issue002");
        ViewerActivity2 reader = open(intent);
        // The 100 ms idle lets the settings dialog's fragment transaction commit before it is
        // looked up by tag.
        navigation(reader).findViewById(ViewIds.speechSettingsButton).performClick();
        idle(100);
        Fragment dialog = reader.getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);

        // the page mode tab leads to the speech page
        view(dialog, ViewIds.viewId_textSubtitle).performClick();
        ShadowLooper.idleMainLooper();
        SeekBar rate = (SeekBar) view(dialog, ViewIds.viewIdSizeSeekBar);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the shadow's
        // listener directly, as the end of a drag would.
        rate.setProgress(rate.getMax());
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        // The label and the highlight flag are captured now so they can be compared after the
        // reader reopens. The row click below flips the flag.
        String label = ((TextView) view(dialog, ViewIds.viewIdSizeLabel)).getText().toString();
        boolean highlight = ReaderController.getInstance().getPreferences().isSpeechHighlightEnabled();
        view(dialog, ViewIds.viewIdToggleRow).performClick();

        // the speaker picker (601) lists the engine's speakers; the second is chosen
        view(dialog, ViewIds.viewIdFontSetting).performClick();
        ShadowLooper.idleMainLooper();
        OptionsDialogFragment speakers = (OptionsDialogFragment) reader.getSupportFragmentManager().findFragmentByTag(OptionsDialogFragment.TAG);
        RadioGroup group = (RadioGroup) view(speakers, ViewIds.choiceGroup);
        assertEquals(2, group.getChildCount());
        // RadioGroup.check takes a view id, so this depends on the second button having id 1, the
        // same button the assertion reads through getChildAt(1).
        group.check(1);
        // Dismissing the picker and idling lets the chosen speaker's name reach the settings
        // page's label.
        speakers.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(((android.widget.RadioButton) group.getChildAt(1)).getText().toString(),
                ((TextView) view(dialog, ViewIds.viewIdFontName)).getText().toString());

        // the reader opened again (a new process) has them
        reader.onBackPressed();
        // The preferences are reloaded after the reader closes and before it opens again, so they
        // hold only what was written to storage.
        ViewerPreferences preferences = stored(context);
        open(intent);
        // The saved label must equal the stored rate run through the scale format string, and the
        // maximum slider position gives a rate above 1.0.
        assertEquals(label, context.getString(StringIds.stringIdScaleFormat, preferences.getSpeechPlaybackRate()));
        assertTrue(preferences.getSpeechPlaybackRate() > 1.0f);
        assertEquals(!highlight, preferences.isSpeechHighlightEnabled());
        assertEquals(1, preferences.getSpeechSpeaker());
        // A delta of 0 requires the reopened reader's controller to use exactly the stored rate.
        assertEquals(preferences.getSpeechPlaybackRate(), ReaderController.getInstance().getPreferences().getSpeechPlaybackRate(), 0f);
    }

    @Test public void theSpeechPagesVoiceDownloadOutlivesTheClosedSettings() throws Exception {
        ViewerActivity2 reader = open(ShelfReader.read(tmp, "issue002"));
        navigation(reader).findViewById(ViewIds.speechSettingsButton).performClick();
        idle(100);
        ToolbarDialog dialog = (ToolbarDialog) reader.getSupportFragmentManager().findFragmentByTag(ToolbarDialog.TAG);
        view(dialog, ViewIds.viewId_textSubtitle).performClick();
        ShadowLooper.idleMainLooper();

        // the page's button offers the voice that is not on the device yet (action 22)
        view(dialog, ViewIds.viewIdActionButton).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment ask = null;
        // The confirmation is found by its action argument rather than by tag, by checking every
        // fragment.
        for (Fragment each : reader.getSupportFragmentManager().getFragments()) {
            if (each instanceof ConfirmDialogFragment && each.getArguments().getInt("action") == 22) ask = (DialogFragment) each;
        }
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        // back on the progress cancels the download, back again closes the settings before it ends
        ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG)).getDialog().cancel();
        dialog.dismiss();
        String canceled = context.getString(StringIds.downloadCanceled);
        // The cancellation toast must still appear after its settings page has closed. The loop
        // waits up to 100 steps for it.
        for (int i = 0; i < 100 && !canceled.equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle(50);
        }
        assertEquals(canceled, ShadowToast.getTextOfLatestToast());
    }
}
