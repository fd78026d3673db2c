package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.annotation.Annotation;
import app.annotation.AnnotationManager;
import app.annotation.FreehandAnnotation;
import app.annotation.LineAnnotation;
import app.annotation.NoteAnnotation;
import app.annotation.Sheet;
import app.callback.PageCallback;
import app.settings.ConfirmDialogFragment;
import app.settings.EditDialogFragment;
import app.settings.HelpDialog;
import app.ui.toolbar.PenToolbar;
import app.ui.toolbar.TextToolbar;
import jp.co.dalvozo.viewer.AnnotationView;

/**
 * The annotation editor as MrswActivityMain opens it (drawer items 201-203 put the tool in
 * AnnotationManager, then request code 4100 with an empty "args" bundle): drawing a stroke and a
 * line, undo and redo, adding a text note through the edit dialog, deleting with confirmation,
 * leaving, and finding the annotations again. Waits for the viewer loop to come into the build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MrswActivityEditTest {
    /**
     * Each test gets a fresh folder for the book files written in setUp, and JUnit deletes it
     * afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
        // what MrswActivityMain.initSession does for a book with notes: the shared reader, the
        // annotation folder (clearStore) and the page engine
        BaseActivity.sharedLicenseManager = ReaderController.create(context, TestBook.viewerData(base), TestBook.content(base));
        AnnotationManager.setAnnotationDir(BaseActivity.sharedLicenseManager.getStoreId());
        BaseActivity.sharedLicenseManager.initEngine(context);
        BaseActivity.sharedLicenseManager.startLoad(new PageCallback() {
            @Override public void onPageCount(int count) { }
            @Override public void onProgress(int pages) { }
            @Override public void onFinished(int result) { }
        });
        // Dropped after the annotation folder is set, so the manager that open() creates starts
        // from this test's folder and not from an instance left in the JVM by an earlier test.
        newProcess();
    }

    /** AnnotationManager keeps one instance per process; a new one reads the stored sheets again. */
    private static void newProcess() throws Exception {
        // Depends on a private static field named exactly "instance". If it is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        Field instance = AnnotationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private MrswActivityEdit open(int tool) throws Exception {
        // The tool is set before the activity is built, as the drawer does before starting request
        // code 4100. The test uses 1 (marker) and, on the second visit, 3 (lines).
        AnnotationManager.getInstance().setCurrentPage(tool);
        Intent intent = new Intent(context, MrswActivityEdit.class);
        intent.putExtra("args", new Bundle());
        MrswActivityEdit activity = Robolectric.buildActivity(MrswActivityEdit.class, intent).setup().get();
        // toolbar, viewer, FAB and help are set up one posted step after another; the page
        // decodes on its own thread
        for (int i = 0; i < 100 && overlay(activity) == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // One more second of looper time runs the setup steps posted after the layer appears, such
        // as the help dialog and the FAB.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull("drawing layer", overlay(activity));
        return activity;
    }

    private static AnnotationView annotationView(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(ViewIds.editContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AnnotationView) return (AnnotationView) container.getChildAt(i);
        }
        // Null when the container has no AnnotationView yet. overlay() treats that as "not ready".
        return null;
    }

    /** The drawing layer is the annotation view's top child once the page is ready. */
    private static View overlay(Activity activity) {
        AnnotationView view = annotationView(activity);
        if (view == null || view.getChildCount() == 0) return null;
        View top = view.getChildAt(view.getChildCount() - 1);
        // Matched by simple class name. If that class is renamed, open() waits out its 100 rounds
        // and fails on "drawing layer".
        return top.getClass().getSimpleName().equals("DrawingOverlay") ? top : null;
    }

    /**
     * Returns the last matching child, not the first, or null if there is none. When several
     * panels of one type are present, the newest one wins.
     */
    private static <T extends View> T lastPanel(Activity activity, Class<T> type) {
        ViewGroup container = (ViewGroup) activity.findViewById(ViewIds.editContainer);
        T found = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (type.isInstance(container.getChildAt(i))) found = type.cast(container.getChildAt(i));
        }
        return found;
    }

    /**
     * Takes x,y pairs: the first pair is DOWN, the last is UP, and the rest are MOVE, spaced 20 ms
     * apart (i steps by 2). Four pairs give times 0, 20, 40 and 60 ms. Two equal pairs make a tap.
     * An odd count throws ArrayIndexOutOfBoundsException. A single pair sends DOWN with no UP.
     */
    private static void stroke(View view, float... points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, points[i], points[i + 1], 0);
            view.dispatchTouchEvent(event);
            // Events from obtain() go back to the pool once dispatched.
            event.recycle();
        }
        // Lets the view finish whatever the UP event queued before the sheet is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private Sheet sheet() {
        // Looked up again on each call, so every assertion reads what the manager holds at that
        // moment.
        return AnnotationManager.getInstance().getEntry(context, "s1");
    }

    private static List<Class<?>> kinds(Sheet sheet) {
        List<Class<?>> kinds = new ArrayList<>();
        for (Annotation annotation : sheet.getAnnotations()) kinds.add(annotation.getClass());
        return kinds;
    }

    private static Fragment dialog(Activity activity, String tag) {
        return ((MrswActivityEdit) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        return null;
    }

    private static void clickPositive(Fragment confirm) {
        ((AlertDialog) ((ConfirmDialogFragment) confirm).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click before the caller's assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test public void drawsUndoesAddsNotesDeletesAndKeepsThemForTheNextVisit() throws Exception {
        MrswActivityEdit activity = open(1);
        View layer = overlay(activity);
        // The strokes reach from cx - 40 to cx + 60 and from cy - 20 to cy + 34. They stay inside
        // the layer only if it is wider than 120 px and taller than 68 px.
        float cx = layer.getWidth() / 2f;
        float cy = layer.getHeight() / 2f;

        // the editing tutorial (type 2) shows on the first visit only
        Fragment tutorial = dialog(activity, HelpDialog.class.getSimpleName());
        assertNotNull(tutorial);
        assertTrue(BaseActivity.sharedLicenseManager.getPreferences().isTutorialEdit());
        // The tutorial is skipped before drawing, so its dialog does not sit over the layer during
        // the strokes.
        tutorial.getView().findViewById(ViewIds.skipButton).performClick();
        ShadowLooper.idleMainLooper();

        // tool 1 (marker): a freehand stroke goes into the page's sheet, and undo/redo walk it
        stroke(layer, cx, cy, cx + 20, cy, cx + 40, cy + 10, cx + 60, cy + 10);
        assertEquals(1, kinds(sheet()).size());
        assertEquals(FreehandAnnotation.class, kinds(sheet()).get(0));
        TextToolbar marker = lastPanel(activity, TextToolbar.class);
        View undo = marker.findViewById(ViewIds.undoButton);
        assertTrue(undo.isEnabled());
        undo.performClick();
        // Undo removes the stroke from the sheet itself, not just from the screen.
        assertTrue(kinds(sheet()).isEmpty());
        marker.findViewById(ViewIds.redoButton).performClick();
        assertEquals(1, kinds(sheet()).size());

        // tool 3 (lines) from the FAB menu: a line joins the stroke
        activity.findViewById(ViewIds.fabUndoRedo).performClick();
        // The tool change is applied on the looper, so the overlay is looked up again below rather
        // than reusing layer.
        ShadowLooper.idleMainLooper();
        stroke(overlay(activity), cx - 40, cy + 30, cx, cy + 32, cx + 40, cy + 34);
        assertTrue(kinds(sheet()).contains(LineAnnotation.class));
        assertEquals(2, kinds(sheet()).size());

        // tool 2 (notes): a tap asks for the text; leaving the dialog unchanged adds nothing
        activity.findViewById(ViewIds.fabPicture).performClick();
        ShadowLooper.idleMainLooper();
        // The same point twice gives DOWN and UP with no movement, which is a tap.
        stroke(overlay(activity), cx, cy - 20, cx, cy - 20);
        EditDialogFragment edit = (EditDialogFragment) dialog(activity, EditDialogFragment.TAG2);
        assertNotNull(edit);
        navigationButton((Toolbar) edit.getView().findViewById(ViewIds.toolbar)).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog(activity, EditDialogFragment.TAG2));
        // The sheet is checked after the dialog closes: backing out of the dialog must not leave
        // an empty note.
        assertEquals(0, sheet().countNotes());

        // a second tap, some text and save: the note is on the page
        stroke(overlay(activity), cx, cy - 20, cx, cy - 20);
        edit = (EditDialogFragment) dialog(activity, EditDialogFragment.TAG2);
        ((EditText) edit.getView().findViewById(ViewIds.editText)).setText("Orion");
        ((Toolbar) edit.getView().findViewById(ViewIds.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, sheet().countNotes());
        NoteAnnotation note = sheet().getNotes().get(0);
        assertEquals("Orion", note.getText());

        // the notes panel's action deletes this page's notes after a confirmation
        lastPanel(activity, PenToolbar.class).findViewById(ViewIds.panelActionButton).performClick();
        ShadowLooper.idleMainLooper();
        Fragment confirm = dialog(activity, ConfirmDialogFragment.TAG);
        assertNotNull(confirm);
        clickPositive(confirm);
        assertEquals(0, sheet().countNotes());
        // Deleting removes notes only: the stroke and the line are still there.
        assertEquals(2, kinds(sheet()).size());

        // leaving saves the sheets; the editor answers RESULT_CANCELED
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // another visit (a new process) finds the stroke and the line, without the tutorial
        newProcess();
        List<Class<?>> stored = kinds(AnnotationManager.getInstance().getEntry(context, "s1"));
        assertTrue(stored.contains(FreehandAnnotation.class));
        assertTrue(stored.contains(LineAnnotation.class));
        MrswActivityEdit again = open(3);
        // The first visit is enough to turn the tutorial off; if the flag were kept only in memory
        // it would show again here.
        assertNull(dialog(again, HelpDialog.class.getSimpleName()));
        assertFalse(kinds(sheet()).isEmpty());
    }
}
