package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one scrolling view made by the subclass. When that view is at its start and is dragged
 * further back, or at its end and dragged further on, the container pulls it along at half the
 * finger's speed and lets it spring back on release.
 */
public abstract class OverScrollContainer<T extends View> extends FrameLayout {

	private final T overScrollView;
	private final int touchSlop;
	private float downX = 0.0f;
	private float downY = 0.0f;
	private boolean overScrolling = false;

	/**
	 * createOverScrollView is called here, before the subclass constructor body has run, so it
	 * must not depend on fields the subclass sets.
	 */
	public OverScrollContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		overScrollView = createOverScrollView();
		addView(overScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public T getOverScrollView() {
		return overScrollView;
	}

	protected abstract boolean isAtStart();

	protected abstract boolean isAtEnd();

	protected abstract T createOverScrollView();

	protected abstract OverScrollDirection getOverScrollDirection();

	/**
	 * Signed distance from the down point along the axis; a positive value means the finger moved
	 * right or down, toward the start.
	 */
	private float delta(MotionEvent event) {
		return getOverScrollDirection() == OverScrollDirection.Horizontal ? event.getX() - downX : event.getY() - downY;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				// Every gesture starts with the child receiving touches, until a pull past the
				// edge qualifies.
				overScrolling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float d = delta(event);
				// A pull toward the start while at the start, or toward the end while at the end
				if ((d > touchSlop && isAtStart()) || (d < -touchSlop && isAtEnd())) {
					// Once this is set, interception lasts for the rest of the gesture: the child
					// gets a cancel, and later moves go to onTouchEvent.
					overScrolling = true;
				}
				break;
		}
		return overScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Claiming the down keeps the gesture here when no child consumed it.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (getOverScrollDirection() == OverScrollDirection.Horizontal) {
					// The view moves half the distance from the down point, touch slop included: a
					// 200 px drag moves it 100 px.
					overScrollView.setTranslationX(delta(event) / 2);
				} else {
					overScrollView.setTranslationY(delta(event) / 2);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				overScrolling = false;
				// Both axes are animated back, but only the one in use is ever set.
				overScrollView.animate().translationX(0.0f).translationY(0.0f);
				return true;
		}
		return super.onTouchEvent(event);
	}
}
