package listeners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the expandable-layout library's layout (the library is not served): a FrameLayout
 * that measures its content at full height, and shows it only while expanded. expand, collapse and
 * toggle switch at once (no animation) and tell the listener: onFound on expand, onLost on
 * collapse.
 */
public class AdEvent extends FrameLayout {
    private boolean expanded;
    private int expandedMeasuredHeight;
    private ProximityListener listener;

    public AdEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setOnExpandListener(ProximityListener listener) {
        this.listener = listener;
    }

    public void expand() {
        expanded = true;
        requestLayout();
        if (listener != null) {
            listener.onFound(this);
        }
    }

    public void collapse() {
        expanded = false;
        requestLayout();
        if (listener != null) {
            listener.onLost(this);
        }
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    private int getExpandedMeasuredHeight() {
        return expandedMeasuredHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        expandedMeasuredHeight = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), expanded ? expandedMeasuredHeight : 0);
    }
}
