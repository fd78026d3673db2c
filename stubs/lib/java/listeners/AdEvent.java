package listeners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the expandable-layout library's layout (the library is not served): a FrameLayout
 * that measures its content at full height, and shows it only while expanded.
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
