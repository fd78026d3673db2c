/*
 * Base type for everything drawn on a sheet. Each subclass supplies its type code, a copy and the
 * body of its XML element, and overrides only the accessors that apply to it. The other accessors
 * keep the defaults here, which return null or zero, so callers can query any annotation without
 * casting first.
 */
package app.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public abstract class Annotation {

    /**
     * Stays 0 when the no-argument constructor is used; only the int constructor sets a real id.
     */
    private int annotationId = 0;


    public Annotation() {
    }

    public Annotation(int annotationId) {
        this.annotationId = annotationId;
    }


    public Bitmap getBitmap(Context c) {
        return null;
    }

    protected abstract XmlSerializer writeXml(XmlSerializer serializer) throws IOException;

    public abstract Annotation copy();


    public int getColor() {
        return 0;
    }

    public String getDateTimeText(Context c) {
        return null;
    }


    public ArrayList<Point> getPoints() {
        return null;
    }


    public Rect getBounds() {
        return null;
    }

    public ArrayList<Boolean> getEraseFlags() {
        return null;
    }

    public int getAnnotationId() {
        return this.annotationId;
    }

    /**
     * Sheet switches on this code: the subclasses here return 1 for freehand, 2 for note and 3 for
     * line.
     */
    public abstract int getType();

    public int getColorResId() {
        return 0;
    }


    public Point getEndPoint() {
        return null;
    }


    public Point getStartPoint() {
        return null;
    }


    public float getStroke() {
        return 0;
    }


    public String getText() {
        return null;
    }


}
