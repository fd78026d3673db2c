/*
 * Layout that, while collapsed, reports its expanded height to a listener after each measure pass.
 * The height comes from a non-public AdEvent method, called through reflection.
 */
package jp.co.dalvozo.common.layout;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Method;

import listeners.AdEvent;

public class ExtendedExpandableLayout extends AdEvent {

	public interface OnMeasureListener {
		void onExpandedMeasured(int measuredHeight, boolean relayout);
	}

	private OnMeasureListener measureListener;
	private boolean notifiedMeasure = false;

	public ExtendedExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getExpandedMeasuredHeight() {
		try {
			// Looks up the no-argument method declared on AdEvent by name and makes it accessible;
			// any lookup or call failure is rethrown unchecked.
			Method m = AdEvent.class.getDeclaredMethod("getExpandedMeasuredHeight", new Class<?>[] {});
			m.setAccessible(true);
			@SuppressWarnings("ConstantConditions")
			int height = (Integer) m.invoke(this, new Object[] {});
			return height;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Reports only while collapsed. relayout is false on the first report and true on every
		// later one.
		if (!isExpanded()) {
			if (measureListener != null) {
				measureListener.onExpandedMeasured(getExpandedMeasuredHeight(), notifiedMeasure);
				notifiedMeasure = true;
			}
		}
    }

	public void setOnMeasureListener(OnMeasureListener listener) {
		this.measureListener = listener;
	}

}
