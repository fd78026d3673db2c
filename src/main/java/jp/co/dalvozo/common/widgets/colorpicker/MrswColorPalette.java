/*
 * Builds a centred horizontal row of equal swatches from a colour array, checks the swatch equal
 * to the selected colour and passes a tapped colour to the listener; a tap alone never moves the
 * check, the listener must call setSelectedColor.
 */
package jp.co.dalvozo.common.widgets.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * A row of ColorSwatchViews, one per preset colour; the swatch of the selected colour shows its
 * check icon, and a tap on a swatch is reported to the listener.
 */
public class MrswColorPalette extends LinearLayout {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private int[] colors = new int[0];
	private int selectedColor = 0;
	private OnColorSelectedListener listener = null;

	public MrswColorPalette(Context context) {
		this(context, null);
	}

	public MrswColorPalette(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setColors(int[] colors) {
		// A null array is kept as an empty one, so the row is cleared and setSelectedColor then
		// loops zero times.
		this.colors = colors != null ? colors : new int[0];
		removeAllViews();
		// Each swatch is 36dp square with a margin of a sixth of that on every side; at density
		// 2.0 that is 72 px and 12 px.
		int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics()));
		int margin = size / 6;
		for (int color : this.colors) {
			// The wrapper reads the listener field at tap time, so a listener set after setColors
			// still receives taps.
			ColorSwatchView swatch = new ColorSwatchView(getContext(), color, color == selectedColor, new OnColorSelectedListener() {
				@Override
				public void onColorSelected(int color) {
					if (listener != null) {
						listener.onColorSelected(color);
					}
				}
			});
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			addView(swatch, params);
		}
	}

	public void setSelectedColor(int color) {
		selectedColor = color;
		for (int i = 0; i < getChildCount() && i < colors.length; i++) {
			((ColorSwatchView) getChildAt(i)).setChecked(colors[i] == color);
		}
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		this.listener = listener;
	}
}
