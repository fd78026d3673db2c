/*
 * Stacks one page view per reader page vertically in a scrolling frame and keeps only the current
 * page and its direct neighbours loaded. initPages fills the page array, then applyViewOptions
 * moves the current index through setCurrentIndex, which logs analytics and loads or releases
 * pages by distance, and animateToCenter slides the current page fully into view. onLayout places
 * the pages top to bottom, in reverse order when the layout mode is 3, and on the first or a
 * changed layout scrolls to centre the current page. Each scroll override also repositions the
 * vertical indicator.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.zalvovex.AnalyticsLogger;
import app.document.Document.Page.Layout.MediaObject;
import jp.co.dalvozo.common.widgets.ScrollIndicatorView;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.ReaderController;

public class PageFlowView extends FrameLayout implements ViewerControl {
	/**
	 * Static and reassigned by every constructor, so all instances share the reader settings.
	 */
	private static ReaderController settings;
	private static int pageGap; // ページ間の隙間
	private ViewerController             controller   = null;
	private ScrollIndicatorView          pageIndicator = null;
	private int                          pageCount    = 0;
	private Rect                         pageRect     = null;
	private ViewGroup.LayoutParams       pageLayoutParams = null;
	/**
	 * One slot per page index; ready views within one index of currentIndex are children of this
	 * frame, and the other slots hold fresh unloaded views.
	 */
	private PageView2[]             pages   = null;
	/**
	 * -1 until the first accepted setCurrentIndex, so getPage returns null for it.
	 */
	private int                          currentIndex = -1;
	/**
	 * -2 means no page start has been logged yet, so the first page change logs no page end.
	 */
	private int                          lastIndex = -2;
	private boolean                      spreadMode  = false;
	private boolean                      lastSpreadMode  = false;
	private int                          bottomInset = 0;
	/**
	 * False until onLayout runs once; that first pass scrolls to the current page.
	 */
	private boolean                      laidOut     = false;

	public PageFlowView(Context context, int pageIndex, boolean spreadMode, Rect bounds, int bottomInset, ViewerController controller) {
		super(context);
		PageFlowView.settings = ReaderController.getInstance();
		pageIndicator = new ScrollIndicatorView(getContext());
		pageIndicator.setVertical(true);
		pageIndicator.setLayoutParams(new FrameLayout.LayoutParams(14, LayoutParams.MATCH_PARENT));
		addView(pageIndicator);

		pageGap = getResources().getDimensionPixelSize(DimenIds.pageGap);

		this.spreadMode  = spreadMode;
		this.controller  = controller;
		this.bottomInset = bottomInset;

		// Must come after the fields above, because createPage and applyViewOptions read
		// spreadMode, controller and bottomInset.
		initPages(bounds, pageIndex);
	}

	private void initPages(Rect bounds, final int targetPage) {
		laidOut = false;
		// Pages are shortened by bottomInset.
		pageRect = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom - bottomInset);
		// With bounds 0,0,1080,1920 and an inset of 120, every page gets 1080x1800.
		pageLayoutParams = new ViewGroup.LayoutParams(pageRect.width(), pageRect.height());
		pageCount = settings.getReader().getCount(spreadMode);

		// Releases and removes the old views before the array is replaced.
		releasePages();

		pages = new PageView2[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pages[i] = createPage(i);
		}

		// Passes no animate flag, but a real page change forces animateToCenter anyway; an
		// out-of-range targetPage leaves currentIndex as it was.
		applyViewOptions(targetPage, false, true, false, false);
		requestLayout();
	}

	/**
	 * Returns null outside the array or after releasePages, so callers can loop from
	 * currentIndex-1 to currentIndex+1 without bounds checks.
	 */
	private PageView2 getPage(int pageNumber) {
		if (pages != null && pageNumber >= 0 && pageNumber < pages.length) {
			return pages[pageNumber];
		}
		return null;
	}

	/**
	 * Walks from currentIndex to the page covering the middle of the viewport and stops at either
	 * end of the array. With a height of 1800 and the page above the viewport, it steps while that
	 * page's bottom is less than 1200 into the view. It returns currentIndex unchanged if that
	 * page is not ready.
	 */
	private int getCenterViewNumber() {
		int index = currentIndex; // 一応ローカル変数に代入
		PageView2 centerPage = getPage(index);

		if (centerPage != null && centerPage.isReady()) {
			if (centerPage.getTop() < getScrollY()) {
				// 上の方にあるとき
				int offset = getMeasuredHeight() * 2 / 3;
				while (centerPage.getBottom() - getScrollY() < offset) {
					// The step direction is reversed in layout mode 3 because onLayout puts the
					// highest index at the top there.
					int newIndex = (settings.getLayoutMode() == 3) ? (index - 1) : (index + 1);
					centerPage = getPage(newIndex);
					if (centerPage == null) break;
					index = newIndex;
				}
			} else {
				// 下の方にあるとき
				int offset = getMeasuredHeight() / 3;
				while (centerPage.getTop() - getScrollY() > offset) {
					int newIndex = (settings.getLayoutMode() == 3) ? (index + 1) : (index - 1);
					centerPage = getPage(newIndex);
					if (centerPage == null) break;
					index = newIndex;
				}
			}
		}

		return index;
	}

	/**
	 * A change of spread mode at the same index also counts as a page change. The end of the old
	 * page is logged before the start of the new one, and only then are the pages reloaded.
	 */
	private boolean setCurrentIndex(int newIndex) {
		boolean pageChanged = false;
		if (newIndex >= 0 && newIndex < pageCount) {
			if (newIndex != currentIndex || spreadMode != lastSpreadMode) {
				if(lastIndex != -2)
					AnalyticsLogger.logPageEnd(getContext(), lastIndex, lastSpreadMode, false);
				AnalyticsLogger.logPageStart(getContext(), newIndex, spreadMode);
				lastIndex = newIndex;
				lastSpreadMode = spreadMode;

				currentIndex = newIndex;
				updateVisiblePages();
				pageChanged = true;
			}
		}

		return pageChanged;
	}
	
	private PageView2 createPage(int index) {
		PageView2 page = new PageView2(getContext(), index, spreadMode, controller);
		page.setLayoutParams(pageLayoutParams);
		page.setPageRect(pageRect);
		return page;
	}

	/**
	 * With currentIndex 5, pages 4 to 6 are loaded and added, and only 5 shows its popup. Any
	 * other ready page is released, removed and replaced by a fresh view, so no slot becomes null
	 * while onLayout lays out every slot.
	 */
	private void updateVisiblePages() {
		if (pages == null) return;

		for (int i = 0; i < pages.length; i++) {
			// 現在閲覧中のページから ±1ページの範囲に入っているか
			if (Math.abs(currentIndex - i) <= 1) {
				// そのページの読み込みを開始
				PageView2 page = getPage(i);
				if (page != null && !page.isReady()) {
					page.onLoaded();

					// Prevents adding the same child twice.
					if (indexOfChild(page) == -1) {
						addView(page);
					}
				}
				if (page != null) {
					if (Math.abs(currentIndex - i) == 0) {
						page.showPopup();
					}
					else {
						page.removePopup();
					}
				}
			} else {
				PageView2 page = getPage(i);
				if (page != null && page.isReady()) {
					page.releasePage();

					removeView(page);

					pages[i] = createPage(i);
				}
			}
		}
	}

	/**
	 * Leaves pageCount untouched; afterwards onLayout skips the pages and getPage returns null.
	 */
	private void releasePages() {
		if (pages != null) {
			for (int i = 0; i < pages.length; i++) {
				PageView2 page = pages[i];
				if (page != null) {
					removeView(page);
					pages[i].releasePage();
					pages[i] = null;
				}
			}
			pages = null;
		}
	}

	/**
	 * Finds the shift that brings the current page fully on screen and resets the horizontal
	 * scroll. For example, a page top 300 above the viewport gives dy = -300. Each affected page
	 * is animated from an offset of (dx, dy) back to zero while the content scrolls by the same
	 * amount, so the pages slide from their old place into the new one.
	 */
	private void animateToCenter() {
		int dx = 0, dy = 0;

		// 表示するページ
		View centerView = getPage(currentIndex);
		if (centerView != null) {
			dx = -getScrollX();
			if (centerView.getTop() - getScrollY() < 0) {
				// ページの上辺が画面外の場合、ページの上辺が画面の上辺に来るように
				dy = centerView.getTop() - getScrollY();
			} else if (centerView.getBottom() - getScrollY() > getMeasuredHeight()) {
				// ページの下辺が画面外の場合、ページの下辺が画面の下辺に来るように
				dy = (centerView.getBottom() - getScrollY()) - getMeasuredHeight();
			}

			if (dx != 0 || dy != 0) {
				Animation anim = new TranslateAnimation(dx, 0, dy, 0);
				anim.setDuration(settings.shortAnimTime);

				for (int i = 0; i < pages.length; i++) {
					PageView2 page = getPage(i);

					if (page == null || !page.isReady())
						continue;

					page.clearAnimation();

					int top = page.getTop() - getScrollY();
					// Picks pages that overlap the viewport before or after the scroll.
					if (dy >= 0) {
						if (top < getMeasuredHeight() + dy && page.getBottom() - getScrollY() > 0) {
							// 上方向に画面が動く場合
							page.startAnimation(anim);
						}
					} else {
						if (top < getMeasuredHeight() && page.getBottom() - getScrollY() > dy) {
							// 下方向に画面が動く場合
							page.startAnimation(anim);
						}
					}

					// 現在のページ以外はメニューを閉じてズームを戻す
					if (page.getIndex() != currentIndex) {
						page.refreshEmbeddedAll();
						page.resetZoom();
					}
				}

				// The scrollBy override also moves the indicator.
				scrollBy(dx, dy);
			}
		}
		// 前後のページを再描画
		refresh();
	}

	private void layoutIndicator() {
		if (pageCount > 1) {
			// Positions in content coordinates, so the indicator stays at the right edge of the
			// visible area; bringToFront keeps it above page views added later.
			pageIndicator.layout(getScrollX() + getMeasuredWidth() - pageIndicator.getMeasuredWidth(), getScrollY(), getScrollX() + getMeasuredWidth(), getScrollY() + pageIndicator.getMeasuredHeight());
			pageIndicator.bringToFront();
			pageIndicator.setRange(getScrollY(), getScrollY() + getMeasuredHeight());
			pageIndicator.show();
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void reloadContent() {
		// 何もしない
	}

	@Override
	public void invalidateLayout() {
		// 何もしない
	}

	/**
	 * Picks the page nearest the middle, makes it current (calling controller.stopCurrentPage if
	 * it changed) and snaps it into view; always returns true.
	 */
	@Override
	public boolean isAnimating() {
		applyViewOptions(getCenterViewNumber(), true, false, true, true);
		refresh();
		return true;
	}

	@Override
	public void showNext() {
		// After this, getPage returns null for every index, so the methods that forward to pages
		// do nothing.
		releasePages();
	}

	@Override
	public void goToPage(int number) {
		for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
			PageView2 page = getPage(i);
			if (page != null && page.isReady()) {
				page.stopAnimation();
				page.onPageChanged(number);
			}
		}
	}

	@Override
	public void clearSelection() {
		PageView2 page = getPage(currentIndex);
		if (page != null && page.isReady()) {
			page.onPageUnloaded();
		}
	}

	/**
	 * In spread mode only the current page gets the note text. Otherwise it goes to every loaded
	 * page whose index matches an element of the current page; getPage ignores out-of-range
	 * indices.
	 */
	@Override
	public void handleLink(int seqno, String param) {
		if (spreadMode) {
			PageView2 page = getPage(currentIndex);
			if (page != null && page.isReady()) {
				page.setNoteText(seqno, param);
			}
		} else {
			String pageId = settings.getReader().getPageId(currentIndex, spreadMode);
			ArrayList<MediaObject> objects = settings.getReader().getElements(pageId);
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					int pageNumber = settings.getReader().getIndexOf(objects.get(i).getId(), spreadMode);
					PageView2 page = getPage(pageNumber);
					if (page != null && page.isReady()) {
						page.setNoteText(seqno, param);
					}
				}
			}
		}
	}

	@Override
	public void hideMenu() {
		if (spreadMode) {
			PageView2 page = getPage(currentIndex);
			if (page != null && page.isReady()) {
				page.hideNoteView();
			}
		} else {
			String pageId = settings.getReader().getPageId(currentIndex, spreadMode);
			ArrayList<MediaObject> objects = settings.getReader().getElements(pageId);
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					int pageNumber = settings.getReader().getIndexOf(objects.get(i).getId(), spreadMode);
					PageView2 page = getPage(pageNumber);
					if (page != null && page.isReady()) {
						page.hideNoteView();
					}
				}
			}
		}
	}

	@Override
	public synchronized void zoomAt(int pageNumber, float dx, float dy) {
		for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
			PageView2 page = getPage(i);
			if (page != null && page.isReady()) {
				page.stopAnimation();
			}
		}

		PageView2 page = getPage(pageNumber);
		if (page != null && page.isReady()) {
			dy = page.scrollByDelta(dx, dy, getScrollY()-page.getTop());
			dx = 0.0f;
		}

		scrollBy((int) dx, (int) dy);
	}

	@Override
	public void setPageIndicatorView(ScrollIndicatorView view) {
		// 何もしません
	}
	
	@Override
	public void applyViewOptions(int initPage, boolean stopPage, boolean updateAll, boolean showIndicator, boolean animate) {
		// stopPage only matters when the page really changed, and a change always animates.
		boolean pageChanged = setCurrentIndex(initPage);

		if(pageChanged) {
			if(stopPage)
				controller.stopCurrentPage();
			controller.setPageSelected(currentIndex, spreadMode);
			animate = true;
		}
		if(animate) {
			animateToCenter();
		}
	}
	
	@Override
	public boolean getSpreadMode() {
		return spreadMode;
	}
	
	@Override
	public void resetZoom() {
		PageView2 page = getPage(currentIndex);
		if (page != null && page.isReady()) {
			page.resetZoom();
		}
	}

	@Override
	public int getCurrentViewNumber() {
		return currentIndex;
	}

	/**
	 * The page count of the last layout, also after showNext released the pages.
	 */
	@Override
	public int getItemCount() {
		return pageCount;
	}

	@Override
	public void showPageImages(int pageNumber, String key, ArrayList<String> items) {
		clearSelection();

		PageView2 page = getPage(pageNumber);
		if (page != null && page.isReady()) {
			page.flashRegions(key, items);
		}
	}

	@Override
	public void saveState() {
		if (spreadMode) {
			PageView2 page = getPage(currentIndex);
			if (page != null && page.isReady()) {
				page.clearNoteImage();
			}
		} else {
			String pageId = settings.getReader().getPageId(currentIndex, spreadMode);
			ArrayList<MediaObject> objects = settings.getReader().getElements(pageId);
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					int pageNumber = settings.getReader().getIndexOf(objects.get(i).getId(), spreadMode);
					PageView2 page = getPage(pageNumber);
					if (page != null && page.isReady()) {
						page.clearNoteImage();
					}
				}
			}
		}
	}

	@Override
	public boolean isMenuVisible() {
		PageView2 page = getPage(currentIndex);
		if (page != null) {
			return page.isReady() && page.refreshEmbeddedAll();
		}
		return false;
	}

	@Override
	public void scrollBy(int dx, int dy) {
		super.scrollBy(dx, dy);

		layoutIndicator();
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);

		layoutIndicator();
	}

	@Override
	public void refresh() {
		for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
			PageView2 page = getPage(i);
			if (page != null && page.isReady()) {
				page.fadeScrollIndicatorDefault();
			}
		}
	}

	@Override
	public void toggleMenu() {
		if (pages != null) {
			for (int i = 0; i < pages.length; i++) {
				PageView2 page = getPage(i);
				if (page != null && page.isReady()) {
					page.refreshEmbeddedAll();
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int pageTop = 0, pageBottom = 0;
		if (pages != null) {
			// 各ページのビューをレイアウト
			if (settings.getLayoutMode() == 3) {
				for (int index = pages.length - 1; index >= 0; index--) {
					pageBottom = pageTop + pageRect.height();
					PageView2 page = getPage(index);
					// Needs no null check while pages exists, because updateVisiblePages refills
					// every released slot.
					page.layout(0, pageTop, pageRect.width(), pageBottom);
					pageTop += pageRect.height() + pageGap;
				}
			} else {
				for (int index = 0; index < pages.length; index++) {
					pageBottom = pageTop + pageRect.height();
					PageView2 page = getPage(index);
					page.layout(0, pageTop, pageRect.width(), pageBottom);
					pageTop += pageRect.height() + pageGap;
				}
			}
		}

		if (!laidOut || changed) {
			laidOut = true;
			pageIndicator.setMaxPosition(pageTop);

			PageView2 currentPage = getPage(currentIndex);
			if (currentPage != null && currentPage.isReady()) {
				int deltaX = 0;
				// Centres the current page: top 1820, view height 1900 and page height 1800 give a
				// scroll of 1770.
				int deltaY = currentPage.getTop() - (getMeasuredHeight() - currentPage.getMeasuredHeight()) / 2;
				scrollTo(deltaX, deltaY);
			}
		}
	}

	@Override
	public void showSearchResults(int pageNumber, String uuid, ArrayList<String> results) {
		// Clears the current page's selection before highlighting the target page.
		clearSelection();

		PageView2 page = getPage(pageNumber);
		if (page != null && page.isReady()) {
			page.setHighlights(uuid, results);
		}
	}
}
