/*
 * Implements a FrameLayout that tracks panning and zooming over a virtual content area and draws
 * fading scroll bars, leaving the actual content drawing to subclasses and to what they do in
 * onViewportChanged. Touch handling either changes scrollPos and relativeScale directly (drag,
 * pinch) or sets a goal (targetScale with zoomCenter, or scrollVelocity). animationRunnable then
 * eases toward that goal, runs flings, springs the view back inside its bounds and fades the bars,
 * re-posting itself every 10 ms while anything moves. The effective scale is baseScale, which fits
 * the content to the viewport, times relativeScale. recalculateScales must run before scroll
 * positions are clamped after a size or content change.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.util.DensityUtils;

public abstract class ZoomableFrameLayout extends FrameLayout
{
	/**
	 * The alpha byte is zero, so the draw code can OR in scrollBarAlpha << 24 as the bar's alpha.
	 */
	private static final int scrollBarStrokeColor = Color.argb(0x00, 0xC0, 0xC0, 0xC0);
	private static final int scrollBarFillColor   = Color.argb(0x00, 0x40, 0x40, 0x40);

	private GestureDetector gestureDetector = null;
	private boolean overScrollableHorizontal = true;
	private boolean overScrollableVertical   = true;
	private boolean fitReviseBaseScale = false;
	/**
	 * Zero means unset; recalculateScales then fills it from the view's own size.
	 */
	private int viewportWidth  = 0;
	private int viewportHeight = 0;
	private int bottomMargin   = 0;
	private int contentWidth   = 1024;
	private int contentHeight  = 1024;
	/**
	 * Top-left of the viewport within the scaled content, in pixels; negative when the content is
	 * smaller than the viewport and is being centred.
	 */
	private PointF scrollPos = new PointF();
	private float baseScale     = 1.0f;
	/**
	 * Multiplies baseScale; minScale, maxScale, scaleStages and targetScale are all in these
	 * relative units.
	 */
	private float relativeScale = 1.0f;
	private float maxScaleRate = 1.0f;
	private float minScaleRate = 0.125f;
	private float maxScale = 4.0f;
	private float minScale = 1.0f;
	/**
	 * Relative scales that a double tap cycles through; recalculateScales overwrites the values,
	 * so only the length matters here.
	 */
	private float[] scaleStages = new float[] { 1.0f, 2.0f, 4.0f, 8.0f };
	/**
	 * Milliseconds under one 10 ms step carried to the next frame; lastFrameTime of zero marks the
	 * animation as idle.
	 */
	private int animTimeRemainder = 0;
	private long lastFrameTime = 0;
	private PointF touchDownPos = new PointF();
	private float pinchDistance = 0f;
	private PointF scrollVelocity = new PointF();
	private float targetScale = 1.0f;
	/**
	 * Point in scaled content pixels that should stay at the same screen spot while zooming; it is
	 * rescaled along with the content.
	 */
	private PointF zoomCenter = new PointF();
	private boolean isDragging      = false;
	private boolean isDoubleTapPending = false;
	// 0: no touch, 1: single-finger drag, 2: pinch
	private int touchMode = 0;
	private boolean redrawPending = false;
	/**
	 * Set to 50 on each view change and lowered by 10 per step only while no finger is down, so
	 * the bars stay fully shown for five steps before fading.
	 */
	private int scrollBarHideCounter = 0;
	/**
	 * Rises or falls by 12 per step, so fading in from 0 takes 22 steps: 21 steps reach 252 and
	 * the next is clamped to 255.
	 */
	private int scrollBarAlpha = 0;
	private Paint paint = new Paint();
	private RectF scrollBarRect = new RectF();

	public ZoomableFrameLayout(Context context) { this(context, null, 0); }
	public ZoomableFrameLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	public abstract void onLongPressed(MotionEvent ev);
	public abstract void onEdgeOverScroll(float dx, float dy);
	public abstract boolean interceptTouch(MotionEvent ev);
	public abstract void onViewportChanged(float x, float y, float scale);
	public abstract boolean onSingleTap(MotionEvent ev);

	/**
	 * Centres narrow content, e.g. sw=600 and viewportWidth=1000 give 300-500=-200, so the content
	 * starts 200 px in; otherwise the position is kept within [0, sw - viewportWidth].
	 */
	private float clampScrollX(float x)
	{
		int sw = Math.round(contentWidth * (relativeScale * baseScale));
		if(sw < viewportWidth) {
			x = sw / 2 - viewportWidth / 2;
		} else {
			if(x < 0) {
				x = 0;
			} else if(x > sw - viewportWidth) {
				x = sw - viewportWidth;
			}
		}
		return x;
	}

	/**
	 * Short content is centred, but it may also sit higher so that its bottom stays above a
	 * margin. That margin is the full bottomMargin at minScale and shrinks to zero at
	 * minRelativeScale, the relative scale where the content height fills the viewport. For
	 * example, with vh=1000, sh=900 and a margin of 100, the centred value is -50 and the bound is
	 * 0, so the content is pinned to the top.
	 */
	private float clampScrollY(float y)
	{
		int sh = Math.round(contentHeight * (relativeScale * baseScale));
		if(sh < viewportHeight) {
			float oy = sh / 2 - viewportHeight / 2;
			float minRelativeScale = (float)viewportHeight / contentHeight / baseScale;
			// the space kept free for the bottom margin shrinks as the scale nears the height-fitting scale
			oy = Math.max(oy, -(viewportHeight - Math.round(bottomMargin * (1.0f - (relativeScale - minScale) / (minRelativeScale - minScale))) - sh));
			y = oy;
		} else {
			if(y < 0) {
				y = 0;
			} else if(y > sh - viewportHeight) {
				y = sh - viewportHeight;
			}
		}
		return y;
	}

	/**
	 * With fitReviseBaseScale off, the rates are absolute scale limits. With it on, minScale
	 * becomes minScaleRate/baseScale (or 1 if baseScale is not larger), and maxScaleRate becomes a
	 * ratio over minScale. Stages are spaced geometrically between minScale and maxScale, e.g.
	 * four stages from 1 to 8 give 1, 2, 4, 8.
	 */
	private void recalculateScales()
	{
		if(viewportWidth <= 0) {
			viewportWidth = getWidth();
		}
		if(viewportHeight <= 0) {
			viewportHeight = getHeight();
		}
		// Largest scale at which the whole content fits the width and the height less the bottom
		// margin, e.g. 1080x1920 with a margin of 120 and 1024x1024 content gives min(1.0547,
		// 1.7578).
		baseScale = Math.min((float)viewportWidth / contentWidth,
							 (float)(viewportHeight - bottomMargin) / contentHeight);
		if(fitReviseBaseScale) {
			minScale = baseScale > minScaleRate ? minScaleRate / baseScale : 1.0f;
			maxScale = minScale * maxScaleRate;
		} else {
			maxScale = maxScaleRate / baseScale;
			minScale = minScaleRate / baseScale;
		}
		float rate = maxScale / minScale;
		for(int i = 0; i < scaleStages.length; i++) {
			scaleStages[i] = (float)Math.pow(rate, (float)i / (scaleStages.length - 1)) * minScale;
		}
		restartAnimation();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Scales come first because the clamps depend on baseScale; a viewport size that is
		// already nonzero is kept, not replaced by w and h.
		recalculateScales();
		scrollPos.x = clampScrollX(scrollPos.x);
		scrollPos.y = clampScrollY(scrollPos.y);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	// Advances zooming, fling scrolling and the scroll bar fade in 10 ms steps
	private final Runnable animationRunnable = new Runnable() {
		public void run() {
			long now = System.currentTimeMillis();
			int timePassed;
			// The first frame after idling counts as a single 10 ms step instead of the whole gap.
			if(lastFrameTime == 0) {
				timePassed = 10;
				animTimeRemainder = 0;
			} else {
				timePassed = (int)(now - lastFrameTime);
			}
			animTimeRemainder += timePassed;
			// For example, 27 ms passed plus 3 carried gives 3 steps and 0 carried; 7 ms gives no
			// step and is carried.
			int drawCount = animTimeRemainder / 10;
			animTimeRemainder %= 10;
			lastFrameTime = now;
			// With no step due yet, the runnable just re-posts itself.
			boolean postDelayed = drawCount == 0;
			boolean zoomed = false;
			boolean viewChanged = false;
			for(int i = 0; i < drawCount; i++) {
				// Easing runs only outside a pinch and stops once the scaled width differs from
				// the target by under half a pixel. Each step covers 10% of the gap, e.g. r=1 and
				// t=2 give a multiplier of 1.1. Scroll moves by zoomCenter*(m-1) so the anchored
				// point stays put.
				if(touchMode < 2 && Math.round(contentWidth * ((relativeScale - targetScale) * baseScale)) != 0) {
					float zoomMultiplier = targetScale * 0.1f + relativeScale * 0.9f;
					zoomMultiplier /= relativeScale;
					scrollPos.x += zoomCenter.x * (zoomMultiplier - 1.0f);
					scrollPos.y += zoomCenter.y * (zoomMultiplier - 1.0f);
					relativeScale *= zoomMultiplier;
					zoomCenter.set(zoomCenter.x * zoomMultiplier, zoomCenter.y * zoomMultiplier);
					zoomed = true;
					viewChanged = true;
				}
				// Flinging and springing back happen only with no finger down; the velocity decays
				// 4% per step, so 20 px/step drops under 0.01 after about 187 steps.
				if(touchMode < 1) {
					scrollVelocity.x *= 0.96f;
					scrollVelocity.y *= 0.96f;
					if(Math.abs(scrollVelocity.x) >= 0.01f ||
					   Math.abs(scrollVelocity.y) >= 0.01f) {
						scrollPos.x += scrollVelocity.x;
						scrollPos.y += scrollVelocity.y;
						// With overscroll off, the excess past the edge goes to onEdgeOverScroll
						// and the position is clamped.
						if(!overScrollableHorizontal) {
							float gx = clampScrollX(scrollPos.x);
							if(scrollPos.x != gx) {
								onEdgeOverScroll(scrollPos.x - gx, 0f);
								scrollPos.x = gx;
							}
						}
						if(!overScrollableVertical) {
							float gy = clampScrollY(scrollPos.y);
							if(scrollPos.y != gy) {
								onEdgeOverScroll(0f, scrollPos.y - gy);
								scrollPos.y = gy;
							}
						}
						viewChanged = true;
					}
					// An out-of-range axis moves 10% back per step, but snaps at once while
					// zooming so bounds and scale stay in step; velocity on that axis stops.
					float gx = clampScrollX(scrollPos.x);
					float gy = clampScrollY(scrollPos.y);
					if(Math.round(gx - scrollPos.x) != 0) {
						scrollPos.x = zoomed ? gx : gx * 0.1f + scrollPos.x * 0.9f;
						scrollVelocity.x = 0f;
						viewChanged = true;
					}
					if(Math.round(gy - scrollPos.y) != 0) {
						scrollPos.y = zoomed ? gy : gy * 0.1f + scrollPos.y * 0.9f;
						scrollVelocity.y = 0f;
						viewChanged = true;
					}
				}
				if(viewChanged) {
					onViewportChanged(scrollPos.x, scrollPos.y, relativeScale * baseScale);
					scrollBarHideCounter = 50;
					redrawPending = true;
					postDelayed = true;
				}
				// The countdown pauses while touched, so the bars stay visible under a finger.
				if(scrollBarHideCounter > 0) {
					if(touchMode == 0) {
						scrollBarHideCounter -= 10;
					}
					if(scrollBarAlpha < 255) {
						scrollBarAlpha += 12;
						if(scrollBarAlpha > 0xff) {
							scrollBarAlpha = 0xff;
						}
						redrawPending = true;
					}
					postDelayed = true;
				} else if(scrollBarAlpha > 0) {
					scrollBarAlpha -= 12;
					if(scrollBarAlpha < 0) {
						scrollBarAlpha = 0;
					}
					redrawPending = true;
					postDelayed = true;
				}
			}
			if(redrawPending) {
				redrawPending = false;
				invalidate();
			}
			// Stops when idle; resetting the timing makes the next start count as one step.
			if(postDelayed) {
				postDelayed(this, 10);
			} else {
				animTimeRemainder = 0;
				lastFrameTime = 0;
			}
		}
	};

	/**
	 * x and y are content units, converted to scaled pixels and offset by half the viewport; the
	 * scale is unchanged.
	 */
	public void centerOn(int x, int y)
	{
		float sxMin = clampScrollX(x * relativeScale * baseScale - viewportWidth / 2);
		float syMin = clampScrollY(y * relativeScale * baseScale - viewportHeight / 2);
		scrollPos.set(sxMin, syMin);
		scrollBarHideCounter = 50;
		onViewportChanged(scrollPos.x, scrollPos.y, relativeScale * baseScale);
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}

	/**
	 * relativeScale and targetScale keep their values, so the absolute scale follows the new
	 * baseScale.
	 */
	public void setContentSize(int mx, int my)
	{
		contentWidth  = mx;
		contentHeight = my;
		recalculateScales();
		scrollPos.x = clampScrollX(scrollPos.x);
		scrollPos.y = clampScrollY(scrollPos.y);
	}

	/**
	 * Removing pending runs before posting keeps a single frame chain.
	 */
	public void restartAnimation()
	{
		redrawPending = true;
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}

	/**
	 * Takes effect only at the next recalculateScales.
	 */
	public void setViewportSize(int width, int height)
	{
		viewportWidth  = width;
		viewportHeight = height;
	}

	/**
	 * Bars are painted before super.dispatchDraw, so children draw over them. Bar length is
	 * viewport²/scaled length, e.g. 1000*1000/4000=250 px, but at least 24 dp. The rate is clamped
	 * so overscroll pins the bar to its track end.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		paint.reset();
		int vw = viewportWidth;
		int vh = viewportHeight;
		int barHeight = DensityUtils.dpToPx(getContext(), 4);
		int barOffset = DensityUtils.dpToPx(getContext(), 2);
		int shadowWidth = DensityUtils.dpToPx(getContext(), 1);
		int cornerRadius = DensityUtils.dpToPx(getContext(), 2);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));
		if(scrollBarAlpha > 0) {
			float cw = contentWidth * (relativeScale * baseScale);
			if(cw > vw) {
				float xRate = scrollPos.x / (cw - vw);
				if(xRate > 1.0f) {
					xRate = 1.0f;
				} else if(xRate < 0.0f) {
					xRate = 0.0f;
				}
				int scrollBarWidth = Math.round(vw * vw / cw);
				int minScrollBarWidth = DensityUtils.dpToPx(getContext(), 24);
				if(scrollBarWidth < minScrollBarWidth) {
					scrollBarWidth = minScrollBarWidth;
				}
				int scrollBarX = Math.round(xRate * (vw - barOffset * 2 - scrollBarWidth));
				scrollBarRect.set(scrollBarX + barOffset,
								 vh - (shadowWidth * 2 + barHeight),
								 scrollBarX + barOffset + scrollBarWidth,
								 vh - shadowWidth);
				paint.setStyle(Paint.Style.FILL);
				// The fill and the outline share the fading alpha.
				paint.setColor((scrollBarAlpha << 24) | scrollBarFillColor);
				canvas.drawRoundRect(scrollBarRect, cornerRadius, cornerRadius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor((scrollBarAlpha << 24) | scrollBarStrokeColor);
				canvas.drawRoundRect(scrollBarRect, cornerRadius, cornerRadius, paint);
			}
			cw = contentHeight * (relativeScale * baseScale);
			if(cw > vh) {
				float yRate = scrollPos.y / (cw - vh);
				if(yRate > 1.0f) {
					yRate = 1.0f;
				} else if(yRate < 0.0f) {
					yRate = 0.0f;
				}
				int scrollBarHeight = Math.round(vh * vh / cw);
				int minScrollBarHeight = DensityUtils.dpToPx(getContext(), 24);
				if(scrollBarHeight < minScrollBarHeight) {
					scrollBarHeight = minScrollBarHeight;
				}
				int scrollBarY = Math.round(yRate * (vh - barOffset * 2 - scrollBarHeight));
				scrollBarRect.set(vw - (barHeight + shadowWidth * 2),
						scrollBarY + barOffset,
						vw - shadowWidth,
						scrollBarY + barOffset + scrollBarHeight);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor((scrollBarAlpha << 24) | scrollBarFillColor);
				canvas.drawRoundRect(scrollBarRect, cornerRadius, cornerRadius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor((scrollBarAlpha << 24) | scrollBarStrokeColor);
				canvas.drawRoundRect(scrollBarRect, cornerRadius, cornerRadius, paint);
			}
		}
		super.dispatchDraw(canvas);
	}

	public float getBaseScale()
	{
		return baseScale;
	}

	public int getContentHeight()
	{
		return contentHeight;
	}

	public int getContentWidth()
	{
		return contentWidth;
	}

	public float getDestScale()
	{
		// Absolute scale the zoom animation is heading to.
		return targetScale * baseScale;
	}

	public float getMinScale()
	{
		return minScale * baseScale;
	}

	public float getScale()
	{
		return relativeScale * baseScale;
	}

	public PointF getScrollPos()
	{
		// Returns the live object, so changes through it move the viewport without clamping or
		// notification.
		return scrollPos;
	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent ev)
		{
			onLongPressed(ev);
		}
	};

	/**
	 * Single taps come only once a double tap is ruled out; zooming is done in onDoubleTapEvent,
	 * not onDoubleTap.
	 */
	private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev)
		{
			return onSingleTap(ev);
		}

		@Override
		public boolean onDoubleTap(MotionEvent ev)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent ev)
		{
			boolean consumed = false;
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The second tap's down arms the zoom; a drag past 8 dp clears it in onTouchEvent.
				isDoubleTapPending = true;
				break;
			case MotionEvent.ACTION_UP:
				if(isDoubleTapPending) {
					consumed = true;
					if(scaleStages != null) {
						if(scaleStages.length > 0) {
							// Picks the first stage more than 1% above the target, wrapping to
							// stage 0: stages 1,2,4,8 with a target of 2 give 4, and a target of 8
							// gives 1.
							float nextScale = scaleStages[0];
							for(int i = 1; i < scaleStages.length; i++) {
								if(targetScale < scaleStages[i] * 0.99f) {
									nextScale = scaleStages[i];
									break;
								}
							}
							if(nextScale < minScale) {
								nextScale = minScale;
							}
							targetScale = nextScale;
						}
						// The runnable posted by onTouchEvent's up handling runs after this, so it
						// eases toward the new target around the tapped point.
						zoomCenter.set(ev.getX() + scrollPos.x, ev.getY() + scrollPos.y);
					}
				}
				isDoubleTapPending = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				isDoubleTapPending = false;
				break;
			}
			return consumed;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		// Intercepted events skip the gesture detector too.
		if(interceptTouch(ev)) {
			return true;
		}
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			touchMode = 1;
			scrollVelocity.set(0f, 0f);
			touchDownPos.set(ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch uses pointers 0 and 1 and stays in mode 2 until the final up, with moves
			// under two pointers ignored.
			touchMode = 2;
			scrollVelocity.set(0f, 0f);
			float px = ev.getX(0) - ev.getX(1);
			float py = ev.getY(0) - ev.getY(1);
			pinchDistance = (float)Math.sqrt(px * px + py * py);
			break;
		case MotionEvent.ACTION_MOVE:
			if(touchMode == 2) {
				if(ev.getPointerCount() < 2) {
					break;
				}
				px = ev.getX(0) - ev.getX(1);
				py = ev.getY(0) - ev.getY(1);
				float d = (float)Math.sqrt(px * px + py * py);
				// relativeScale follows the fingers unbounded, while targetScale is clamped, so
				// after release the animation eases back into range. For example, 200 to 220 px
				// gives scaleRate 1.1.
				float scaleRate = d / pinchDistance;
				pinchDistance = d;
				relativeScale *= scaleRate;
				targetScale = relativeScale;
				if(targetScale < minScale) {
					targetScale = minScale;
				} else if(targetScale > maxScale) {
					targetScale = maxScale;
				}
				zoomCenter.x = (ev.getX(0) + ev.getX(1)) / 2 + scrollPos.x;
				zoomCenter.y = (ev.getY(0) + ev.getY(1)) / 2 + scrollPos.y;
				// Shifting by the midpoint times (scaleRate-1) keeps the content under the
				// fingers' midpoint in place.
				scrollPos.x += zoomCenter.x * (scaleRate - 1.0f);
				scrollPos.y += zoomCenter.y * (scaleRate - 1.0f);
				zoomCenter.set(zoomCenter.x * scaleRate, zoomCenter.y * scaleRate);
				scrollPos.x = clampScrollX(scrollPos.x);
				scrollPos.y = clampScrollY(scrollPos.y);
			} else if(touchMode != 1) {
				break;
			} else {
				// Each move is measured from the previous event; the drag starts after 8 dp on
				// either axis, and the last delta becomes the fling velocity per 10 ms step.
				float move_x = touchDownPos.x - ev.getX();
				float move_y = touchDownPos.y - ev.getY();
				if(!isDragging
						&& !(Math.abs(move_x) >= DensityUtils.dpToPx(getContext(), 8))
						&& !(Math.abs(move_y) >= DensityUtils.dpToPx(getContext(), 8))) {
					break;
				}
				isDragging = true;
				isDoubleTapPending = false;
				scrollVelocity.set(move_x, move_y);
				scrollPos.offset(scrollVelocity.x, scrollVelocity.y);
				touchDownPos.set(ev.getX(), ev.getY());
				float gx;
				if(!overScrollableHorizontal) {
					gx = clampScrollX(scrollPos.x);
					if(scrollPos.x != gx) {
						onEdgeOverScroll(scrollPos.x - gx, 0f);
						scrollPos.x = gx;
					}
				}
				if(!overScrollableVertical) {
					gx = clampScrollY(scrollPos.y);
					if(scrollPos.y != gx) {
						onEdgeOverScroll(0f, scrollPos.y - gx);
						scrollPos.y = gx;
					}
				}
			}
			scrollBarHideCounter = 50;
			onViewportChanged(scrollPos.x, scrollPos.y, relativeScale * baseScale);
			removeCallbacks(animationRunnable);
			post(animationRunnable);
			redrawPending = true;
			break;
		case MotionEvent.ACTION_UP:
			// The posted run handles the fling, the spring-back and the double-tap zoom.
			touchMode = 0;
			isDragging = false;
			removeCallbacks(animationRunnable);
			post(animationRunnable);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel starts no animation.
			touchMode = 0;
			isDragging = false;
			isDoubleTapPending = false;
			break;
		}
		if(gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), gestureListener);
			gestureDetector.setOnDoubleTapListener(doubleTapListener);
		}
		// Fed every event not intercepted; the method always returns true so the gesture keeps
		// arriving.
		gestureDetector.onTouchEvent(ev);
		return true;
	}

	public void setBottomMargin(int margin)
	{
		// Used from the next recalculateScales.
		this.bottomMargin = margin;
	}

	public void setFitReviseBaseScale(boolean fitReviseBaseScale)
	{
		// Changes how recalculateScales, setScale and getScaleStage read scale values.
		this.fitReviseBaseScale = fitReviseBaseScale;
	}

	public void setMaxScaleRate(float scale)
	{
		maxScaleRate = scale;
	}

	public void setMinScaleRate(float scale)
	{
		minScaleRate = scale;
	}

	public void setOverScrollableHorizontal(boolean enable)
	{
		overScrollableHorizontal = enable;
	}

	public void setOverScrollableVertical(boolean enable)
	{
		overScrollableVertical = enable;
	}

	/**
	 * With fitReviseBaseScale the argument is relative, otherwise absolute. It is applied at once
	 * after clamping, with scrollPos left for the animation to pull back in bounds.
	 */
	public void setScale(float scale)
	{
		relativeScale = fitReviseBaseScale ? scale : scale / baseScale;
		targetScale = relativeScale;
		if(targetScale < minScale) {
			targetScale = minScale;
		} else if(targetScale > maxScale) {
			targetScale = maxScale;
		}
		relativeScale = targetScale;
		scrollBarHideCounter = 50;
		onViewportChanged(scrollPos.x, scrollPos.y, relativeScale * baseScale);
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}

	public void setScaleStageCount(int n)
	{
		// Ignored for n <= 0 or an unchanged length; recalculateScales fills the new array.
		if(n > 0 && (scaleStages == null || scaleStages.length != n)) {
			scaleStages = new float[n];
			recalculateScales();
		}
	}

	public float getScaleStage(int i)
	{
		// An index past the end gives baseScale, the absolute scale of relative 1; stages are
		// relative only with fitReviseBaseScale.
		return i < scaleStages.length ? (fitReviseBaseScale ? scaleStages[i] : scaleStages[i] * baseScale) : baseScale;
	}
}
