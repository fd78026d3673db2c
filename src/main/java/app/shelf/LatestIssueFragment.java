/*
 * Builds the home shelf screen: a grid that starts with the selected page's details, then one
 * titled row of up to columnCount pages per category, and can end with a footer item that reserves
 * room for a bottom banner. The banner comes from BannerController, either as an ADG ad view or as
 * a horizontally looping recommend carousel that auto-scrolls on a timer. onCreate creates the
 * shared item list and the controller, onCreateView wires the adapter and grid, and onViewCreated
 * calls reload. Scrolling the grid shows the banner only at the top. A configuration change
 * reloads the banner, recomputes columns and rebuilds the grid.
 */
package app.shelf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.SeibundoShinkosha.android.tenmonguide.R;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalvozo.newsstand.feature.banner.BannerBrowserActivity;

import app.ad.AdManager;
import app.ad.AdResponse;
import app.banner.BannerTapLog;
import app.banner.RecommendAdapter;
import app.base.FragmentCallbacks;
import app.config.AppConfig;
import app.config.PolicyManager;
import app.core.AppContext;
import app.core.Navigation;
import app.issue.Issue;
import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.util.DensityUtils;
import app.util.ScreenUtils;
import listeners.AdEvent;
import listeners.ProximityListener;

/**
 * issueItems is created once in onCreate and handed by reference to HomeAdapter in onCreateView,
 * so populateItems refills that same list and then only notifies the adapter.
 */
public class LatestIssueFragment extends BaseIssueListFragment {

	private BannerController bannerController;

	/**
	 * Positions in this list equal adapter positions, so the span lookup in createLayoutManager
	 * indexes it directly.
	 */
	private List<ListItem> issueItems;

	private HomeAdapter adapter;

	/**
	 * Set in onCreateView and again on each configuration change; used both as the grid span count
	 * and as the cap on pages shown per section.
	 */
	private int columnCount;

	/**
	 * Assigned only when the host is a BaseMainActivity; onOptionsItemSelected checks it for null
	 * before use.
	 */
	private FragmentCallbacks callbacks;

	public static LatestIssueFragment newInstance() {
		LatestIssueFragment fragment = new LatestIssueFragment();

		return fragment;
	}

	@Override
	public void reload() {
		View rootView = getView();
		if (rootView != null) {
			// The banner is loaded before the items because populateItems reads
			// bannerController.adHeight for the footer item, and loadBanner computes it.
			bannerController.loadBanner(rootView, getResources().getConfiguration());
			populateItems(rootView);
		}
	}

	/**
	 * Builds a grid with columnCount spans in which every non-featured row (details, section
	 * title, footer) fills the whole width and each featured page takes one cell. With columnCount
	 * 3, a section appears as a title row followed by up to three pages side by side.
	 */
	private GridLayoutManager createLayoutManager() {
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// sectionの時は全体幅
				ListItem item = issueItems.get(position);
				if (!ItemType.isFeatured(item.getType().getValue())) {
					return columnCount;
				} else {
					return 1;
				}
			}
		});
		return layoutManager;
	}

	private void populateItems(View rootView) {
		// Cleared first so that reloads and configuration changes rebuild the list instead of
		// appending to it.
		issueItems.clear();
		PolicyManager policyManager = PolicyManager.getInstance();

		AppConfig.Shelves.Shelf selectedShelf = policyManager.getSelectedPage();

		View emptyView = rootView.findViewById(R.id.emptyView);

		// Without a selected page only the empty view is shown, and the list stays cleared.
		if (selectedShelf != null) {			
			emptyView.setVisibility(View.GONE);

			// 最新号情報
			issueItems.add(new ListItem(ItemType.IssueDetails, selectedShelf));

			// Sections are walked in the LinkedHashMap's insertion order, which sets their order
			// on screen.
			LinkedHashMap<String, AppConfig.Categories.Category> sections = policyManager.copySections();
			if (sections != null) {
				boolean enabledFooter = false;
				for (AppConfig.Categories.Category category : sections.values()) {
					ArrayList<AppConfig.Shelves.Shelf> items;

					items = policyManager.getFilteredPages(category.getId(), false);

					// Each section shows at most one row. With columnCount 4 and 6 pages,
					// displayCount is 4; with 0 pages the whole section, title included, is
					// skipped.
					int displayCount = Math.min(columnCount, items.size());
					if (displayCount > 0) {
						// A footer is added only when enabled_fixed_banner is false and at least
						// one section was shown; the footer item is given
						// bannerController.adHeight.
						if (!AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_fixed_banner)) {
							enabledFooter = true;
						}

						// セクションタイトル
						issueItems.add(new ListItem(ItemType.Section, category));

						// その他号情報
						int index = 0;
						for (AppConfig.Shelves.Shelf item: items) {
							issueItems.add(new ListItem(ItemType.FeaturedItems, item, category));
							// Pre-increment, then compare: with displayCount 2, pages at index 0
							// and 1 are added and the loop breaks.
							if (++index >= displayCount) {
								break;
							}
						}
					}
				}
				if (enabledFooter) {
					issueItems.add(new ListItem(ItemType.Footer, bannerController.adHeight));
				}
			}

			// The screen size is handed to the adapter before notifyDataSetChanged, so the rebind
			// uses the current size.
			Point screenSize = Navigation.getScreenSize(getActivity());
			adapter.setScreenSize(screenSize);
			adapter.notifyDataSetChanged();
		}
		else {			
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void updateBannerVisibility(RecyclerView recyclerView) {
		// Applies only when the banner is not fixed: the banner shows while the list cannot scroll
		// further up, and hides otherwise. Both grid scroll events and the adapter's proximity
		// callbacks call this.
		if (!AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_fixed_banner)) {
			boolean visible;
			// 先頭の検出
			if (!recyclerView.canScrollVertically(-1)) {
				visible = true;
			}
			else {
				visible = false;
			}
			bannerController.setBannerVisible(visible);
		}
	}

	/**
	 * Owns the bottom banner area. loadBanner picks one mode from the ad slot, either an ADG view
	 * inside layout_root_ad or the recommend RecyclerView carousel. Whichever of adView and
	 * recyclerView is non-null tells hasContent, onPause2, onResume2 and setBannerVisible which
	 * mode is active.
	 */
	protected class BannerController {

		private RelativeLayout adContainer;
		private ADG adView;
		private RecyclerView recyclerView;
		private LinearLayoutManager layoutManager;
		private RecommendAdapter recommendAdapter;
		/**
		 * Left inset in pixels that puts a carousel item in place: a tenth of adWidth in portrait
		 * and a fifth in landscape.
		 */
		private int scrollOffset = 0;
		/**
		 * Pixel height of the banner in either mode; populateItems also reads it for the footer
		 * item.
		 */
		private int adHeight = 0;
		/**
		 * In carousel mode this is the screen width, and findCenteredPosition uses half of it as
		 * the horizontal midpoint.
		 */
		private int adWidth = 0;
		private Animation slideInAnimation, slideOutAnimation;

		/**
		 * loadBanner replaces this with the first recommend item's duration, and the timer uses it
		 * both as its first delay and as its period.
		 */
		private int scrollIntervalMs = 3000; // 3秒間隔でスクロール
		/**
		 * Non-null exactly while auto-scroll is scheduled; startAutoScroll checks it so that it
		 * never starts a second timer.
		 */
		private Timer scrollTimer = null;

		/**
		 * Built in onCreate, when the fragment already has a context, so the animations can be
		 * loaded here.
		 */
		BannerController() {
			slideInAnimation =  AnimationUtils.loadAnimation(
					LatestIssueFragment.this.getContext(), R.anim.mrsw_slide_in_from_bottom);
			slideOutAnimation =  AnimationUtils.loadAnimation(
					LatestIssueFragment.this.getContext(), R.anim.mrsw_slide_out_to_bottom);
		}

		/**
		 * Hands the carousel from the timer to the user. A drag stops auto-scroll. When the scroll
		 * settles after a drag, the item nearest the center is snapped into place, the list is
		 * moved silently back toward its middle if it drifted outside the adapter's offset bounds,
		 * and the timer restarts.
		 */
		private class RecommendScrollListener extends RecyclerView.OnScrollListener {
			private boolean isDragging = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					isDragging = true;
					stopAutoScroll(); // 自動スクロールを停止
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE && isDragging) {
					// スクロール停止時に最も中央に近いアイテムを中央に配置
					int centerPosition = findCenteredPosition();
					if (centerPosition != RecyclerView.NO_POSITION && isDragging) {
						scrollToPosition(centerPosition);
						isDragging = false;
					}

					// 停止時に無限スクロールのための無音のジャンプを行う
					int firstVisible = layoutManager.findFirstVisibleItemPosition();

					// getOffsetPosition(false) and getOffsetPosition(true) bound the range the
					// first visible position may stay in; outside that range the silent jump below
					// is made.
					if (firstVisible > recommendAdapter.getOffsetPosition(false) ||
							firstVisible < recommendAdapter.getOffsetPosition(true)) {
						if (layoutManager.findViewByPosition(firstVisible) != null) {
							// 中央アイテム位置を取得
							int center = recommendAdapter.getItemCount() / 2;
							int offset = firstVisible % recommendAdapter.getRealItemCount();
							// Snaps back into the middle copy of the looped list, keeping the same
							// real item: e.g. getItemCount()=1000 and 5 real items give center 500;
							// firstVisible 12 gives offset 2, so centerItem = 500 - (0 - 2) = 502,
							// and 502 % 5 == 12 % 5. The left edge of the current view is kept, so
							// the jump is not visible.
							int centerItem = center - (center % recommendAdapter.getRealItemCount() - offset);
							layoutManager.scrollToPositionWithOffset(centerItem,
									layoutManager.findViewByPosition(firstVisible).getLeft());
						}
					}
					// Restarting here means the next automatic step comes a full interval after
					// the user's scroll ends.
					stopAutoScroll();
					startAutoScroll();
				}
			}
		}

		/**
		 * Checks the first visible item and the one after it for bounds that contain x = adWidth /
		 * 2 at y 0; with adWidth 1080 it tests x 540. Returns NO_POSITION when neither matches,
		 * for example before the first layout.
		 */
		private int findCenteredPosition() {
			int centerX = adWidth / 2;
			Rect hitRect = new Rect();

			int firstVisible = layoutManager.findFirstVisibleItemPosition();
			for (int i = firstVisible; i < firstVisible + 2; i++) {
				View view = layoutManager.findViewByPosition(i);
				if (view != null) {
					view.getHitRect(hitRect);
					if (hitRect.contains(centerX, 0)) {
						return i;
					}
				}
			}
			return RecyclerView.NO_POSITION;
		}

		private boolean isTablet() {
			// The device counts as a tablet when the longer side of the screen in pixels is at
			// least the TABLET frame width converted from dp.
			int thresholdPixels = DensityUtils.dpToPx(
					LatestIssueFragment.this.getContext(), ADG.AdFrameSize.TABLET.getWidth());
			Point point =
					ScreenUtils.getScreenPixels(AppContext.getInstance().getContext());
			return thresholdPixels <= Math.max(point.x, point.y);
		}

		/**
		 * Smooth-scrolls so the item at position ends up scrollOffset pixels from the left edge:
		 * with its left at 500 and scrollOffset 108, it scrolls by 392. If that item is not laid
		 * out, the previous item's left is used; if neither is, left stays 0.
		 */
		private void scrollToPosition(int position) {
			int left = 0;
			View view = layoutManager.findViewByPosition(position);
			if (view != null) {
				left = view.getLeft();
			} else {
				view = layoutManager.findViewByPosition(position - 1);
				if (view != null) {
					left = view.getLeft();
				}
			}
			final int scrollL = left - scrollOffset;
			recyclerView.smoothScrollBy(scrollL, 0);
		}

		private void startAutoScroll() {
			// Returns without a carousel or while a timer is already running, so the repeated
			// calls from reload, onResume2 and the scroll listener never stack timers.
			if (recyclerView == null ||
					scrollTimer != null) {
				return;
			}
			// The timer runs on a daemon background thread; run() posts the work that touches
			// layoutManager and calls smoothScrollBy to the UI thread.
			scrollTimer = new Timer(true);
			scrollTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					recyclerView.post(new Runnable() {
						@Override
						public void run() {
							if (layoutManager != null) {
								int currentPosition = layoutManager.findFirstVisibleItemPosition();
								// Each tick moves the carousel on by two positions from the first
								// visible item.
								scrollToPosition(currentPosition + 2);
							}
						}
					});
				}
			}, scrollIntervalMs, scrollIntervalMs);
		}

		/**
		 * The reference is cleared as well, because a cancelled java.util.Timer cannot take new
		 * tasks; startAutoScroll then builds a fresh one.
		 */
		private void stopAutoScroll() {
			if (scrollTimer != null) {
				scrollTimer.cancel();
				scrollTimer = null;
			}
		}

		/**
		 * Does nothing until PolicyManager is ready. The ad slot's views are emptied and adView is
		 * reset before a new view is built, so calls on reload or rotation replace the banner
		 * instead of adding another one.
		 */
		void loadBanner(View rootView, final Configuration newConfig) {
			if (!PolicyManager.getInstance().isReady()) {
				return;
			}

			AdResponse.AdSlot slot = AdManager.getInstance().getSlot();
			if (slot != null && slot.isAdGeneration()) {
				adContainer = (RelativeLayout) rootView.findViewById(R.id.layout_root_ad);
				RelativeLayout slotView = (RelativeLayout) adContainer.findViewById(R.id.layout_container_ad);
				if (slotView != null) {
					slotView.removeAllViews();
					adView = null;

					AdResponse.AdSlot.AdFrame frame;
					if (isTablet()) {
						ADG.AdFrameSize size = ADG.AdFrameSize.TABLET;
						frame = slot.findFrame(size.name());
						if (frame != null) {
							adView = new ADG(LatestIssueFragment.this.getActivity());
							adView.setAdListener(new AdListener());
							adView.setLocationId(frame.getId());

							int screenWidth =
									Navigation.getScreenSize(LatestIssueFragment.this.getActivity()).x;
							int adFrameWidth =
									DensityUtils.dpToPx(LatestIssueFragment.this.getContext(), size.getWidth());
							float adScale = 1.0f;
							// A frame wider than the screen is scaled down. If the frame is 1456
							// px on a 1080 px screen, half of it (728) fits, so adScale is 0.5 and
							// the view gets a FREE size of half the dp width and height. If even a
							// quarter is too wide, adScale becomes 0.
							if (adFrameWidth > screenWidth) {
								if (adFrameWidth / 2 <= screenWidth) {
									adScale = 0.5f;
								} else
								if (adFrameWidth / 4 <= screenWidth) {
									adScale = 0.25f;
								} else {
									adScale = 0.0f;
								}
								int adWidth = (int)(size.getWidth() * adScale);
								int adHeight = (int)(size.getHeight() * adScale);
								adView.setAdFrameSize(ADG.AdFrameSize.FREE.setSize(adWidth, adHeight));
								adView.setAdScale(adScale);
							} else {
								adView.setAdFrameSize(size);
							}
							// These assign the fields, unlike the locals with the same names
							// inside the if above; they turn the scaled dp size into pixels for
							// the slot's layout params.
							adHeight = DensityUtils.dpToPx(LatestIssueFragment.this.getContext(),
									(int)(size.getHeight() * adScale));
							adWidth = DensityUtils.dpToPx(LatestIssueFragment.this.getContext(),
									(int)(size.getWidth() * adScale));
						}
					} else {
						ADG.AdFrameSize size = ADG.AdFrameSize.SP;
						frame = slot.findFrame(size.name());
						if (frame != null) {
							adView = new ADG(LatestIssueFragment.this.getActivity());
							adView.setAdListener(new AdListener());
							adView.setLocationId(frame.getId());

							int screenWidth =
									Navigation.getScreenSize(LatestIssueFragment.this.getActivity()).x;
							int adFrameWidth =
									DensityUtils.dpToPx(LatestIssueFragment.this.getContext(), size.getWidth());
							float adScale = 1.0f;
							// The SP frame is scaled down with the same halving rule as the tablet
							// branch.
							if (adFrameWidth > screenWidth) {
								if (adFrameWidth / 2 <= screenWidth) {
									adScale = 0.5f;
								} else
								if (adFrameWidth / 4 <= screenWidth) {
									adScale = 0.25f;
								} else {
									adScale = 0.0f;
								}
								int adWidth = (int)(size.getWidth() * adScale);
								int adHeight = (int)(size.getHeight() * adScale);
								adView.setAdFrameSize(ADG.AdFrameSize.FREE.setSize(adWidth, adHeight));
								adView.setAdScale(adScale);
							} else {
								adView.setAdFrameSize(size);
							}
							adHeight = DensityUtils.dpToPx(LatestIssueFragment.this.getContext(),
									(int)(size.getHeight() * adScale));
							adWidth = DensityUtils.dpToPx(LatestIssueFragment.this.getContext(),
									(int)(size.getWidth() * adScale));
						}
					}
					// If no frame of the wanted size exists, adView is still null here and no
					// banner is shown for the current device size.
					if (adView == null) {
						return;
					}
					adView.setReloadWithVisibilityChanged(false);
					adView.setFillerRetry(false);
					// 表示のみ実行
					adView.start();

					RelativeLayout.LayoutParams layoutParams =
							(RelativeLayout.LayoutParams)slotView.getLayoutParams();
					// The slot view gets the computed pixel size before the ad view is added to
					// it.
					layoutParams.height = adHeight;
					layoutParams.width = adWidth;

					slotView.setLayoutParams(layoutParams);
					slotView.addView(adView);
				}
			} else {
				// Carousel mode, used when the slot is missing or is not an ADG slot.
				recyclerView =
						(RecyclerView) rootView.findViewById(R.id.widget_recyclerview_recommend);

				List<AdResponse.RecommendItem> recommendList = AdManager.getInstance().getItems();
				// An empty recommend list hides the carousel.
				if (recommendList.isEmpty()) {
					recyclerView.setVisibility(View.GONE);
				} else {
					recyclerView.setVisibility(View.VISIBLE);
					adWidth = Navigation.getScreenSize(LatestIssueFragment.this.getActivity()).x;

					BigDecimal rate;
					// The inset rate is rounded to three decimals, 0.100 in portrait and 0.200 in
					// landscape. On a portrait screen 1080 px wide, scrollOffset = 108 and
					// adHeight = (1080 - 216) / 5 = 172, minus twice recommend_margin_width.
					if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
						rate = new BigDecimal(1).divide(new BigDecimal(10), 3, BigDecimal.ROUND_HALF_UP);
					} else {
						rate = new BigDecimal(1).divide(new BigDecimal(5), 3, BigDecimal.ROUND_HALF_UP);
					}

					scrollOffset = (int) (adWidth * rate.doubleValue());
					adHeight = (adWidth - scrollOffset * 2) / 5;
					adHeight -= getResources()
							.getDimensionPixelSize(R.dimen.recommend_margin_width) * 2;

					// The first item's duration sets the auto-scroll interval for the whole
					// carousel.
					scrollIntervalMs = recommendList.get(0).getDuration();

					RelativeLayout.LayoutParams layoutParams =
							(RelativeLayout.LayoutParams)recyclerView.getLayoutParams();
					layoutParams.height = adHeight;
					recyclerView.setLayoutParams(layoutParams);

					Context context = getContext();
					// The click handler below opens URLs with this context, so a missing context
					// stops the load here.
					if (context == null) {
						throw new NullPointerException("context is null");
					}
					// On a tap, an id other than -1 is logged. Internal items then open in
					// BannerBrowserActivity. External items try the override URL first and fall
					// back to href when it is empty or no activity can handle it.
					recommendAdapter = new RecommendAdapter(context.getApplicationContext(), recommendList, adWidth, new RecommendAdapter.OnRecommendClickListener() {
						@Override
						public void onItemClick(AdResponse.RecommendItem item) {
							int bannerId = item.getId();
							if (bannerId != -1) {
								BannerTapLog.recordBannerTap(bannerId);
							}
							if (item.isInternal()) {
								Bundle args = new Bundle();
								args.putString("url", item.getHref());
								BannerBrowserActivity.launch(LatestIssueFragment.this.getActivity(), args);
							} else if (item.isExternal()) {
								String overrideUrl = item.getOverrideUrl();
								if (!TextUtils.isEmpty(overrideUrl)) {
									try {
										Navigation.openUrl(context, overrideUrl);
										return;
									} catch (ActivityNotFoundException e) {
									}
								}
								Navigation.openUrl(context, item.getHref());
							}
						}
					});
					recyclerView.setAdapter(recommendAdapter);
					layoutManager = new LinearLayoutManager(
							LatestIssueFragment.this.getActivity().getApplicationContext(),
							RecyclerView.HORIZONTAL, false);
					recyclerView.setLayoutManager(layoutManager);

					// Waits the medium animation time before placing the carousel, so its children
					// can be laid out. If findCenteredPosition still finds no item, the adapter's
					// initial position is placed scrollOffset pixels from the left.
					recyclerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 余白サイズ
							int paddingWidth = scrollOffset;
							int centerPosition = findCenteredPosition();
							if (centerPosition == RecyclerView.NO_POSITION) {
								// 真ん中が不明の場合は適当
								centerPosition =
										recommendAdapter.getInitialPosition();
							}
							layoutManager.scrollToPositionWithOffset(centerPosition, paddingWidth);
						}
					}, AppContext.getInstance().getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

					// Drag snapping and re-centering are added only when there are at least two
					// items to loop through.
					if (recommendList.size() > 1) {
						recyclerView.addOnScrollListener(new RecommendScrollListener());
					}
				}
				startAutoScroll();
			}
		}

		/**
		 * True once either mode has produced a view; reload uses it to skip the case where no
		 * banner was ever loaded.
		 */
		boolean hasContent() {
			return recyclerView != null  || adView != null;
		}

		/**
		 * Rebuilds the banner for the new configuration and then restarts the timer, so the new
		 * carousel runs on a fresh interval.
		 */
		void reload(View rootView, Configuration newConfig) {
			if (hasContent()) {
				loadBanner(rootView, newConfig);

				stopAutoScroll();
				startAutoScroll();
			}
		}

		/**
		 * Stops the carousel timer and pauses the ADG view; onResume2 restarts both.
		 */
		void onPause2() {
			if (recyclerView != null) {
				stopAutoScroll();
			}
			if (adView != null) {
				adView.pause();
			}
		}

		void onResume2() {
			if (recyclerView != null) {
				startAutoScroll();
			}
			if (adView != null) {
				adView.start();
			}
		}

		/**
		 * Animates only on a real change. Each view slides in when it is GONE and should show, and
		 * slides out when it is shown and should hide, so repeated calls during scrolling do not
		 * restart the animation.
		 */
		void setBannerVisible(boolean isVisible) {
			if (isVisible) {
				if (adContainer != null && adContainer.getVisibility() == View.GONE) {
					adContainer.startAnimation(slideInAnimation);
					adContainer.setVisibility(View.VISIBLE);
				}
				if (recyclerView != null && recyclerView.getVisibility() == View.GONE) {
					recyclerView.startAnimation(slideInAnimation);
					recyclerView.setVisibility(View.VISIBLE);
				}
			} else {
				if (adContainer != null && adContainer.getVisibility() != View.GONE) {
					adContainer.startAnimation(slideOutAnimation);
					adContainer.setVisibility(View.GONE);
				}
				if (recyclerView != null && recyclerView.getVisibility() != View.GONE) {
					recyclerView.startAnimation(slideOutAnimation);
					recyclerView.setVisibility(View.GONE);
				}
			}
		}

		private class AdListener extends ADGListener {

			@Override
			public void onOpenUrl() {
			}

			@Override
			public void onReceiveAd() {
			}

			@Override
			public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
				switch (code) {
				case EXCEED_LIMIT:
				case NEED_CONNECTION:
					break;
				default:
					if (adView != null) {
						// 広告の取得に失敗した場合、表示を再開する
						adView.start();
					}
					break;
				}
			}

		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// callbacks is set only when the host is a BaseMainActivity, and it is then cast to
		// FragmentCallbacks.
		if (context instanceof BaseMainActivity) {
			callbacks = (FragmentCallbacks)context;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reloads the banner for the new orientation, recomputes columnCount, and swaps in a grid
		// manager with the new span count while keeping the first visible item and its top offset.
		// It then updates the banner's visibility and refills the items.
		View rootView = getView();
		if (rootView != null) {
			bannerController.reload(rootView, newConfig);
			columnCount = ConfigUtils.getColumnCount(newConfig);

			RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.widget_recyclerview);

			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			int firstVisiblePosition = 0;
			int firstVisibleTop = 0;
			if (layoutManager instanceof LinearLayoutManager) {
				View firstChildView = recyclerView.getChildAt(0);
				// With no child laid out, position and offset stay 0 and the grid returns to the
				// top. Top padding is subtracted because scrollToPositionWithOffset measures from
				// the padded edge.
				if (firstChildView != null) {
					firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
					firstVisibleTop = firstChildView.getTop() - recyclerView.getPaddingTop();
				}
			}

			recyclerView.setLayoutManager(createLayoutManager());

			layoutManager = recyclerView.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(firstVisiblePosition, firstVisibleTop);
			}

			// The banner is shown only when the grid is at the top, and this check runs whether or
			// not enabled_fixed_banner is set.
			if (!recyclerView.canScrollVertically(-1)) {
				bannerController.setBannerVisible(true);
			}
			else {
				bannerController.setBannerVisible(false);
			}

			// Runs after columnCount is updated, so each section is capped to the new column
			// count.
			populateItems(rootView);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Created before any view exists, because onCreateView hands this list to the adapter.
		issueItems = new ArrayList<ListItem>();

		bannerController = new BannerController();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bar_common_share, menu);
		// The share item is inflated but hidden; onOptionsItemSelected still handles it.
		menu.findItem(R.id.action_share).setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main_latest_issue, container, false);

		// Must be set before createLayoutManager, which reads it as the span count.
		columnCount = ConfigUtils.getColumnCount(getResources().getConfiguration());

		adapter = new HomeAdapter(getContext(), issueItems, callbacks);
		// The adapter's proximity events both re-check whether the grid is at the top and update
		// the banner to match.
		adapter.setExpandListener(new ProximityListener() {
			@Override
			public void onFound(AdEvent event) {
				View rootView = getView();
				if (rootView != null) {
					RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.widget_recyclerview);
					updateBannerVisibility(recyclerView);
				}
			}

			@Override
			public void onLost(AdEvent event) {
				View rootView = getView();
				if (rootView != null) {
					RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.widget_recyclerview);
					updateBannerVisibility(recyclerView);
				}
			}
		});

		RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.widget_recyclerview);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(createLayoutManager());
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// Every scroll of the grid re-checks whether the banner should show.
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				updateBannerVisibility(recyclerView);
			}
		});

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {			
			if (callbacks != null) {
				// Sends the selected page's id to the host under "issueId". Without callbacks or a
				// selected page nothing is sent, but the item is still reported as handled.
				Issue selectedIssue = PolicyManager.getInstance().getSelectedPage();
				if (selectedIssue != null) {
					Bundle args = new Bundle();
					args.putString("issueId", selectedIssue.getId());

					callbacks.handleRequest(10, args);
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The banner timer and ad are stopped before the fragment pauses.
		bannerController.onPause2();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is null if the view was never created.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		bannerController.onResume2();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// getView() already returns the new view here, so reload loads the banner and fills the
		// grid for the first time.
		reload();
	}

}
