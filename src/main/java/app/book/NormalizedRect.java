/*
 * Holds a rectangle in 0..1 coordinates. Every setter, including the ones the constructor calls,
 * passes its values through roundClamp, so stored values lie in 0..1 rounded to four decimals.
 */
package app.book;

import android.graphics.PointF;

import java.math.BigDecimal;

public class NormalizedRect {
	private PointF leftTop;
	private float width;
	private float height;
	
	public NormalizedRect(PointF leftTop, float width, float height) {
		setLeftTop(leftTop);
		setWidth(width);
		setHeight(height);
	}
	
	// Clamps to 0..1 and rounds to four decimal places
	private float roundClamp(float value) {
		// For example, 1.7 becomes 1 and -0.2 becomes 0. NaN fails both comparisons and reaches
		// BigDecimal, whose constructor throws NumberFormatException.
		value = (value < 0) ? 0 : ((value > 1) ? 1 : value);
		BigDecimal decimal = new BigDecimal(value);
		return decimal.setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	public float getHeight() {
		return height;
	}

	public PointF getLeftTop() {
		return leftTop;
	}

	public float getWidth() {
		return width;
	}

	public void setHeight(float height) {
		this.height = roundClamp(height);
	}

	public void setLeftTop(PointF leftTop) {
		// Clamps the caller's PointF in place and keeps that same object, so later changes made
		// through it skip the clamp.
		leftTop.x = roundClamp(leftTop.x);
		leftTop.y = roundClamp(leftTop.y);
		
		this.leftTop = leftTop;
	}

	public void setWidth(float width) {
		this.width = roundClamp(width);
	}

	@Override
	public String toString() {
		return "{ leftTop=" + getLeftTop() + ", width=" + getWidth() + ", height=" + getHeight() + " }";
	}
}
