/*
 * Straight line from a start point to an end point, with a colour and a stroke width. It is built
 * from parsed XML, from the manager's current drawing state, or as a copy, and it writes its two
 * points as the VectorData element. Sheet calls containsPoint to find a line under an eraser
 * touch. Both hit tests use the line's bounding box widened by the rounded stroke width.
 */
package app.annotation;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class LineAnnotation extends Annotation {

    private int color = 0;
    private float stroke = 0;

    /**
     * The setters change these Point objects in place rather than replacing them.
     */
    private Point pointStart = new Point();
    private Point pointEnd = new Point();

    public LineAnnotation(int annotationId, Map<String, String> params) {
        super(annotationId);

        String colorStr = params.get("Color");
        if (!TextUtils.isEmpty(colorStr)) {
            setColor(AnnotationXmlStore.parseColor(colorStr));
        }

        setStroke(Float.valueOf(params.get("Stroke")));

        ArrayList<Point> points = AnnotationXmlStore.parsePoints(params.get("VectorData"));

        // Anything other than exactly two parsed points leaves both ends at (0,0).
        if (points.size() == 2) {
            this.pointStart = points.get(0);
            this.pointEnd = points.get(1);
        }
    }

    public LineAnnotation(Context context) {
        setColor(AnnotationManager.getInstance().getStateColor(context, getType()));
        setStroke(AnnotationManager.getInstance().getStateSize(context, getType()));
    }

    /**
     * Copies coordinates into the new line's own Points, so moving one line's ends never moves the
     * other's.
     */
    private LineAnnotation(LineAnnotation srcline) {
        setColor(srcline.color);
        setStroke(srcline.stroke);

        setPointStart(srcline.pointStart.x, srcline.pointStart.y);
        setPointEnd(srcline.pointEnd.x, srcline.pointEnd.y);
    }

    /**
     * Puts the live endpoint objects into a fresh two-element list that pointsToString can read.
     */
    private ArrayList<Point> toPointList() {
        ArrayList<Point> pointList = new ArrayList<Point>();
        pointList.add(this.pointStart);
        pointList.add(this.pointEnd);
        return pointList;
    }

    protected XmlSerializer writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "Stroke")
                .text(String.valueOf(getStroke()))
                .endTag(null, "Stroke");
        serializer.startTag(null, "Color")
                .text(AnnotationXmlStore.colorToHex(color))
                .endTag(null, "Color");
        serializer.startTag(null, "VectorData")
                .text(AnnotationXmlStore.pointsToString(toPointList()))
                .endTag(null, "VectorData");
        return serializer;
    }

    @Override
    public Annotation copy() {
        return new LineAnnotation(this);
    }

    public int getColor() {
        return color;
    }

    @Override
    public int getType() {
        return 3;
    }

    public Point getEndPoint() {
        return pointEnd;
    }

    public Point getStartPoint() {
        return pointStart;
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

    protected boolean containsPoint(int x, int y) {
        // Example: stroke 2.5 rounds to 3, so a line from (10,10) to (50,20) accepts x in 7..53
        // and y in 7..23, edges inclusive.
        int size = Math.round(this.stroke);
        if (Math.min(pointStart.x, pointEnd.x) - size > x) return false;
        if (Math.min(pointStart.y, pointEnd.y) - size > y) return false;
        if (Math.max(pointStart.x, pointEnd.x) + size < x) return false;
        return (Math.max(pointStart.y, pointEnd.y) + size >= y);
    }

    protected boolean overlapsX(int x, int width) {
        // True when the padded left or right edge falls within [x, x+width]. Example: stroke 2
        // with ends at x 120 and 300 gives minX 118; for a band at x=100 with width 50, that lies
        // in 100..150, so the result is true.
        int size = Math.round(this.stroke);
        int minX = Math.min(this.pointStart.x, this.pointEnd.x) - size;
        if (minX >= x && minX <= x + width) return true;
        int maxX = Math.max(this.pointStart.x, this.pointEnd.x) + size;
        return maxX >= x && maxX <= x + width;
    }

    public void setPointEnd(int x, int y) {
        this.pointEnd.set(x, y);
    }

    public String toString() {
        return "{ color=" + this.color + ", stroke=" + this.stroke
                + ", pointStart=" + this.pointStart + ", pointEnd=" + this.pointEnd + " }";
    }

    public void setPointStart(int x, int y) {
        this.pointStart.set(x, y);
    }

}
