/*
 * Page view that stacks interactive layers over a rendered page. A tile layer sits at the bottom.
 * A scroll indicator outlines each media region and draws its icon. Embedded movie, audio and web
 * views are built from the page items, and optional note, marker and popup layers sit on top.
 * onTouchEvent handles down, second-pointer and up events itself, then feeds two gesture
 * detectors: one in view coordinates for pinch zoom, drags and taps, and one in raw screen
 * coordinates for page-turning flings. Each touch-down picks the region under the finger, and a
 * confirmed single tap hands that region to the listener, which may render it; otherwise the view
 * zooms to it, toggles its overlay or searches text.
 */
package jp.co.dalvozo.viewer;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.zalvovex.AnalyticsLogger;
import app.document.Document.Page.Region;
import app.document.ContentInfo.PageInfo.PageObject;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.IntegerIds;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.ViewIds;
import app.book.AnnotationHandle;
import app.book.MediaModes;
import app.book.NormalizedRect;
import app.model.ThumbnailInfo;
import app.speech.SpeechManager;
import app.util2.DensityUtil;

class PageOverlayView extends PageView
{
	/**
	 * One blue at two alphas: the faint fill tints a region and the stronger stroke outlines it,
	 * in both drawHighlights and the scroll indicator.
	 */
	private final static int fillColor =  Color.argb( 0x19, 0x40, 0x80, 0xFF );
	private final static int strokeColor = Color.argb( 0x7C, 0x40, 0x80, 0xFF );

	/**
	 * Static, so all page instances share icon bitmaps keyed by drawable resource id; the scroll
	 * indicator decodes an icon on its first draw and reuses it afterwards.
	 */
	private static ConcurrentHashMap<Integer, Bitmap> bitmapCache = new ConcurrentHashMap<Integer, Bitmap>();

	private Paint paint = new Paint();
	private RectF highlightRect = new RectF();
	/**
	 * Both values are in pixels, scaled from 0.5 and 4 density-independent units; at density 2
	 * they give a 1 px stroke and an 8 px radius.
	 */
	private final float strokeWidth;
	private final float cornerRadius;

	/**
	 * Captured in scrollListener.onDown: whether the horizontal scroll was at the left or right
	 * limit when the gesture began. A fling turns the page only if the page was at that edge both
	 * at the start and at the end of the gesture, so a fling that merely scrolls to the edge does
	 * not also flip the page.
	 */
	private boolean atLeftEdge = false;
	private boolean atRightEdge = false;

	/**
	 * Region under the last touch-down, set by selectRegionAt and acted on by the single-tap
	 * handler; null when the touch hit no region.
	 */
	private MediaModes selectedRegion = null;
	/**
	 * Rectangles in page coordinates that drawHighlights paints; invalidateHighlight leaves at
	 * most one, while setHighlights may add several.
	 */
	private ArrayList<Rect> highlightRects = new ArrayList<Rect>();

	/**
	 * Horizontal distance the last scrollByDelta could not consume because the page edge was
	 * reached; reset on each touch-down and folded into the drag reference point.
	 */
	protected float scrollCarry = 0;
	/**
	 * True between showMarker and hideMarker; while set, speech region icons are hidden and
	 * onItemsReady refreshes the marker layer.
	 */
	private boolean overlayShown = false;

	private final ScrollIndicatorView scrollIndicator;
	private final GestureDetector gestureDetector;
	/**
	 * Receives the events relocated to raw screen coordinates, so it only handles flings.
	 */
	private final GestureDetector flingDetector;

	public PageOverlayView(Context context, int position, boolean single, ImageView.ScaleType scale, Rect rect, ViewerController callback)
	{
		super( context, position, single, callback );

		// Converts the stroke and radius to pixels once; both are final.
		final float scale2 = context.getResources().getDisplayMetrics().density;
		strokeWidth = 0.5f * scale2;
		cornerRadius = 4.0f * scale2;

		tileOverlay = new PageTileView( getContext() );
		tileOverlay.setBackgroundColor( library.getViewWidth( getContext() ) );
		tileOverlay.setLayoutParams( fullLayoutParams );
		// Index 0 puts the tile layer beneath every later child, so indicators, embedded views and
		// overlays all draw over the page image.
		addView( tileOverlay, 0 );

		scrollIndicator = new ScrollIndicatorView( getContext() );
		scrollIndicator.setLayoutParams( fullLayoutParams );
		addView( scrollIndicator );

		gestureDetector = new GestureDetector( getContext(), scrollListener );
		gestureDetector.setOnDoubleTapListener( doubleTapListener );

		flingDetector = new GestureDetector( getContext(), flingListener );

		// Viewport must be set before any gesture uses viewport.width() or viewport.height().
		setViewport( rect );
		scaleType = scale;
	}

	/**
	 * The scroll and tap detector gets the event unchanged, in view coordinates. The fling
	 * detector gets a copy moved to raw screen coordinates, which do not shift when this view
	 * itself is moved during a drag.
	 */
	private void dispatchGestures(MotionEvent event)
	{
		gestureDetector.onTouchEvent( event );

		MotionEvent event1 = MotionEvent.obtain( event );
		event1.setLocation( event.getRawX(), event.getRawY() );
		flingDetector.onTouchEvent( event1 );
	}

	/**
	 * Each call lifts its view to the top, so after all three the popup is topmost, the marker is
	 * below it and the note layer is below both, all above embedded media.
	 */
	private void bringOverlaysToFront()
	{
		if( noteView != null )
		{
			noteView.bringToFront();
		}

		if( markerView != null )
		{
			markerView.bringToFront();
		}

		if( popupView != null )
		{
			popupView.bringToFront();
		}
	}

	/**
	 * Drops the reference after clearing the selection, so the next showNote builds a fresh layer.
	 */
	private void removeNoteView()
	{
		if( noteView != null )
		{
			removeView( noteView );
			noteView.clearSelection();
			noteView = null;
		}
	}

	/**
	 * Runs refreshEmbeddedAll while the overlays still exist, then detaches and removes each one.
	 * Nulling itemViews is what lets onItemsReady build them again, since it only builds when the
	 * list is null.
	 */
	private void clearEmbeddedViews()
	{
		refreshEmbeddedAll();

		if( itemViews != null )
		{
			for( PageOverlay v : itemViews )
			{
				v.onDetached();
				removeView( v.getView() );
			}

			itemViews.clear();
			itemViews = null;
		}
	}

	/**
	 * Called on every scroll change, so embedded views follow the page's current scroll offset and
	 * scale.
	 */
	private void updateEmbeddedViews()
	{
		if( itemViews != null )
		{
			for( PageOverlay v : itemViews )
			{
				v.layoutView( getScrollPositionX(), getScrollPositionY(), getFineScale() );
			}
		}
	}

	/**
	 * Returns true if any overlay of kind 1 is active when loadAudio is set, or any of kind 2 when
	 * loadMovie is set. onItemsReady builds kind 1 for audio items and kind 2 for video items;
	 * kind 3 never affects the result. The overlay layers are re-raised on every call.
	 */
	private boolean refreshEmbeddedState(boolean loadAudio, boolean loadMovie)
	{
		boolean success = false;

		if( itemViews != null )
		{
			for( PageOverlay v : itemViews )
			{
				// Overlay kinds: 1 plain movie, 2 interactive movie, 3 web content
				switch( v.getKind() )
				{
				case 1:
					if( loadAudio && v.isActive() )
					{
						success = true;
					}
					break;

				case 2:
					if( loadMovie && v.isActive() )
					{
						success = true;
					}
					break;

				default:break;
				}
			}
		}

		bringOverlaysToFront();
		return success;
	}

	/**
	 * Replaces the highlight list with the single rect, or empties it for null, then asks the tile
	 * layer and marker to redraw.
	 */
	private void invalidateHighlight(Rect rect)
	{
		highlightRects.clear();

		if( rect != null )
		{
			highlightRects.add( rect );
		}

		if( tileOverlay != null )
		{
			tileOverlay.invalidate();
		}

		if( markerView != null )
		{
			markerView.postInvalidate();
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps each view's layout, so showing it again needs no new layout
	 * pass.
	 */
	private void setEmbeddedVisibility(boolean visible)
	{
		if( itemViews != null )
		{
			for( PageOverlay v : itemViews )
			{
				v.getView().setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
			}
		}
	}

	@Override
	protected void onTouchDown(MotionEvent event)
	{
		// Selecting here means selectedRegion is already set when the detectors later report a tap
		// or long press for this touch.
		super.onTouchDown(event);

		selectRegionAt(event.getX(), event.getY());
	}

	/**
	 * Despite its name, this is used throughout as "clear the selection highlight" whenever a
	 * drag, zoom, fling or double tap starts.
	 */
	@Override
	protected void onPageUnloaded()
	{
		invalidateHighlight( null );

		// Invalidate annotation marker view
		if( markerView != null )
		{
			markerView.postInvalidate();
		}

	}

	/**
	 * Builds the embedded views only once for each page item list, because itemViews must be null.
	 * Only items of type 2 get a view: video or MP4 items get a movie view of kind 2, audio items
	 * a full-size movie view of kind 1, and HTML packages a web view of kind 3. An item whose
	 * asset the reader cannot find is skipped. Movie views start INVISIBLE and appear with the
	 * rest through setEmbeddedVisibility at the end.
	 */
	@Override
	protected void onItemsReady()
	{
		if( pageItems != null && itemViews == null )
		{
			// Create item overlays

			itemViews = new ArrayList<PageOverlay>();

			for( int i = 0, c = pageItems.size(); i < c; ++i )
			{
				final MediaModes item = pageItems.get( i );

				// Null items and items of any type other than 2 get no embedded view.
				if( item == null || item.getType() != 2 )
				{
					continue;
				}

				PageOverlay v;

				if( item.isVideo() || item.isMp4() )
				{
					PageObject obj = library.getReader().findFirstItem( item.getAssetId() );

					if( obj != null )
					{
						MovieView mv = new MovieView( getContext() );
						// onSelect passes the annotation handle to the listener. onError reports
						// playable errors as movie errors and all others as load errors, then
						// refreshes the overlay state.
						mv.open( obj.getId(), item.getSourceType(), new AnnotationListener()
						{
							@Override
							public void onCancel()
							{
								bringOverlaysToFront();
							}

							@Override
							public void onSelect(AnnotationHandle handle)
							{
								listener.renderPage( index, item, null, handle );
							}

							@Override
							public void onError(int errorCode)
							{
								if( MovieView.isPlayableError( errorCode ) )
								{
									listener.showMovieError( errorCode );
								}
								else
								{
									listener.showLoadError( errorCode );
								}

								refreshEmbeddedAll();
							}
						} );

						mv.setVisibility( INVISIBLE );
						addView( mv );

						v = new PageOverlay( 2, mv, item, mv );
					}
					else
					{
						continue;
					}
				}
				else if( item.isAudio() )
				{
					PageObject obj = library.getReader().findFirstItem( item.getAssetId() );

					if( obj != null )
					{
						MovieView mv = new MovieView( getContext() );
						mv.open( obj.getId(), item.getSourceType(), null );
						mv.setVisibility( INVISIBLE );
						mv.setLayoutParams( fullLayoutParams );
						addView( mv );

						v = new PageOverlay( 1, mv, item, mv );
					}
					else
					{
						continue;
					}
				}
				else if( item.isHtmlPackage() )
				{
					PageObject obj = library.getReader().findFirstItem( item.getAssetId() );

					if( obj != null )
					{
						EmbeddedWebView wv = new EmbeddedWebView( getContext() );
						// Down, scroll and fling events inside the web content go to the page's
						// own scrollListener, so pinch, drag and page-drag behave as on the page
						// itself; the end of a gesture snaps the page to centre.
						wv.setEmbeddedWebListener( new EmbeddedWebListener()
						{
							@Override
							public void onProgress(int percent)
							{
								listener.showLoadError( percent );
							}

							@Override
							public boolean onSingleTapUp(MotionEvent e)
							{
								return listener.clearHighlight();
							}

							@Override
							public boolean onDown(MotionEvent e)
							{
								return scrollListener.onDown( e );
							}

							@Override
							public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
							{
								return scrollListener.onFling( e1, e2, velocityX, velocityY );
							}

							@Override
							public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
							{
								return scrollListener.onScroll( e1, e2, distanceX, distanceY );
							}

							@Override
							public boolean onGestureEnd()
							{
								listener.snapToCenter();
								return false;
							}
						} );

						wv.load( library.getContentDir(), obj.getId() );
						wv.setLayoutParams( fullLayoutParams );
						addView( wv );

						v = new PageOverlay( 3, wv, item, wv );
					}
					else
					{
						continue;
					}
				}
				else
				{
					continue;
				}

				itemViews.add( v );
			}

		}

		// Place the item views above the page view

		bringOverlaysToFront();

		// Fit the item views

		updateEmbeddedViews();

		// Show the item views

		setEmbeddedVisibility( true );

		// Update the marker view
		if( markerView != null && overlayShown )
		{
			markerView.refreshOverlay();
		}
	}

	@Override
	protected void onPageReady()
	{
		if( library.isSpeechEnabled() )
		{
			// Posted, so the note layer is added on a later message-loop turn rather than during
			// this callback.
			post( new Runnable()
			{
				@Override
				public void run()
				{
					showNote();
				}
			} );
		}
	}

	public void onLoaded()
	{
		// Set first: long press and single tap ignore input until ready is true.
		ready = true;

		updateZoomLevels();

		post( new Runnable()
		{
			@Override
			public void run()
			{
				// Posted, so the page items are built after the current message rather than inside
				// onLoaded.
				buildPageItems();
			}
		} );

		requestTileImages();
	}

	@Override
	protected void onSwipeEnd()
	{
		listener.clearHighlight();
	}

	@Override
	protected void onScrollEnd()
	{
		// Posted, so the visible-area log in renderTask runs after the scroll has settled.
		post( renderTask );
	}

	@Override
	public void onFrameStart()
	{
		if( scrollIndicator != null )
		{
			scrollIndicator.show();
		}
	}

	protected void hideNoteView()
	{
		if( noteView != null )
		{
			noteView.endEdit();
		}
	}

	/**
	 * Clearing ready first stops the gesture callbacks from acting during teardown. Embedded views
	 * are refreshed and removed before the note and popup layers go. The marker view stays
	 * attached; only its pending refresh is cancelled.
	 */
	public void releasePage()
	{
		ready = false;

		stopAnimation();
		unregisterPageListener();

		clearEmbeddedViews();
		removeNoteView();
		removePopup();

		recycleBitmaps();

		if( markerView != null )
		{
			markerView.cancelRefresh();
		}
	}

	public void removePopup()
	{
		if( popupView != null )
		{
			removeView( popupView );
			// Cancelling the pending auto-hide keeps it from fading children of a popup already
			// taken out of the view tree.
			popupView.cancelHide();
			popupView = null;
		}
	}

	public void resetZoom()
	{
		onPageUnloaded();
		// The first zoom level is also the one the double tap wraps back to.
		targetScale = zoomLevels[0];
		startBounce();
	}

	public void fadeScrollIndicatorDefault()
	{
		final int millis = getResources().getInteger( IntegerIds.hideDelay );
		// The hide delay comes from an integer resource and goes through onPageChanged, which
		// schedules the indicator fade.
		onPageChanged( millis );
	}

	public void hideMarker()
	{
		overlayShown = false;

		if( markerView != null )
		{
			markerView.setVisibility( INVISIBLE );
			markerView.cancelRefresh();
			markerView.postInvalidate();
		}

		// Update the scroll indicator
		if( scrollIndicator != null )
		{
			scrollIndicator.postInvalidate();
		}
	}

	/**
	 * Shows nothing when popups are disabled or getIndex() is 0. removePopup has just cleared
	 * popupView, so every call builds a fresh popup, reloading its page and restarting its
	 * auto-hide timing.
	 */
	public void showPopup()
	{
		if( library.isPopupEnabled() && getIndex() != 0 )
		{
			removePopup();

			if( popupView == null )
			{
				popupView = new PopupView( getContext() );
				popupView.setLayoutParams( fullLayoutParams );
				addView( popupView );

				// Place the popup above other views
				popupView.bringToFront();
			}
		}
	}

	/**
	 * Builds the note layer only once. The marker and popup are raised again afterwards so they
	 * stay above it, matching bringOverlaysToFront.
	 */
	protected void showNote()
	{
		if( noteView == null )
		{
			noteView = new AnnotationEditLayer( getContext(), true );
			noteView.setLayoutParams( fullLayoutParams );
			addView( noteView );
			noteView.bringToFront();
			noteView.invalidate();

			if( markerView != null )
			{
				markerView.bringToFront();
			}

			if( popupView != null )
			{
				popupView.bringToFront();
			}
		}
	}

	public void showMarker()
	{
		// Set before the indicator is invalidated, so its next draw already hides the speech
		// icons.
		overlayShown = true;

		if( markerView == null )
		{
			// Created lazily on first show; hideMarker keeps the instance and only hides it.
			markerView = new AnnotationRefreshView( getContext() );
			markerView.setLayoutParams( fullLayoutParams );
			addView( markerView );
		}

		markerView.setVisibility( VISIBLE );
		markerView.scheduleRefresh();
		markerView.postInvalidate();

		// Update the scroll indicator
		if( scrollIndicator != null )
		{
			scrollIndicator.postInvalidate();
		}
	}

	/**
	 * True when any audio or movie overlay is active.
	 */
	public boolean refreshEmbeddedAll()
	{
		return refreshEmbeddedState( true, true );
	}

	@Override
	protected void onDrawPage(Canvas canvas)
	{
		drawHighlights( canvas );
	}

	public void clearNoteImage()
	{
		if( noteView != null )
		{
			noteView.annotationPage = null;
			noteView.invalidate();
		}
	}

	/**
	 * Scrolls the zoomed page by dx and dy, clamped so the scaled page never leaves the viewport,
	 * and returns the horizontal part it could not use. At default scale or fixed size, nothing
	 * moves and all of dx is returned. An axis whose scaled size fits the viewport does not move.
	 * A negative edge refuses positive dx and a positive edge refuses negative dx. Only the
	 * horizontal remainder is reported. Example: scaled width 1500, view 1000, x 450, dx 100 gives
	 * 550 > 500, so it moves 50 and returns 50.
	 */
	public synchronized float scrollByDelta(float dx, float dy, int edge)
	{
		if( isDefaultScale() || fixedSize )
		{
			scrollCarry = dx;
		}
		else
		{
			final float currentScale = getFineScale();
			final int viewWidth = viewport.width();
			final int scaledWidth = Math.round( pageSize.width() * currentScale );

			int dxFinal = 0;

			if( scaledWidth > viewWidth )
			{
				final int x = getScrollPositionX();

				if( dx > 0 )
				{
					if( edge < 0 )
					{
						dxFinal = 0;
					}
					else if( (float) (x + dx) > (scaledWidth - viewWidth) )
					{
						dxFinal = scaledWidth - viewWidth - x;
					}
					else
					{
						dxFinal = Math.round( dx );
					}
				}
				else
				{
					if( edge > 0 )
					{
						dxFinal = 0;
					}
					else if( (float) (x + dx) < 0 )
					{
						dxFinal = -x;
					}
					else
					{
						dxFinal = Math.round( dx );
					}
				}
			}

			int dyFinal = 0;

			final int viewHeight = viewport.height();
			final int scaledHeight = Math.round( pageSize.height() * currentScale );

			if( scaledHeight > viewHeight )
			{
				final int y = getScrollPositionY();

				if( dy > 0 )
				{
					if( (float) (y + dy) > (scaledHeight - viewHeight) )
					{
						dyFinal = scaledHeight - viewHeight - y;
					}
					else
					{
						dyFinal = Math.round( dy );
					}
				}
				else
				{
					if( (float) (y + dy) < 0 )
					{
						dyFinal = -y;
					}
					else
					{
						dyFinal = Math.round( dy );
					}
				}
			}

			scrollPosition.offset( dxFinal, dyFinal );
			// Starts the tile fade-in and advances it one step; onScrollChanged(true) then redraws
			// every layer and asks for tiles.
			tileOverlay.startFadeIn();
			tileOverlay.stepFade();
			onScrollChanged( true );

			scrollCarry = dx - dxFinal;
		}

		return scrollCarry;
	}

	/**
	 * Picks the topmost region under the tap by the number in its name; a z of 0 or below is never
	 * chosen.
	 */
	void selectRegionAt(float x, float y)
	{
		selectedRegion = null;
		int maxZ = 0;

		// Region rects are in page coordinates, so the tap is converted before the contains test.
		final Point pageTap = screenToPage( x, y, false );
		final int px = pageTap.x;
		final int py = pageTap.y;

		if( pageItems != null )
		{
			for( MediaModes item : pageItems )
			{
				final Rect itemRect = item.getRegionRect();

				// The number in the region id ("region3", "g3") orders overlapping regions; an id
				// without digits counts as 1
				final String digits = item.getRegionId().replaceAll( "\\D", "" );
				// Example: "g12" gives 12, and "area" gives 1. The strict maxZ < z test means the
				// first of several regions with equal numbers wins.
				final int z = digits.isEmpty() ? 1 : Integer.parseInt( digits );

				if( itemRect.contains( px, py ) && maxZ < z )
				{
					selectedRegion = item;
					maxZ = z;
				}
			}
		}

		if( selectedRegion != null )
		{
			final Rect selectedRect;

			// A speech region of kind 1 is highlighted only while the book text is viewable. Any other
			// region is highlighted when its kind is non-zero.
			if( (selectedRegion.getType() == 1 && selectedRegion.isMecl()) ? library.isTextViewable() : (selectedRegion.getType() != 0) )
			{
				selectedRect = selectedRegion.getRegionRect();
				invalidateHighlight( selectedRect );
			}
			else
			{
				// Only the highlight is cleared; selectedRegion stays set, so a single tap still
				// acts on a region that is not highlighted.
				onPageUnloaded();
			}
		}
	}

	/**
	 * Redraws the tile layer, indicator, marker and note layers and lays out the embedded views
	 * again; updateTiles also schedules a delayed tile request.
	 */
	@Override
	protected void onScrollChanged(boolean updateTiles)
	{
		if( tileOverlay != null )
		{
			tileOverlay.invalidate();

			if( updateTiles )
			{
				tileOverlay.requestTilesDelayed();
			}
		}

		if( scrollIndicator != null )
		{
			scrollIndicator.invalidate();
		}

		// Invalidate annotation marker view
		if( markerView != null )
		{
			markerView.invalidate();
		}

		// Invalidate annotation editor view
		if( noteView != null )
		{
			noteView.invalidate();
		}

		updateEmbeddedViews();
	}

	public void setNoteText(int anno_id, String title)
	{
		if( noteView != null )
		{
			noteView.renameAnnotation( anno_id, title );
		}
	}

	/**
	 * Highlights every matching region of the page, then flashes a temporary highlight view over
	 * the first matching item only; the labelled break ends both loops. The view is placed in view
	 * coordinates by its margins. The fade from 1 to 0.2 and the 1.5× scale about its centre each
	 * run 800 ms with one repeat, 1600 ms in all. When the animation ends, FlashEndListener posts
	 * its removal.
	 */
	public void flashRegions(final String pageId, final ArrayList<String> regionIds)
	{
		setHighlights( pageId, regionIds );

		if( pageItems != null )
		{
			out:
			for( MediaModes item : pageItems )
			{
				if( item.getPageId().equals( pageId ) )
				{
					for( String itemId : regionIds )
					{
						if( item.getRegionId().equals( itemId ) )
						{
							final Rect rect = new Rect();
							mapRect( rect, item.getRegionRect() );

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( rect.width(), rect.height() );
							params.setMargins( rect.left, rect.top, 0, 0 );

							RegionHighlightView v = new RegionHighlightView( getContext() );
							v.setLayoutParams( params );
							// The id is the region id's hash.
							v.setId( itemId.hashCode() );
							addView( v );

							AnimationSet anims = new AnimationSet( true );

							Animation fade = new AlphaAnimation( 1.0f, 0.2f );
							fade.setRepeatCount( 1 );
							fade.setDuration( 800 );
							anims.addAnimation( fade );

							Animation zoom = new ScaleAnimation( 1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
							zoom.setRepeatCount( 1 );
							zoom.setDuration( 800 );
							anims.addAnimation( zoom );

							anims.setAnimationListener( new FlashEndListener( PageOverlayView.this, v ) );
							v.startAnimation( anims );

							break out;
						}
					}
				}
			}
		}
	}

	/**
	 * ACTION_DOWN selects a region, clears the carried scroll and records the reference point for
	 * zoomed drags. A second finger switches to pinch mode, drops any fling velocity and records
	 * the starting finger distance. Returning true keeps the rest of each gesture coming to this
	 * view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch( event.getActionMasked() )
		{
		case MotionEvent.ACTION_DOWN:
			onTouchDown( event );
			scrollCarry = 0f;
			touchDownPoint.set( event.getX(), event.getY() );
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchAction = 2;
			flingVelocity.set( 0f, 0f );
			fingerDistance = DensityUtil.distance( event.getX( 0 ), event.getY( 0 ), event.getX( 1 ), event.getY( 1 ) );
			break;
		case MotionEvent.ACTION_UP:
			if( onTouchUp( event ) )
			{
				// Handled up events return here and never reach the detectors from this method.
				return true;
			}
			break;
		default:break;
		}

		dispatchGestures( event );
		return true;
	}

	/**
	 * When the superclass does not handle the up event, the detectors still see it and the page
	 * snaps to centre. The indicator fade is scheduled either way.
	 */
	@Override
	protected boolean onTouchUp(MotionEvent event)
	{
		boolean handled = super.onTouchUp( event );

		if( !handled )
		{
			dispatchGestures( event );
			listener.snapToCenter();
		}

		fadeScrollIndicatorDefault();
		return handled;
	}

	/**
	 * Empty or inverted rects are skipped. mapRectF converts each page rect to view coordinates,
	 * and each one is drawn twice: a translucent fill, then the stronger outline.
	 */
	protected void drawHighlights(Canvas canvas)
	{
		paint.reset();

		paint.setAntiAlias( true );
		paint.setFilterBitmap( true );
		paint.setStrokeWidth( strokeWidth );

		for( int i = 0, count = highlightRects.size(); i < count; ++i )
		{
			Rect rect = highlightRects.get( i );

			if( rect.width() > 0 && rect.height() > 0 )
			{
				mapRectF( highlightRect, rect );

				paint.setStyle( Paint.Style.FILL_AND_STROKE );
				paint.setColor( fillColor );
				canvas.drawRoundRect( highlightRect, cornerRadius, cornerRadius, paint );

				paint.setStyle( Paint.Style.STROKE );
				paint.setColor( strokeColor );
				canvas.drawRoundRect( highlightRect, cornerRadius, cornerRadius, paint );
			}
		}
	}

	/**
	 * A null page id or list leaves no highlights. A region id listed twice adds its rect twice.
	 */
	public void setHighlights(String pageId, ArrayList<String> regionIds)
	{
		highlightRects.clear();

		if( pageId != null && regionIds != null )
		{
			if( pageItems != null )
			{
				for( MediaModes item : pageItems )
				{
					if( item.getPageId().equals( pageId ) )
					{
						for( String itemId : regionIds )
						{
							if( item.getRegionId().equals( itemId ) )
							{
								highlightRects.add( item.getRegionRect() );
							}
						}
					}
				}
			}
		}

		if( tileOverlay != null )
		{
			tileOverlay.invalidate();
		}
	}

	@Override
	public void onPageChanged(int millis)
	{
		if( scrollIndicator != null )
		{
			scrollIndicator.hideAfterDelay( millis );
		}
	}

	/**
	 * Takes page coordinates. Fragment rects are moved by the page offset into that same space,
	 * and the last fragment in list order containing the point gives the id; null if none does.
	 */
	String regionTextAt(int x, int y)
	{
		String result = null;
		ArrayList<Region> list = library.getReader().getPageFragments( contentId );

		if( list != null )
		{
			for( Region r : list )
			{
				final Rect rect = r.getRect();
				rect.offset( -offsetX, -offsetY );

				if( rect.contains( x, y ) )
				{
					result = r.getId();
				}
			}
		}

		return result;
	}

	@Override
	protected void onStatusChanged(int status)
	{
		listener.showLoadError( status );
	}

	private final GestureDetector.OnGestureListener scrollListener = new GestureDetector.OnGestureListener()
	{
		// Horizontal drag distance summed since the last onDown, in whole pixels.
		private int accumulatedDx = 0;

		@Override
		public boolean onSingleTapUp(MotionEvent tapUp)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public void onLongPress(MotionEvent event)
		{
			// Long presses are ignored until the page has loaded.
			if( !ready )
			{
				return;
			}

			onPageUnloaded();

			// A long press that ends a drag only clears the drag flag.
			if( isDragging )
			{
				isDragging = false;
				return;
			}

			final Point page = screenToPage( event.getX(), event.getY(), false );

			if( isInside( page.x, page.y ) )
			{
				listener.handleScroll( event.getX(), event.getY() );
			}
		}

		// lastAction records the gesture mode: 1 pinch scaling, 2 zoomed drag, 3 page drag, 4 page
		// turn (set by the fling listener). In pinch mode, scaling starts once the damped finger
		// distance has changed by more than 8 dp; once started, it continues on every move, and it
		// never starts during a page drag. Always returns false.
		@Override
		public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY)
		{
			if( touchAction == 2 )
			{
				if( current.getPointerCount() >= 2 )
				{
					isDragging = true;
					onPageUnloaded();

					float dist2 = DensityUtil.distance( current.getX( 0 ), current.getY( 0 ), current.getX( 1 ), current.getY( 1 ) );
					// The change in finger distance is halved to damp the zoom. Example: 200 to
					// 240 px gives step 220. At density 2 the 8 dp threshold is 16 px, so 20 px
					// passes and the scale grows by 1.1.
					final float step = fingerDistance + (dist2 - fingerDistance) * 0.5f;
					boolean canScale = false;

					if( lastAction == 1 )
					{
						canScale = true;
					}
					else if( lastAction != 3 )
					{
						canScale = Math.abs( step - fingerDistance ) > DensityUtil.dpToPx( getContext(), 8 );
					}

					if( canScale )
					{
						lastAction = 1;

						final float scale = step / fingerDistance;
						final float nextScale = Math.min( Math.max( currentScale *= scale, minScale ), maxScale );
						targetScale = nextScale;

						zoomFocus.x = (current.getX( 0 ) + current.getX( 1 )) / 2.0f + scrollPosition.x;
						zoomFocus.y = (current.getY( 0 ) + current.getY( 1 )) / 2.0f + scrollPosition.y;

						// focus is in scaled content coordinates; after scaling, that content
						// point sits at focus × scale. Shifting the scroll by focus × (scale − 1)
						// keeps it under the fingers before clamping.
						scrollPosition.offset( zoomFocus.x * (scale - 1.0f), zoomFocus.y * (scale - 1.0f) );
						clampScroll( scrollPosition );

						zoomFocus.set( zoomFocus.x * scale, zoomFocus.y * scale );
						tileOverlay.startFadeOut();
						tileOverlay.stepFade();
						onScrollChanged( true );
					}

					// The next move is compared with the damped distance, not the raw one.
					fingerDistance = step;
				}
			}
			else if( touchAction == 1 )
			{
				if( !isDefaultScale() )
				{
					final float margin = DensityUtil.dpToPx( getContext(), 8 );
					final float currentX = touchDownPoint.x - current.getX();
					final float currentY = touchDownPoint.y - current.getY();

					if( lastAction == 2 || Math.abs( distanceX ) >= margin || Math.abs( distanceY ) >= margin )
					{
						lastAction = 2;
						isDragging = true;
						onPageUnloaded();
						// Sends the total offset from the reference point, then moves the
						// reference to the current touch. Adding scrollCarry, the remainder
						// scrollByDelta last reported, makes the next offset include that unused
						// distance.
						listener.dragBy( index, currentX, currentY );
						touchDownPoint.set( current.getX() + scrollCarry, current.getY() );
					}
				}
			}

			if( lastAction == 0 || lastAction == 3 )
			{
				final float margin = DensityUtil.dpToPx( getContext(), 8 );

				if( !scrollIndicator.visible )
				{
					onFrameStart();
				}

				if( lastAction == 3 || Math.abs( distanceX ) >= margin || Math.abs( distanceY ) >= margin )
				{
					lastAction = 3;
					isDragging = true;
					onPageUnloaded();

					// distanceX is previous minus current, so it is positive when the finger moves
					// left. The horizontal value sent is the running total since touch-down, while
					// the vertical one is only this step's distance.
					accumulatedDx += (int) distanceX;
					listener.dragBy( index, accumulatedDx, distanceY );
				}
			}

			return false;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			return false;
		}

		// Resets the drag total and records the edge flags for a later fling. Example: page width
		// 800 at scale 1.5 is 1200 px; in a 1000 px view, x 200 counts as the right edge.
		@Override
		public boolean onDown(MotionEvent event)
		{
			accumulatedDx = 0;

			final int viewWidth = viewport.width();
			final int scaledWidth = (int) (pageSize.width() * getFineScale());
			final int x = (int) scrollPosition.x;

			atLeftEdge = x <= 0;
			atRightEdge = x >= (scaledWidth - viewWidth);
			return false;
		}
	};

	private final GestureDetector.OnGestureListener flingListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent event)
		{
			return false;
		}

		// Only a mostly horizontal fling can turn the page. A rightward fling (positive velocity)
		// goes back; a leftward fling goes forward. At default scale it always turns; when zoomed,
		// the page must have been at that edge when the gesture began and still be there. Any
		// other fling stores a negated velocity scaled down by 100; for example, 2000 px/s becomes
		// -20.
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			onPageUnloaded();

			if( Math.abs( velocityX ) > Math.abs( velocityY ) )
			{
				boolean swipe = false;

				if( velocityX > 0 )
				{
					final boolean atSide = (int) scrollPosition.x <= 0;

					if( isDefaultScale() )
					{
						swipe = true;
					}
					else if( atLeftEdge && atSide )
					{
						swipe = true;
					}

					if( swipe )
					{
						lastAction = 4;
						listener.goToPreviousPage( index );
						return true;
					}
				}
				else
				{
					final int viewWidth = viewport.width();
					final int scaledWidth = (int) (pageSize.width() * getFineScale());
					final boolean atSide = (int) scrollPosition.x >= (scaledWidth - viewWidth);

					if( isDefaultScale() )
					{
						swipe = true;
					}
					else if( atRightEdge && atSide )
					{
						swipe = true;
					}

					if( swipe )
					{
						lastAction = 4;
						listener.goToNextPage( index );
						return true;
					}
				}
			}

			flingVelocity.set( -velocityX / 100.0f, -velocityY / 100.0f );
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event)
		{
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			return false;
		}
	};

	private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener()
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event)
		{
			// Acts on the up event of the second tap. It picks the first zoom level after index 0
			// that the target is below by more than 1%, or wraps to the first level. With levels
			// 1, 2, 4 it goes 1 → 2 → 4 → 1, and a target of 1.995 counts as already at 2. The
			// focus is the tap point plus the scroll position.
			switch( event.getActionMasked() )
			{
			case MotionEvent.ACTION_UP:
				onPageUnloaded();

				if( zoomLevels.length > 0 )
				{
					float scale = zoomLevels[0];

					for( int i = 1; i < zoomLevels.length; ++i )
					{
						if( targetScale < zoomLevels[i] * 0.99f )
						{
							scale = zoomLevels[i];
							break;
						}
					}

					targetScale = Math.min( Math.max( scale, minScale ), maxScale );
				}

				zoomFocus.set( event.getX() + scrollPosition.x, event.getY() + scrollPosition.y );
				startBounce();
				return true;

			default:break;
			}

			return false;
		}

		// Returning true before the page is ready swallows the tap. A fixed-size page is treated
		// as mid-drag, so its taps only clear the highlight. A speech region tapped while text is
		// not viewable also just clears the highlight.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			if( !ready )
			{
				return true;
			}

			if( fixedSize )
			{
				isDragging = true;
			}

			if( isDragging )
			{
				isDragging = false;
				onPageUnloaded();
				return false;
			}

			if( !library.isTextViewable() && selectedRegion != null && ( selectedRegion.getType() == 1 && selectedRegion.isMecl() ) )
			{
				return listener.clearHighlight();
			}

			final Point page = screenToPage( event.getX(), event.getY(), false );

			boolean handled = false;

			if( isInside( page.x, page.y ) )
			{
				if( selectedRegion != null )
				{
					final MediaModes target = selectedRegion;

					Rect rect = target.getRegionRect();

					// A destination rect, when present, replaces the region rect both for
					// rendering and for zooming.
					if( target.getDestinationRect() != null )
					{
						rect = target.getDestinationRect();
					}

					// Captured before the listener call, so the zoom focus below uses the scroll
					// position from tap time.
					final int scrollX = getScrollPositionX();
					final int scrollY = getScrollPositionY();

					Rect scaledRect = new Rect();
					mapRect( scaledRect, rect );

					handled = listener.renderPage( index, target, scaledRect, null );

					switch( target.getType() )
					{
					// Example: a 1000×800 viewport and a 250×400 mapped region give min(4, 2) = 2,
					// clamped to the scale range. When the page is already at or beyond that
					// scale, the tap zooms back out to the first level instead.
					case 4:
						if( !handled )
						{
							// Zoom into the region, or back out when already zoomed
							final Rect zoomRect = new Rect();
							final Rect rect2;

							if( selectedRegion.getDestinationRect() != null )
							{
								rect2 = selectedRegion.getDestinationRect();
							}
							else
							{
								rect2 = selectedRegion.getRegionRect();
							}

							mapRect( zoomRect, rect2 );

							final float scale = Math.min( (float) viewport.width() / zoomRect.width(), (float) viewport.height() / zoomRect.height() );
							targetScale = Math.min( Math.max( scale, minScale ), maxScale );
							final float s = getCurrentScale();

							if( s < targetScale )
							{
								zoomFocus.set( zoomRect.centerX() + scrollX, zoomRect.centerY() + scrollY );
							}
							else
							{
								targetScale = zoomLevels[0];
								onPageUnloaded();
							}

							startBounce();
							handled = true;
						}
						break;

					case 2:
						if( !handled )
						{
							if( itemViews != null )
							{
								for( PageOverlay v : itemViews )
								{
									// Only the overlay whose region id matches the tapped region
									// changes state; it decides whether the tap was handled.
									if( v.getItem().getRegionId().equals( selectedRegion.getRegionId() ) )
									{
										handled = v.updateState();
									}
									else
									{
										v.isActive();
									}
								}
							}
						}
						break;

					default:
						break;
					}
				}
				else
				{
					// With no region under the tap, a text fragment id at that point is searched,
					// and a match resets the zoom.
					final String match = regionTextAt( page.x, page.y );

					if( !TextUtils.isEmpty( match ) )
					{
						handled = listener.findText( index, match );

						if( handled )
						{
							targetScale = zoomLevels[0];
							startBounce();
						}
					}
				}

				if( !handled )
				{
					// Taps not handled by a region or a text match fall back to the listener with
					// page coordinates.
					handled = listener.flingBy( index, page.x, page.y );
				}
			}
			else
			{
				handled = listener.clearHighlight();
			}

			return handled;
		}
	};

	/**
	 * Landscape only, on a ready and zoomed page: logs the visible area as a normalized rect.
	 * focus is the top-left corner of the view as a fraction of the content, and the factors are
	 * the visible fractions. Example: content and page width 1000, offset 0, scale 2, view 1000:
	 * the scaled width is 2000, so factorW = 0.5, and a scroll of 600 gives focus.x = 0.3.
	 */
	private final Runnable renderTask = new Runnable()
	{
		@Override
		public void run()
		{
			if( library.isLandscape() )
			{
				if( !isReady() )
				{
					return;
				}

				if( isDefaultScale() )
				{
					return;
				}

				final float scale = getFineScale();
				final int viewWidth = viewport.width();
				final int viewHeight = viewport.height();
				final int scaledWidth = Math.round( pageSize.width() * scale );
				final int scaledHeight = Math.round( pageSize.height() * scale );

				final PointF focus = new PointF();
				focus.x = (offsetX + scrollPosition.x / scale) / contentWidth;
				focus.y = (offsetY + scrollPosition.y / scale) / contentHeight;

				float factorW = (float) (contentWidth - offsetX) / contentWidth;
				float factorH = (float) (contentHeight - offsetY) / contentHeight;

				if( scaledWidth > viewWidth )
				{
					factorW *= (float) viewWidth / scaledWidth;
				}

				if( scaledHeight > viewHeight )
				{
					factorH *= (float) viewHeight / scaledHeight;
				}

				final NormalizedRect tap = new NormalizedRect( focus, factorW, factorH );
				AnalyticsLogger.logEditRect( getContext(), tap, index, singlePage );
			}
		}
	};

	/**
	 * These three layers are created lazily and nulled when removed, except the marker, which is
	 * only hidden.
	 */
	private AnnotationEditLayer noteView = null;
	private PopupView popupView = null;
	private AnnotationRefreshView markerView = null;

	/**
	 * Fills its whole bounds with a translucent blue and a white 2 dp outline; flashRegions sizes
	 * and animates it, and FlashEndListener removes it.
	 */
	static class RegionHighlightView extends View
	{
		private static final int highlightColor = Color.argb( 0x19, 0x40, 0x80, 0xFF );

		private final Paint paint = new Paint();
		private final RectF highlightRect = new RectF();
		private final float cornerRadius;

		public RegionHighlightView(Context context)
		{
			super( context );
			final float density = context.getResources().getDisplayMetrics().density;
			cornerRadius = density * 4.0f;

			paint.setAntiAlias( true );
			paint.setFilterBitmap( true );
			paint.setStrokeWidth( density * 2.0f );
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw( canvas );

			final RectF rect = highlightRect;
			rect.set( 0, 0, getWidth(), getHeight() );

			paint.setStyle( Paint.Style.FILL_AND_STROKE );
			paint.setColor( highlightColor );
			canvas.drawRoundRect( rect, cornerRadius, cornerRadius, paint );

			paint.setStyle( Paint.Style.STROKE );
			paint.setColor( Color.WHITE );
			canvas.drawRoundRect( rect, cornerRadius, cornerRadius, paint );
		}
	}

	/**
	 * Popup with a web page at the bottom centre and a close button above its left edge. The close
	 * button and the end of page loading both run the same auto-hide task, which fades each shown
	 * child and then removes it; the popup container itself stays until removePopup.
	 */
	private final class PopupView extends RelativeLayout
	{
		private ThumbnailInfo popupInfo = null;

		private WebView webView;
		private ImageView closeButton;

		private final Runnable autoHideTask = new Runnable()
		{
			private void fadeOut(final View target)
			{
				target.animate().alpha( 0f ).setListener( new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						// The anonymous class is nested in PopupView, so this removes the faded
						// child from the popup.
						removeView( target );
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationStart(Animator animation)
					{
					}
				} );
			}

			@Override
			public void run()
			{
				if( webView != null && webView.isShown() )
				{
					fadeOut( webView );
				}

				if( closeButton != null && closeButton.isShown() )
				{
					fadeOut( closeButton );
				}
			}
		};

		private final class PopupWebClient extends WebViewClient
		{
			/**
			 * Returning true stops the WebView from loading the link itself; the link goes to the
			 * hosting activity only when it is that activity type.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if( getContext() instanceof MrswActivityMain )
				{
					((MrswActivityMain) getContext()).openUrl( url );
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The hide timer starts only after the page has loaded.
				postDelayed( autoHideTask, DensityUtil.scale( popupInfo.getDisplayTime() ) );
			}
		}

		@SuppressLint("SetJavaScriptEnabled")
		public PopupView(Context context)
		{
			super( context );

			// Supplies the popup's url, size and display time.
			popupInfo = library.getFontSource();

			webView = new WebView( getContext() );
			webView.setId( ViewIds.popupWebView );
			webView.setHorizontalScrollBarEnabled( false );
			webView.setVerticalScrollBarEnabled( false );
			webView.getSettings().setJavaScriptEnabled( true );
			webView.setWebViewClient( new PopupWebClient() );
			webView.loadUrl( popupInfo.getUrl() );

			final int viewWidth = viewport.width();
			int webWidth = DensityUtil.dpToPx( getContext(), popupInfo.getWidth() );
			int webViewWidth = DensityUtil.dpToPx( getContext(), popupInfo.getWidth() );
			int webViewHeight = DensityUtil.dpToPx( getContext(), popupInfo.getHeight() );

			// Shrink the popup by halves until it fits the viewport
			if( webWidth > viewWidth )
			{
				if( webWidth / 2 <= viewWidth )
				{
					webViewWidth /= 2;
					webViewHeight /= 2;
				}
				else if( webWidth / 4 <= viewWidth )
				{
					webViewWidth /= 4;
					webViewHeight /= 4;
				}
				else
				{
					webViewWidth = 0;
					webViewHeight = 0;
				}
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( webViewWidth, webViewHeight );
			params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			params.addRule( RelativeLayout.CENTER_HORIZONTAL );
			webView.setLayoutParams( params );
			addView( webView );

			final int margin = getResources().getDimensionPixelSize( DimenIds.popupMargin );

			closeButton = new ImageView( getContext() );
			closeButton.setImageResource( android.R.drawable.btn_dialog );
			closeButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Posted rather than run directly, so the fade starts after the click event
					// returns.
					post( autoHideTask );
				}
			} );

			params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			params.addRule( RelativeLayout.ALIGN_LEFT, webView.getId() );
			params.addRule( RelativeLayout.ABOVE, webView.getId() );
			params.setMargins( margin, 0, 0, margin );
			closeButton.setLayoutParams( params );
			addView( closeButton );
		}

		public void cancelHide()
		{
			removeCallbacks( autoHideTask );
		}
	}

	/**
	 * Overlay that outlines every media region with an icon while the page is being scrolled.
	 * visible tracks the intended state: show cancels any pending fade, and hideAfterDelay
	 * schedules a fade only once for each show.
	 */
	private final class ScrollIndicatorView extends View
	{
		private final Paint paint = new Paint();
		private final RectF highlightRect = new RectF();
		private final Rect sourceRect = new Rect();
		private final Rect targetRect = new Rect();

		private boolean visible = false;

		private final Runnable hideTask = new Runnable()
		{
			private AlphaAnimation fadeAnimation = null;

			@Override
			public void run()
			{
				// The fade animation is built once and reused. Visibility switches to INVISIBLE as
				// the fade starts, so the view stays hidden after the animation ends.
				if( fadeAnimation == null )
				{
					fadeAnimation = new AlphaAnimation( 1.0f, 0.0f );
					fadeAnimation.setDuration( getResources().getInteger( IntegerIds.fadeDuration ) );
					fadeAnimation.setAnimationListener( new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							setVisibility( INVISIBLE );
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					} );
				}

				startAnimation( fadeAnimation );
				postInvalidate();
			}
		};

		public ScrollIndicatorView(Context context)
		{
			super( context );

			setVisibility( INVISIBLE );
		}

		public void show()
		{
			clearAnimation();
			removeCallbacks( hideTask );
			setVisibility( VISIBLE );
			visible = true;
		}

		public void hideAfterDelay(int millis)
		{
			if( visible )
			{
				visible = false;
				clearAnimation();
				postDelayed( hideTask, millis );
			}
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if( pageItems != null )
			{
				final float scale = getFineScale();

				paint.reset();
				paint.setAntiAlias( true );
				paint.setFilterBitmap( true );

				// The icon side is the scaled content height divided by 24; for example, height
				// 1200 at scale 1 gives 50 px.
				final int iconSize = (int) (contentHeight * scale / 24.0f);

				for( MediaModes item : pageItems )
				{
					// Draw scroll indicator of media item

					if( item == null )
					{
						continue;
					}

					boolean fill = false;
					boolean stroke = false;
					int iconId = 0;

					// Type 1 regions are filled and outlined, with an icon chosen by media kind.
					// Speech regions draw nothing while text is not viewable or the marker is
					// shown. Type 2 shows an icon only for audio, and only when speech is enabled.
					// Type 3 is skipped unless the reader has an element for its page. Type 4 is
					// only outlined. Other types are filled and outlined with no icon.
					switch( item.getType() )
					{
					case 1:
						fill = true;
						stroke = true;

						if( item.isText() )
						{
							PageObject obj = library.getReader().findFirstItem( item.getAssetId() );
							iconId = DrawableIds.iconObject;

							if( obj != null )
							{
								if( obj.isTelLink() )
								{
									iconId = DrawableIds.iconTel;
								}
								else if( obj.isMailLink() )
								{
									iconId = DrawableIds.iconMail;
								}
							}
						}
						else if( item.isImage() )
						{
							iconId = DrawableIds.iconLink;
						}
						else if( item.isVideo() || item.isMp4() )
						{
							if( MediaModes.isMp4Type( item.getSourceType() ) )
							{
								iconId = DrawableIds.iconInteractive;
							}
							else
							{
								iconId = DrawableIds.iconPlayable;
							}
						}
						else if( item.isAudio() )
						{
							iconId = DrawableIds.iconMovie;
						}
						else if( item.isMecl() )
						{
							if( !library.isTextViewable() || overlayShown )
							{
								fill = false;
								stroke = false;
							}
							else if( SpeechManager.isAvailable() )
							{
								iconId = DrawableIds.iconSpeak;
							}
							else
							{
								iconId = DrawableIds.iconSpeakOff;
							}
						}
						else if( item.isSlideshow() )
						{
							iconId = DrawableIds.iconLink;
						}
						else if( item.isHtmlPackage() )
						{
							iconId = DrawableIds.iconWeb;
						}
						else
						{
							fill = true;
							stroke = true;
						}
						break;

					case 2:
						fill = true;
						stroke = true;

						if( library.isSpeechEnabled() )
						{
							if( item.isAudio() )
							{
								iconId = DrawableIds.iconMovie;
							}
						}
						break;

					case 3:
						if( !library.getReader().hasElement( item.getPageId() ) )
						{
							continue;
						}

						iconId = DrawableIds.iconMedia;

						fill = true;
						stroke = true;
						break;

					case 4:
						stroke = true;
						break;

					default:
						fill = true;
						stroke = true;
						break;
					}

					// Draw the scroll indicator

					mapRectF( highlightRect, item.getRegionRect() );

					paint.reset();
					paint.setAntiAlias( true );
					paint.setFilterBitmap( true );
					paint.setStrokeWidth( strokeWidth );

					if( fill )
					{
						paint.setStyle( Paint.Style.FILL_AND_STROKE );
						paint.setColor( fillColor );
						canvas.drawRoundRect( highlightRect, cornerRadius, cornerRadius, paint );
					}

					if( stroke )
					{
						paint.setStyle( Paint.Style.STROKE );
						paint.setColor( strokeColor );
						canvas.drawRoundRect( highlightRect, cornerRadius, cornerRadius, paint );
					}

					if( iconId != 0 )
					{
						Bitmap bitmap;

						paint.reset();
						paint.setAntiAlias( true );
						paint.setFilterBitmap( true );

						// Decodes the icon on a miss and caches it for later draws and pages.
						if( bitmapCache.containsKey( iconId ) )
						{
							bitmap = bitmapCache.get( iconId );
						}
						else
						{
							bitmap = decodeBitmap( getResources(), iconId );
							bitmapCache.put( iconId, bitmap );
						}

						sourceRect.set( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
						targetRect.set( 0, 0, iconSize, iconSize );
						// Centres the square icon on the region's mapped rectangle.
						targetRect.offset( (int) highlightRect.centerX() - iconSize / 2, (int) highlightRect.centerY() - iconSize / 2 );
						canvas.drawBitmap( bitmap, sourceRect, targetRect, paint );
					}
				}
			}
		}
	}
}
