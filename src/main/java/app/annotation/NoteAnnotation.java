/*
 * Sticky note on a sheet: a rectangle with text, a colour type that picks its icon and colour
 * resources, and an optional timestamp title. New notes draw ids from a static counter, while
 * parsed and copied notes keep an existing id. hitTest maps a touch to a region code. Its corner
 * and edge zones are sized in screen pixels divided by the view scale, and the manager's flag for
 * this id turns the top-left handle on or off. The title is held as a Date and passes through one
 * fixed pattern both ways.
 */
package app.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.library.NoteResources;

import org.xmlpull.v1.XmlSerializer;

import app.util2.StringUtils;

public class NoteAnnotation extends Annotation {

	/**
	 * One fixed pattern and locale serve both writing and parsing the Title element, so stored
	 * text reads back the same whatever the device locale.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
	/**
	 * Static across all notes, so each new note gets the next id for the life of the process,
	 * starting at 1000000.
	 */
	private static int nextId = 1000000;

	private Date title = null;
	/**
	 * Values 1 to 6 select icon and colour resources; any other value maps to resource id 0.
	 */
	private int colorType = 1;
	private String text = null;
	private Rect drawRect = new Rect();
	private String label = null;
	
	public NoteAnnotation() {
		super(nextId);
		nextId++;
		// The colour type comes from the manager's current state index for type 2.
		setColorType(AnnotationManager.getInstance().getStateIndex(getType()));
	}

	public NoteAnnotation(int inputId, Map<String,String> params) {
		super(inputId);
		setTitleFromText(params.get("Title"));
		// Integer.valueOf throws when ColorType is missing or not a number. Title may be absent or
		// malformed, which leaves it null.
		setColorType(Integer.valueOf(params.get("ColorType")));
		setText(params.get("Text"));
		setRect(AnnotationXmlStore.parseRect(params.get("Rect")));
	}
	
	/**
	 * Keeps the source id, so findNoteById still finds the note on a copied sheet. setRect copies
	 * the values into this note's own Rect, but the title Date object is the source's own.
	 */
	private NoteAnnotation(NoteAnnotation srcNote) {
		super(srcNote.getAnnotationId());
		setTitle(srcNote.title);
		setColorType(srcNote.colorType);
		setText(srcNote.text);
		setRect(srcNote.drawRect);
	}
	
	public void setUnused(String unused) {
	}

	/**
	 * The top-right zone is 120 by 60 screen pixels in content units; for example, scale 2 makes
	 * it 60 by 30.
	 */
	private boolean touchesTopRight(int x, int y, float scale) {
		if (drawRect.right - 120 / scale > x) return false;
		if (drawRect.right < x) return false;
		if (drawRect.top > y) return false;
		return (drawRect.top + 60 / scale >= y);
	}

	/**
	 * The bottom-right zone is a square of 60 screen pixels divided by scale.
	 */
	private boolean touchesBottomRight(int x, int y, float scale) {
		if (drawRect.right - 60 / scale > x) return false;
		if (drawRect.right < x) return false;
		if (drawRect.bottom - 60 / scale > y) return false;
		return (drawRect.bottom >= y);
	}

	/**
	 * Covers the whole rectangle with inclusive edges; scale plays no part here.
	 */
	private boolean containsPoint(int x, int y, float scale) {
		if (drawRect.left > x) return false;
		if (drawRect.right < x) return false;
		if (drawRect.top > y) return false;
		return (drawRect.bottom >= y);
	}

	private void setRect(Rect inputRect) {
		this.drawRect.set(inputRect);
	}

	/**
	 * Empty or null text leaves the title as it was; unparsable text sets it to null.
	 */
	private void setTitleFromText(String text) {
		if (!TextUtils.isEmpty(text)) {
			try {
				title = dateFormat.parse(text);
			} catch (ParseException e) {
				title = null;
			}
		}
	}

	/**
	 * This 90-unit top-left square is not divided by scale, and it counts only while the manager's
	 * flag for this id is set.
	 */
	private boolean touchesTopLeft(int x, int y, float scale) {
		if (!AnnotationManager.getInstance().getFlag(getAnnotationId())) {
			return false;
		}
		if (drawRect.left > x) return false;
		if (drawRect.left + 90.0D < x) return false;
		if (drawRect.top > y) return false;
		return (drawRect.top + 90.0D >= y);
	}

	private boolean touchesTopEdge(int x, int y, float scale) {
		if (drawRect.left > x) return false;
		if (drawRect.right < x) return false;
		if (drawRect.top > y) return false;
		return (drawRect.top + 60 / scale >= y);
	}


	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		// Yields an empty string when there is no title, so writeXml is never handed null text.
		return StringUtils.nullToEmpty(title == null ? null : dateFormat.format(title));
	}

	public int getIconResId() {
		switch (colorType) {
			case 1:
				return NoteResources.noteIcon1;
			case 2:
				return NoteResources.noteIcon2;
			case 3:
				return NoteResources.noteIcon3;
			case 4:
				return NoteResources.noteIcon4;
			case 5:
				return NoteResources.noteIcon5;
			case 6:
				return NoteResources.noteIcon6;
			default:
				return 0;
		}
	}

	public String getLabel() {
		return label;
	}

	public Bitmap getBitmap(Context c) {
		// Decodes the icon for the current colour type; a colour type outside 1..6 passes resource
		// id 0.
		return BitmapFactory.decodeResource(c.getResources(), getIconResId());
	}

	protected XmlSerializer writeXml(XmlSerializer serializer) throws IOException {
		serializer.startTag(null, "Title")
				.text(getTitle())
				.endTag(null, "Title");
		serializer.startTag(null, "Text")
				.text(getText())
				.endTag(null, "Text");
		serializer.startTag(null, "ColorType")
				.text(String.valueOf(colorType))
				.endTag(null, "ColorType");
		serializer.startTag(null, "Rect")
				.text(AnnotationXmlStore.rectToString(this.drawRect))
				.endTag(null, "Rect");
		return serializer;
	}

	@Override
	public Annotation copy() {
		return new NoteAnnotation(this);
	}

	public String getDateTimeText(Context c) {
		String result = null;
		if (title != null) {
			// These local formats follow the device's locale and 12/24-hour setting for display.
			// They hide the static pattern field of the same name.
			DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(c);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c);
			result = String.format("%s %s", dateFormat.format(title), timeFormat.format(title));
		}
		return StringUtils.nullToEmpty(result);
	}

	public Rect getBounds() {
		return this.drawRect;
	}

	@Override
	public int getType() {
		return 2;
	}
	
	public int getColorResId() {
		switch (colorType) {
			case 1:
				return NoteResources.noteColor1;
			case 2:
				return NoteResources.noteColor2;
			case 3:
				return NoteResources.noteColor3;
			case 4:
				return NoteResources.noteColor4;
			case 5:
				return NoteResources.noteColor5;
			case 6:
				return NoteResources.noteColor6;
			default:
				return 0;
		}
	}

	public String getText() {
		return StringUtils.nullToEmpty(this.text);
	}

	/**
	 * The zones overlap, so the order of the checks decides the result. The top-left handle (10)
	 * wins first, and while the flag is set nothing else can match. Otherwise the top-right zone
	 * (5) beats the top edge (1), and the bottom-right zone (3) beats the body (2). Example: a tap
	 * inside the top-right zone also lies on the top edge, but it returns 5.
	 */
	public int hitTest(int x, int y, float scale) {
		if (touchesTopLeft(x, y, scale)) return 10;
		if (AnnotationManager.getInstance().getFlag(getAnnotationId())) return -1;

		if (touchesTopRight(x, y, scale)) return 5;
		if (touchesTopEdge(x, y, scale)) return 1;

		if (touchesBottomRight(x, y, scale)) return 3;
		if (containsPoint(x, y, scale)) return 2;

		return -1;
	}

	public void setColorType(int colorType) {
		this.colorType = colorType;
	}

	public void setBounds(int left, int top, int right, int bottom) {
		this.drawRect.set(left, top, right, bottom);
	}

	public String toString() {
		return "{ inputId=" + nextId + ", title=" + getTitle()
				+ ", colorType=" + this.colorType + ", text=" + getText()
				+ ", drawRect=" + this.drawRect + " }";
	}

	public void setTitle(Date title) {
		this.title = title;
	}

	/**
	 * Same edge-in-band test as LineAnnotation's, applied to the note's left and right edges with
	 * no padding.
	 */
	protected boolean overlapsX(int x, int width) {
		int left = drawRect.left;
		if (left >= x && left <= x + width) return true;
		int right = drawRect.right;
		return right >= x && right <= x + width;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
