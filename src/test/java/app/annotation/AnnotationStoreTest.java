/*
 * Checks that annotations survive a save and a reload. Each test fills a sheet with notes,
 * freehand strokes and lines through AnnotationManager and saves it. It then clears the manager
 * singleton by reflection and reads the sheet back, so what it checks cannot come from the old
 * manager's cache. setUp gives every test a fresh manager for one folder, and reload repeats the
 * reset before every read. The four tests cover a full round trip, the eraser splitting a stroke,
 * undo and redo before saving, and removal by type and range.
 */
package app.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dalvozo.library.ColorResources;
import jp.co.dalvozo.library.NoteResources;

/**
 * Annotations are edited through AnnotationManager (pushEntry / putEntry), written by saveHistory
 * into app_xml/&lt;folder&gt;/InputData.xml and read back by a fresh manager, as after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationStoreTest {
    private static final String FOLDER = "issue001";
    private Context context;

    /**
     * Each test starts with no manager instance, so the first getInstance inside the test builds
     * one for FOLDER rather than reusing one an earlier test left behind.
     */
    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        restart();
        AnnotationManager.setAnnotationDir(FOLDER);
    }

    /** Drops the manager singleton and its cache, as a new process would. */
    private static void restart() throws Exception {
        // The field is looked up by its name as a string, so renaming AnnotationManager's instance
        // field breaks every test here when it runs, not when it compiles.
        Field instance = AnnotationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Coordinates come as x, y pairs: stroke(context, 10, 20, 30, 40) adds (10,20) then (30,40),
     * so the count passed must be even.
     */
    private static FreehandAnnotation stroke(Context context, int... xy) {
        FreehandAnnotation stroke = new FreehandAnnotation(context);
        for (int i = 0; i < xy.length; i += 2) {
            stroke.addPoint(new Point(xy[i], xy[i + 1]));
        }
        return stroke;
    }

    private static LineAnnotation line(Context context, int x1, int y1, int x2, int y2) {
        LineAnnotation line = new LineAnnotation(context);
        line.setPointStart(x1, y1);
        line.setPointEnd(x2, y2);
        return line;
    }

    private static NoteAnnotation note(String text, int left, int top, int right, int bottom) {
        NoteAnnotation note = new NoteAnnotation();
        note.setText(text);
        note.setBounds(left, top, right, bottom);
        return note;
    }

    /**
     * Writes nothing itself; it only drops the manager, so the sheet getEntry returns is rebuilt
     * from the file saveHistory last wrote.
     */
    private Sheet reload(String sheetId) throws Exception {
        restart();
        return AnnotationManager.getInstance().getEntry(context, sheetId);
    }

    @Test public void allThreeKindsAreSavedAndReloaded() throws Exception {
        AnnotationManager manager = AnnotationManager.getInstance();
        Sheet sheet = manager.pushEntry(context, "s1");
        NoteAnnotation note = note("Tom & Jerry <3> \"quoted\"", 100, 120, 300, 220);
        // Colour type 4 is expected back as NoteResources.noteIcon4 once the note has been
        // reloaded.
        note.setColorType(4);
        // Parsed with the same yyyy/MM/dd HH:mm:ss pattern that the reloaded getTitle string is
        // compared against, so the two text forms line up.
        note.setTitle(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse("2024/05/06 07:08:09"));
        sheet.addAnnotation(note);
        sheet.addAnnotation(stroke(context, 10, 20, 30, 40, 50, 60));
        sheet.addAnnotation(line(context, 5, 6, 205, 106));
        manager.putEntry(sheet);
        manager.saveHistory(context);

        Sheet loaded = reload("s1");
        ArrayList<Annotation> items = loaded.getAnnotations();
        // Added as note, stroke, line, the sheet reads back as types 1, 3, 2: the stroke (cast to
        // FreehandAnnotation below) first, the line second and the note last.
        assertEquals(3, items.size());
        // Strokes and lines stay below notes, in the order they were added.
        assertEquals(1, items.get(0).getType());
        assertEquals(3, items.get(1).getType());
        assertEquals(2, items.get(2).getType());

        FreehandAnnotation stroke = (FreehandAnnotation) items.get(0);
        assertEquals(3, stroke.getPoints().size());
        assertEquals(new Point(50, 60), stroke.getPoints().get(2));
        // Neither the stroke's colour nor its width was set, so these check the defaults it
        // reloads with: penColor11 and the manager's state size for 1. The line's markerColor1
        // below is likewise a default.
        assertEquals(ContextCompat.getColor(context, ColorResources.penColor11), stroke.getColor());
        assertEquals(manager.getStateSize(context, 1), stroke.getStroke(), 0.001f);

        LineAnnotation line = (LineAnnotation) items.get(1);
        assertEquals(new Point(5, 6), line.getStartPoint());
        assertEquals(new Point(205, 106), line.getEndPoint());
        assertEquals(ContextCompat.getColor(context, ColorResources.markerColor1), line.getColor());

        NoteAnnotation reloaded = (NoteAnnotation) items.get(2);
        // The text holds &, <, > and double quotes, so this checks that the file's escaping gives
        // back exactly the characters that were saved.
        assertEquals("Tom & Jerry <3> \"quoted\"", reloaded.getText());
        assertEquals("2024/05/06 07:08:09", reloaded.getTitle());
        assertEquals(new Rect(100, 120, 300, 220), reloaded.getBounds());
        assertEquals(NoteResources.noteIcon4, reloaded.getIconResId());

        // Saving the reloaded sheet again must not grow the text (it was escaped twice before).
        AnnotationManager.getInstance().putEntry(loaded);
        // The reloaded sheet is put back and saved unchanged, and the note text read after that
        // must still equal the original.
        AnnotationManager.getInstance().saveHistory(context);
        assertEquals("Tom & Jerry <3> \"quoted\"", reload("s1").getNotes().get(0).getText());

        // Deleting the folder's file drops every sheet.
        AnnotationXmlStore.deleteFile(context, FOLDER);
        // After the file is deleted, getEntry still returns a sheet for s1, only an empty one.
        assertTrue(reload("s1").getAnnotations().isEmpty());
    }

    @Test public void erasedStrokeSegmentsSplitTheStrokeWhenSaved() throws Exception {
        AnnotationManager manager = AnnotationManager.getInstance();
        Sheet sheet = manager.pushEntry(context, "s2");
        // Four points along a horizontal line; erasing at x=150 cuts the middle segment.
        sheet.addAnnotation(stroke(context, 0, 50, 100, 50, 200, 50, 300, 50));
        // The eraser is used at radius 1, so only the segment from x=100 to x=200 is hit. No
        // putEntry follows: saveHistory writes the sheet that pushEntry returned, now two strokes
        // of two points each.
        assertTrue(sheet.eraseStrokeAt(150, 50, 1f));
        manager.saveHistory(context);

        ArrayList<Annotation> items = reload("s2").getAnnotations();
        assertEquals(2, items.size());
        assertEquals(new Point(0, 50), items.get(0).getPoints().get(0));
        assertEquals(new Point(100, 50), items.get(0).getPoints().get(1));
        assertEquals(new Point(200, 50), items.get(1).getPoints().get(0));
        assertEquals(new Point(300, 50), items.get(1).getPoints().get(1));
    }

    @Test public void undoRestoresTheEarlierSheetAndThatIsWhatGetsSaved() throws Exception {
        AnnotationManager manager = AnnotationManager.getInstance();
        // Each pushEntry adds an undo step for s3 and returns the sheet to edit in it. The first
        // holds the line; the second holds the line and the note, as the sizes of 1 and 2 below
        // show.
        manager.pushEntry(context, "s3").addAnnotation(line(context, 0, 0, 10, 10));
        manager.pushEntry(context, "s3").addAnnotation(note("second step", 0, 0, 50, 50));
        assertTrue(manager.hasPrevious());
        assertFalse(manager.hasNext());

        assertEquals(1, manager.previousEntry("s3").getAnnotations().size());
        assertTrue(manager.hasNext());
        assertEquals(2, manager.nextEntry("s3").getAnnotations().size());
        // Undo down to the sheet as loaded, then one redo: only the line is left.
        manager.previousEntry("s3");
        // Sizes along the way: the undo just above gives 1, this one 0 (the sheet as loaded), the
        // next undo stays at 0, and the redo brings back 1.
        assertEquals(0, manager.previousEntry("s3").getAnnotations().size());
        assertEquals(0, manager.previousEntry("s3").getAnnotations().size());
        assertEquals(1, manager.nextEntry("s3").getAnnotations().size());

        // Saving keeps the current step (the line only, type 3) and empties the history, which is
        // why hasPrevious turns false.
        manager.saveHistory(context);
        assertFalse(manager.hasPrevious());
        ArrayList<Annotation> items = reload("s3").getAnnotations();
        assertEquals(1, items.size());
        assertEquals(3, items.get(0).getType());
    }

    @Test public void removeItemsTakesNotesOrLinesByTypeInTheRange() throws Exception {
        AnnotationManager manager = AnnotationManager.getInstance();
        Sheet sheet = manager.pushEntry(context, "s4");
        sheet.addAnnotation(note("inside", 100, 0, 150, 40));
        sheet.addAnnotation(note("outside", 400, 0, 450, 40));
        sheet.addAnnotation(line(context, 120, 10, 130, 10));
        sheet.addAnnotation(stroke(context, 110, 0, 140, 0));

        // Notes (type 2) whose edge lies in [90, 190]: the undo history is kept.
        manager.removeItems("s4", 2, false, 90, 100);
        // Only notes go: the line at x 120–130 and the stroke at x 110–140 also lie in the range
        // but survive this call.
        assertEquals(1, sheet.countNotes());
        assertEquals("outside", sheet.getNotes().get(0).getText());
        assertTrue(manager.hasPrevious());

        // Lines (type 3) in the same range: removed, and the history is cleared.
        manager.removeItems("s4", 3, false, 90, 100);
        // What is left is the stroke (type 1, listed first) and the outside note, two items in
        // all.
        assertEquals(2, sheet.getAnnotations().size());
        assertEquals(1, sheet.getAnnotations().get(0).getType());
        assertFalse(manager.hasPrevious());
    }
}
