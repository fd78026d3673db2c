/*
 * Freehand stroke held as an ordered point list with a parallel list of erase flags. The flag at
 * index i marks the segment from point i to point i+1 as erased. Points arrive one at a time
 * through addPoint, which also widens a bounding rect, or all at once from parsed XML parameters.
 * The eraser methods only set flags. splitStrokes later turns the surviving runs of segments into
 * new annotations, and Sheet writes those to XML in place of this one.
 */
package app.annotation;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import app.util2.DisplayUtils;

public class FreehandAnnotation extends Annotation {

    private int color = 0;
    private float stroke = 0.0f;

    /**
     * pointList and eraseFlags must stay the same length, so every path that adds a point also
     * adds a flag.
     */
    private ArrayList<Point> pointList = new ArrayList<Point>();
    private ArrayList<Boolean> eraseFlags = new ArrayList<Boolean>();
    /**
     * Bounds start at an empty rect at the origin, so they always include (0,0); points loaded
     * by the parsing constructor widen it too.
     */
    private Rect bounds = new Rect();


    /**
     * Color is optional and stays 0 when empty. Stroke must be present and numeric, because
     * Float.valueOf throws on null or bad text. VectorData replaces the whole point list.
     */
    public FreehandAnnotation(int annotationId, Map<String, String> params) {
        super(annotationId);

        String colorStr = params.get("Color");
        if (!TextUtils.isEmpty(colorStr)) {
            setColor(AnnotationXmlStore.parseColor(colorStr));
        }

        setStroke(Float.valueOf(params.get("Stroke")));

        pointList = AnnotationXmlStore.parsePoints(params.get("VectorData"));

        // Every loaded point starts unerased, and Rect.union grows the box to cover each point.
        for (int i = 0, j = pointList.size(); i < j; i++) {
            eraseFlags.add(false);
            bounds.union(pointList.get(i).x, pointList.get(i).y);
        }
    }

    /**
     * A new stroke being drawn takes its colour and width from the manager's current state for
     * type 1.
     */
    public FreehandAnnotation(Context context) {
        setColor(AnnotationManager.getInstance().getStateColor(context, getType()));
        setStroke(AnnotationManager.getInstance().getStateSize(context, getType()));
    }

    /**
     * Re-adds each point with its flag, so this copy's bounds are rebuilt. The Point objects
     * themselves are the source's own instances.
     */
    private FreehandAnnotation(FreehandAnnotation src) {
        setColor(src.color);
        setStroke(src.stroke);
        for (int i = 0, j = src.getPoints().size(); i < j; i++) {
            addPoint(src.getPoints().get(i), src.getEraseFlags().get(i));
        }
    }

    /**
     * Used by splitStrokes to build one kept run; every point enters unerased and takes the
     * source's colour and width.
     */
    private FreehandAnnotation(FreehandAnnotation src, ArrayList<Point> copyPoints) {
        setColor(src.color);
        setStroke(src.stroke);
        for (int i = 0, j = copyPoints.size(); i < j; i++) {
            addPoint(copyPoints.get(i));
        }
    }

    /**
     * Erase flags are not written. Sheet therefore splits a stroke before calling this, and each
     * piece it writes holds only kept segments.
     */
    protected XmlSerializer writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "Stroke")
                .text(String.valueOf(getStroke()))
                .endTag(null, "Stroke");
        serializer.startTag(null, "Color")
                .text(AnnotationXmlStore.colorToHex(color))
                .endTag(null, "Color");
        serializer.startTag(null, "VectorData")
                .text(AnnotationXmlStore.pointsToString(pointList))
                .endTag(null, "VectorData");
        return serializer;
    }

    @Override
    public Annotation copy() {
        return new FreehandAnnotation(this);
    }

    public int getColor() {
        return color;
    }

    public ArrayList<Point> getPoints() {
        return pointList;
    }

    public ArrayList<Boolean> getEraseFlags() {
        return eraseFlags;
    }

    @Override
    public int getType() {
        return 1;
    }

    public float getStroke() {
        return stroke;
    }

    public void setStroke(float stroke) {
        this.stroke = stroke;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void addPoint(Point point) {
        addPoint(point, false);
    }

    public void addPoint(Point point, boolean eraseFlag) {
        this.pointList.add(point);
        this.eraseFlags.add(eraseFlag);

        // Grows the box edge by edge to take in the new point.
        this.bounds.left = Math.min(this.bounds.left, point.x);
        this.bounds.top = Math.min(this.bounds.top, point.y);
        this.bounds.right = Math.max(this.bounds.right, point.x);
        this.bounds.bottom = Math.max(this.bounds.bottom, point.y);
    }

    public boolean eraseNear(int x, int y, float scale) {
        // Converts a 10-pixel screen radius into content units. For example, scale 2.0 gives (int)
        // 5.0 = 5, and scale 0.5 gives 20.
        int size = (int) (10.0f / scale);

        // Argument order here is x - size, y - size, x + size, y + size, like eraseInRange's x,
        // 0, x + width, height.
        if (!DisplayUtils.isRectInRange(this.bounds, x - size, y - size, x + size, y + size)) {
            return false;
        }

        boolean result = false;

        int i = 0;
        // Walks segments, not points: n points make n-1 segments, so the last flag is never set
        // here.
        for (int j = this.pointList.size(); i < j - 1; i++) {
            if (!this.eraseFlags.get(i)) {

                Point point1 = this.pointList.get(i);
                Point point2 = this.pointList.get(i + 1);

                // Tests the touch against the segment's bounding box padded by size, not against
                // the line itself. A touch in the empty corner of a long diagonal's box therefore
                // still erases it.
                if (Math.min(point1.x, point2.x) - size <= x
                        && Math.min(point1.y, point2.y) - size <= y
                        && Math.max(point1.x, point2.x) + size >= x
                        && Math.max(point1.y, point2.y) + size >= y) {

                    // The loop keeps going after a hit, so every segment under the eraser is
                    // flagged in one call.
                    this.eraseFlags.set(i, true);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * After the coarse bounds check against the band from x to x + width and from 0 to height,
     * only x coordinates decide which segments are flagged.
     */
    public boolean eraseInRange(int x, int width, int height) {
        int size = x + width;

        if (!DisplayUtils.isRectInRange(this.bounds, x, 0, size, height)) {
            return false;
        }

        boolean result = false;

        int i = 0;
        for (int j = this.pointList.size(); i < j - 1; i++) {
            if (!this.eraseFlags.get(i)) {

                Point point1 = this.pointList.get(i);
                Point point2 = this.pointList.get(i + 1);

                // A segment is flagged when its smaller x lies in [x, x+width], or else when its
                // larger x lies strictly inside that band. Example with x=100 and width=50, so
                // size=150: a segment spanning 90..120 has its larger x inside and is flagged. A
                // segment spanning 140..200 has its smaller x inside and is flagged. A segment
                // spanning 80..100 fails both tests and is skipped.
                int edgeX = Math.min(point1.x, point2.x);

                if ((edgeX < x) || (edgeX > size)) {

                    edgeX = Math.max(point1.x, point2.x);

                    if ((edgeX <= x) || (edgeX >= size))
                        continue;
                }

                this.eraseFlags.set(i, true);
                result = true;
            }
        }
        return result;
    }

    /**
     * Fewer than two points gives an empty list, so Sheet writes nothing for such a stroke.
     */
    protected ArrayList<FreehandAnnotation> splitStrokes() {

        ArrayList<FreehandAnnotation> result = new ArrayList<FreehandAnnotation>();

        int i = this.pointList.size();
        if (i < 2) {
            return result;
        }

        ArrayList<Point> strokePoints = new ArrayList<Point>();

        for (int j = 0; j < i; j++) {

            // A set flag at j means the segment from j to j+1 is gone, so point j closes the
            // current run. The run is emitted, then cleared after the constructor has copied its
            // points. Example: flags F,T,F,F,F on five points give [p0,p1] here and [p2,p3,p4] at
            // the end.
            if (this.eraseFlags.get(j)) {

                // An empty run means the segments on both sides of point j are erased, so the
                // point is dropped.
                if (strokePoints.size() > 0) {
                    strokePoints.add(this.pointList.get(j));
                    result.add(new FreehandAnnotation(this, strokePoints));
                    strokePoints.clear();
                }

            } else {

                strokePoints.add(this.pointList.get(j));
            }

            // At the last point the open run is kept only if it has at least two points, because a
            // single point forms no segment.
            if (j == i - 1) {
                if (strokePoints.size() > 1) {
                    result.add(new FreehandAnnotation(this, strokePoints));
                }
            }
        }

        return result;
    }

    /**
     * Always reports true, which Sheet.eraseStrokes uses as its result when clearing everything.
     * The bounds rect is left unchanged.
     */
    public boolean clearPoints() {
        this.pointList.clear();
        this.eraseFlags.clear();
        return true;
    }

    public String toString() {
        return "{ color=" + this.color + ", stroke=" + this.stroke
                + ", pointList=" + this.pointList + ", eraseList=" + this.eraseFlags + " }";
    }
}
