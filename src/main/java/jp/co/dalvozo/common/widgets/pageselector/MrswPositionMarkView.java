/*
 * Draws a filled, downward-pointing triangle whose horizontal position within the padded content
 * area is proportional to currentValue divided by maxValue. Each setter stores its value and
 * schedules a redraw. Both values start at -1, so nothing is drawn until setMaxValue and
 * setCurrentValue have given a current value between 0 and the maximum.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import jp.co.dalvozo.library.ColorIds;

public class MrswPositionMarkView extends View {
    private Paint paint;
    private Path path;
    private int maxValue;
    private int currentValue;

    public MrswPositionMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.paint = new Paint();
        this.path = new Path();
        // Starting at -1 makes the range check in onDraw fail until real values arrive.
        this.currentValue = -1;
        this.maxValue = -1;
    }

    // Horizontal position of value within the given width, proportional to maxValue
    private float calculateOffset(int value, int width) {
        // Example: value 25, maxValue 100, width 400 gives 25 * 100 / 100 = 25 percent, then 400 *
        // 25 / 100 = 100.
        return (width * ((float) value * 100.0f / (float) this.maxValue)) / 100.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Out-of-range values draw nothing rather than placing the mark outside the bar.
        if (currentValue >= 0 && currentValue <= maxValue) {
            int w = getWidth();
            int h = getHeight();
            int paddingLeft = getPaddingLeft();
            int innerWidth = w - paddingLeft - getPaddingRight();
            // Half the view height is both the triangle's height and half the width of its top
            // edge. For example, h = 40 gives a triangle 40 wide and 20 tall.
            int baseWidth = Math.round(h / 2);

            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(getContext(), ColorIds.positionMark));

            // Downward-pointing triangle centered on the current position
            float offset = calculateOffset(currentValue, innerWidth);
            path.reset();
            // The offset is measured from the content area, so paddingLeft shifts it into view
            // coordinates. The top edge lies on y = 0.
            path.moveTo(offset - baseWidth + paddingLeft, 0);
            path.lineTo(offset + baseWidth + paddingLeft, 0);
            path.lineTo(offset + paddingLeft, baseWidth);
            canvas.drawPath(path, paint);
        }
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
        // postInvalidate schedules the redraw and may be called off the UI thread.
        postInvalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        postInvalidate();
    }
}
