/*
 * Row of centred, non-clickable radio buttons, one per page, with one button checked to mark the
 * current page. setCount rebuilds all the dots and then checks the first one. setCurrentPosition
 * clamps its argument into range, and the RadioGroup keeps only one button checked at a time.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.util2.CompatUtils;
import jp.co.dalvozo.library.DrawableIds;

/**
 * ページ位置を表すウィジット
 */
public class MrswPositionDot extends RadioGroup {
	/**
	 * Number of dots; every position passed in is clamped against it.
	 */
	private int count;

	public MrswPositionDot(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setCount(int count) {
		this.count = count;

		removeAllViews();
		for (int i = 0; i < count; i++) {
			RadioButton dot = new RadioButton(getContext());
			dot.setFocusable(false);
			dot.setClickable(false);

			// On Jelly Bean MR1 and later the drawable is set by resource id. Earlier versions
			// load the drawable and give the button a layout size equal to the drawable's own
			// size.
			if (CompatUtils.isJellyBeanMr1OrLater()) {
				dot.setButtonDrawable(DrawableIds.positionDot);
			} else {
				Drawable drawable = ContextCompat.getDrawable(getContext(), DrawableIds.positionDot);
				dot.setButtonDrawable(drawable);

				LinearLayout.LayoutParams params = generateDefaultLayoutParams();
				params.width = drawable.getIntrinsicWidth();
				params.height = drawable.getIntrinsicHeight();
				dot.setLayoutParams(params);
			}

			addView(dot);
		}

		// -1 is clamped to 0, so the first dot is checked whenever count is above zero.
		setCurrentPosition(-1);
	}

	public void setCurrentPosition(int position) {
		// Clamping with count 5: 7 becomes 4 and -3 becomes 0. With count 0 the position becomes
		// -1 and no dot is checked.
		if (position >= count) {
			position = count - 1;
		}

		if (position < 0) {
			position = (count > 0) ? 0 : -1;
		}

		if (position >= 0 && position < count) {
			RadioButton dot = (RadioButton) getChildAt(position);
			dot.setChecked(true);
		}
	}
}
