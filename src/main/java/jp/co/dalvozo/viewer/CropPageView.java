/*
 * Shows one book page under a movable crop frame and cuts the framed part out as a bitmap. Page
 * tiles, web views for HTML package items, a guide layer and an optional loading view all sit in
 * one RelativeLayout container at the bottom of this view. The crop frame is added to this view
 * itself, above the container, so a snapshot of the container leaves out the frame's shade and
 * border. Callers pass the viewport and listener through setCropArea, the base class then calls
 * onPageReady and onItemsReady, startCropping begins tile loading, getCroppedImage reads the
 * result and reset removes the overlays again. One-finger pans and two-finger pinches move the
 * page beneath the frame, while touches that land on the frame move or resize the crop rectangle.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.util2.DensityUtil;
import app.book.MediaModes;

import java.util.ArrayList;
import java.util.Iterator;

public class CropPageView extends PageView {

	private ViewerListener cropListener;
	/**
	 * Fed by this view's onTouchEvent and by the crop frame's; each of its callbacks does nothing
	 * or returns false.
	 */
	private GestureDetector gestureDetector = null;

	/**
	 * Holds everything getCroppedImage snapshots; the crop frame is added beside it, not inside
	 * it, so the frame never appears in the snapshot.
	 */
	private android.widget.RelativeLayout container = null;
	private AnnotationEditLayer guideOverlay = null;
	private AnnotationRefreshView loadingView = null;
	private CropFrameView cropFrame = null;

	public CropPageView(Context context, int pageIndex, boolean fixed) {
		super(context, pageIndex, fixed, null);
		tileOverlay = new PageTileView(getContext());
		// Index 0 keeps the container below every view added to this view later, including the
		// crop frame.
		super.addView(container = new RelativeLayout(getContext()), 0);
		tileOverlay.setBackgroundColor(library.getViewWidth(getContext()));
		tileOverlay.setLayoutParams(fullLayoutParams);
		// Tiles go to index 0 so web views and layers added to the container afterwards draw over
		// them.
		container.addView(tileOverlay, 0);
		gestureDetector = new GestureDetector(getContext(), new android.view.GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent motionevent) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent motionevent) {
			}

			@Override
			public boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent motionevent) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent motionevent) {
				return false;
			}

		});
		gestureDetector.setOnDoubleTapListener(new android.view.GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onDoubleTap(MotionEvent motionevent) {
				switch (motionevent.getActionMasked()) {
				case 0:
					break;
				default:
					break;
				}
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent motionevent) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent motionevent) {
				return false;
			}

		});
	}

	/**
	 * The loading view is created once and reused; refreshOverlay runs here only on creation, and
	 * onItemsReady refreshes it again.
	 */
	private void showLoading() {
		if (loadingView == null) {
			loadingView = new AnnotationRefreshView(getContext());
			loadingView.setLayoutParams(fullLayoutParams);
			container.addView(loadingView);
			loadingView.refreshOverlay();
		}
		loadingView.setVisibility(View.VISIBLE);
		loadingView.postInvalidate();
	}

	private void invalidateCropFrame() {
		if (cropFrame == null) {
			return;
		}
		cropFrame.invalidate();
	}

	private void clearGuideOverlay() {
		if (guideOverlay == null)
			return;
		guideOverlay.annotationPage = null;
		guideOverlay.invalidate();
	}

	/**
	 * Positions each overlay from the current scroll and fine scale, so embedded web views follow
	 * the page after items load and after every scroll change.
	 */
	private void updateOverlayItems() {
		if (itemViews == null) {
			return;
		}
		Iterator<PageOverlay> iterator = itemViews.iterator();
		while (iterator.hasNext()) {
			PageOverlay overlay = iterator.next();
			overlay.layoutView(getScrollPositionX(), getScrollPositionY(), getFineScale());
		}
	}

	/**
	 * Nulling the field lets ensureCropFrame build a new frame, with freshly computed bounds, on
	 * the next onPageReady.
	 */
	private void removeCropFrame() {
		if (cropFrame == null)
			return;
		removeView(cropFrame);
		cropFrame = null;
	}

	private void removeGuideOverlay() {
		if (guideOverlay == null)
			return;
		container.removeView(guideOverlay);
		guideOverlay.clearSelection();
		guideOverlay = null;
	}

	@Override
	protected void onItemsReady() {
		// The overlay list is built only while itemViews is null; later calls skip building but
		// still re-layout and refresh.
		if (pageItems != null && itemViews == null) {
			itemViews = new ArrayList<PageOverlay>();
			int i = 0;
			for (int j = pageItems.size(); i < j; i++) {
				MediaModes item = pageItems.get(i);
				// Only items of type 2 that are HTML packages and whose asset id resolves to a
				// page object get a web view; all others are skipped without error.
				if (item != null && item.getType() == 2 && item.isHtmlPackage()) {
					app.document.ContentInfo.PageInfo.PageObject pageobject = library.getReader().findFirstItem(item.getAssetId());
					if (pageobject != null) {
						EmbeddedWebView WebView = new EmbeddedWebView(getContext());
						WebView.load(library.getContentDir(), pageobject.getId());
						WebView.setLayoutParams(fullLayoutParams);
						container.addView(WebView);
						PageOverlay PageOverlay = new PageOverlay(3, WebView, item, WebView);
						itemViews.add(PageOverlay);
					}
				}
			}

		}
		updateOverlayItems();
		if (loadingView != null) {
			loadingView.refreshOverlay();
		}
	}

	@Override
	protected void onPageReady() {
		// The crop frame is created last because its constructor reads the viewport, page size,
		// scroll and scale as they stand now to set its starting rectangles.
		buildPageItems();
		ensureGuideOverlay();
		if (library.isNonJapanese() && library.getPreferences().isQuickViewEnabled()) {
			showLoading();
		}
		ensureCropFrame();
	}

	/**
	 * Because the frame is removed, the crop rectangle is not kept across a reset; the next frame
	 * starts again at the full image.
	 */
	public void reset() {
		super.ready = false;
		stopAnimation();
		unregisterPageListener();
		removeGuideOverlay();
		removeCropFrame();
		recycleBitmaps();
	}

	/**
	 * The viewport set here gives the crop frame its outer width and height when the frame is
	 * built in onPageReady.
	 */
	public void setCropArea(Rect rect, ViewerListener viewerListener) {
		cropListener = viewerListener;
		setViewport(rect);
		scaleType = android.widget.ImageView.ScaleType.FIT_CENTER;
	}

	/**
	 * Snapshots the container through its drawing cache and copies out the crop rectangle; frame
	 * and container share fullLayoutParams, so frame coordinates index the snapshot directly.
	 */
	public Bitmap getCroppedImage() {
		int width;
		int height;
		Bitmap bitmap = null;
		container.setDrawingCacheEnabled(true);
		container.buildDrawingCache();
		Bitmap bitmap1 = container.getDrawingCache();
		if (bitmap1 != null) {
			Rect rect = cropFrame.getCropRect();
			width = rect.width();
			height = rect.height();
			// The intersection is empty when the crop lies wholly outside the image, e.g. crop
			// left 500 against image right 400 gives width -100.
			if (width <= 0 || height <= 0)
				return null;

			bitmap = Bitmap.createBitmap(bitmap1, rect.left, rect.top, width, height);
			bitmap1.recycle();
		}
		container.destroyDrawingCache();
		container.setDrawingCacheEnabled(false);
		return bitmap;
	}

	@Override
	protected int getViewMargin() {
		return getResources().getDimensionPixelSize(jp.co.dalvozo.library.R.dimen.crop_view_margin);
	}

	/**
	 * Added to this view rather than the container and brought to front, so the frame draws above
	 * the page and gets touches first.
	 */
	protected void ensureCropFrame() {
		if (cropFrame == null) {
			cropFrame = new CropFrameView(getContext());
			cropFrame.setLayoutParams(fullLayoutParams);
			super.addView(cropFrame);
			cropFrame.bringToFront();
			cropFrame.invalidate();
		}
	}

	protected void ensureGuideOverlay() {
		if (guideOverlay == null) {
			guideOverlay = new AnnotationEditLayer(getContext(), false);
			guideOverlay.setLayoutParams(fullLayoutParams);
			container.addView(guideOverlay);
			guideOverlay.bringToFront();
			guideOverlay.invalidate();
		}
	}

	/**
	 * Marks the page ready before computing zoom levels and requesting tiles, which base-class
	 * code may check.
	 */
	public void startCropping() {
		super.ready = true;
		updateZoomLevels();
		requestTileImages();
	}

	@Override
	protected void onScrollChanged(boolean flag) {
		if (tileOverlay != null) {
			tileOverlay.invalidate();
			if (flag)
				tileOverlay.requestTilesDelayed();
		}
		updateOverlayItems();
		clearGuideOverlay();
		invalidateCropFrame();

		if (loadingView != null) {
			loadingView.postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Masked actions follow MotionEvent: 0 is DOWN, 2 is MOVE, 5 is POINTER_DOWN; touchAction
		// 2 is set below when a second finger lands.
		int i = motionEvent.getActionMasked();
		gestureDetector.onTouchEvent(motionEvent);
		switch (i) {
		case 0:
			onTouchDown(motionEvent);
			break;
		case 2:
			switch (touchAction) {
			case 1:
				if (isDefaultScale()) {
					return true;
				}
				float moveX = touchDownPoint.x - motionEvent.getX();
				float moveY = touchDownPoint.y - motionEvent.getY();
				// A pan starts once the finger has moved 8dp on either axis, then continues with
				// no threshold while lastAction stays 2. At density 2 (16px), a 10px move is
				// ignored, and a further 7px makes 17px and pans the full 17px.
				if (lastAction == 2 || Math.abs(moveX) >= DensityUtil.dpToPx(getContext(), 8) || Math.abs(moveY) >= DensityUtil.dpToPx(getContext(), 8)) {
					lastAction = 2;
					isDragging = true;
					// The offset is reference minus current, so a finger moving right 20px lowers
					// the scroll x by 20 and the content follows the finger.
					scrollPosition.offset(moveX, moveY);
					clampScroll(scrollPosition);
					tileOverlay.startFadeOut();
					tileOverlay.stepFade();
					onScrollChanged(true);
				} else {
					// Below the drag threshold: keep the reference point so small moves add up
					return true;
				}
				break;
			case 0:
			default:
				return true;
			case 2:
				if (motionEvent.getPointerCount() < 2) {
					return true;
				}
				isDragging = true;
				float f2 = DensityUtil.distance(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
				float f3 = fingerDistance;
				// The new distance is moved only halfway from the previous one to damp jitter:
				// previous 100, measured 120 gives 110 and a ratio of 1.1.
				f2 = f3 + (f2 - f3) * 0.5F;
				float ratio = f2 / f3;
				i = lastAction;
				// Since fingerDistance is updated on every move, the 8dp threshold applies to each
				// event's change, not to the total pinch; lastAction 3 blocks zoom unless zooming
				// has already begun.
				if (i == 1 || (i != 3 && Math.abs(f2 - f3) > (float) DensityUtil.dpToPx(getContext(), 8))) {
					lastAction = 1;
					// currentScale itself is left unclamped; only targetScale is held within
					// minScale and maxScale.
					currentScale *= ratio;
					targetScale = Math.min(Math.max(currentScale, minScale), maxScale);
					// The finger midpoint plus scroll gives the focus in content coordinates at
					// the current scale.
					zoomFocus.x = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0F + scrollPosition.x;
					zoomFocus.y = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0F + scrollPosition.y;
					// Shifting scroll by focus times (ratio - 1) keeps the focus under the
					// fingers: focus x 200 with ratio 1.1 moves scroll x by 20, matching the
					// point's new position 220.
					scrollPosition.offset(zoomFocus.x * (ratio - 1.0F), zoomFocus.y * (ratio - 1.0F));
					clampScroll(scrollPosition);
					zoomFocus.set(zoomFocus.x * ratio, zoomFocus.y * ratio);
					tileOverlay.startFadeOut();
					tileOverlay.stepFade();
					onScrollChanged(true);
				}
				// The smoothed distance, not the measured one, becomes the next step's base, so
				// each step scales by at most half the finger change.
				fingerDistance = f2;
				return true;
			}
			break;
		case 5:
			// A second finger switches to pinch mode, drops any fling and records the starting
			// finger distance for the first ratio.
			touchAction = 2;
			flingVelocity.set(0.0F, 0.0F);
			fingerDistance = DensityUtil.distance(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
			return true;
		default:
			return true;
		}

		// Reached after DOWN and after each pan step, so the next move's delta is measured from
		// this event.
		touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
		return true;
	}

	@Override
	protected void onStatusChanged(int i) {
		// cropListener is set only by setCropArea, so that must be called before any status change
		// arrives.
		cropListener.showLoadError(i);
	}

	/**
	 * Which part of the frame a touch grabbed; OUT_OF_BOUNDS means none, and moves are then
	 * ignored.
	 */
	private enum CropHandle {
		OUT_OF_BOUNDS, CENTER, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, LEFT, TOP, RIGHT, BOTTOM;
	}

	/**
	 * Only identity is compared: SHOW_ON_TOUCH shows a decoration while a handle is held and hides
	 * it on release or cancel.
	 */
	private enum VisibilityMode {
		SHOW_ALWAYS(1), SHOW_ON_TOUCH(2), NOT_SHOW(3);
		private VisibilityMode(int mode) {
		}

	}

	/**
	 * All three rectangles are in this view's coordinates and fixed at construction except
	 * cropBounds, which only touch input changes.
	 */
	private final class CropFrameView extends View {

		/**
		 * Added to handleLength to give the grab radius around corners and edges.
		 */
		private int handleSize = 10;

		private CropHandle activeHandle = CropHandle.OUT_OF_BOUNDS;

		private int borderColor;
		private int shadeColor;
		private int cornerColor;
		private int gridColor;

		private float borderWidth = 2.0f;
		private float cornerWidth = 2.0f;
		private float gridWidth = 2.0f;
		private int handleLength;
		/**
		 * Area the crop rectangle may never leave.
		 */
		private RectF outerBounds;
		/**
		 * Where the page lies in the frame; getCropRect trims the crop to it.
		 */
		private RectF imageBounds;
		private RectF cropBounds;
		private VisibilityMode gridVisibility = VisibilityMode.SHOW_ON_TOUCH;
		private VisibilityMode cornerVisibility = VisibilityMode.SHOW_ALWAYS;
		private boolean showGrid = true;
		private boolean showCorners = true;
		private float minSize;
		private Paint borderPaint = new Paint();
		private Paint shadePaint = new Paint();
		private float lastX;
		private float lastY;

		public CropFrameView(Context context) {
			super(context);
			handleLength = getResources().getDimensionPixelSize(jp.co.dalvozo.library.R.dimen.crop_corner_length);
			minSize = getResources().getDimensionPixelSize(jp.co.dalvozo.library.R.dimen.crop_min_size);
			borderWidth = getResources().getDimensionPixelSize(jp.co.dalvozo.library.R.dimen.crop_border_width);
			cornerWidth = getResources().getDimensionPixelSize(jp.co.dalvozo.library.R.dimen.crop_corner_width);
			gridWidth = getResources().getDimensionPixelSize(jp.co.dalvozo.library.R.dimen.crop_grid_width);
			borderColor = android.support.v4.content.ContextCompat.getColor(getContext(), jp.co.dalvozo.library.R.color.crop_border);
			shadeColor = android.support.v4.content.ContextCompat.getColor(getContext(), jp.co.dalvozo.library.R.color.crop_shade);
			cornerColor = android.support.v4.content.ContextCompat.getColor(getContext(), jp.co.dalvozo.library.R.color.crop_corner);
			gridColor = android.support.v4.content.ContextCompat.getColor(getContext(), jp.co.dalvozo.library.R.color.crop_grid);
			// Decorations in SHOW_ON_TOUCH mode start hidden until a handle is grabbed.
			if (gridVisibility == VisibilityMode.SHOW_ON_TOUCH) {
				showGrid = false;
			}
			if (cornerVisibility == VisibilityMode.SHOW_ON_TOUCH) {
				showCorners = false;
			}
			outerBounds = new RectF(0.0F, 0.0F, viewport.width(), viewport.height());
			if (fixedSize) {
				imageBounds = new RectF(outerBounds);
			} else {
				int scrollPositionX = getScrollPositionX();
				int scrollPositionY = getScrollPositionY();
				float fineScale = getFineScale();
				// The page at fine scale, rounded, shifted by the scroll: page 1000x1400 at scale
				// 0.5 with scroll (100, 0) gives (-100, 0, 400, 700).
				imageBounds = new RectF(0.0F, 0.0F, (float) Math.round(pageSize.width() * fineScale), (float) Math.round(pageSize.height() * fineScale));
				imageBounds.offset(-scrollPositionX, -scrollPositionY);
			}
			// The crop starts covering the whole image.
			cropBounds = new RectF(imageBounds);
		}

		/**
		 * Slides the rectangle back inside outerBounds without resizing it. If it is wider than
		 * the bounds, the right-edge check runs second and wins.
		 */
		private void clampToBounds() {
			float f = cropBounds.left - outerBounds.left;
			if (f < 0.0F) {
				cropBounds.left -= f;
				cropBounds.right -= f;
			}
			f = cropBounds.right - outerBounds.right;
			if (f > 0.0F) {
				cropBounds.left -= f;
				cropBounds.right -= f;
			}
			f = cropBounds.top - outerBounds.top;
			if (f < 0.0F) {
				cropBounds.top -= f;
				cropBounds.bottom -= f;
			}
			f = cropBounds.bottom - outerBounds.bottom;
			if (f > 0.0F) {
				cropBounds.top -= f;
				cropBounds.bottom -= f;
			}
		}

		/**
		 * Grows the bottom edge, then pushes it back down to keep minSize: top 100, bottom 150,
		 * minSize 80 gives a height of 50, so bottom becomes 180.
		 */
		private void extendBottom(float delta) {
			cropBounds.bottom += delta;
			if (isBelowMinHeight()) {
				cropBounds.bottom += minSize - getCropHeight();
			}
			// Clipping runs after the minimum is restored, so at the outer edge the clip wins and
			// the height may end below minSize.
			clampCropBounds();
		}

		/**
		 * Sets anti-aliasing and STROKE style on borderPaint, which drawGrid and drawCorners reuse
		 * with only new colours and widths, so it must draw first.
		 */
		private void drawBorder(Canvas canvas) {
			borderPaint.setAntiAlias(true);
			borderPaint.setFilterBitmap(true);
			borderPaint.setStyle(android.graphics.Paint.Style.STROKE);
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			canvas.drawRect(cropBounds, borderPaint);
		}

		// Picks the corner or edge under the touch point; the grab radius is the corner length plus a margin.
		private boolean selectHandle(float x, float y) {
			// Starts as CENTER inside the rectangle, OUT_OF_BOUNDS outside; a hit below replaces
			// it.
			activeHandle = containsPoint(x, y) ? CropHandle.CENTER : CropHandle.OUT_OF_BOUNDS;
			float grabRadius = handleLength + handleSize;
			float dxLeft = x - cropBounds.left;
			float dyTop = y - cropBounds.top;
			float dxRight = x - cropBounds.right;
			float dyBottom = y - cropBounds.bottom;
			// The first match wins: corners beat edges, and edges beat CENTER. With a frame
			// narrower than twice the grab radius the left and right bands cover the whole
			// interior, so a touch inside resizes instead of moving.
			do {
				if (isCornerHit(grabRadius, dxLeft, dyTop)) {
					activeHandle = CropHandle.LEFT_TOP;
					break;
				}
				if (isCornerHit(grabRadius, dxRight, dyTop)) {
					activeHandle = CropHandle.RIGHT_TOP;
					break;
				}
				if (isCornerHit(grabRadius, dxLeft, dyBottom)) {
					activeHandle = CropHandle.LEFT_BOTTOM;
					break;
				}
				if (isCornerHit(grabRadius, dxRight, dyBottom)) {
					activeHandle = CropHandle.RIGHT_BOTTOM;
					break;
				}
				// Equal left and right values make a vertical band around that edge; equal top and
				// bottom make a horizontal one.
				if (isOnEdge(grabRadius, cropBounds.left, cropBounds.left, cropBounds.top, cropBounds.bottom, x, y)) {
					activeHandle = CropHandle.LEFT;
					break;
				}
				if (isOnEdge(grabRadius, cropBounds.left, cropBounds.right, cropBounds.top, cropBounds.top, x, y)) {
					activeHandle = CropHandle.TOP;
					break;
				}
				if (isOnEdge(grabRadius, cropBounds.right, cropBounds.right, cropBounds.top, cropBounds.bottom, x, y)) {
					activeHandle = CropHandle.RIGHT;
					break;
				}
				if (isOnEdge(grabRadius, cropBounds.left, cropBounds.right, cropBounds.bottom, cropBounds.bottom, x, y)) {
					activeHandle = CropHandle.BOTTOM;
					break;
				}
			} while (false);
			if (activeHandle != CropHandle.OUT_OF_BOUNDS) {
				if (cornerVisibility == VisibilityMode.SHOW_ON_TOUCH)
					showCorners = true;
				if (gridVisibility == VisibilityMode.SHOW_ON_TOUCH)
					showGrid = true;
				return true;
			} else {
				activeHandle = CropHandle.OUT_OF_BOUNDS;
				return false;
			}
		}

		// True when the offset (dx, dy) lies within a circle of the given radius.
		private boolean isCornerHit(float radius, float dx, float dy) {
			// Compares squares to avoid a square root: radius 30 with offset (18, 24) gives 900 ≥
			// 324 + 576, a hit.
			return DensityUtil.square(radius) >= DensityUtil.square(dx) + DensityUtil.square(dy);
		}

		/**
		 * True when (x, y) lies within the segment from (left, top) to (right, bottom) grown by margin
		 * on every side, which gives each edge a grab band of twice the margin.
		 */
		private boolean isOnEdge(float margin, float left, float right, float top, float bottom, float x, float y) {
			return left - margin <= x && right + margin >= x && top - margin <= y && bottom + margin >= y;
		}

		/**
		 * Records the start point for onMove's deltas; returning false for a touch that hits no
		 * handle stops this view from receiving the rest of that gesture.
		 */
		private boolean onDown2(MotionEvent motionEvent) {
			invalidate();
			lastX = motionEvent.getX();
			lastY = motionEvent.getY();
			return selectHandle(motionEvent.getX(), motionEvent.getY());
		}

		/**
		 * Unlike clampToBounds, clips each edge separately and so shrinks the rectangle instead of
		 * sliding it.
		 */
		private void clampCropBounds() {
			float f = cropBounds.left - outerBounds.left;
			float f1 = cropBounds.right - outerBounds.right;
			float f2 = cropBounds.top - outerBounds.top;
			float f3 = cropBounds.bottom - outerBounds.bottom;
			if (f < 0.0F) {
				cropBounds.left -= f;
			}
			if (f1 > 0.0F) {
				cropBounds.right -= f1;
			}
			if (f2 < 0.0F) {
				cropBounds.top -= f2;
			}
			if (f3 > 0.0F) {
				cropBounds.bottom -= f3;
			}
		}

		/**
		 * Moves the left edge back out to keep minSize: left 100, right 150, minSize 80 gives left
		 * 70.
		 */
		private void extendLeft(float delta) {
			cropBounds.left += delta;
			if (isBelowMinWidth()) {
				cropBounds.left -= minSize - getCropWidth();
			}
		}

		private void drawGrid(Canvas canvas) {
			borderPaint.setColor(gridColor);
			borderPaint.setStrokeWidth(gridWidth);
			// Grid lines split the rectangle into thirds: a width of 300 puts vertical lines at
			// left + 100 and right - 100.
			float f = (cropBounds.right - cropBounds.left) / 3F;
			float f1 = cropBounds.left + f;
			float f2 = cropBounds.right - f;
			float f3 = (cropBounds.bottom - cropBounds.top) / 3F;
			float f4 = cropBounds.top + f3;
			float f5 = cropBounds.bottom - f3;
			canvas.drawLine(f1, cropBounds.top, f1, cropBounds.bottom, borderPaint);
			canvas.drawLine(f2, cropBounds.top, f2, cropBounds.bottom, borderPaint);
			canvas.drawLine(cropBounds.left, f4, cropBounds.right, f4, borderPaint);
			canvas.drawLine(cropBounds.left, f5, cropBounds.right, f5, borderPaint);
		}

		private void onMove(MotionEvent motionEvent) {
			// Deltas are measured from the previous event, not from DOWN.
			if (activeHandle != CropHandle.OUT_OF_BOUNDS) {
				float dx = motionEvent.getX() - lastX;
				float dy = motionEvent.getY() - lastY;
				switch (activeHandle) {
				case LEFT_TOP:
					extendLeft(dx);
					extendTop(dy);
					break;
				case RIGHT_TOP:
					extendRight(dx);
					extendTop(dy);
					break;
				case LEFT_BOTTOM:
					extendLeft(dx);
					extendBottom(dy);
					break;
				case RIGHT_BOTTOM:
					extendRight(dx);
					extendBottom(dy);
					break;
				case LEFT:
					extendLeft(dx);
					break;
				case TOP:
					extendTop(dy);
					break;
				case RIGHT:
					extendRight(dx);
					break;
				case BOTTOM:
					extendBottom(dy);
					break;
				case CENTER:
					translate(dx, dy);
					break;
				case OUT_OF_BOUNDS:
					break;
				}
				// Every move is clipped to outerBounds, whichever handle moved.
				clampCropBounds();
				invalidate();
			}
			// Updated even with no handle held, so deltas stay incremental.
			lastX = motionEvent.getX();
			lastY = motionEvent.getY();
		}

		private boolean containsPoint(float x, float y) {
			return cropBounds.left <= x && cropBounds.right >= x && cropBounds.top <= y && cropBounds.bottom >= y;
		}

		/**
		 * Trims the crop to the image and truncates toward zero: crop left 10.7 with image left
		 * -20 gives 10.
		 */
		private Rect getCropRect() {
			int i = (int) Math.max(cropFrame.cropBounds.left, cropFrame.imageBounds.left);
			int j = (int) Math.max(cropFrame.cropBounds.top, cropFrame.imageBounds.top);
			int k = (int) Math.min(cropFrame.cropBounds.right, cropFrame.imageBounds.right);
			int l = (int) Math.min(cropFrame.cropBounds.bottom, cropFrame.imageBounds.bottom);
			return new Rect(i, j, k, l);
		}

		private void extendRight(float delta) {
			cropBounds.right += delta;
			if (isBelowMinWidth()) {
				cropBounds.right += minSize - getCropWidth();
			}
		}

		/**
		 * Moves the whole rectangle, then slides it back inside, so dragging keeps its size.
		 */
		private void translate(float dx, float dy) {
			cropBounds.left += dx;
			cropBounds.right += dx;
			cropBounds.top += dy;
			cropBounds.bottom += dy;
			clampToBounds();
		}

		private void drawCorners(Canvas canvas) {
			borderPaint.setColor(cornerColor);
			borderPaint.setStrokeWidth(cornerWidth);
			// Draws an L of handleLength at each corner of the crop rectangle.
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(cropBounds.left, cropBounds.top + (float) handleLength);
			path.lineTo(cropBounds.left, cropBounds.top);
			path.lineTo(cropBounds.left + (float) handleLength, cropBounds.top);
			canvas.drawPath(path, borderPaint);
			path.moveTo(cropBounds.right, cropBounds.top + (float) handleLength);
			path.lineTo(cropBounds.right, cropBounds.top);
			path.lineTo(cropBounds.right - (float) handleLength, cropBounds.top);
			canvas.drawPath(path, borderPaint);
			path.moveTo(cropBounds.left, cropBounds.bottom - (float) handleLength);
			path.lineTo(cropBounds.left, cropBounds.bottom);
			path.lineTo(cropBounds.left + (float) handleLength, cropBounds.bottom);
			canvas.drawPath(path, borderPaint);
			path.moveTo(cropBounds.right, cropBounds.bottom - (float) handleLength);
			path.lineTo(cropBounds.right, cropBounds.bottom);
			path.lineTo(cropBounds.right - (float) handleLength, cropBounds.bottom);
			canvas.drawPath(path, borderPaint);
		}

		/**
		 * Releases the handle and hides decorations in SHOW_ON_TOUCH mode.
		 */
		private void onUp(MotionEvent motionEvent) {
			if (gridVisibility == VisibilityMode.SHOW_ON_TOUCH) {
				showGrid = false;
			}
			if (cornerVisibility == VisibilityMode.SHOW_ON_TOUCH) {
				showCorners = false;
			}
			activeHandle = CropHandle.OUT_OF_BOUNDS;
			invalidate();
		}

		private float getCropHeight() {
			return cropBounds.bottom - cropBounds.top;
		}

		private void extendTop(float delta) {
			cropBounds.top += delta;
			if (isBelowMinHeight()) {
				cropBounds.top -= minSize - getCropHeight();
			}
		}

		/**
		 * The outer rectangle is added clockwise and the crop counter-clockwise, so under the
		 * default non-zero fill rule the crop becomes a hole and only the area outside it is
		 * shaded.
		 */
		private void drawShade(Canvas canvas) {
			shadePaint.setAntiAlias(true);
			shadePaint.setFilterBitmap(true);
			shadePaint.setColor(shadeColor);
			shadePaint.setStyle(android.graphics.Paint.Style.FILL);
			android.graphics.Path path = new android.graphics.Path();
			path.addRect(outerBounds, android.graphics.Path.Direction.CW);
			path.addRect(cropBounds, android.graphics.Path.Direction.CCW);
			canvas.drawPath(path, shadePaint);
		}

		private float getCropWidth() {
			return cropBounds.right - cropBounds.left;
		}

		private boolean isBelowMinHeight() {
			return getCropHeight() < minSize;
		}

		private boolean isBelowMinWidth() {
			return getCropWidth() < minSize;
		}

		/**
		 * ACTION_CANCEL gets the same handling as a finger lift.
		 */
		private void cancelDrag() {
			if (gridVisibility == VisibilityMode.SHOW_ON_TOUCH) {
				showGrid = false;
			}
			if (cornerVisibility == VisibilityMode.SHOW_ON_TOUCH) {
				showCorners = false;
			}
			activeHandle = CropHandle.OUT_OF_BOUNDS;
			invalidate();
		}

		/**
		 * Shade first so the border and decorations draw on top of it.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			drawShade(canvas);
			drawBorder(canvas);
			if (showGrid) {
				drawGrid(canvas);
			}
			if (showCorners) {
				drawCorners(canvas);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent motionEvent) {
			switch (motionEvent.getActionMasked()) {
			// DOWN returns before feeding the gesture detector, which sees only this view's MOVE,
			// UP and CANCEL events.
			case 0:
				return onDown2(motionEvent);
			case 2:
				onMove(motionEvent);
				break;

			case 1:
				onUp(motionEvent);
				break;

			case 3:
				cancelDrag();
				break;
			}
			gestureDetector.onTouchEvent(motionEvent);
			// Returning false after DOWN does not stop later events, since delivery depends only
			// on the DOWN result.
			return false;
		}
	}
}
