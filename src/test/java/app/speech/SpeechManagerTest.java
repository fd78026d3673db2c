/*
 * Runs SpeechManager end to end under Robolectric, one language per test. Each test starts a fresh
 * process, writes the media book into a temporary cache folder and opens its reader and MeCL text
 * for the chosen language. It then initializes speech with the book's style settings, plays,
 * pauses and resumes over text1's range, and idles the main looper until reading stops. The
 * Spanish test checks the text the TextToSpeech shadow recorded, and the Japanese test counts the
 * bytes written to any AudioTrack.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.document.ContentInfo;
import jp.co.dalvozo.library.MediaBook;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.font.MrswFontComponents;
import jp.co.dalvozo.mecl.font.MrswFontManager;
import jp.co.dalvozo.newsstand.main.StartDriver;

/**
 * Reading a text item aloud as the speech viewer joins it: the book's controller, the MeCL engine
 * set up by the font manager with the item's article, then SpeechManager.initialize with the
 * book's tts settings and play/pause over the item's text range. Spanish selects the platform
 * TextToSpeech (Robolectric's), Japanese the VoiceText stand-in (silence into an AudioTrack).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechManagerTest {
    /**
     * Each test gets a new empty folder that is deleted afterwards, so book files and the folder's
     * contents never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File base;

    @Before public void setUp() throws Exception {
        StartDriver.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // The book goes into a "cache" subfolder; MediaBook.write also records each file's hash
        // through CacheHelper, so the database entries match the files on disk.
        base = folder.newFolder("cache");
        MediaBook.write(app, base);
    }

    /** Opens the book in the given language and loads text1's article into MeCL; returns its range. */
    private int[] openText(String language) {
        ReaderController controller = ReaderController.create(app, MediaBook.viewerData(base), MediaBook.content(base, language));
        // The font manager receives the controller's colour mode, orientation, the test language
        // and the resolved font table path; both listener callbacks are left empty because nothing
        // here waits on them.
        MrswFontManager.initialize(app, controller.getColorMode(), controller.getOrientation(), language,
                controller.resolvePath(controller.getReader().getFontTables().getFont()), new MrswFontManager.DownloadListener() {
                    @Override public void onFinish(MrswFontComponents components, int result) {
                    }

                    @Override public void onProgressUpdate(MrswFontComponents components, int count) {
                    }
                });
        // text1 is the MeCL text asset that MediaBook.ISSUE places on sheet s1.
        ContentInfo.PageInfo.PageObject item = controller.getReader().findFirstItem("text1");
        // A non-null sheet info shows the article is loaded into MeCL before any speech call
        // depends on it.
        assertNotNull(MrswMeCLSupporter.getInstance().getSheetInfoByTextPosition(item.getId(), item.getMeclTables(), 160, 240, 0));
        // Both values are read from text1's range1, declared in the issue as byte range 0-46, and
        // are passed unchanged as the two position arguments of every play call.
        return new int[] { controller.getReader().getByteOrIdValue("text1", "range1"), controller.getReader().getByteValue("text1", "range1") };
    }

    /**
     * Both tests expect voice data to be present, so any report that it is missing fails the test
     * at once.
     */
    private static final EngineListener NO_DATA = new EngineListener() {
        @Override public void onMissingVoiceData() {
            throw new AssertionError("voice data reported missing");
        }
    };

    /** Plays, pauses and resumes; the state follows each call at once. */
    private void playPauseResume(int[] range) {
        // Play sets the playing state synchronously, without idling the looper, so the assertion
        // right after the call can see it.
        SpeechManager.play(app, range[0], range[1]);
        assertTrue(SpeechManager.isPlaying());
        SpeechManager.pause();
        assertTrue(SpeechManager.isPaused());
        assertFalse(SpeechManager.isPlaying());
        // A second play with the same range after a pause must resume, leaving the manager playing
        // again.
        SpeechManager.play(app, range[0], range[1]);
        assertTrue(SpeechManager.isPlaying());
    }

    /** Runs the main looper until the reading has ended. */
    private static void awaitEnd() throws InterruptedException {
        // The wait is bounded at 1000 rounds of 10 ms virtual looper time plus 10 ms real sleep,
        // about 10 s of real time; the sleep gives any work on other threads time to finish.
        for (int i = 0; i < 1000 && (SpeechManager.isPlaying() || SpeechManager.isPaused()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // This fails with "still reading" only when all 1000 rounds ran out before playback and
        // pause both cleared.
        assertFalse("still reading", SpeechManager.isPlaying() || SpeechManager.isPaused());
    }

    @Test public void spanishReadsThroughThePlatformSpeechEngine() throws Exception {
        // Registers Spanish with Robolectric's TextToSpeech shadow so that the platform engine
        // reports the language as available.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        int[] range = openText("es");

        assertTrue(SpeechManager.initialize(app, "es", ReaderController.getInstance().getReader().getStyleSettings(), NO_DATA));
        // Runs what initialization posted to the main looper before the state checks that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SpeechManager.isDownloadableLanguage());
        assertTrue(SpeechManager.isSpeaking());

        playPauseResume(range);
        awaitEnd();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The whole range is spoken as one utterance, and it carries TEXT1's sentence without the
        // leading '#'.
        assertEquals(1, spoken.size());
        assertTrue(spoken.get(0), spoken.get(0).contains("Vega, Deneb and Altair."));
    }

    @Test public void japaneseReadsThroughVoiceText() throws Exception {
        // An AtomicInteger gives the callback a mutable counter that the test reads consistently,
        // whichever thread writes the audio.
        final AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
                written.addAndGet(data.length);
            }
        });
        int[] range = openText("ja");

        assertTrue(SpeechManager.initialize(app, "ja", ReaderController.getInstance().getReader().getStyleSettings(), NO_DATA));
        // Unlike Spanish, Japanese is not a downloadable language, and two speakers are offered
        // for it.
        assertFalse(SpeechManager.isDownloadableLanguage());
        assertEquals(2, SpeechManager.getSpeakerNames(app).size());

        playPauseResume(range);
        awaitEnd();
        // the stand-in gives 100 ms of 16 kHz 16-bit silence (3200 bytes) per character read
        assertTrue(String.valueOf(written.get()), written.get() > 0 && written.get() % 3200 == 0);
    }
}
