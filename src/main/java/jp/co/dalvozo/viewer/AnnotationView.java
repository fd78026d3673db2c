/*
 * AnnotationView is a page view that layers a touch-driven drawing overlay over a tiled page image
 * and embedded web items. Touches on the outer view handle pinch zoom and scrolling. The inner
 * overlay dispatches each touch by the manager's current tool value to freehand, line, note or
 * note-drag handling, editing the Sheet held in annotationPage and saving it through
 * saveAnnotationPage. Freehand strokes are drawn live from the shared points list over a bitmap
 * snapshot of earlier drawing, and captureSnapshot refreshes that bitmap after each gesture. setup
 * must supply the ViewListener before touches or load status arrive, because several paths call it
 * without a null check.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import app.annotation.Annotation;
import app.annotation.AnnotationManager;
import app.annotation.FreehandAnnotation;
import app.annotation.LineAnnotation;
import app.annotation.NoteAnnotation;
import app.annotation.Sheet;
import app.document.Document.Page.Layout.MediaObject;
import app.document.ContentInfo.PageInfo.PageObject;
import app.book.MediaModes;
import app.util2.DensityUtil;

import java.util.ArrayList;
import java.util.Date;

public class AnnotationView extends PageView
{
	/**
	 * Editing layer stacked on top of the page; it owns the live stroke points, the line start
	 * point and the cached snapshot bitmap that are shared between the touch handlers and
	 * drawPathAnnotation.
	 */
	private final class DrawingOverlay extends AnnotationEditLayer
	{

		/**
		 * The second argument is passed unchanged to AnnotationEditLayer.
		 */
		public DrawingOverlay(Context context) {
			super(context, true);
		}

		private void onLineTouch(MotionEvent event) {
			int action = event.getActionMasked();
			
			switch (action) {
			
			case MotionEvent.ACTION_DOWN:
				
				// A new LineAnnotation is created on every down, even in erase mode, so
				// selectedAnnotation always holds a fresh line until ACTION_UP clears it.
				annotationPage = annotations.pushEntry(getContext(), pageName);
				selectedAnnotation = new LineAnnotation(getContext());
				// Kept in page coordinates so MOVE can constrain the end point against it.
				startPoint = screenToPage(event.getX(), event.getY(), true);
				
				// tool mode 3: erasing lines
				if (annotations.isStateEnabled(3)) {
					
					// Only repaints when the sheet reports that a line was actually removed.
					if (annotationPage.eraseLineAt(startPoint.x, startPoint.y)) {
						invalidate();
					}
					
					// The menu is hidden on every erase tap, whether or not a line was hit.
					controller.setMenuVisible(false);
					
				} else if (selectedAnnotation instanceof LineAnnotation) {
					
					LineAnnotation lineAnnotation = (LineAnnotation)selectedAnnotation;
					
					// Start and end are set to the same point, so the line is zero-length until
					// the first MOVE stretches it.
					lineAnnotation.setPointStart(startPoint.x, startPoint.y);
					lineAnnotation.setPointEnd(startPoint.x, startPoint.y);
					
					// Swipe enabling is refreshed from hasPrevious/hasNext after pushEntry has
					// run.
					controller.setSwipeEnabled(
							annotations.hasPrevious(), annotations.hasNext());
					annotationPage.addAnnotation(lineAnnotation);
				}
				
				break;
			
			//-------------------------------------------------------------
			
			case MotionEvent.ACTION_MOVE:
				
				// startPoint is null until the first DOWN, so a MOVE that arrives before any DOWN
				// is ignored.
				if (startPoint != null && selectedAnnotation instanceof LineAnnotation) {
					
					LineAnnotation lineAnnotation = (LineAnnotation)selectedAnnotation;
					Point pos = screenToPage(event.getX(), event.getY(), true);
					
					// Snaps the line to whichever axis moved further. For example, start (10,10)
					// and finger at (50,20) give dx 40 and dy 10, so the end becomes (50,10), a
					// horizontal line; a tie goes to the vertical branch.
					if ((Math.abs(startPoint.x - pos.x) > Math.abs(startPoint.y - pos.y))) {
						lineAnnotation.setPointEnd(pos.x, startPoint.y);
					} else {
						lineAnnotation.setPointEnd(startPoint.x, pos.y);
					}
					
					invalidate();
				}
				
				break;
			
			//-------------------------------------------------------------
			
			case MotionEvent.ACTION_UP:
				
				// Clearing the selection ends the gesture, so a later MOVE without a DOWN cannot
				// extend this line.
				selectedAnnotation = null;
				captureSnapshot();
				invalidate();
				break;
				
			}
		}
		
		//-----------------------------------------------------------------

		private synchronized void captureSnapshot() {

			// tool 1: freehand drawing
			if (annotations.getCurrentPage() == 1 && !isDragging) {
				
				// Set while the drawing cache is built, so drawPathAnnotation renders every stored
				// stroke in full instead of painting the old snapshot into the new one. It is
				// cleared again once the copy is taken. Outside tool 1, or while the outer view is
				// dragging, the snapshot is only released.
				cacheReady = true;
				setDrawingCacheEnabled(true);
				
				Bitmap decDrawingCache = getDrawingCache ();
				if (decDrawingCache != null) {
					// The previous bitmap is recycled before it is replaced.
					releaseSnapshot ();
					snapshot = Bitmap.createBitmap(decDrawingCache);
					decDrawingCache.recycle();
				}

				setDrawingCacheEnabled(false);
				cacheReady = false;
				
			} else {
				releaseSnapshot ();
			}
		}
		
		//-----------------------------------------------------------------
		
		private void onTextTouch(MotionEvent event) {
			
			// Acts only on ACTION_UP, so a tap that ends on a selected note just clears the
			// selection and creates nothing.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				
				if (selectedItem != null) {
					selectedItem = null;
					
				} else if (!annotations.isStateEnabled(2)) {
					
					annotationPage = annotations.pushEntry(getContext(), pageName);
					// Caps a page at 10 notes. At the cap a toast is shown and the controller is
					// not notified.
					if (annotationPage.countNotes() >= 10) {
						Toast.makeText(getContext(), jp.co.dalvozo.library.StringIds.noteLimitReached, Toast.LENGTH_LONG).show();
					} else {
						Point point = screenToPage(event.getX(), event.getY(), true);
						// Reports the tap position in page coordinates to the controller.
						controller.onPageChanged(point.x, point.y);
					}
				}
			}
		}
		
		//-----------------------------------------------------------------
		
		private void onFreehandTouch(MotionEvent event) {
			
			// When state 1 is enabled, the down event only pushes an entry and the stroke is
			// erased on MOVE. In drawing mode nothing happens until the first MOVE.
			int action = event.getActionMasked();
			
			switch (action) {
			
			case MotionEvent.ACTION_DOWN:
				
				if (annotations.isStateEnabled(1)) {
					annotationPage = annotations.pushEntry(getContext(), pageName);
				}
				
				break;
			
			//-------------------------------------------------------------
			
			case MotionEvent.ACTION_MOVE:
				
				Point contentPoint = screenToPage(event.getX(), event.getY(), true);
				
				// tool mode 1: erasing strokes
				if (annotations.isStateEnabled(1)) {
					
					// Returning false means nothing was erased; the break skips the invalidate
					// below.
					if (!annotationPage.eraseStrokeAt(contentPoint.x, contentPoint.y, currentScale)) {
						break;
					}
					
				} else {
					
					// The first MOVE of a gesture creates the stroke, pushes the entry, adds the
					// annotation to the sheet and resets the shared points list that
					// drawPathAnnotation uses for live drawing.
					if (selectedAnnotation == null) {
						selectedAnnotation = new FreehandAnnotation(getContext());
						annotationPage = annotations.pushEntry(getContext(), pageName);
						controller.setSwipeEnabled(
								annotations.hasPrevious(), annotations.hasNext());
						annotationPage.addAnnotation(selectedAnnotation);
						
						if (points == null) {
							points = new ArrayList<Point>();
						} else {
							points.clear();
						}
					}
					
					if (selectedAnnotation instanceof FreehandAnnotation) {
						((FreehandAnnotation)selectedAnnotation).addPoint(contentPoint);
						// Each point goes both into the stored annotation and into the live list
						// used for painting over the snapshot.
						points.add(contentPoint);
					}
				}
				
				invalidate();
				
				break;
			
			//-------------------------------------------------------------
			
			case MotionEvent.ACTION_UP:
				
				selectedAnnotation = null;
				
				if (points != null) {
					points.clear();
				}
				
				// cacheReady is forced false before the capture; captureSnapshot sets it again
				// only when it actually builds a new cache.
				cacheReady = false;
				captureSnapshot();
				invalidate();
				break;
				
			}
		}
		
		//-----------------------------------------------------------------

		@Override
		protected void renameAnnotation(int id, String text) {
			
			// Expects selectedItem to be set, as selectEntry does. The text, title date and
			// z-order change only when the text differs, but the page is saved and released in
			// either case.
			if (!text.equals(selectedItem.getText())) {
				selectedItem.setText(text);
				selectedItem.setTitle(new Date());
				annotationPage.bringToFront(selectedItem.getAnnotationId());
			}

			saveAnnotationPage(annotationPage);
			annotationPage = null;
			endEdit();
		}
		
		//-----------------------------------------------------------------

		@Override
		protected void clearSelection() {
			// Releases the snapshot as well, so a cleared overlay keeps no bitmap.
			super.clearSelection();
			releaseSnapshot();
		}
		
		//-----------------------------------------------------------------

		@Override
		protected boolean drawPathAnnotation(Canvas canvas, Annotation annotation, float svaedScale) {
			
			// The Path object is created once and reset on each call.
			if (path == null) {
				path = new Path();
			}
			
			path.reset();
			
			// While drawing freehand, paint the cached snapshot plus the stroke in progress
			if (!cacheReady && annotations.getCurrentPage() == 1 && !annotations.isStateEnabled(1)) {
				
				// Fast path: the earlier strokes come from the snapshot bitmap, and only the
				// stroke in progress is built from the points list. The method returns true so the
				// stored path is not drawn again.
				if (snapshot != null) {
					canvas.drawBitmap(snapshot, 0.0f, 0.0f, null);
				}
				
				// Needs at least two points to form a segment.
				if (points != null && points.size() > 1) {
					
					paint.reset();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					
					if (pathEffect == null) {
						pathEffect = new CornerPathEffect(20);
					}
					
					paint.setPathEffect(pathEffect);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeJoin(Paint.Join.ROUND);
					paint.setStrokeCap(Paint.Cap.ROUND);

					int color = annotations.getStateColor(getContext(), 1);
					float strokeWidth = annotations.getStateSize(getContext(), 1);
					
					paint.setColor(color);
					paint.setStrokeWidth(strokeWidth * svaedScale);
					
					Point next;
					int count = points.size();
					
					// count points give count-1 segments; moveTo runs once, at the first point, so
					// the stroke stays one continuous path.
					for (int i = 0; i < count - 1; ++i) {
						
						Point start = points.get(i);
						next = points.get(i + 1);
						
						// The rect carries the segment's two endpoints, not a box: left/top is the
						// start and right/bottom is the end. Both are shifted by the view offset
						// and mapped to the screen in one call.
						tempRect.set(start.x, start.y, next.x, next.y);
						tempRect.offset(-AnnotationView.this.offsetX, -AnnotationView.this.offsetY);
						AnnotationView.this.mapRect(tempRect, tempRect);
						
						if (i == 0) {
							path.moveTo(tempRect.left, tempRect.top);
						}
						
						path.lineTo(tempRect.right, tempRect.bottom);
					}
					
					canvas.drawPath(path, paint);
				}
				
				return true;
			}
			
			// Slow path: draws the stored annotation with its own colour and stroke width, scaled
			// by svaedScale.
			paint.reset();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			
			if (pathEffect == null) {
				pathEffect = new CornerPathEffect(20);
			}
			
			paint.setPathEffect(pathEffect);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(annotation.getColor());
			paint.setStrokeWidth(annotation.getStroke() * svaedScale);
			
			ArrayList<Point> points = annotation.getPoints();
			ArrayList<Boolean> eraseFlags = annotation.getEraseFlags();
			
			// This local list shadows the overlay's points field; from here on the code works only
			// on the annotation's own points.
			int i, count = points.size();
			
			if (count > 1) {
				
				Point end;
				boolean reset = true;
				
				// eraseFlags.get(i) marks the segment from point i to point i+1 as erased. Assumes
				// at least count-1 flags.
				for (i = 0; i < count - 1; ++i) {
					
					// An erased segment flushes the path drawn so far and starts a new subpath at
					// the next kept segment. With points A,B,C,D and flags f,t,f, A-B and C-D are
					// drawn and B-C is skipped.
					if (eraseFlags.get(i)) {
						canvas.drawPath(path, paint);
						path.reset();
						reset = true;
						continue;
					}
					
					Point start = points.get(i);
					end = points.get(i + 1);
					
					tempRect.set(start.x, start.y, end.x, end.y);
					tempRect.offset(-AnnotationView.this.offsetX, -AnnotationView.this.offsetY);
					AnnotationView.this.mapRect(tempRect, tempRect);
					
					if (reset) {
						path.moveTo(tempRect.left, tempRect.top);
						reset = false;
					}
					
					path.lineTo(tempRect.right, tempRect.bottom);
				}
				
				canvas.drawPath(path, paint);
				
			} else {
				return false;
			}
			
			return false;
		}
		
		//-----------------------------------------------------------------
		
		public void selectEntry(int id) {
			
			// An id of -1 leaves the selection as it is.
			if (id != -1) {
				// The note is taken off the page and saved, while selectedItem still refers to it.
				NoteAnnotation note = selectedItem = annotationPage.findNoteById(id);
				annotationPage.removeAnnotation(note);
				saveAnnotationPage(annotationPage);
				invalidate();
			}
		}
		
		//-----------------------------------------------------------------
		
		protected void createTextAnnotation(String text, Point location) {
			
			// A 400x400 note centred on the location, kept inside the page
			int left = Math.max(location.x - 200, 0);
			// Both coordinates are first floored at 0 and then capped at content size minus 400.
			// The cap runs last, so it wins. For example, x 950 on a page 1000 wide gives 750,
			// then min(750, 600) = 600.
			int top = Math.max(location.y - 200, 0);
			left = Math.min(left, contentWidth - 400);
			top = Math.min(top, contentHeight - 400);
			
			// The box is always 400 by 400 in page units.
			NoteAnnotation note = new NoteAnnotation();
			note.setBounds(left, top, left + 400, top + 400);
			note.setText(text);
			note.setTitle(new Date());
			annotationPage.addAnnotation(note);
			invalidate();
		}
		
		//-----------------------------------------------------------------
		
		protected void releaseSnapshot() {
			
			// Recycled and nulled so later draws and captures skip it.
			if (snapshot != null) {
				snapshot.recycle();
				snapshot = null;
			}
		}
		
		//-----------------------------------------------------------------
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			// This handler runs for the overlay. The outer view's onTouchEvent below handles zoom
			// and scroll.
			int action = event.getActionMasked();
			
			if (action == MotionEvent.ACTION_DOWN) {
				
				onTouchDown(event);
				touchDownPoint.set(event.getX(), event.getY());
			}
			
			// Marks the cache ready on release so the full stored strokes are drawn until the next
			// capture.
			if (MotionEvent.ACTION_UP == action) {
				cacheReady = true;
				onTouchUp(event);
			}
			
			// A second finger switches to multi-touch editing; from then on events go to
			// forwardTouch until ACTION_UP clears isEditing.
			if (MotionEvent.ACTION_POINTER_DOWN == action
					&& event.getPointerCount() == 2) {
				isEditing = true;
			}

			if (event.getPointerCount() == 1 && !isEditing) {

				// Loads the page's sheet lazily when no gesture has set one yet.
				if (annotationPage == null) {
					annotationPage = annotations.getEntry(getContext(), pageName);
				}
				
				// Notes are hit-tested on every single-finger event, but selection changes only on
				// ACTION_DOWN under tool 0 or 2.
				ArrayList<NoteAnnotation> notes = annotationPage.getNotes();
				int i, count = notes.size();
				
				// tool 0: none, tool 2: text
				if ((annotations.getCurrentPage() == 0 || annotations.getCurrentPage() == 2) && MotionEvent.ACTION_DOWN == action) {
					
					Point pos = screenToPage(event.getX(), event.getY(), true);
					
					// The last note in the list is tested first, and the first hit ends the loop,
					// so at most one note is selected per touch.
					for (i = count - 1; i >= 0; --i) {
						
						NoteAnnotation noteAnnotation = notes.get(i);
						// The hit code selects the action: -1 misses, 2 shows the note's text, 5
						// and 10 set the flag true or false, 1 starts a move and 3 starts a
						// resize.
						int hitTest = noteAnnotation.hitTest(pos.x, pos.y, currentScale);
						
						if (hitTest != -1) {
							
							selectedItem = noteAnnotation;
							
							// With state 2 enabled, any hit goes to the controller with drag mode
							// 16 instead of acting on the hit code.
							if (annotations.isStateEnabled(2)) {
								dragMode = 16;
								controller.onModeChanged(selectedItem.getAnnotationId());
								break;
							} else {
								
								switch (hitTest) {
								case 2:
									dragMode = DRAG_CONTENT;
									controller.showMessage(selectedItem.getAnnotationId(), selectedItem.getText());
									break;
								case 5:
									annotations.setFlag(selectedItem.getAnnotationId(), true);
									annotationPage.bringToFront(selectedItem.getAnnotationId());
									saveAnnotationPage(annotationPage);
									break;
								case 10:
									annotations.setFlag(selectedItem.getAnnotationId(), false);
									annotationPage.bringToFront(selectedItem.getAnnotationId());
									saveAnnotationPage(annotationPage);
									break;
								case 1:
									dragMode = DRAG_MOVE;
									dragStart = new Point(pos.x, pos.y);
									dragRect = new Rect(selectedItem.getBounds());
									annotationPage.bringToFront(selectedItem.getAnnotationId());
									saveAnnotationPage(annotationPage);
									break;
								case 3:
									dragMode = DRAG_RESIZE;
									dragStart = new Point(pos.x, pos.y);
									dragRect = new Rect(selectedItem.getBounds());
									annotationPage.bringToFront(selectedItem.getAnnotationId());
									saveAnnotationPage(annotationPage);
									break;
								} // switch (hitTest) {
							}
							
							invalidate();
							
							break;
							
						} // if (hitTest != -1) {
						
					}
				}
				
				// An active move or resize takes priority over the tool dispatch below.
				if (dragMode == DRAG_MOVE) {
					onMoveTouch(event);
					return true;
				}
				
				if (dragMode == DRAG_RESIZE) {
					onResizeTouch(event);
					return true;
				}
				
				// tool 1: freehand, tool 2: text, tool 3: line
				if (annotations.getCurrentPage() == 1) {
					// Each tool branch consumes the event and skips the forwarding and end-edit
					// steps below.
					onFreehandTouch(event);
					return true;
					
				} else if (selectedItem == null && annotations.getCurrentPage() == 2) {
					onTextTouch(event);
					return true;
					
				} else if (annotations.getCurrentPage() == 3) {
					onLineTouch(event);
					return true;
					
				} else if (selectedItem == null) {
					// Without a tool or selection, touches pass through to the layer underneath.
					forwardTouch(event);
					
				} else if (MotionEvent.ACTION_UP == action && dragMode != DRAG_CONTENT && dragMode != 16) {
					// Lifting over a selected note ends editing unless it was opened for content
					// display or in drag mode 16.
					endEdit();
				}
				
			} else {
				// Multi-touch or editing gestures are forwarded. On release the live stroke is
				// dropped and a new snapshot is taken.
				forwardTouch(event);
				cacheReady = true;
				
				// Uses the raw action, so only a primary-pointer ACTION_UP matches here.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					isEditing = false;
					selectedAnnotation = null;
					if (points != null) {
						points.clear();
					}
					captureSnapshot();
				}
				
				invalidate();
			}
			
			return true;
		}
		
		/**
		 * Page-space points of the freehand stroke in progress; null until the first stroke and
		 * cleared at each ACTION_UP.
		 */
		protected ArrayList<Point> points = null;
		protected Point startPoint = null;

		/**
		 * Bitmap of the overlay as last rendered, painted under the live stroke; owned here and
		 * recycled in releaseSnapshot.
		 */
		protected Bitmap snapshot = null;
		/**
		 * False only while a freehand gesture is being drawn live from points.
		 */
		protected boolean cacheReady = true;

	}
	
	//-----------------------------------------------------------------
	
	private ViewListener controller;
	/**
	 * Null until ensureDrawingOverlay runs and again after removeDrawingOverlay; public methods
	 * check it before use.
	 */
	private DrawingOverlay drawingOverlay = null;
	
	//-----------------------------------------------------------------

	public AnnotationView(Context context, int pageNo, boolean reverse) {
		super(context, pageNo, reverse, null);
		// The tile view is inserted at index 0 so it stays below every child added later.
		tileOverlay = new PageTileView(getContext());
		tileOverlay.setBackgroundColor(library.getViewWidth(getContext()));
		tileOverlay.setLayoutParams(fullLayoutParams);
		addView(tileOverlay, 0);
	}
	
	//-----------------------------------------------------------------

	@Override
	protected void onScrollChanged(boolean changed) {
		
		// New tiles are requested only when the scroll really changed; otherwise the tiles are
		// just repainted.
		if (tileOverlay != null) {
			tileOverlay.invalidate();

			if (changed) {
				tileOverlay.requestTilesDelayed();
			}
		}
		
		// Web overlays are repositioned, then the snapshot is recaptured. Passing null keeps the
		// current sheet.
		updateOverlayPositions();
		setCurrentAnnotationSet(null);
	}
	
	//-----------------------------------------------------------------
	
	private void updateOverlayPositions() {
		
		// Each overlay is laid out from the current scroll and fine scale.
		if(itemViews != null) {
			
			for (PageOverlay overlay : itemViews) {
				overlay.layoutView(getScrollPositionX(), getScrollPositionY(), getFineScale());
			}
		}		
	}

	//-----------------------------------------------------------------
	
	private void removeDrawingOverlay() {
		
		// Removed from the hierarchy before clearSelection, which also releases its snapshot
		// bitmap.
		if (drawingOverlay != null) {
			removeView(drawingOverlay);
			drawingOverlay.clearSelection();
			drawingOverlay = null;
		}
	}
	
	//-----------------------------------------------------------------
	
	@Override
	protected void onItemsReady() {

		// Builds the list only once; later calls just lay out the existing overlays.
		if (pageItems != null && itemViews == null) {
			
			itemViews = new ArrayList<PageOverlay>();
			
			int i, count = pageItems.size();
			
			for (i = 0; i < count; ++i) {
				
				MediaModes item = pageItems.get(i);
				
				// type 2: embedded web content
				if (item != null && item.getType() == 2 && item.isHtmlPackage()) {
					
					// Items whose asset has no page object get no view.
					PageObject pageObject = library.getReader().findFirstItem(item.getAssetId());
					
					if (pageObject != null) {
						
						EmbeddedWebView webView = new EmbeddedWebView(getContext());
						webView.load(library.getContentDir(), pageObject.getId());
						webView.setLayoutParams(fullLayoutParams);
						addView(webView);
						
						PageOverlay webOverlay = new PageOverlay(
								3, webView, item, webView);
						itemViews.add(webOverlay);
					}
				}
			}
		}
		
		updateOverlayPositions();
	}
	
	//-----------------------------------------------------------------
	
	@Override
	protected void onPageReady() {
		
		// The overlay is created through post, so it runs from the message queue after this
		// callback returns.
		buildPageItems();
		
		post(new Runnable() {
			
			@Override
			public void run() {
				ensureDrawingOverlay();
			}
		});
	}
	
	//-----------------------------------------------------------------
	
	public void onToolChanged(int tool, int pageNo, boolean isAnimFinished) {

		// The tool value is stored in the shared manager, which every touch and draw path reads
		// through getCurrentPage.
		AnnotationManager.getInstance().setCurrentPage(tool);
		
		if (drawingOverlay != null && isAnimFinished) {
			
			// Only the page whose index matches pageNo recaptures its snapshot; the other pages
			// just repaint.
			if (index == pageNo) {
				drawingOverlay.captureSnapshot();
			}
			
			drawingOverlay.invalidate();
			
			// Switching to tool 0 drops any note selection.
			if (tool == 0) {
				drawingOverlay.clearSelection();
			}
		}
		
		invalidate();
	}
	
	//-----------------------------------------------------------------
	
	public void onTextInput(int annotationId, String text) {
		
		// Ignored when no overlay exists yet.
		if (drawingOverlay != null) {
			drawingOverlay.renameAnnotation(annotationId, text);
		}
	}
	
	//-----------------------------------------------------------------
	
	public void applyTool(int pageNo, boolean isAnimFinished) {
		
		if (drawingOverlay != null) {
		
			// Work runs only once the animation has finished and on the page whose index matches
			// pageNo; every case still ends with a recapture and repaint.
			int tool = annotations.getCurrentPage();
			
			switch (tool) {
			case 3:
				
				if (isAnimFinished && index == pageNo) {
					
					// The entry is pushed before items are removed, then the same sheet is stored
					// back with putEntry.
					Sheet sheet = annotations.pushEntry(getContext(), pageName);
					
					controller.setSwipeEnabled(
							annotations.hasPrevious(), annotations.hasNext());
					
					MediaObject mediaObject = library.getReader().getElementAt(index);
					
					if (mediaObject != null) {
						
						// Removes type-3 items within the element's left and width for this page.
						annotations.removeItems(
								pageName, 3, singlePage,
								mediaObject.getLeft(), mediaObject.getWidth());
					}
					
					drawingOverlay.annotationPage = sheet;
					annotations.putEntry(sheet);
				}
				
				drawingOverlay.annotationPage = null;
				break;
	
			case 1:
				
				if (isAnimFinished && index == pageNo) {
					
					Sheet sheet = annotations.pushEntry(getContext(), pageName);
					
					controller.setSwipeEnabled(
							annotations.hasPrevious(), annotations.hasNext());
					
					MediaObject mediaObject = library.getReader().getElementAt(index);
					
					if (mediaObject != null) {
						
						// Clears strokes inside the element's bounds on the pushed sheet.
						sheet.eraseStrokes(
								singlePage, mediaObject.getLeft(),
								mediaObject.getWidth(), mediaObject.getHeight());
					}
					
					drawingOverlay.annotationPage = sheet;
					annotations.putEntry(sheet);
				}
				break;
			
			case 2:
				
				if (isAnimFinished && index == pageNo) {
					
					MediaObject mediaObject = library.getReader().getElementAt(index);
					
					if (mediaObject != null) {
						
						annotations.removeItems(
								pageName, 2, singlePage,
								mediaObject.getLeft(), mediaObject.getWidth());
					}
					
					// For text, the items are removed first and the cached sheet is then saved
					// through the overlay.
					Sheet sheet = annotations.getEntryCached(getContext(), pageName, true);
					drawingOverlay.saveAnnotationPage(sheet);
				}
				
				drawingOverlay.annotationPage = null;
				break;
			
			default:
				drawingOverlay.annotationPage = null;
				break;
			}
			
			// Recapture runs for every tool, so the snapshot matches the sheet after the change.
			drawingOverlay.captureSnapshot();
			drawingOverlay.invalidate();
		}
		
	}
	
	//-----------------------------------------------------------------
	
	public void setup(Rect bounds, ViewListener viewListener) {
		
		// Must run before any touch or load status arrives, since controller is used without a
		// null check.
		controller = viewListener;
		setViewport(bounds);

		scaleType = ImageView.ScaleType.FIT_CENTER;
	}
	
	//-----------------------------------------------------------------
	
	public void addTextAnnotation(String text, Point location) {
		
		// Ignored when no overlay exists.
		if (drawingOverlay != null) {
			drawingOverlay.createTextAnnotation(text, location);
		}
	}
	
	//-----------------------------------------------------------------
	
	public void setCurrentAnnotationSet(Sheet annotationPage) {
		
		if (drawingOverlay != null) {

			// null keeps the overlay's current sheet; the snapshot is recaptured in either case.
			if (annotationPage != null) {
				drawingOverlay.annotationPage = annotationPage;
			}
			
			drawingOverlay.captureSnapshot();
			drawingOverlay.invalidate();
		}
	}
	
	//-----------------------------------------------------------------
	
	public void selectAnnotation(int id) {
		
		if (drawingOverlay != null) {
			drawingOverlay.selectEntry(id);
		}
	}
	
	//-----------------------------------------------------------------
	
	public void cancelDrawing() {
		// Ends any edit in progress on the overlay, if one exists.
		AnnotationEditLayer annotationEdit = drawingOverlay;
		
		if (annotationEdit != null) {
			annotationEdit.endEdit();
		}
	}
	
	//-----------------------------------------------------------------
	
	protected void ensureDrawingOverlay() {
		
		// Creates the overlay once per attach; calling again while it exists does nothing.
		if (drawingOverlay == null) {
			
			drawingOverlay = new DrawingOverlay(getContext());
			drawingOverlay.setLayoutParams(fullLayoutParams);
			addView(drawingOverlay);
			// Kept above the tile view and the web views.
			drawingOverlay.bringToFront();
			drawingOverlay.invalidate();
			
			// The first snapshot waits mediumAnimTime and checks again that the overlay still
			// exists, since disableAnnotations may have removed it.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					if (drawingOverlay != null) {
						drawingOverlay.captureSnapshot();
					}
				}
			}, library.mediumAnimTime);
		}
	}

	//-----------------------------------------------------------------
	
	public void enableAnnotations() {
		
		// ready is set before zoom levels and tiles are requested.
		ready = true;
		updateZoomLevels();
		requestTileImages();
	}

	//-----------------------------------------------------------------

	public void disableAnnotations() {

		// Teardown order: stop animation and listeners, drop the overlay and its snapshot, then
		// free the page bitmaps.
		ready = false;
		stopAnimation();
		unregisterPageListener();
		removeDrawingOverlay();
		recycleBitmaps();
	}
	
	//-----------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Outer handler for zoom and scroll.
		int action = event.getActionMasked();
		
		switch (action) {
		
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			break;
		
		case MotionEvent.ACTION_MOVE:
			
			// touchAction 2: two fingers down; lastAction 1: pinch zoom, 2: scroll
			if (touchAction == 2 && event.getPointerCount() >= 2) {
				
				// Marked as dragging so captureSnapshot skips while the view moves.
				isDragging = true;
				
				float distance = DensityUtil.distance(
						event.getX(0), event.getY(0),
						event.getX(1), event.getY(1));
				
				// Only half of the change in finger distance is applied. For example,
				// fingerDistance 100 and a measured 140 give 120, so newScale is 1.2.
				distance = fingerDistance + (distance - fingerDistance) * 0.5f;
				float newScale = distance / fingerDistance;
				
				// Pinch starts once the smoothed distance changes by more than 8dp and then stays
				// on for the rest of the gesture. lastAction 3 blocks it.
				if (lastAction == 1 || (lastAction != 3 &&
					Math.abs(distance - fingerDistance) > DensityUtil.dpToPx(getContext(), 8))) {
					
					lastAction = 1;
					// currentScale keeps the unclamped product; only targetScale is held within
					// minScale..maxScale.
					float scale = currentScale * newScale;
					currentScale = scale;
					
					scale = Math.max(scale, minScale);
					scale = Math.min(scale, maxScale);
					
					targetScale = scale;
					
					// Focus is the midpoint of the two fingers, in scrolled content coordinates.
					zoomFocus.x = (event.getX(0) + event.getX(1)) / 2.0f + scrollPosition.x;
					zoomFocus.y = (event.getY(0) + event.getY(1)) / 2.0f + scrollPosition.y;
					
					PointF scrollPosition = this.scrollPosition;
					
					// Shifting the scroll by focus*(newScale-1) keeps the point under the fingers
					// fixed. A focus x of 300 and newScale 1.2 move the scroll by 60.
					scrollPosition.offset(
							zoomFocus.x * (newScale - 1.0f),
							zoomFocus.y * (newScale - 1.0f));
					
					clampScroll(scrollPosition);
					// The focus is scaled to match the new zoom.
					zoomFocus.set(
							zoomFocus.x * newScale,
							zoomFocus.y * newScale);
					
					// Tiles fade out while the zoom changes, and onScrollChanged requests fresh
					// tiles after a delay.
					tileOverlay.startFadeOut();
					tileOverlay.stepFade();
					onScrollChanged(true);
					
				} else {
					
					// At the default scale, two-finger movement that is not a pinch does nothing.
					if (isDefaultScale()) {
						return true;
					}

					float dx = touchDownPoint.x - event.getX();
					float dy = touchDownPoint.y - event.getY();
					
					// Scrolling starts after 8dp of movement on either axis and then continues for
					// the rest of the gesture.
					if (lastAction == 2 ||
						Math.abs(dx) >= DensityUtil.dpToPx(getContext(), 8) ||
						Math.abs(dy) >= DensityUtil.dpToPx(getContext(), 8)) {
						
						lastAction = 2;
						isDragging = true;
						
						scrollPosition.offset(dx, dy);
						clampScroll(scrollPosition);
						
						tileOverlay.startFadeOut();
						tileOverlay.stepFade();
						onScrollChanged(true);
						// The reference point is reset, so each step scrolls only by its own
						// delta.
						touchDownPoint.set(event.getX(), event.getY());
					}
				}
				
				// Stored even when nothing moved, so the next step is measured from this distance.
				fingerDistance = distance;
			}
			
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			
			// Arms the two-finger branch of ACTION_MOVE and stops any fling.
			touchAction = 2;
			flingVelocity.set(0.0f, 0.0f);
			
			// Baseline distance between the first two pointers, used by the pinch ratio.
			fingerDistance = DensityUtil.distance(
					event.getX(0), event.getY(0),
					event.getX(1), event.getY(1));
			break;
		}
		
		return true;
	}
	
	//-----------------------------------------------------------------

	@Override
	protected void onStatusChanged(int status) {
		// Load status goes to the controller, which setup must have set.
		controller.showLoadError(status);
	}
	
//*****************************************************************************

}
