package jp.co.dalvozo.viewer.floatwindows;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * The action popup over a text selection of a float sheet: one button per item in a row, placed
 * above the selection (below it when there is no room above).
 */
class NewsstandData {

	static class Advertisement {
		String title;
		View.OnClickListener listener;
	}

	private final Context context;
	private final View anchor;
	private final Rect area;
	private final ArrayList<Advertisement> items = new ArrayList<Advertisement>();
	private PopupWindow popup = null;

	/**
	 * area is the selection in the coordinates of anchor.
	 */
	NewsstandData(Context context, View anchor, Rect area) {
		this.context = context;
		this.anchor = anchor;
		// A copy, so later changes to the caller's rect do not move the popup.
		this.area = new Rect(area);
	}

	void addItem(Advertisement item) {
		items.add(item);
	}

	/**
	 * A tap on an item runs its listener and closes the popup.
	 */
	void show() {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackgroundColor(Color.DKGRAY);
		for (final Advertisement item : items) {
			Button button = new Button(context);
			button.setText(item.title);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup closes before the listener runs; an item without a listener only
					// closes it.
					dismiss();
					if (item.listener != null) {
						item.listener.onClick(v);
					}
				}
			});
			row.addView(button);
		}
		popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The background drawable together with outside touch lets a tap outside the popup close
		// it.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		// Measured before it is shown, since placement needs its size.
		row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] origin = new int[2];
		anchor.getLocationInWindow(origin);
		// Centred on the selection but never left of the anchor. A centre of 100 with a row 300
		// wide gives 100 - 150 = -50, clamped to 0.
		int x = origin[0] + Math.max(0, area.centerX() - row.getMeasuredWidth() / 2);
		int y = origin[1] + area.top - row.getMeasuredHeight();
		// Example: area.top = 20 and a row 48 high would put the popup 28 above the anchor, so it
		// goes below the selection instead.
		if (y < origin[1]) {
			y = origin[1] + area.bottom;
		}
		popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Calling it again does nothing, because popup is cleared.
	 */
	void dismiss() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}

	boolean isShowing() {
		return popup != null && popup.isShowing();
	}
}
