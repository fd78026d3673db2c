package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages top to bottom: each page is moved back against the horizontal slide and
 * down by its position, and touches are handed to the pager with x and y swapped.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	private static class VerticalPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View view, float position) {
			// Pages more than one page away from the current one are hidden instead of moved.
			if (position < -1 || position > 1) {
				view.setAlpha(0);
			} else {
				view.setAlpha(1);
				// Cancels the pager's sideways slide and moves the page down by the same fraction:
				// at position 0.5 it sits half a height lower.
				view.setTranslationX(view.getWidth() * -position);
				view.setTranslationY(position * view.getHeight());
			}
		}
	}

	/**
	 * Maps a vertical movement on screen to the horizontal one the pager understands.
	 */
	private MotionEvent swapXY(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();
		// Proportional mapping between axes: on a 1080 x 1920 view, y 960 becomes x 540.
		float newX = (event.getY() / height) * width;
		float newY = (event.getX() / width) * height;
		// Changes the event in place, so the caller's object is the one altered.
		event.setLocation(newX, newY);
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
		// Applying the mapping a second time restores the original coordinates before the event
		// reaches the children.
		swapXY(event);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(swapXY(event));
	}
}
