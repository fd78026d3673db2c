/*
 * Shows one round colour swatch in a palette and reports its colour to the palette's listener when
 * clicked. The background is an oval in the swatch colour with an optional border. The foreground
 * gives touch feedback from a darkened shade of that colour: a ripple on Lollipop and later, and a
 * pressed-state oval on older devices. A check icon from the inflated layout marks the selected
 * swatch, and changes to the checked state animate it in or out.
 */
package jp.co.dalvozo.common.widgets.colorpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;
import app.util2.ColorUtils;
import app.util2.CompatUtils;

@SuppressWarnings("deprecation")
class ColorSwatchView extends FrameLayout implements View.OnClickListener
{
	private int borderColor;
	private int borderWidth = 0;

	private int color;

	private ImageView iconView;

	private MrswColorPalette.OnColorSelectedListener listener;

	private boolean checked = false;

	public ColorSwatchView(Context context, int color, boolean checked, MrswColorPalette.OnColorSelectedListener listener) {
		super(context);

		borderColor = ContextCompat.getColor(context, ColorIds.colorSwatchBorder);

		this.color = color;
		this.listener = listener;

		// init must run first because setChecked uses iconView; since checked starts false,
		// passing true here plays the grow-in animation.
		init();

		setChecked(checked);
	}

	/**
	 * Creates a {@link RippleDrawable} for Lollipop devices, and a 
	 * {@link StateListDrawable} for older devices
	 */
	private static Drawable createTouchFeedback(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final GradientDrawable maskDrawable = new GradientDrawable();
			maskDrawable.setShape(GradientDrawable.OVAL);
			// The mask is opaque black so the ripple is clipped to the oval shape.
			maskDrawable.setColor(0xFF000000);

			return new RippleDrawable(ColorStateList.valueOf(ColorUtils.darkenColor(color)), null, maskDrawable);
		}

		// Reversed order so that pressed can override normal state:
		StateListDrawable drawable = new StateListDrawable();
		// On older devices the pressed oval is drawn at partial alpha, and state changes fade over
		// 250ms.
		drawable.setAlpha(0x50);
		drawable.setEnterFadeDuration(250);
		drawable.setExitFadeDuration(250);

		GradientDrawable dr = new GradientDrawable();
		dr.setShape(GradientDrawable.OVAL);
		dr.setColor(ColorUtils.darkenColor(color));

		drawable.addState(new int[] {android.R.attr.state_pressed}, dr);
		drawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return drawable;
	}

	private static Drawable createCircleDrawable(int color, int strokeWidth, int strokeColor)
	{
		final GradientDrawable circleDrawable = new GradientDrawable();

		circleDrawable.setShape(GradientDrawable.OVAL);

		// A width of 0, the default, leaves the circle without a border.
		if (strokeWidth != 0) {
			circleDrawable.setStroke(strokeWidth, strokeColor);
		}

		circleDrawable.setColor(color);

		return circleDrawable;
	}

	private void init()
	{
		this.setOnClickListener(this);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(LayoutIds.colorSwatch, this, true);

		iconView = (ImageView)findViewById(ViewIds.colorSwatchIconView);

		applyBackground();
	}

	private void setIconScale(float scale)
	{
		// Alpha follows the scale, so at 0 the icon is both invisible and collapsed.
		iconView.setAlpha(scale);
		iconView.setScaleX(scale);
		iconView.setScaleY(scale);
	}

	private void updateIcon()
	{
		iconView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
		setIconScale(1.0f);
	}

	private void applyBackground()
	{
		setForeground(createTouchFeedback(this.color));

		CompatUtils.setViewBackground(this, createCircleDrawable(color, borderWidth, borderColor));
	}

	/**
	 * Sets the checked state, animating the check icon in or out when the state changes.
	 *
	 * @param checked Whether this swatch is selected.
	 */
	public void setChecked(boolean checked)
	{
		boolean wasChecked = this.checked;
		this.checked = checked;

		// The checked-to-unchecked case animates out; unchanged states only refresh the icon
		// without animation; unchecked-to-checked falls to the else branch and animates in.
		if (wasChecked || !checked) {
			if (wasChecked && !checked) {
				iconView.setVisibility(View.VISIBLE);
				setIconScale(1.0f);

				iconView.animate().alpha(0.0f).scaleX(0.0f).scaleY(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						iconView.setVisibility(View.INVISIBLE);
						// The icon is left scaled to 0 so the next grow-in starts from nothing.
						setIconScale(0.0f);
					}
				}).start();
			}
			else {
				updateIcon();
			}
		}
		else {
			// The icon is collapsed before it is made visible, so it does not flash at full size
			// before growing.
			setIconScale(0.0f);
			iconView.setVisibility(View.VISIBLE);

			iconView.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					setIconScale(1.0f);
				}
			}).start();
		}
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		// Both the border circle and the touch feedback are rebuilt, because the drawables take
		// the width only when they are created.
		applyBackground();
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onColorSelected(color);
		}
	}

}
