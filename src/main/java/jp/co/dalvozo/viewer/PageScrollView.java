/*
 * Displays pages as one horizontal strip inside an inner container that is scrolled sideways.
 * layoutPages gives each page an x offset in pageSlots and sizes the container to the total width.
 * applyViewOptions makes one page current and keeps PageOverlayViews attached only for it and its
 * two neighbours. It also logs page start and end on a background thread, notifies the
 * ViewerController and scrolls the page into view. Most ViewerControl methods forward to the ready
 * views around currentPage, and every scroll keeps the optional indicator in step.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import app.zalvovex.AnalyticsLogger;
import app.document.Document.Page.Layout;
import jp.co.dalvozo.common.widgets.ScrollIndicatorView;
import jp.co.dalvozo.library.ReaderController;
import app.util2.DisplayUtils;

public class PageScrollView extends FrameLayout implements ViewerControl {
	/**
	 * Uses the decelerating curve for the animation itself but moves the indicator linearly. With
	 * startX 1000, distance 300 and t 0.5, the indicator is placed at 1150.
	 */
	private class ScrollInterpolator extends DecelerateInterpolator {
		private final int startX;
		private final int distance;

		public ScrollInterpolator(int oldPos, int newPos) {
			startX = oldPos;
			distance = newPos;
		}

		@Override
		public float getInterpolation(float t) {
			float result = super.getInterpolation(t);
            updateIndicator(startX + distance * t);
			return result;
		}
	}

	private ScrollIndicatorView pageIndicator = null;
	private int contentWidth = 0;
	/**
	 * Static, so all instances share one value; each constructor reloads it from the dimension
	 * resource.
	 */
	private static int pageGap;

	private final FrameLayout pageContainer;
	/**
	 * Only entries within one index of currentPage are kept non-null, while pageSlots always holds
	 * every page.
	 */
	private PageOverlayView[] pageViews = null;
	private PageView.PageScaleInfo[] pageSlots = null;
	private int pageCount;
	private Rect pageBounds;
	private boolean needsCenter = false;

	private int currentPage = -1;
	/**
	 * -2 marks that no page has been logged yet, so the first update logs only a page start.
	 */
	private int lastPage = -2;

	private boolean spreadMode = false;
	private boolean lastSpreadMode = false;

	/**
	 * Subtracted from the page height in layoutPages; the constructor fills it from its
	 * orientation argument.
	 */
	private int bottomOffset = 0;

	/**
	 * Set by invalidateLayout and cleared by reloadContent; pages loaded while it is set show
	 * their marker at once.
	 */
	private boolean loadingPaused = false;

	private final ViewerController pageListener;

	private final ReaderController settings = ReaderController.getInstance();

    /**
     * Shows the visible window [pos, pos + width] against the full strip width, and only when
     * there is more than one page.
     */
    private void updateIndicator(float pos) {
        if (pageIndicator != null && pageCount > 1) {
            pageIndicator.setMaxPosition(contentWidth);
            pageIndicator.setRange(pos, pos + getMeasuredWidth());
            pageIndicator.show();
        }
    }

	private void layoutPages(Rect bounds, int pageNum, boolean spreadMode) {
		int x = 0;

		pageBounds = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom - bottomOffset);

		this.spreadMode = spreadMode;
		// The page count depends on spread mode, so the arrays below are rebuilt for each layout.
		pageCount = settings.getReader().getCount(this.spreadMode);

		// Old views are detached and released before the arrays are replaced, since the new arrays
		// start empty.
		removePageViews();

		pageViews = new PageOverlayView[pageCount];
		pageSlots = new PageView.PageScaleInfo[pageCount];

		// Lay the pages out left to right, or right to left for the other layout mode
		if (settings.getLayoutMode() == 0) {
			for (int p = 0; p < pageSlots.length; p++) {
				pageSlots[p] = new PageView.PageScaleInfo(p, this.spreadMode, x);
				// A FIT_END slot is followed by no gap. With width 800 and gap 20, a FIT_END page
				// advances x by 800 and any other page by 820.
				x += pageSlots[p].scaleType == ImageView.ScaleType.FIT_END ?
						pageBounds.width() : pageBounds.width() + pageGap;
			}
		} else {
			// In the other layout mode the last page gets x 0, so page 0 ends up rightmost.
			for (int p = pageSlots.length - 1; p >= 0; p--) {
				pageSlots[p] = new PageView.PageScaleInfo(p, this.spreadMode, x);
				x += pageSlots[p].scaleType == ImageView.ScaleType.FIT_END ?
						pageBounds.width() : pageBounds.width() + pageGap;
			}
		}
		// The container width equals the summed offsets, which gives the horizontal scroll range.
		pageContainer.setLayoutParams(new LayoutParams(x, LayoutParams.MATCH_PARENT));
		pageContainer.requestLayout();
		contentWidth = x;

		// Centers the current slot in the view. With view width 1000, page width 800 and slot
		// position 1640, this scrolls to 1540.
		if (currentPage >= 0 && currentPage < pageCount) {
			scrollTo(pageSlots[currentPage].position 
					 - (getMeasuredWidth() - pageBounds.width()) / 2, 0);
		}
		// resource is true so the pages are reloaded even when the page number is unchanged.
		applyViewOptions(pageNum, false, true, false, false);
		requestLayout();
	}

	/**
	 * Returns the slot whose center is nearest the view's center. The strict comparison keeps the
	 * lower index on a tie, and the result is -1 before any layout.
	 */
	private int getCenterViewNumber() {
		int page = -1;
		if (pageSlots != null) {
			int pos = getScrollX() + getWidth() / 2;
			int distance = Integer.MAX_VALUE;
			int w = pageBounds.width();

			for (int p = 0; p < pageSlots.length; p++) {
				int x = pageSlots[p].position + w / 2;
				int delta = Math.abs(pos - x);
				if (delta < distance) {
					distance = delta;
					page = p;
				}
			}
		}
		return page;
	}

	/**
	 * Scrolls only as far as needed to show the whole page. With scroll 0, view width 1000, slot
	 * at 1640 and page width 800, the right edge 2440 overflows, so x becomes 1640 + 800 - 1000 =
	 * 1440; y always resets vertical scroll to 0.
	 */
	private void centerCurrentPage(boolean animate) {
		if (pageSlots != null) {
			if (currentPage >= 0 && currentPage < pageSlots.length) {
				// Scroll just far enough to bring the current page fully into view
				int x = pageSlots[currentPage].position;
				int y = -getScrollY();
				if (x - getScrollX() < 0) {
					x -= getScrollX();
				} else if (x + pageBounds.width() - getScrollX() > getMeasuredWidth()) {
					x += pageBounds.width() - getScrollX();
					x -= getMeasuredWidth();
				} else {
					x = 0;
				}
				if (x != 0 || y != 0) {
					if (animate) {
						// scrollBy below jumps at once, so the container starts offset by x, looks
						// unmoved, and then slides to its new place.
						TranslateAnimation anim = new TranslateAnimation(x, 0, y, 0);
						anim.setInterpolator(new ScrollInterpolator(getScrollX(), x));
						anim.setDuration(settings.shortAnimTime);
						pageContainer.startAnimation(anim);
					}
					// Pages other than the current one drop any zoom before the scroll.
					for (int p = 0; p < pageSlots.length; p++) {
						PageOverlayView page = getPageView(p);
						if (page != null && page.isReady()) {
							if (page.getIndex() != currentPage) {
								page.refreshEmbeddedAll();
								page.resetZoom();
							}
						}
					}
					scrollBy(x, y);
				}
			}
		}
		refresh();
	}

	private PageOverlayView getPageView(int position) {
		PageOverlayView pageView = null;
		// Out-of-range indexes such as -1 or pageCount give null, so the currentPage ± 1 loops may
		// run past either end.
		if (pageViews != null && position >= 0 && position < pageViews.length) {
			pageView = pageViews[position];
		}
		return pageView;
	}

	private void removePageViews() {
		if (pageViews != null) {
			for (int p = 0; p < pageViews.length; p++) {
				if (pageViews[p] != null) {
					pageContainer.removeView(pageViews[p]);
					pageViews[p].releasePage();
					pageViews[p] = null;
				}
			}
			pageViews = null;
		}
	}

	private void syncIndicator() {
		updateIndicator(getScrollX());
	}

	public PageScrollView(Context context, int pageNum, boolean spreadMode,
			int orientation, ViewerController listener) {
		super(context);
		pageContainer = new FrameLayout(context);
		addView(pageContainer);

		currentPage = pageNum;
		this.spreadMode = spreadMode;
		this.pageListener = listener;
		// The orientation argument is used as the bottom offset for page bounds.
		this.bottomOffset = orientation;

		pageGap = getResources().getDimensionPixelSize(jp.co.dalvozo.library.R.dimen.page_spacing);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layout is posted so it runs after the current size pass. The current page is mapped
		// through its element id to its index in the new mode, where a width greater than the
		// height becomes the spread mode.
		if (w != oldw || h != oldh) {
			final boolean orientation = DisplayUtils.isGreaterThan(w, h);
			String pageName = settings.getReader().getElementId(currentPage, spreadMode);
			final int pageNum = settings.getReader().getIndexOf(pageName, orientation);
			final Rect bounds = new Rect(0, 0, w, h);
			post(new Runnable() {

				@Override
				public void run() {
					layoutPages(bounds, pageNum, orientation);
				}
			});
		}
	}

	@Override
	public boolean isAnimating() {
		// After a drag set needsCenter, this snaps to the nearest page with an animation; the
		// method always returns true.
		if (needsCenter) {
			applyViewOptions(getCenterViewNumber(), true, false, true, true);
		}
		refresh();
		return true;
	}

	@Override
	public void showNext() {
		// Only detaches and releases the page views; pageSlots and currentPage are kept.
		removePageViews();
	}

	@Override
	public void invalidateLayout() {
		loadingPaused = true;
		// Pauses loading and shows the marker on the current page and its neighbours.
		for (int p = currentPage - 1; p <= currentPage + 1; p++) {
			PageOverlayView page = getPageView(p);
			if (page != null && page.isReady()) {
				page.showMarker();
			}
		}
	}

	@Override
	public void setPageIndicatorView(ScrollIndicatorView indicator) {
		pageIndicator = indicator;
	}

	@Override
	public void reloadContent() {
		loadingPaused = false;
		for (int p = currentPage - 1; p <= currentPage + 1; p++) {
			PageOverlayView page = getPageView(p);
			if (page != null && page.isReady()) {
				page.hideMarker();
			}
		}
	}

	@Override
	public void goToPage(int pos) {
		for (int p = currentPage - 1; p <= currentPage + 1; p++) {
			PageOverlayView page = getPageView(p);
			if (page != null && page.isReady()) {
				page.stopAnimation();
				page.onPageChanged(pos);
			}
		}
	}

	@Override
	public void clearSelection() {
		PageOverlayView page = getPageView(currentPage);
		if (page != null && page.isReady()) {
			page.onPageUnloaded();
		}
	}

	@Override
	public void handleLink(int action, String getData) {
		// In spread mode only the current view gets the note; otherwise every view indexed by one
		// of the page's elements gets it.
		if (this.spreadMode) {
			PageOverlayView page1 = getPageView(currentPage);
			if (page1 != null && page1.isReady()) {
				page1.setNoteText(action, getData);
			}
		} else {
			String pageName = settings.getReader().getPageId(currentPage, spreadMode);
			ArrayList<Layout.MediaObject> images = settings.getReader().getElements(pageName);
			if (images != null) {
				for (Layout.MediaObject imageinfo: images) {
					int p = settings.getReader().getIndexOf(imageinfo.getId(), spreadMode);
					PageOverlayView page2 = getPageView(p);
					if (page2 != null && page2.isReady()) {
						page2.setNoteText(action, getData);
					}
				}
			}
		}
	}

	@Override
	public int getCurrentViewNumber() {
		return currentPage;
	}

	@Override
	public int getItemCount() {
		return pageCount;
	}

	@Override
	public boolean getSpreadMode() {
		return spreadMode;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void hideMenu() {
		if (spreadMode) {
			PageOverlayView page1 = getPageView(currentPage);
			if (page1 != null && page1.isReady()) {
				page1.hideNoteView();
			}
		} else {
			String pageName = settings.getReader().getPageId(currentPage, spreadMode);
			ArrayList<Layout.MediaObject> images = settings.getReader().getElements(pageName);
			if (images != null) {
				for (Layout.MediaObject imageinfo: images) {
					int p = settings.getReader().getIndexOf(imageinfo.getId(), spreadMode);
					PageOverlayView page2 = getPageView(p);
					if (page2 != null && page2.isReady()) {
						page2.hideNoteView();
					}
				}
			}
		}
	}

	@Override
	public synchronized void zoomAt(int getPage, float x, float y) {
		// Marks the strip for snapping, so the next isAnimating call centers the nearest page.
		needsCenter = true;

		for (int p = currentPage - 1; p <= currentPage + 1; p++) {
			PageOverlayView page = getPageView(p);
			if (page != null && page.isReady()) {
				page.stopAnimation();
			}
		}

		// The page consumes what it can of the scroll; the rest moves the strip
		PageOverlayView page = getPageView(getPage);
		if (page != null && page.isReady()) {
			// The page uses what it can of x given the strip's scroll relative to its left edge
			// and returns the rest; the vertical part is dropped.
			x = page.scrollByDelta(x, y, getScrollX() - page.getLeft());
			y = 0.0f;
		}
		scrollBy((int)x, (int)y);
	}

	@Override
	public void applyViewOptions(int pageNum, boolean stopCurrent,
			boolean resource, boolean drawText, boolean animation) {
		boolean updated = false;

		needsCenter = false;

		// The update runs for an in-range page when it is forced, differs from the current page,
		// or the spread mode changed since the last update.
		if (pageNum >= 0 && pageNum < pageCount &&
				(resource || pageNum != currentPage || lastSpreadMode != spreadMode)) {
			updated = true;

			// Values are copied into finals because the logging thread runs later, after the
			// fields below have changed.
			final int newPage = pageNum;
			final int last = lastPage;
			final boolean lastSpread = lastSpreadMode;
			final boolean spread = spreadMode;
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (last != -2) {
						AnalyticsLogger.logPageEnd(getContext(), last, lastSpread, false);
					}
					AnalyticsLogger.logPageStart(getContext(), newPage, spread);
				}
			}).start();

			lastPage = pageNum;
			lastSpreadMode = spreadMode;
			currentPage = pageNum;

			// Keep only the current page and its direct neighbours attached
			if (pageViews != null) {
				for (int p = 0; p < pageViews.length; p++) {
					// Views within one page of the current one are created or loaded; any farther
					// ones are released and detached.
					int diff = Math.abs(currentPage - p);
					if (diff <= 1) {
						PageOverlayView page = getPageView(p);
						if (page == null) {
							page = new PageOverlayView(getContext(), p,
									spreadMode, pageSlots[p].scaleType, pageBounds, pageListener);
							pageViews[p] = page;
						}
						if (!page.isReady()) {
							page.onLoaded();
							if (loadingPaused) {
								page.showMarker();
							}
							// A newly loaded view is attached only once, at its slot's x offset as
							// the left margin.
							if (page.getParent() == null) {
								LayoutParams params = new LayoutParams(
										pageBounds.width(), pageBounds.height());
								params.leftMargin = pageSlots[p].position;
								pageViews[p].setLayoutParams(params);
								pageContainer.addView(page, params);
							}
						}

						// Only the current page shows its popup; its neighbours remove theirs.
						if (diff == 0) {
							page.showPopup();
						} else {
							page.removePopup();
						}
					} else {
						PageOverlayView page = getPageView(p);
						if (page != null && page.isReady()) {
							page.releasePage();
							pageContainer.removeView(page);
							pageViews[p] = null;
						}
					}
				}
			}
		}
		if (updated) {
			if (stopCurrent) {
				// The listener is told only when the page actually changed.
				pageListener.stopCurrentPage();
			}
			pageListener.setPageSelected(currentPage, spreadMode);
		}
		// drawText forces centering even when no page change happened.
		if (updated || drawText) {
			centerCurrentPage(animation);
		}
	}

	@Override
	public void resetZoom() {
		PageOverlayView page = getPageView(currentPage);
		if (page != null && page.isReady()) {
			page.resetZoom();
		}
	}

	@Override
	public void showPageImages(int getPage, String path, ArrayList<String> names) {
		// Clears the current page's selection first, then flashes regions on the requested page.
		clearSelection();
		PageOverlayView page = getPageView(getPage);
		if (page != null && page.isReady()) {
			page.flashRegions(path, names);
		}
	}

	@Override
	public void saveState() {
		if (spreadMode) {
			PageOverlayView page1 = getPageView(currentPage);
			if (page1 != null && page1.isReady()) {
				page1.clearNoteImage();
			}
		} else {	
			String pageName = settings.getReader().getPageId(currentPage, spreadMode);
			ArrayList<Layout.MediaObject> images = settings.getReader().getElements(pageName);
			if (images != null) {
				for (Layout.MediaObject imageinfo: images) {
					int p = settings.getReader().getIndexOf(imageinfo.getId(), spreadMode);
					PageOverlayView page2 = getPageView(p);
					if (page2 != null && page2.isReady()) {
						page2.clearNoteImage();
					}
				}
			}
		}
	}

	@Override
	public void refresh() {
		for (int p = currentPage - 1; p <= currentPage + 1; p++) {
			PageOverlayView page = getPageView(p);
			if (page != null && page.isReady()) {
				page.fadeScrollIndicatorDefault();
			}
		}
	}

	@Override
	public void toggleMenu() {
		if (pageViews != null) {
			for (int p = 0; p < pageViews.length; p++) {
				PageOverlayView page = getPageView(p);
				if (page != null && page.isReady()) {
					page.refreshEmbeddedAll();
				}
			}
		}
	}

	@Override
	public boolean isMenuVisible() {
		PageOverlayView page = getPageView(currentPage);
		if (page != null && page.isReady()) {
			// Reports whatever refreshEmbeddedAll returns for the current page, or false when it
			// is not ready.
			return page.refreshEmbeddedAll();
		} else {
			return false;
		}
	}

	@Override
	public void showSearchResults(int page, String keyword,
								  ArrayList<String> words) {
		clearSelection();
		PageOverlayView pageView = getPageView(page);
		if (pageView != null && pageView.isReady()) {
			pageView.setHighlights(keyword, words);
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);
		syncIndicator();
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		syncIndicator();
	}
}
