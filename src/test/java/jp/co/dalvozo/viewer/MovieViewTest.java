/*
 * Plays a page video in MovieView using Robolectric's MediaPlayer. setUp opens a reader session
 * over MediaBook and makes every MediaPlayer report a 4000 ms duration. It also records each
 * created player in players so the test can reach the one MovieView made. Both hooks are static,
 * which is why tearDown resets them. Playback only begins once a surface exists, so the tests fire
 * the surface-created callbacks by hand. They then check play, pause, mark and stop through
 * AnnotationListener events recorded as strings, and the static mapping from error codes to
 * messages.
 */
package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.book.AnnotationHandle;
import app.callback.PageCallback;
import jp.co.dalvozo.library.MediaBook;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;
import jp.co.dalvozo.library.ViewerPreferences;

/**
 * A page's video as PageOverlayView embeds it: MovieView opens the book file through the reader
 * session, plays it in a MediaPlayer (Robolectric's) on its surface, with its control bar.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieViewTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private Activity activity;
    /**
     * Players in creation order; the last entry is the one MovieView created most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Entries read "select <position> <playing>", "error <code>" or "cancel", so tests compare
     * plain strings.
     */
    private final List<String> events = new ArrayList<>();

    private final AnnotationListener listener = new AnnotationListener() {
        @Override public void onSelect(AnnotationHandle handle) {
            events.add("select " + handle.getPosition() + " " + handle.isPlaying());
        }

        @Override public void onError(int error) {
            events.add("error " + error);
        }

        @Override public void onCancel() {
            events.add("cancel");
        }
    };

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File base = folder.newFolder("cache");
        MediaBook.write(app, base);
        Field instance = ViewerPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ReaderController controller = ReaderController.create(app, MediaBook.viewerData(base), MediaBook.content(base, "ja"));
        controller.initEngine(app);
        controller.startLoad(new PageCallback() {
            @Override public void onPageCount(int count) { }
            @Override public void onProgress(int pages) { }
            @Override public void onFinished(int result) { }
        });
        shadowOf(Looper.getMainLooper()).idle();

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // MediaInfo(4000, 0): every source lasts 4000 ms and has no preparation delay, so
                // prepare completes without advancing the clock.
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
        // Called for each MediaPlayer constructed, including those MovieView creates internally.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() {
        // Clears the media info provider and create listener, which are static, so they do not
        // carry over into other tests.
        ShadowMediaPlayer.resetStaticState();
    }

    private MovieView open(String path, int mode) {
        MovieView view = new MovieView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 300));
        view.open(path, mode, listener);
        view.setThumbnailSize(48);
        // Runs the work queued by open and the thumbnail size change before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The surface view MovieView adds for video. */
    private static SurfaceView surface(ViewGroup view) {
        // Only direct children are checked; null means no surface was added.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof SurfaceView) {
                return (SurfaceView) view.getChildAt(i);
            }
        }
        return null;
    }

    @Test public void playsAPageVideoOnItsSurfaceWithControls() {
        MovieView view = open("media/v.mp4", 770);

        // a tap starts it: the control bar comes, and playback waits for the surface
        assertTrue(view.togglePlayback());
        SurfaceView surfaceView = surface(view);
        assertNotNull(surfaceView);
        View controls = view.findViewById(ViewIds.playPauseButton);
        assertNotNull(controls);
        // Either no player exists yet or it is not playing, because playback has to wait for the
        // surface.
        assertTrue(players.isEmpty() || !players.get(0).isPlaying());

        SurfaceHolder holder = surfaceView.getHolder();
        // MovieView registered these callbacks on the fake holder; calling surfaceCreated by hand
        // is how the surface becomes available here.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The last created player is the one MovieView is using now.
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(4000, player.getDuration());

        // the play/pause button pauses it, the mark button reports the whole second reached
        player.seekTo(2345);
        shadowOf(Looper.getMainLooper()).idle();
        controls.performClick();
        assertFalse(player.isPlaying());
        view.findViewById(ViewIds.markButton).performClick();
        // "select 2000 false": position 2000 ms, not playing because the button paused it.
        assertEquals("select 2000 false", events.get(events.size() - 1));

        // stop shows the thumbnail again and tells the page
        assertTrue(view.stop());
        assertEquals("cancel", events.get(events.size() - 1));
        assertFalse(player.isPlaying());
    }

    @Test public void m4vLoadsLikeMp4AndErrorCodesHaveTheirMessages() {
        // an m4v video is loaded too, so a tap leads to playback once the surface exists
        MovieView view = open("media/v.m4v", 769);
        view.togglePlayback();
        SurfaceView surfaceView = surface(view);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(players.size() - 1).isPlaying());
        ((ViewGroup) view.getParent()).removeView(view);
        view.release();

        // the messages the viewer shows for load and playback errors
        assertEquals(app.getString(StringIds.errorMinus100), MovieView.errorMessage(app, -100));
        assertEquals(String.format(app.getString(StringIds.errorMinus31), "-31"), MovieView.errorMessage(app, -31));
        assertEquals(String.format(app.getString(StringIds.errorGeneral), "-12"), MovieView.errorMessage(app, -12));
        assertEquals(String.format(app.getString(StringIds.errorCode10), "11"), MovieView.errorMessage(app, 11));
        assertEquals(app.getString(StringIds.errorDefault), MovieView.errorMessage(app, -20212));
        // -199 and -200 lie on either side of the boundary isPlayableError draws.
        assertTrue(MovieView.isPlayableError(-199));
        assertFalse(MovieView.isPlayableError(-200));
    }
}
