/*
 * Page of annotations under one sheet id, held in a single list whose order is the drawing order.
 * Callers add, reorder, erase and look up annotations here. writeXml emits a Sheet element with
 * one InputData child per annotation. Before writing, each freehand stroke is replaced by the
 * pieces splitStrokes leaves after erasing, so erase flags never reach the XML.
 */
package app.annotation;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlSerializer;

import app.util2.StringUtils;

public class Sheet {

    private String sheetId;
    private ArrayList<Annotation> annotations = null;


    public Sheet(String sheetId) {
        this.sheetId = sheetId;
        this.annotations = new ArrayList<Annotation>();
    }

    public Sheet(String sheetId, ArrayList<Annotation> annotations) {
        this.sheetId = sheetId;
        // Copies the caller's list, so later changes to it don't reach the sheet; null becomes an
        // empty list.
        this.annotations = annotations != null
                ? new ArrayList<Annotation>(annotations) : new ArrayList<Annotation>();
    }

    /**
     * Each annotation goes through its own copy(), so erasing or moving items on the copy leaves
     * the source sheet unchanged.
     */
    private Sheet(Sheet src) {
        sheetId = src.getSheetId();
        annotations = new ArrayList<Annotation>();
        for (Annotation annot : src.getAnnotations()) {
            annotations.add(annot.copy());
        }
    }

    @SneakyThrows
    protected XmlSerializer writeXml(XmlSerializer serializer) {
        serializer.startTag(null, "Sheet")
                .attribute(null, "id", getSheetId());
        serializer.startTag(null, "InputDataList");

        // A separate list leaves the stored strokes untouched. A stroke with fewer than two
        // points, or with every segment erased, contributes no pieces.
        ArrayList<Annotation> arranged = new ArrayList<Annotation>();
        for (Annotation a : annotations) {
            if (a.getType() == 1) {
                for (Annotation t : ((FreehandAnnotation) a).splitStrokes()) {
                    arranged.add(t);
                }
            } else {
                arranged.add(a);
            }
        }

        for (Annotation a : arranged) {
            serializer.startTag(null, "InputData")
                    .attribute(null, "type", String.valueOf(a.getType()));
            serializer = a.writeXml(serializer);
            serializer.endTag(null, "InputData");
        }

        serializer.endTag(null, "InputDataList");
        serializer.endTag(null, "Sheet");
        return serializer;
    }

    public Sheet copy() {
        return new Sheet(this);
    }

    /**
     * Moves the first annotation with this id to the end of the list, so it draws last. Returning
     * right after the move stops the for-each from continuing over the changed list.
     */
    public void bringToFront(int inputId) {
        for (Annotation a : annotations) {
            if (a.getAnnotationId() == inputId) {
                annotations.remove(a);
                annotations.add(a);
                return;
            }
        }
    }

    /**
     * Strokes and lines go right after the last non-note item, which keeps them below the notes;
     * notes go at the end. Example: for [F, L, N1, N2], a new line is placed at index 2, giving
     * [F, L, Lnew, N1, N2]. With only notes present, the new item goes to index 0. Other type
     * codes add nothing.
     */
    public void addAnnotation(Annotation ann) {
        boolean found = false;
        switch (ann.getType()) {
            case 1:
            case 3:
                for (int i = annotations.size() - 1; i >= 0; i--) {
                    Annotation t = annotations.get(i);
                    if (t.getType() != 2) {
                        annotations.add(i + 1, ann);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    annotations.add(0, ann);
                }
                break;
            case 2:
                annotations.add(ann);
                break;
        }
    }

    /**
     * Removes at most one line: the topmost one, nearest the end of the list, whose padded box
     * holds the point.
     */
    public boolean eraseLineAt(int x, int y) {
        boolean result = false;
        List<Annotation> delList = new ArrayList<Annotation>();
        for (int i = annotations.size() - 1; i >= 0; i--) {
            Annotation a = annotations.get(i);
            if (a.getType() == 3) {
                LineAnnotation line = (LineAnnotation) a;
                if (line.containsPoint(x, y)) {
                    delList.add(line);
                    break;
                }
            }
        }
        result = delList.size() > 0;
        for (Annotation a : delList) {
            annotations.remove(a);
        }
        return result;
    }

    /**
     * Every stroke is tried, and the result is true if any of them flagged a segment.
     */
    public boolean eraseStrokeAt(int x, int y, float scale) {
        boolean result = false;
        for (Annotation a : annotations) {
            if (a.getType() == 1) {
                result |= ((FreehandAnnotation) a).eraseNear(x, y, scale);
            }
        }
        return result;
    }

    /**
     * With clearAll, every stroke is emptied and the result is true as soon as any stroke exists.
     * Otherwise each stroke runs the band test, and the results are ORed together.
     */
    public boolean eraseStrokes(boolean clearAll, int x, int width, int height) {
        boolean result = false;
        for (Annotation a : annotations) {
            if (a.getType() == 1) {
                FreehandAnnotation fh = (FreehandAnnotation) a;
                if (clearAll) {
                    result = fh.clearPoints();
                    continue;
                } else {
                    result |= fh.eraseInRange(x, width, height);
                }
            }
        }
        return result;
    }

    /**
     * Returns the live list, so changes made through it alter the sheet.
     */
    public ArrayList<Annotation> getAnnotations() {
        return annotations;
    }

    /**
     * Returns the first note with this id, or null when none matches.
     */
    public NoteAnnotation findNoteById(int inputId) {
        for (Annotation a : annotations) {
            if (a.getType() == 2) {
                NoteAnnotation customNote = (NoteAnnotation) a;
                if (customNote.getAnnotationId() == inputId) {
                    return customNote;
                }
            }
        }
        return null;
    }

    public void removeAnnotation(Annotation ann) {
        annotations.remove(ann);
    }

    public int countNotes() {
        int result = 0;
        for (Annotation a : annotations) {
            if (a.getType() == 2) {
                result++;
            }
        }
        return result;
    }

    public ArrayList<NoteAnnotation> getNotes() {
        ArrayList<NoteAnnotation> result = new ArrayList<NoteAnnotation>();
        for (Annotation a : annotations) {
            if (a.getType() == 2) {
                NoteAnnotation customNote = (NoteAnnotation) a;
                result.add(customNote);
            }
        }
        return result;
    }

    public String getSheetId() {
        // An absent id comes back as an empty string, never null.
        return StringUtils.nullToEmpty(this.sheetId);
    }
}
