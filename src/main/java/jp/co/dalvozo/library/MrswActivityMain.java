/*
 * Runs the main reading screen. It builds a page viewer, toolbar chrome, a drawer menu, float
 * windows and bottom panels around the shared reader controller in
 * BaseActivity.sharedLicenseManager, and routes viewer gestures, dialog results and sub-activity
 * results between them. onCreate must call initSession before initSyncServices and initViews,
 * because both read the controller that initSession creates; the startup sequence is posted so it
 * runs after the views exist. Taps on the page arrive through viewerListener, which opens media,
 * links and float windows or moves pages through navigateToPage. Most handlers end by posting
 * hideOverlayTask, and updateInsets recomputes the inset controller whenever the chrome, a panel
 * or a window changes.
 */
package jp.co.dalvozo.library;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.annotation.AnnotationManager;
import app.callback.LoadCallback;
import app.callback.PageCallback;
import app.core.SystemBarsHelper;
import app.callback.UnzipListener;
import app.document.Document;
import app.zalvovex.AnalyticsLogger;
import app.book.AnnotationHandle;
import app.book.DownloadItem;
import app.book.MediaModes;
import app.book.ViewerData;
import app.model2.PageLocation;
import app.navigation.NavigationListener;
import app.navigation.NavigationWindow;
import app.bitmap.BitmapLoader;
import app.settings.BaseDialogFragment;
import app.settings.ConfirmDialogFragment;
import app.settings.EditDialogFragment;
import app.settings.HelpDialog;
import app.settings.InfoDialogFragment;
import app.settings.OptionsDialogFragment;
import app.settings.ProgressDialogFragment;
import app.settings.ToolbarDialog;
import app.speech.EngineListener;
import app.speech.SpeechManager;
import app.store.CacheHelper;
import app.ui.bar.BottomBar;
import app.ui.toolbar.BaseControlPanel;
import app.ui.toolbar.VolumeControlPanel;
import app.util2.ColorUtils;
import app.util2.DisplayUtils;
import app.util2.NetworkUtils;
import app.util2.StringUtils;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.font.MrswFontComponents;
import jp.co.dalvozo.mecl.font.MrswFontManager;
import jp.co.dalvozo.viewer.DrawerMenu;
import jp.co.dalvozo.viewer.AudioPlaybackController;
import jp.co.dalvozo.viewer.MovieView;
import jp.co.dalvozo.viewer.PageFlowView;
import jp.co.dalvozo.viewer.PageScrollView;
import jp.co.dalvozo.viewer.PreviewPopup;
import jp.co.dalvozo.viewer.SpreadToggleController;
import jp.co.dalvozo.viewer.TextLayoutRenderer;
import jp.co.dalvozo.viewer.ViewerChrome;
import jp.co.dalvozo.viewer.ViewerControl;
import jp.co.dalvozo.viewer.ViewerController;
import jp.co.dalvozo.viewer.floatwindows.BaseFloatWindow;
import jp.co.dalvozo.viewer.floatwindows.FloatLinkView;
import jp.co.dalvozo.viewer.floatwindows.FloatPopupView;
import jp.co.dalvozo.viewer.floatwindows.FloatSheetView;
import jp.co.dalvozo.common.widgets.ScrollIndicatorView;

/**
 * Dialog results come back through DialogCallback, where the bundle's type and action keys, set by
 * the show*Dialog methods below, choose the branch; panel open, close and mode events come through
 * PanelListener and all end in updateInsets.
 */
public class MrswActivityMain extends BaseActivity implements BaseDialogFragment.DialogCallback, BaseControlPanel.PanelListener {

	/**
	 * Reference to the {@link ViewerControl} instance which displays page contents.
	 */
	private ViewerControl viewer = null;
	/**
	 * Reference to the {@link ScrollIndicatorView} instance which displays page status.
	 */
	private ScrollIndicatorView pageIndicator = null;
	/**
	 * Reference to the {@link ViewerController} instance which receives callbacks from the {@link ViewerControl} instance.
	 */
	private ViewerController viewerListener = new ViewerController() {

		@Override
		public boolean snapToCenter() {
			return (viewer.isAnimating());
		}

		@Override
		public void release() {
			viewer.saveState();
		}

		@Override
		public void showLoadError(int errorCode) {
			// Code -20212 gets a short toast and pauses speech and audio through releaseOverlays;
			// any other code opens the error dialog. The same split recurs in the load,
			// float-window, link-popup and navigation-window callbacks.
			if (errorCode == -20212) {
				showToastResource(StringIds.errorUnavailable);
				releaseOverlays();
			} else {
				showErrorDialog(errorCode);
			}
		}

		@Override
		public void stopCurrentPage() {
			// Hides nothing at once: it posts hideOverlayTask, which closes the drawers and hides
			// the chrome after shortAnimTime.
			scheduleHideOverlay(BaseActivity.sharedLicenseManager.shortAnimTime);
		}

		@Override
		public void markSearchResult(int page, String pageText) {
			// The page and text make a round trip through an edit dialog (type 501, action 100);
			// onDialogResult hands them back to viewer.handleLink.
			showInputDialog(page, pageText);
		}

		@Override
		public void showMovieError(int error) {
			showMessageDialog(MovieView.errorMessage(MrswActivityMain.this, error));
		}

		@Override
		public boolean clearHighlight() {
			// The first tap while a float window is open only dismisses the window. The toolbar is
			// toggled only when no window is showing. Both paths report the event as consumed.
			if (floatWindowController != null && floatWindowController.isWindowShowing()) {
				floatWindowController.animateWindowsOut();
				return true;
			}
			toolbarController.toggleChrome();
			return true;
		}

		@Override
		public void dragBy(int x, float dx, float dy) {
			viewer.zoomAt(x, dx, dy);
		}

		@Override
		public boolean findText(int x, String text) {
			showNavigationWindow(x, text);
			return true;
		}

		// Uses the same dismiss-or-toggle logic as clearHighlight; both branches return true, so a
		// fling always counts as consumed.
		@Override
		public boolean flingBy(int x, float dx, float dy) {
			boolean b;
			if (floatWindowController != null && floatWindowController.isWindowShowing()) {
				floatWindowController.animateWindowsOut();
				b = true;
			} else {
				toolbarController.toggleChrome();
				b = true;
			}
			return b;
		}

		@Override
		public boolean handleScroll(float x, float y) {
			scheduleHideOverlay(BaseActivity.sharedLicenseManager.shortAnimTime);
			return true;
		}

		// Dispatches a tapped media link by mediaModes.getType(): type 2 plays audio or shows
		// video popups, type 1 opens URLs, video popups or a float window, and type 3 jumps to a
		// page; other types return false. While a float window shows, the tap only fades the
		// windows out and still returns true. b is the return value (false means not handled), and
		// b1 marks the cases that hide the chrome afterwards.
		@Override
		public boolean renderPage(int x, MediaModes mediaModes, Rect r, AnnotationHandle annotationHandle) {
			boolean b = true;
			boolean b1 = false;
			if (floatWindowController == null || !floatWindowController.isWindowShowing()) {
				switch (mediaModes.getType()) {
					case 2:
						if (mediaModes.isAudio()) {
							// Type-2 audio is handled only on tablets and only when the reader has
							// a value for the asset; the content loads with a 30000 timeout, and
							// on success showDictionaryPanel is posted to the handler instead of
							// being called inside onLoaded.
							if (BaseActivity.sharedLicenseManager.isTablet()) {
								String s = BaseActivity.sharedLicenseManager.getReader().getValue(mediaModes.getAssetId());
								if (s != null) {
									LoadCallback loadListener = new LoadCallback() {
										@Override
										public void onLoaded(final String path, int progress, int errorCode) {
											if (errorCode == 0) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														showDictionaryPanel(path);
													}
												});
											} else if (errorCode == -20212) {
												showToastResource(StringIds.errorUnavailable);
											} else {
												showErrorDialog(errorCode);
											}
										}
									};
									BaseActivity.sharedLicenseManager.loadContent(s, 30000, loadListener);
								} else {
									b = false;
								}
							} else {
								b = false;
							}
						} else if (mediaModes.isVideo()) {
							// Type-2 video needs an annotation handle; without one the tap is
							// reported as not handled.
							if (annotationHandle != null) {
								showLinkPopup(x, mediaModes, annotationHandle);
							} else {
								b = false;
							}
						} else if (mediaModes.isSlideshow()) {
							// Slideshows, in type 1 and type 2 alike, only show a toast and clear
							// the selection, yet still count as handled.
							showToastResource(StringIds.messageActionUnavailable);
							viewer.clearSelection();
						} else {
							b = false;
						}
						break;
					case 1:
						if (mediaModes.isText()) {
							String linkUrl = BaseActivity.sharedLicenseManager.getReader().getValue(mediaModes.getAssetId());
							// A null value leaves b true, so the tap is reported handled even
							// though nothing opens.
							if (linkUrl != null) {
								openUrl(linkUrl);
							}
						} else if (mediaModes.isVideo()) {
							AnnotationHandle aHandle = annotationHandle;
							// The target "fullscreen" replaces the tap's handle with new
							// AnnotationHandle(0, true, true) and marks the chrome to be hidden
							// afterwards.
							if (mediaModes.getTarget().equals("fullscreen")) {
								aHandle = new AnnotationHandle(0, true, true);
								b1 = true;
							}
							showLinkPopup(x, mediaModes, aHandle);
						} else if (mediaModes.isSlideshow()) {
							showToastResource(StringIds.messageActionUnavailable);
							viewer.clearSelection();
						} else {
							// Any other type-1 link becomes a float window sized from r, and the
							// chrome is hidden after it opens.
							floatWindowController.openFloatWindow(x, mediaModes, r);
							b1 = true;
						}
						break;
					case 3:
						// The jump happens only if the reader knows the page id; the index is
						// looked up for the viewer's current spread mode, so the same id can give
						// different indexes in the two modes.
						if (BaseActivity.sharedLicenseManager.getReader().hasElement(mediaModes.getPageId())) {
							boolean isSpremode = viewer.getSpreadMode();
							int page = BaseActivity.sharedLicenseManager.getReader().getIndexOf(mediaModes.getPageId(), isSpremode);
							navigateToPage(page, isSpremode, true, false);
						}
						break;
					default:
						b = false;
						break;
				}
			} else {
				floatWindowController.animateWindowsOut();
			}
			// Chrome is hidden only for fullscreen video and float windows, and only when it is
			// currently showing.
			if (b1 && toolbarController.isChromeVisible()) {
				toolbarController.hideChrome();
			}
			return b;
		}

		// Advances one page in reading order and always returns false.
		// Layout 1 with vertical scroll, and layouts 0 and 2, move forward (i + 1). Layout 1
		// without it falls through to layout 3, which moves back (i - 1). The forward move is
		// clamped to the last item. Example: with 10 items, i = 9 gives k = 9.
		@Override
		public boolean goToNextPage(int i) {
			int k = viewer.getItemCount() - 1;
			int j = BaseActivity.sharedLicenseManager.getLayoutMode();
			switch (j) {
				case 1:
					if (BaseActivity.sharedLicenseManager.getPreferences().isVerticalScroll()) {
						if (k > i) {
							k = i + 1;
						}
						// Vertical scroll navigates here and returns early, so it never reaches
						// the fall-through into case 3.
						navigateToPage(k, viewer.getSpreadMode(), true, true);
						return false;
					}
					// fall through
				case 3:
					if (i > 0) {
						k = i - 1;
					} else {
						k = 0;
					}
					break;
				case 0:
				case 2:
					if (k > i) {
						k = i + 1;
					}
					break;
				// Unknown layout modes leave the page unchanged and skip navigateToPage.
				default:
					return false;
			}
			navigateToPage(k, viewer.getSpreadMode(), true, true);
			return false;
		}

		@Override
		public void setPageSelected(int page, boolean selected) {
			// The toolbar is created in initViews, so callbacks that arrive earlier are dropped.
			if (toolbarController != null) {
				toolbarController.setPage(page, selected);
			}
		}

		// This is the mirror of goToNextPage. Layout 1 with vertical scroll, and layouts 0 and 2, step
		// back (x - 1, floored at 0). Layout 1 without it, and layout 3, step forward (x + 1, clamped to
		// the last item). Swapping the direction in one method without the other breaks the bottom
		// bar's previous/next pairing.
		@Override
		public boolean goToPreviousPage(int x) {
			// i starts as the last index and serves as the clamp for the forward step. Example:
			// layout 0, x = 0 gives i = 0; if x is the current page, navigateToPage sees no change
			// and only reapplies the view options.
			int i = viewer.getItemCount() - 1;
			int j = BaseActivity.sharedLicenseManager.getLayoutMode();
			switch (j) {
				case 1:
					if (BaseActivity.sharedLicenseManager.getPreferences().isVerticalScroll()) {
						if (x > 0) {
							i = x - 1;
						} else {
							i = 0;
						}
						navigateToPage(i, viewer.getSpreadMode(), true, true);
						return false;
					}
					// fall through
				case 3:
					if (i > x) {
						i = x + 1;
					}
					break;
				case 0:
				case 2:
					if (x <= 0) {
						i = 0;
					} else {
						i = x - 1;
					}
					break;
				default:
					return false;
			}
			navigateToPage(i, viewer.getSpreadMode(), true, true);
			return false;
		}
	};

	/**
	 * Reference to the {@link ViewGroup} instance that contains page view and indicator view.
	 */
	private ViewGroup contentContainer;
	/**
	 * Reference to the {@link ViewerChrome} instance.
	 */
	private ViewerChrome toolbarController = null;
	/**
	 * Reference to the {@link MenuItem} instance for add or remove bookmark command.
	 */
	private MenuItem bookmarkItem = null;
	/**
	 * Reference to the {@link SpreadToggleController} instance.
	 */
	private SpreadToggleController insetController = null;
	/**
	 * Reference to the {@link FloatWindowController} instance.
	 */
	private FloatWindowController floatWindowController = null;
	/**
	 * Reference to the {@link DrawerMenu} instance.
	 */
	private DrawerMenu overlayController = null;
	/**
	 * Reference to the {@link ViewGroup} instance.
	 */
	private ViewGroup overlayContainer;

	/**
	 * Reference to the {@link ViewGroup} instance for the bottom panels.
	 */
	private ViewGroup popupContainer;

	/**
	 * Reference to the {@link ViewGroup} instance.
	 */
	private ViewGroup sideContainer;
	/**
	 * Reference to the {@link ProgressDialogFragment} instance.
	 */
	private ProgressDialogFragment currentDialog;
	/**
	 * Toast
	 */
	private Toast toast2 = null;

	private final SystemBarsHelper systemBarsController = new SystemBarsHelper();

	/**
	 * overlayController is not null-checked, so this task must not run before initViews creates
	 * the drawer menu; the chrome is checked because it may still be absent.
	 */
	private final Runnable hideOverlayTask = new Runnable() {
		@Override
		public void run() {
			overlayController.closeDrawers();
			if (toolbarController != null) {
				toolbarController.hideChrome();
			}
		}
	};

	/**
	 * Hide all overlays after a delay.
	 */
	public void scheduleHideOverlay(long delay) {
		// Every call posts another copy of the task and earlier copies stay queued, so several
		// quick calls make it run several times.
		handler.postDelayed(hideOverlayTask, delay);
	}

	/**
	 * Click callback for menu items.
	 */
	private final AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int activityCode;
			Bundle args;

			// Maps the clicked row's view id to an action: 501 to 504 open the 4097 screen with
			// positions 0 to 3 and the current sheet number, 201 to 203 set the annotation
			// manager's current page to 1 to 3 before opening 4100, and the other ids open screens
			// or dialogs. Unknown ids do nothing but still schedule the overlay hide.
			int viewId = view.getId();
			// A new bundle is built for every click, but only the 301, 501 to 504 and 201 to 203
			// paths pass it on; 101 and 701 pass null.
			args = new Bundle();
			switch (viewId) {
				case 101:
					startActivityByCode(4098, null);
					break;
				case 301:
					startActivityByCode(4101, args);
					break;
				case 601:
					showSettingsDialog();
					break;
				case 701:
					startActivityByCode(4099, null);
					break;
				case 702:
					showInfoDialog();
					break;
				case 501:
				case 502:
				case 503:
				case 504:
					activityCode = 4097;
					switch (viewId) {
						case 501:
							args.putInt("position", 0);
							break;
						case 502:
							args.putInt("position", 1);
							break;
						case 503:
							args.putInt("position", 2);
							break;
						case 504:
							args.putInt("position", 3);
							break;
					}
					args.putInt("sheetNumber", getSheetNumber());
					startActivityByCode(activityCode, args);
					break;
				case 201:
				case 202:
				case 203:
					activityCode = 4100;
					switch (viewId) {
						case 201:
							AnnotationManager.getInstance().setCurrentPage(1);
							break;
						case 202:
							AnnotationManager.getInstance().setCurrentPage(2);
							break;
						case 203:
							AnnotationManager.getInstance().setCurrentPage(3);
							break;
					}
					startActivityByCode(activityCode, args);
					break;
			}
			scheduleHideOverlay(BaseActivity.sharedLicenseManager.shortAnimTime);
		}
	};
	/**
	 * Reference to the {@link BottomBar} instance.
	 */
	private BottomBar bottomBar = null;
	/**
	 * Reference to the {@link NavigationWindow} instance.
	 */
	private NavigationWindow navigationWindow = null;
	/**
	 * Reference to the {@link VolumeControlPanel} instance.
	 */
	private VolumeControlPanel thumbnailPanel = null;
	/**
	 * Reference to the {@link AudioPlaybackController} instance.
	 */
	private AudioPlaybackController dictionaryPanel = null;
	/**
	 * Reference to the {@link PreviewPopup} instance.
	 */
	private PreviewPopup linkPopup = null;

	/**
	 * Registered in onCreate for noisy-audio, media-button and running-state broadcasts, and
	 * unregistered in onDestroy.
	 */
	MrswReceiverAudioController audioReceiver = null;

	/**
	 * Called with the result of a dialog.
	 */
	@Override
	public void onDialogResult(Bundle bundle, int result) {
		// Branches on type, then on action, with both defaulting to 0 when absent. Type 1 returns
		// early, so it is the only path that skips the overlay hide at the end.
		int action = bundle.getInt("action", 0);
		int type = bundle.getInt("type", 0);

		switch (type) {
			case 1:
				showConfirmDialog();
				return;
			case 100:
				switch (action) {
					// Action 22 comes from the voice-download confirm in showSubscriptionDialog. A
					// result of -1 shows a progress dialog on the UI thread and starts the
					// download; any other result clears the viewer selection.
					case 22:
						if (result == -1) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Bundle args = new Bundle();
									args.putString("message", getString(StringIds.messageVoiceDownloading));
									args.putInt("negativeResourceId", StringIds.labelCancel);
									currentDialog = ProgressDialogFragment.newInstance(args);
									currentDialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
								}
							});
							// preparedListener is the one set by showSubscriptionDialog just
							// before this dialog opened; its onPrepared reopens the float window
							// and its onResult dismisses the progress dialog.
							SpeechManager.downloadVoiceData(getApplicationContext(), floatWindowController.preparedListener);
						} else {
							viewer.clearSelection();
						}
						break;
					// Action 24 comes from showRatingDialog; a result of -1 starts the voice-data
					// install through code 8193.
					case 24:
						if (result == -1) {
							startActivityByCode(8193, null);
						}
						break;
					// Action 1 pauses the shared controller, whatever the result value is.
					case 1:
						BaseActivity.sharedLicenseManager.pause();
						break;
				}
				break;
			// Type 400 comes from the settings dialog opened by showSettingsDialog; each action
			// carries an enabled flag that defaults to false.
			case 400: {
				boolean enabled = bundle.getBoolean("enabled", false);
				switch (action) {
					// Turning option 203 off stops speech only when it is playing or paused.
					case 203:
						if (!enabled && (SpeechManager.isPlaying() || SpeechManager.isPaused())) {
							SpeechManager.stop();
						}
						break;
					case 212:
						startActivityByCode(8193, null);
						break;
					// Option 1001 adds or removes the bottom bar; removeBottomBar also clears the
					// tap-to-turn preference.
					case 1001:
						if (!enabled) {
							removeBottomBar();
						} else {
							showBottomBar();
						}
						break;
					// Option 1002 switches vertical scroll. The bottom bar and the old viewer view
					// are removed, and the preference is written before rebuildViewer so the new
					// viewer is built with the new value; its view is then added back.
					case 1002:
						if (bottomBar != null) {
							contentContainer.removeView(bottomBar);
							bottomBar = null;
						}
						contentContainer.removeView(viewer.getView());
						BaseActivity.sharedLicenseManager.setVerticalScroll(enabled);
						rebuildViewer();
						contentContainer.addView(viewer.getView());
						// The indicator was added before the new viewer view, so it is raised to
						// stay on top.
						if (pageIndicator != null) {
							pageIndicator.bringToFront();
						}

						// The bottom bar is rebuilt only when tap-to-turn is on; it is added after
						// the new viewer, so it sits above it.
						if (BaseActivity.sharedLicenseManager.getPreferences().isTurningPageOnTap()) {
							showBottomBar();
						}
						break;
				}
				break;
			}
			// Type 501 returns the page and text that showInputDialog put in; the defaults are -1
			// and an empty string.
			case 501:
				if (action == 100) {
					int pageid = bundle.getInt("inputId", -1);
					String pageStr = bundle.getString("inputText", "");
					viewer.handleLink(pageid, pageStr);
				}
				break;
			// Type 601 comes from showUpdateDialog; action 222 ends selection mode in the main
			// float window.
			case 601:
				if (action == 222) {
					if (floatWindowController != null) {
						floatWindowController.pauseFloatWindow();
					}
				}
				break;
		}
		scheduleHideOverlay(BaseActivity.sharedLicenseManager.shortAnimTime);
	}

	@Override
	public void onDestroyDialog(View view) {
	}

	@Override
	public void onResult(String tag) {
		// Each tag test runs on its own, not as an else chain. A cancelled progress dialog cancels
		// the voice download, the confirm tag dismisses any progress dialog still open, and the
		// edit tag hides the viewer menu.
		if (tag.equals(ProgressDialogFragment.TAG)) {
			SpeechManager.cancelDownload(getApplicationContext());
		}
		if (tag.equals(ConfirmDialogFragment.TAG) && currentDialog != null) {
			currentDialog.dismiss();
		}
		if (tag.equals(EditDialogFragment.TAG2)) {
			viewer.hideMenu();
		}
		scheduleHideOverlay(BaseActivity.sharedLicenseManager.shortAnimTime);
	}

	/**
	 * Replaces @@(query)@@ in the controller's search template with the URL-encoded text; for
	 * example "a b" becomes "a+b". UTF-8 is always supported, so the catch exists only for the
	 * checked exception.
	 */
	private void openFullTextSearchUrl(String searchText) {
		try {
			openUrl(BaseActivity.sharedLicenseManager.getSearchUrlTemplate().replace("@@(query)@@", URLEncoder.encode(searchText, "UTF-8")));
		} catch (UnsupportedEncodingException ignored) {
			showToastMessage(getString(StringIds.errorOpenUrl));
		}
	}

	/**
	 * Uses the same template, placeholder and encoding as openFullTextSearchUrl.
	 */
	private void openDictionaryUrl(String searchText) {
		try {
			openUrl(BaseActivity.sharedLicenseManager.getSearchUrlTemplate().replace("@@(query)@@", URLEncoder.encode(searchText, "UTF-8")));
		} catch (UnsupportedEncodingException ignored) {
			showToastMessage(getString(StringIds.errorOpenUrl));
		}
	}

	/**
	 * Logging and the failure toast happen in openExternalUri.
	 */
	public void openUrl(String url) {
		openExternalUri(Intent.ACTION_VIEW, url);
	}

	/**
	 * Converts the current view number to the reader's page index for the current spread mode; the
	 * 4097 screen receives it as sheetNumber.
	 */
	protected int getSheetNumber() {
		return BaseActivity.sharedLicenseManager.getReader().getPageIndex(viewer.getCurrentViewNumber(), viewer.getSpreadMode());
	}

	/**
	 * Owns up to three overlay windows in overlayContainer (a FloatSheetView, a FloatLinkView and
	 * a FloatPopupView) and receives their callbacks. If a sheet is requested while one is already
	 * open and speech is available, the request is parked in the pending fields, speech is
	 * stopped, and onClosed replays it. windowBounds is reused by every open and by the
	 * download-prepared callback.
	 */
	class FloatWindowController implements BaseFloatWindow.FloatWindowListener {

		private UnzipListener preparedListener;

		private final Rect windowBounds = new Rect();

		private FloatSheetView mainFloatWindow = null;

		private FloatLinkView sideFloatWindow = null;

		private FloatPopupView bottomFloatWindow = null;

		/**
		 * Set by every openFloatWindow call that has an asset id; an interrupting navigateToPage
		 * clears it while speech is available, and onLinkRequested moves pages only while it is
		 * true.
		 */
		private boolean pendingNavigation = false;
		/**
		 * -1 and null mean nothing is parked; hasPendingWindow needs all three fields set.
		 */
		private int pendingViewNumber = -1;
		private MediaModes pendingLink = null;
		private Rect pendingRect = null;

		/**
		 * In speech mode the padding is always the control panel height. Otherwise it is the
		 * larger of the panel height (when the volume panel shows) and the audio controller height
		 * (when it shows), or 0. Example: panel shown at 120 px and controller at 150 px gives
		 * 150.
		 */
		private int getPaddingForWindow(boolean isSpeechMode) {
			int paddingForWindow = 0;
			if (isSpeechMode) {
				paddingForWindow = getResources().getDimensionPixelSize(DimenIds.controlPanelHeight);
			} else {
				if (thumbnailPanel != null && thumbnailPanel.isShown()) {
					paddingForWindow = Math.max(paddingForWindow, getResources().getDimensionPixelSize(DimenIds.controlPanelHeight));
				}
				if (dictionaryPanel != null && dictionaryPanel.isControllerShown()) {
					paddingForWindow = Math.max(paddingForWindow, dictionaryPanel.getControllerHeight());
				}
			}
			return paddingForWindow;
		}

		/**
		 * Stores a listener that reopens the float window with windowBounds once voice data is
		 * ready, then asks through a confirm dialog (type 100, action 22). The message changes
		 * depending on whether any voice data files already exist.
		 */
		private void showSubscriptionDialog(final int viewNumber, final MediaModes link) {
			preparedListener = new UnzipListener() {
				@Override
				public void onPrepared() {
					openFloatWindow(viewNumber, link, windowBounds);
				}

				@Override
				public void onResult(int errorCode) {
					if (currentDialog != null) {
						currentDialog.dismissAllowingStateLoss();
					}
				}
			};
			Bundle args = new Bundle();
			args.putInt("type", 100);
			args.putInt("action", 22);

			ArrayList<String> ttsList = SpeechManager.listDataFiles(getApplicationContext());
			String s1 = getString(StringIds.titleVoiceDownload, SpeechManager.getLanguageName(getApplicationContext()));
			String s2 = getString(
					ttsList.isEmpty() ? StringIds.messageVoiceDownload : StringIds.messageVoiceDownloadMore);

			args.putString("title", s1);
			args.putString("message", s2);
			args.putInt("positiveResourceId", StringIds.labelPositive);
			args.putInt("negativeResourceId", StringIds.labelNegative);
			args.putBoolean("canceledOnTouchOutside", true);
			ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(args, null);
			dialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
		}

		/**
		 * Returns at once when the asset id is empty. windowBounds starts as the tap bounds, and
		 * placement codes 3 to 7 replace it with fractions of the screen; code 1 is fullscreen,
		 * and other codes keep the tap bounds. One window kind is then built from the link kind; a
		 * link of no matching kind opens nothing, although pendingNavigation is already set.
		 */
		private void openFloatWindow(int viewNumber, MediaModes link, Rect targetBounds) {
			if (TextUtils.isEmpty(link.getAssetId())) {
				return;
			}

			pendingNavigation = true;

			Rect originalRect = DisplayUtils.getScreenRect(MrswActivityMain.this);
			windowBounds.set(targetBounds);
			int floatPlacement = BaseActivity.sharedLicenseManager.getPreferences().parseFloatPosition(link.getTarget());
			boolean isFullscreen;
			if (floatPlacement == 1) {
				isFullscreen = true;
			} else {
				switch (floatPlacement) {
					// Placement 3 insets by 10% on every side; on a 1000 by 2000 screen it gives
					// (100, 200, 900, 1800).
					case 3:
						windowBounds.set((int) (originalRect.width() * 0.1f), (int) (originalRect.height() * 0.1f), (int) (originalRect.width() * 0.9f), (int) (originalRect.height() * 0.9f));
						break;
					// Placements 4 and 5 are bands 90% of the width wide: 4 covers heights from 5%
					// to 45%, and 5 covers 55% to 95%.
					case 4:
						windowBounds.set((int) (originalRect.width() * 0.05f), (int) (originalRect.height() * 0.05f) + 0, (int) (originalRect.width() * 0.95f), (int) (originalRect.height() * 0.45f));
						break;
					case 5:
						windowBounds.set((int) (originalRect.width() * 0.05f), (int) (originalRect.height() * 0.55f), (int) (originalRect.width() * 0.95f), (int) (originalRect.height() * 0.95f));
						break;
					// Placements 6 and 7 are columns from 5% to 95% of the height: 6 covers widths
					// from 5% to 45%, and 7 covers 55% to 95%.
					case 6:
						windowBounds.set((int) (originalRect.width() * 0.05f), (int) (originalRect.height() * 0.05f) + 0, (int) (originalRect.width() * 0.45f), (int) (originalRect.height() * 0.95f) - 0);
						break;
					case 7:
						windowBounds.set((int) (originalRect.width() * 0.55f), (int) (originalRect.height() * 0.05f) + 0, (int) (originalRect.width() * 0.95f), (int) (originalRect.height() * 0.95f) - 0);
						break;
				}
				isFullscreen = false;
			}

			if (link.isMecl()) {
				boolean isOpenSheetMode;
				int sheetMode;
				// With speech available, an open sheet defers this request: its view number, link
				// and a copy of the bounds are parked, speech stops, and onClosed reopens it when
				// called.
				if (SpeechManager.isAvailable()) {
					if (mainFloatWindow != null) {
						pendingViewNumber = viewNumber;
						pendingLink = link;
						pendingRect = new Rect(windowBounds);
						SpeechManager.stop();
						return;
					}
					releaseOverlays();
					// When the language is not downloadable and voice data is not ready, the
					// confirm dialog is shown, and the window opens later through
					// preparedListener.
					if (!SpeechManager.isDownloadableLanguage() && !SpeechManager.isVoiceDataReady(getApplicationContext())) {
						showSubscriptionDialog(viewNumber, link);
						return;
					}
					// In speech mode (sheetMode 2) the sheet is added to the screen only if the
					// style settings are enabled and auto-play is on. Without speech, sheetMode 1
					// always adds it.
					isOpenSheetMode = BaseActivity.sharedLicenseManager.getReader().getStyleSettings().getEnabled() && BaseActivity.sharedLicenseManager.getPreferences().isSpeechViewerAutoPlayEnabled();
					sheetMode = 2;
				} else {
					isOpenSheetMode = true;
					sheetMode = 1;
				}
				mainFloatWindow = new FloatSheetView(MrswActivityMain.this);
				mainFloatWindow.setupWindow(link, sheetMode, windowBounds, originalRect, isFullscreen, getPaddingForWindow(sheetMode == 2), this);
				// A sheet built but not added stays referenced in mainFloatWindow; isWindowShowing
				// checks its parent for this case.
				if (!isOpenSheetMode) {
					viewer.clearSelection();
					return;
				}
				mainFloatWindow.setAnimationStartRect(targetBounds);
				overlayContainer.addView(mainFloatWindow, new RelativeLayout.LayoutParams(-1, -1));
			} else if (link.isHtmlPackage()) {
				// Link and image windows use modes 3 and 4 and always get the non-speech padding.
				sideFloatWindow = new FloatLinkView(MrswActivityMain.this);
				sideFloatWindow.setupWindow(link, 3, windowBounds, originalRect, isFullscreen, getPaddingForWindow(false), this);
				sideFloatWindow.setAnimationStartRect(targetBounds);
				overlayContainer.addView(sideFloatWindow, new RelativeLayout.LayoutParams(-1, -1));
			} else if (link.isImage()) {
				bottomFloatWindow = new FloatPopupView(MrswActivityMain.this);
				bottomFloatWindow.setupWindow(link, 4, windowBounds, originalRect, isFullscreen, getPaddingForWindow(false), this);
				bottomFloatWindow.setAnimationStartRect(targetBounds);
				overlayContainer.addView(bottomFloatWindow, new RelativeLayout.LayoutParams(-1, -1));
			}
		}

		/**
		 * Removes and releases the main sheet. For a multi-page sheet, speech is disabled, and the
		 * volume panel is hidden unless a parked request will reopen a sheet. It then always goes
		 * on to remove the side and bottom windows.
		 */
		private void closeCurrentWindow() {
			if (mainFloatWindow != null) {
				if (mainFloatWindow.isMultiPage()) {
					SpeechManager.setDisabled(true);
					if (!hasPendingWindow()) {
						hideThumbnailPanel();
					}
				}
				overlayContainer.removeView(mainFloatWindow);
				mainFloatWindow.release();
				mainFloatWindow = null;
			}
			removeAllWindows();
		}

		/**
		 * Releases the side and bottom windows. The selection and menu are reset only when no
		 * request is parked, so a replayed request keeps them.
		 */
		private void removeAllWindows() {
			if (sideFloatWindow != null) {
				overlayContainer.removeView(sideFloatWindow);
				sideFloatWindow.release();
				sideFloatWindow = null;
			}
			if (bottomFloatWindow != null) {
				overlayContainer.removeView(bottomFloatWindow);
				bottomFloatWindow.release();
				bottomFloatWindow = null;
			}
			if (!hasPendingWindow() && viewer != null) {
				viewer.clearSelection();
				viewer.toggleMenu();
			}
			// Runs last so that isWindowShowing already reflects the removals when the insets are
			// recomputed.
			updateInsets();
		}

		/**
		 * Differs from closeCurrentWindow in that a multi-page sheet is removed only once its
		 * sheetReady flag is true; otherwise it stays, while the other windows are still removed.
		 * Used when the 4098 screen returns.
		 */
		private void dismissWindows() {
			if (mainFloatWindow != null) {
				if (mainFloatWindow.isMultiPage()) {
					if (mainFloatWindow.sheetReady) {
						SpeechManager.setDisabled(true);
						if (!hasPendingWindow()) {
							hideThumbnailPanel();
						}
						overlayContainer.removeView(mainFloatWindow);
						mainFloatWindow.release();
						mainFloatWindow = null;
					}
				} else {
					overlayContainer.removeView(mainFloatWindow);
					mainFloatWindow.release();
					mainFloatWindow = null;
				}
			}
			removeAllWindows();
		}

		/**
		 * A multi-page sheet closes at once, after stopping speech that is playing or paused.
		 * Other windows are hidden and given a fade from 0.5 to 0 alpha lasting fadeOutDuration,
		 * and each fade's end runs closeCurrentWindow on the UI thread, which removes every
		 * window, not only the faded one.
		 */
		private void animateWindowsOut() {
			if (mainFloatWindow != null) {
				if (mainFloatWindow.isMultiPage()) {
					if (SpeechManager.isPlaying() || SpeechManager.isPaused()) {
						SpeechManager.stop();
					}
					closeCurrentWindow();
					return;
				}
				mainFloatWindow.setVisibility(View.INVISIBLE);
				Animation animation = new AlphaAnimation(0.5f, 0f);
				animation.setDuration(getResources().getInteger(IntegerIds.fadeOutDuration));
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeCurrentWindow();
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				mainFloatWindow.startAnimation(animation);
			}
			if (sideFloatWindow != null) {
				sideFloatWindow.setVisibility(View.INVISIBLE);
				Animation animation = new AlphaAnimation(0.5f, 0f);
				animation.setDuration(getResources().getInteger(IntegerIds.fadeOutDuration));
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeCurrentWindow();
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				sideFloatWindow.startAnimation(animation);
			}
			if (bottomFloatWindow != null) {
				bottomFloatWindow.setVisibility(View.INVISIBLE);
				Animation animation = new AlphaAnimation(0.5f, 0f);
				animation.setDuration(getResources().getInteger(IntegerIds.fadeOutDuration));
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeCurrentWindow();
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				bottomFloatWindow.startAnimation(animation);
			}
		}

		/**
		 * Needs all three parked fields, so a partly cleared state counts as nothing pending.
		 */
		private boolean hasPendingWindow() {
			return pendingViewNumber != -1 && pendingLink != null && pendingRect != null;
		}

		/**
		 * The main sheet counts only while attached to a parent; the side and bottom windows count
		 * whenever they exist.
		 */
		private boolean isWindowShowing() {
			return (mainFloatWindow != null && mainFloatWindow.getParent() != null) || sideFloatWindow != null || bottomFloatWindow != null;
		}

		/**
		 * Cycles the speech state: playing is paused; paused pauses the other media and clears the
		 * sheet's selection mode; neither shows the sheet menu. Does nothing without a main sheet
		 * or speech.
		 */
		protected void updateWindowOnResume() {
			if (mainFloatWindow != null && SpeechManager.isAvailable()) {
				if (SpeechManager.isPlaying()) {
					SpeechManager.pause();
				} else if (SpeechManager.isPaused()) {
					releaseOverlays();
					mainFloatWindow.clearSelectionMode();
				} else {
					mainFloatWindow.showSheetMenu();
				}
			}
		}

		protected void pauseFloatWindow() {
			if (mainFloatWindow != null) {
				mainFloatWindow.endSelectionMode();
			}
		}

		protected void resumeFloatWindow() {
			if (mainFloatWindow != null) {
				mainFloatWindow.prefetchNeighbors();
			}
		}

		/**
		 * Replays a parked request. The fields are cleared first so hasPendingWindow is already
		 * false when the posted runnable marks the range on the page and reopens the window with
		 * the saved bounds.
		 */
		@Override
		public void onClosed() {
			if (hasPendingWindow()) {
				final int viewNumber = pendingViewNumber;
				final MediaModes link = pendingLink;
				final Rect bounds = pendingRect;
				pendingViewNumber = -1;
				pendingLink = null;
				pendingRect = null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> linkIds = new ArrayList<>();
						linkIds.add(link.getRangeId());
						viewer.showSearchResults(viewNumber, link.getAssetId(), linkIds);
						openFloatWindow(viewNumber, link, bounds);
					}
				});
			}
		}

		@Override
		public void onTap() {
			animateWindowsOut();
		}

		/**
		 * Code -20212 shows a toast and closes the windows; any other code shows the error dialog
		 * and leaves the window open.
		 */
		@Override
		public void onPageChanged(int result) {
			if (result == -20212) {
				showToastResource(StringIds.errorUnavailable);
				closeCurrentWindow();
			} else {
				showErrorDialog(result);
			}
		}

		@Override
		public void onShown() {
			updateInsets();
		}

		@Override
		public void onTextChanged(String text) {
			showMessageDialog(text);
		}

		/**
		 * Type 1 opens the search screen with the text as queryText, types 2 and 3 fill the search
		 * URL template, and other types are ignored.
		 */
		@Override
		public void onItemSelected(int type, String content) {
			switch (type) {
				case 1: {
					Bundle args = new Bundle();
					args.putString("queryText", content);
					startActivityByCode(4098, args);
					break;
				}
				case 2: {
					openDictionaryUrl(content);
					break;
				}
				case 3: {
					openFullTextSearchUrl(content);
					break;
				}
			}
		}

		/**
		 * Positions 1 and 2 update the mute icon; position 4 posts showThumbnailPanel(true), which
		 * builds or refreshes the panel and sets the icon to 4.
		 */
		@Override
		public void onPositionSelected(int position) {
			switch (position) {
				case 1:
				case 2:
					if (thumbnailPanel != null) {
						thumbnailPanel.updateMuteIcon(position);
					}
					break;
				case 4: {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showThumbnailPanel(true);
						}
					});
					break;
				}
			}
		}

		/**
		 * Finds, among the elements linked to tag and linkIds, the one nearest the current view
		 * and highlights it there. In spread mode the distance uses each element's sheet number;
		 * otherwise a match on the current sheet whose region meets the page bounds is shown at
		 * once, and the rest use their page number. Example: current view 10 with candidates at 7
		 * and 12 gives deltas 3 and 2, so 12 wins.
		 */
		@Override
		public boolean onLinkRequested(String tag, ArrayList<String> linkIds) {
			if (mainFloatWindow == null) {
				return true;
			}
			if (!floatWindowController.isWindowShowing()) {
				return true;
			}
			if (linkIds != null && linkIds.size() > 0) {
				boolean isProper = false;
				// Both start as the current view; when no element qualifies, the results are still
				// shown at the current view.
				int sheetNumber = viewer.getCurrentViewNumber();
				int pageNumber = viewer.getCurrentViewNumber();
				boolean isSpreadMode = viewer.getSpreadMode();
				int sizeOfIds = linkIds.size();
				int delta = Integer.MAX_VALUE;
				for (int i = 0; i < sizeOfIds; i++) {
					ArrayList<Document.Page.Layout.MediaObject> mediaObjs = BaseActivity.sharedLicenseManager.getReader().findElementsByItem(tag, linkIds.get(i));
					if (mediaObjs != null) {
						int sizeOfMediaObjs = mediaObjs.size();
						for (int j = 0; j < sizeOfMediaObjs; j++) {
							Document.Page.Layout.MediaObject mediaObj = mediaObjs.get(j);
							if (BaseActivity.sharedLicenseManager.getReader().hasElement(mediaObj.getId())) {
								int temp;
								if (isSpreadMode) {
									temp = mediaObj.getSheetNumber();
								} else {
									temp = BaseActivity.sharedLicenseManager.getReader().getPageIndex(sheetNumber, isSpreadMode);
									if (mediaObj.getSheetNumber() == temp) {
										Document.Page.Region region = BaseActivity.sharedLicenseManager.getReader().getFragmentFor(mediaObj.getSheetNumber(), tag, linkIds.get(i));
										if (region != null) {
											Rect rect = region.getRect();
											if (DisplayUtils.rectsIntersect(BaseActivity.sharedLicenseManager.getReader().getPageBounds(sheetNumber), rect)) {
												viewer.showSearchResults(sheetNumber, tag, linkIds);
												return true;
											}
										}
									}
									temp = mediaObj.getPageNumber();
								}
								int rangeDelta = Math.abs(temp - sheetNumber);
								// The strict comparison keeps the first candidate on a tie.
								if (delta > rangeDelta) {
									delta = rangeDelta;
									isProper = true;
									pageNumber = temp;
								}
							}
						}
					}
				}
				// Moves pages only when a window opening set pendingNavigation and a candidate was
				// found.
				if (pendingNavigation && isProper) {
					navigateToPage(pageNumber, isSpreadMode, true, true);
				}
				viewer.showSearchResults(pageNumber, tag, linkIds);
			}
			return true;
		}

		/**
		 * An attribute starting with msvar: is rewritten to http: only so it can be parsed as a
		 * URL, then resolved through the reader's template; a malformed URL or an empty value ends
		 * silently. Types 3 and 4 get mailto: and tel: prefixes through ensurePrefix, with tel:
		 * dialled through ACTION_DIAL, type 2 opens as is, and other types are ignored.
		 */
		@Override
		public void onAnchorSelected(AnchorInfo anchorInfo) {

			URL url;
			String value;
			if (anchorInfo.getAttrText().startsWith("msvar:")) {
				String urlString = anchorInfo.getAttrText().replace("msvar:", "http:");
				try {
					url = new URL(urlString);
				} catch (MalformedURLException e) {
					return;
				}
				value = BaseActivity.sharedLicenseManager.getReader().resolveUrlTemplate(url);
			} else {
				value = anchorInfo.getAttrText();
			}

			if (TextUtils.isEmpty(value)) {
				return;
			}

			switch (anchorInfo.getAttrType()) {
				case 3:
					openUrl(StringUtils.ensurePrefix("mailto:", value));
					break;

				case 4:
					openExternalUri(Intent.ACTION_DIAL, StringUtils.ensurePrefix("tel:", value));
					break;

				case 2:
					openUrl(value);
					break;
			}
		}
	}

	/**
	 * After the base behaviour, ends the reading session: logs the page end, pauses media, closes
	 * the controller, returns a result and finishes. The back button, home and the chrome's
	 * navigation button all reach this method.
	 */
	@Override
	protected void hideToast() {
		super.hideToast();

		AnalyticsLogger.logPageEnd(getApplicationContext(), viewer.getCurrentViewNumber(), viewer.getSpreadMode(), true);
		releaseOverlays();

		final ReaderController reader = BaseActivity.sharedLicenseManager;
		if (reader != null) {
			reader.close();
		}

		Intent intent = new Intent();
		// Both return extras carry the same value from isPendingFlagAllowed.
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", BaseActivity.sharedLicenseManager.isPendingFlagAllowed());
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_EDITOR", BaseActivity.sharedLicenseManager.isPendingFlagAllowed());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The tap is logged with code 86 before the intent starts; any exception from startActivity,
	 * including a missing handler, becomes a toast.
	 */
	private void openExternalUri(String action, String uri) {
		int currentViewNumber = viewer.getCurrentViewNumber();
		boolean isSpreadMode = viewer.getSpreadMode();
		AnalyticsLogger.logTap(getApplicationContext(), 86, currentViewNumber, isSpreadMode, uri);
		try {
			startActivity(new Intent(action, Uri.parse(uri)));
		} catch (Exception ignored) {
			showToastMessage(getString(StringIds.errorOpenUrl));
		}
	}

	@Override
	public void onPanelOpened() {
		updateInsets();
	}

	@Override
	public void onPanelClosed() {
		updateInsets();
	}

	/**
	 * fromTap is ignored; a dismissed panel only pauses speech and audio and refreshes the viewer.
	 */
	private void onPanelDismissed(boolean fromTap) {
		releaseOverlays();
	}

	/**
	 * Mode 0 keeps the audio controller and mode 1 keeps the volume panel; any other mode closes
	 * both. Example: mode 1 dismisses the controller and keeps the panel.
	 */
	@Override
	public void onPanelModeChanged(int mode) {
		if (mode != 0) {
			if (dictionaryPanel != null) {
				dictionaryPanel.dismissController();
			}
		}
		if (mode != 1) {
			hideThumbnailPanel();
		}
		updateInsets();
	}

	private void updateSystemBars() {
		if (SystemBarsHelper.isSupported()) {
			// isInMultiWindowMode exists only from API 24, so older devices always draw the bars
			// and newer ones draw them only outside multi-window mode.
			boolean draw = Build.VERSION.SDK_INT < 24 || !isInMultiWindowMode();
			systemBarsController.apply(getWindow().getDecorView(), draw, false);
		}
	}

	private void saveViewPosition(int currentPage, boolean isSpreadMode) {
		String pageId = BaseActivity.sharedLicenseManager.getReader().getElementId(currentPage, isSpreadMode);
		saveLastPage(pageId);
	}

	private void saveLastPage(String pageId) {
		int lastPage = BaseActivity.sharedLicenseManager.getReader().getElementIndex(pageId);
		String storeId = BaseActivity.sharedLicenseManager.getStoreId();
		// Stores the element index plus one; for example, element index 0 is saved as page 1.
		CacheHelper.addPageWithoutLabel(getApplicationContext(), storeId, pageId, lastPage + 1);
	}

	protected void navigateToPage(int newPage, boolean isSpreadMode, boolean checkState, boolean interrupt) {
		navigateToPageWithCallback(newPage, isSpreadMode, checkState, interrupt, null);
	}

	/**
	 * On a real page change it optionally schedules the overlay hide, saves the position, logs the
	 * page start, then moves the toolbar and the viewer. When the page is unchanged it only
	 * reapplies the view options with the second flag true.
	 */
	protected void navigateToPageWithCallback(final int newPage, boolean isSpreadMode, boolean checkState, boolean interrupt, final Runnable afterAction) {
		int oldPage = viewer.getCurrentViewNumber();
		if (oldPage != newPage) {
			if (checkState) {
				scheduleHideOverlay(BaseActivity.sharedLicenseManager.shortAnimTime);
			}
			saveViewPosition(newPage, isSpreadMode);
			AnalyticsLogger.logPageStart(getApplicationContext(), newPage, isSpreadMode);
			toolbarController.setPosition(newPage);
			viewer.applyViewOptions(newPage, false, false, interrupt, true);
			// An interrupting move clears pendingNavigation while speech is available, so a later
			// link request from the sheet does not move pages again; a non-interrupting move
			// updates the chapter label from the old page instead.
			if (interrupt) {
				if (floatWindowController != null && SpeechManager.isAvailable()) {
					floatWindowController.pendingNavigation = false;
				}
			} else {
				toolbarController.updateChapterLabel(oldPage, isSpreadMode, true);
			}
		} else {
			viewer.applyViewOptions(newPage, true, false, interrupt, true);
		}
		toolbarController.setThumbnailPage(newPage, isSpreadMode);
		// afterAction runs mediumAnimTime after the move is started, not at once; onActivityResult
		// uses this to highlight a range after jumping.
		if (afterAction != null) {
			handler.postDelayed(afterAction, BaseActivity.sharedLicenseManager.mediumAnimTime);
		}
	}

	/**
	 * Each target is null-checked, so this can run before the viewer or the audio controller
	 * exists.
	 */
	private void releaseOverlays() {
		if (SpeechManager.isAvailable() && SpeechManager.isPlaying()) {
			SpeechManager.pause();
		}
		if (dictionaryPanel != null) {
			dictionaryPanel.pausePlayback();
		}
		if (viewer != null) {
			viewer.refresh();
		}
	}

	/**
	 * Creates the page viewer for the current layout mode.
	 */
	protected void rebuildViewer() {
		// The indicator is built once and reused by every rebuild, such as the vertical-scroll
		// switch in onDialogResult.
		if (pageIndicator == null) {
			pageIndicator = new ScrollIndicatorView(this);
			pageIndicator.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		}
		boolean isLandscape = DisplayUtils.isLandscape(getResources().getConfiguration());
		String cacheName = CacheHelper.getFileName(getApplicationContext(), BaseActivity.sharedLicenseManager.getStoreId());
		int viewNumber = BaseActivity.sharedLicenseManager.getReader().getIndexOf(cacheName, isLandscape);

		Rect screenRect = DisplayUtils.getScreenRect(this);

		int networkStatus = getNetworkStatus();
		boolean isVertical;
		// isVerticalLayout picks PageFlowView, which also receives the screen bounds; otherwise
		// PageScrollView is built. Callers must add viewer.getView() to the container themselves.
		if (BaseActivity.sharedLicenseManager.isVerticalLayout()) {
			viewer = new PageFlowView(this, viewNumber, isLandscape, screenRect, networkStatus, this.viewerListener);
			isVertical = true;
		} else {
			viewer = new PageScrollView(this, viewNumber, isLandscape, networkStatus, this.viewerListener);
			isVertical = false;
		}
		pageIndicator.setVertical(isVertical);
		viewer.setPageIndicatorView(pageIndicator);

		// The start view comes from the cached file name for the current orientation, and that
		// position is saved at once.
		saveViewPosition(viewNumber, isLandscape);
	}

	/**
	 * Clears the tap-to-turn preference even when no bar exists.
	 */
	private void removeBottomBar() {
		BaseActivity.sharedLicenseManager.setTurningPageOnTap(false);
		if (bottomBar != null) {
			contentContainer.removeView(bottomBar);
			bottomBar = null;
		}
	}

	private void removeNavigationWindow() {
		if (navigationWindow != null) {
			overlayContainer.removeView(navigationWindow);
			navigationWindow.clear();
			navigationWindow = null;
		}
	}

	private boolean isNavigationWindowShown() {
		return navigationWindow != null;
	}

	private void hideThumbnailPanel() {
		if (thumbnailPanel != null) {
			thumbnailPanel.hide();
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		updateSystemBars();
		super.onMultiWindowModeChanged(isInMultiWindowMode);
	}

	/**
	 * The flag passed is true when the chrome is hidden or absent, and any showing float window
	 * forces it false. The bottom inset is the larger of the audio controller height (floored at
	 * 0) and the volume panel height. Example: chrome hidden, no window, controller 150, panel 120
	 * gives setVisible(true, 150).
	 */
	private void updateInsets() {
		if (insetController == null) {
			return;
		}
		boolean toolbarVisible = (toolbarController == null) || !toolbarController.isChromeVisible();
		if (floatWindowController != null && floatWindowController.isWindowShowing()) {
			toolbarVisible = false;
		}
		int insetBottom = 0;
		if (dictionaryPanel != null && dictionaryPanel.isControllerShown()) {
			insetBottom = Math.max(0, dictionaryPanel.getControllerHeight());
		}
		if (thumbnailPanel != null && thumbnailPanel.isShown()) {
			insetBottom = Math.max(insetBottom, thumbnailPanel.getLayoutHeight());
		}
		insetController.setVisible(toolbarVisible, insetBottom);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the bookmark item.
	 */
	private void setBookmarkChecked(boolean bookmarked) {
		if (bookmarkItem != null) {
			ColorUtils.tintDrawableByFlag(getApplicationContext(), bookmarkItem.getIcon(), bookmarked);
			bookmarkItem.setChecked(bookmarked);
		}
	}

	/**
	 * Checks the cache for the given page in the given spread mode and shows the result on the
	 * icon.
	 */
	private void updateBookmarkIcon(int currentPage, boolean isSpreadMode) {
		setBookmarkChecked(CacheHelper.hasValidPage(getApplicationContext(), BaseActivity.sharedLicenseManager.getStoreId(), currentPage, isSpreadMode));
	}

	/**
	 * Show the thumbnail panel.
	 */
	private void showThumbnailPanel(boolean isTopVisible) {
		// The panel is built once and added to popupContainer; the inset update is posted instead
		// of run at once. Later calls only refresh it. Mute cycles the speech state, switch opens
		// the options dialog, and close fades the float windows out.
		if (thumbnailPanel == null) {
			thumbnailPanel = new VolumeControlPanel(this, true, new VolumeControlPanel.VolumeListener() {
				@Override
				public void onMute() {
					if (floatWindowController != null) {
						floatWindowController.updateWindowOnResume();
					}
				}

				@Override
				public void onSwitch() {
					showUpdateDialog();
				}

				@Override
				public void onClose() {
					if (floatWindowController != null) {
						floatWindowController.animateWindowsOut();
					}
				}
			});
			popupContainer.addView(thumbnailPanel);
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateInsets();
				}
			});
		} else {
			thumbnailPanel.refresh();
		}
		if (isTopVisible && thumbnailPanel != null) {
			thumbnailPanel.updateMuteIcon(4);
		}
	}

	/**
	 * Hides the chrome, builds the audio controller once, and posts the inset update; its
	 * repeat-changed callback pauses media through onPanelDismissed. Each call shows the
	 * controller and prepares a playlist for the given word.
	 */
	protected void showDictionaryPanel(String word) {
		if (toolbarController.isChromeVisible()) {
			toolbarController.hideChrome();
		}
		if (dictionaryPanel == null) {
			dictionaryPanel = new AudioPlaybackController(this, new AudioPlaybackController.AudioPlaybackListener() {
				@Override
				public void onRepeatChanged(boolean isRepeated) {
					onPanelDismissed(isRepeated);
				}
			});
			popupContainer.addView(dictionaryPanel.getView());
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateInsets();
				}
			});
		}
		dictionaryPanel.showController();
		dictionaryPanel.preparePlaylist(word);
	}

	/**
	 * Turns the viewer with startupPageTurnDelay, then hides the chrome after the platform's long
	 * animation time. It runs at startup once the help dialog has been seen, and when the help
	 * dialog returns type 1.
	 */
	private void showConfirmDialog() {
		viewer.goToPage(getResources().getInteger(IntegerIds.startupPageTurnDelay));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toolbarController.hideChrome();
			}
		}, getResources().getInteger(android.R.integer.config_longAnimTime));
	}

	private void showLinkPopup(int viewNumber, MediaModes mode, AnnotationHandle annotationHandle) {
		if (toolbarController.isChromeVisible()) {
			toolbarController.hideChrome();
		}
		// The popup is built once inside sideContainer, so later calls reuse the first listener.
		if (linkPopup == null) {
			linkPopup = new PreviewPopup(this, sideContainer, new PreviewPopup.PreviewListener() {

				@Override
				public void onHideRequested() {
					updateInsets();
				}

				@Override
				public void onPageReady() {
					releaseOverlays();
				}

				// A playable movie error shows its message, -20212 shows a toast and stops
				// loading, and anything else shows the error dialog; the viewer is refreshed in
				// every case.
				@Override
				public void onPageSelected(int result) {
					if (MovieView.isPlayableError(result)) {
						String msg = MovieView.errorMessage(getApplicationContext(), result);
						showMessageDialog(msg);
					} else if (result == -20212) {
						showToastResource(StringIds.errorUnavailable);
						if (linkPopup != null) {
							linkPopup.stopLoading();
						}
					} else {
						showErrorDialog(result);
					}
					viewer.refresh();
				}
			});
		}
		linkPopup.show(viewNumber, mode, annotationHandle);
	}

	private void showInputDialog(int page, String markText) {
		Bundle args = new Bundle();
		args.putInt("type", 501);
		args.putInt("action", 100);
		args.putInt("inputId", page);
		args.putString("inputText", markText);
		EditDialogFragment dialogFragment = EditDialogFragment.newInstance(args);
		dialogFragment.show(getSupportFragmentManager(), EditDialogFragment.TAG2);
	}

	/**
	 * onDialogResult has no branch for type 10, so this dialog's results only schedule the overlay
	 * hide.
	 */
	private void showInfoDialog() {
		Bundle args = new Bundle();
		args.putInt("type", 10);
		args.putString("title", BaseActivity.sharedLicenseManager.getTitle());
		InfoDialogFragment dialogFragment = InfoDialogFragment.newInstance(args);
		dialogFragment.show(getSupportFragmentManager(), InfoDialogFragment.TAG);
	}

	/**
	 * Its results come back as type 601, where action 222 ends the sheet's selection mode.
	 */
	private void showUpdateDialog() {
		Bundle args = new Bundle();
		args.putInt("type", 601);
		args.putString("title", getString(StringIds.titleOptions));
		OptionsDialogFragment dialogFragment = OptionsDialogFragment.newInstance(args);
		dialogFragment.show(getSupportFragmentManager(), OptionsDialogFragment.TAG);
	}

	/**
	 * Its results come back as type 400, with one action per option.
	 */
	private void showSettingsDialog() {
		Bundle args = new Bundle();
		args.putInt("type", 400);
		ToolbarDialog.newInstance(args).show(getSupportFragmentManager(), ToolbarDialog.TAG);
	}

	/**
	 * Confirm dialog of type 100 with action 24; a result of -1 starts the voice-data install.
	 */
	private void showRatingDialog() {
		Bundle args = new Bundle();
		args.putInt("type", 100);
		args.putInt("action", 24);
		args.putString("title", getString(StringIds.titleTtsInstall));
		args.putString("message", getString(StringIds.messageTtsInstall));
		args.putInt("positiveResourceId", StringIds.labelPositive);
		args.putInt("negativeResourceId", StringIds.labelNegative);
		args.putBoolean("canceledOnTouchOutside", true);
		ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(args, null);
		dialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
	}

	/**
	 * Code 8193 fires the TTS data install intent in a new task and falls back to a store view
	 * intent when no activity handles it. Other codes map to screens started for result with the
	 * code as request code and the bundle under the extra "args"; unknown codes start nothing.
	 */
	private void startActivityByCode(int activityCode, Bundle args) {
		Intent targetIntent = null;
		if (activityCode != 8193) {
			switch (activityCode) {
				// 4097 writes pagerCount into args, 3 without speech and 4 with it, so it needs a
				// non-null bundle.
				case 4097:
					targetIntent = new Intent(getApplicationContext(), MrswActivityNavigation.class);
					if (!BaseActivity.sharedLicenseManager.isSpeechEnabled()) {
						args.putInt("pagerCount", 3);
					} else {
						args.putInt("pagerCount", 4);
					}
					break;
				case 4098:
					targetIntent = new Intent(getApplicationContext(), MrswActivitySearch.class);
					break;
				// 4100 and 4101 reset the zoom before leaving.
				case 4100:
					if (viewer != null) {
						viewer.resetZoom();
					}
					targetIntent = new Intent(getApplicationContext(), MrswActivityEdit.class);
					break;
				case 4099:
					targetIntent = new Intent(getApplicationContext(), MrswActivityHelp.class);
					break;
				case 4101:
					if (viewer != null) {
						viewer.resetZoom();
					}
					targetIntent = new Intent(getApplicationContext(), ViewerActivity.class);
					break;
				default:
					break;

			}
			// The drawer lock is toggled and the page end is logged before leaving; on cancel,
			// onActivityResult logs the page start again.
			if (targetIntent != null) {
				overlayController.toggleEndDrawerLock();
				AnalyticsLogger.logPageEnd(getApplicationContext(), viewer.getCurrentViewNumber(), viewer.getSpreadMode(), false);
				targetIntent.putExtra("args", args);
				startActivityForResult(targetIntent, activityCode);
			}
		} else {
			try {
				targetIntent = new Intent();
				targetIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
				targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(targetIntent);
			} catch (ActivityNotFoundException e) {
				targetIntent = new Intent("android.intent.action.VIEW");
				targetIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.tts"));
				targetIntent.setPackage("com.android.vending");
				startActivity(targetIntent);
			}
		}
	}

	/**
	 * Sets the tap-to-turn preference, builds the bar once, and adds it over the content.
	 */
	private void showBottomBar() {
		BaseActivity.sharedLicenseManager.setTurningPageOnTap(true);
		if (bottomBar == null) {
			// Previous and next first call goToPage with pageTurnDelay, then the listener's
			// direction methods with the current view; the centre tap acts like clearHighlight.
			bottomBar = new BottomBar(getApplicationContext(), new BottomBar.BottomBarListener() {
				@Override
				public void onPrevious() {
					viewer.goToPage(getResources().getInteger(IntegerIds.pageTurnDelay));
					viewerListener.goToPreviousPage(viewer.getCurrentViewNumber());
				}

				@Override
				public void onCenterTap() {
					viewerListener.clearHighlight();
				}

				@Override
				public void onNext() {
					viewer.goToPage(getResources().getInteger(IntegerIds.pageTurnDelay));
					viewerListener.goToNextPage(viewer.getCurrentViewNumber());
				}
			});
			contentContainer.addView(bottomBar, new FrameLayout.LayoutParams(-1, -1));
		}
		// The bar is active only for vertical layout or vertical scroll.
		bottomBar.setActive((BaseActivity.sharedLicenseManager.isVerticalLayout() || BaseActivity.sharedLicenseManager.getPreferences().isVerticalScroll()));
		// The tap areas are drawn only when the preference asks for it; the bar exists either way.
		if (BaseActivity.sharedLicenseManager.getPreferences().isDisplayTapArea()) {
			bottomBar.show();
		} else {
			bottomBar.hide();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (viewer != null) {
			boolean isLandscape = DisplayUtils.isLandscape(config);
			// Only when the orientation no longer matches the viewer's spread mode are the page
			// label and bookmark updated, using the cached file's index for the new orientation;
			// the bookmark check passes the viewer's current spread mode.
			if (viewer.getSpreadMode() != isLandscape) {
				String cacheName = CacheHelper.getFileName(getApplicationContext(), BaseActivity.sharedLicenseManager.getStoreId());
				int viewNumber = BaseActivity.sharedLicenseManager.getReader().getIndexOf(cacheName, isLandscape);

				toolbarController.updatePageLabel(viewNumber, isLandscape);
				updateBookmarkIcon(viewNumber, viewer.getSpreadMode());
			}
		}
		// The top panel is hidden on a later handler pass after every configuration change.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (toolbarController != null) {
					toolbarController.hideTopPanelInstantly();
				}
			}
		});
	}

	/**
	 * Closes the topmost overlay in this order: end drawer, link popup, float windows, navigation
	 * window. Only when none is open and the viewer menu is not visible does it end the session
	 * through hideToast; a visible menu alone consumes the back press with no action.
	 */
	@Override
	public void onBackPressed() {
		boolean damnit = true;
		if (overlayController != null && overlayController.isEndDrawerOpen()) {
			overlayController.closeDrawers();
		} else if (linkPopup != null && linkPopup.isShowing()) {
			linkPopup.hide();
		} else if (floatWindowController != null && floatWindowController.isWindowShowing()) {
			floatWindowController.animateWindowsOut();
		} else if (isNavigationWindowShown()) {
			removeNavigationWindow();
		} else if (!viewer.isMenuVisible()) {
			damnit = false;
		}
		if (!damnit) {
			hideToast();
		}
	}

	/**
	 * The view number and spread mode are read before any navigation so the page-start log on
	 * cancel uses the view the user left. Handled codes schedule the overlay hide; unhandled ones
	 * unlock the drawers if the chrome is visible.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		int viewNumber = viewer.getCurrentViewNumber();
		boolean isSpreadMode = viewer.getSpreadMode();
		boolean damnit = true;
		if (responseCode == RESULT_OK) {
			Bundle resultBundle = intent.getExtras();
			boolean jumpToPageId = false;
			switch (requestCode) {
				// 4097 jumps to pageId whenever extras exist.
				case 4097:
					jumpToPageId = resultBundle != null;
					break;
				case 4098:
					// Float windows are dismissed before any jump from the search screen.
					floatWindowController.dismissWindows();
					if (resultBundle != null) {
						int fragmentId = resultBundle.getInt("fragmentId", 0);
						if (fragmentId == 4353) {
							PageLocation documentState = (PageLocation) resultBundle.getSerializable("documentState");
							if (documentState != null) {
								final int pageIndex = BaseActivity.sharedLicenseManager.getReader().getIndexOf(documentState.getPageId(), isSpreadMode);
								final String assetId = documentState.getAssetId();
								final String rangeId = documentState.getRangeId();
								// With both ids present, the range is highlighted after the move
								// through the delayed callback; otherwise the page only changes.
								if (!assetId.isEmpty() && !rangeId.isEmpty()) {
									navigateToPageWithCallback(pageIndex, isSpreadMode, false, false, new Runnable() {
										@Override
										public void run() {
											ArrayList<String> annotationIdList = new ArrayList<>();
											annotationIdList.add(rangeId);
											viewer.showPageImages(pageIndex, assetId, annotationIdList);
										}
									});
								} else {
									navigateToPage(pageIndex, isSpreadMode, false, false);
								}
							}
						}
						// fragmentId 4354 jumps through pageId like 4097; 4353 has already
						// navigated above.
						jumpToPageId = fragmentId == 4354;
					}
					break;
				case 4100:
					viewer.saveState();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							toolbarController.getToolbar().setNavigationIcon(ColorUtils.tintDrawable(getApplicationContext(), DrawableIds.navigationIcon, ColorIds.toolbarIconTint));
						}
					}, BaseActivity.sharedLicenseManager.mediumAnimTime);
					break;
				case 4101:
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							toolbarController.getToolbar().setNavigationIcon(ColorUtils.tintDrawable(getApplicationContext(), DrawableIds.navigationIcon, ColorIds.toolbarIconTint));
						}
					}, BaseActivity.sharedLicenseManager.mediumAnimTime);
					break;
				default:
					damnit = false;
					break;
			}
			if (jumpToPageId) {
				String text = resultBundle.getString("pageId");
				navigateToPage(BaseActivity.sharedLicenseManager.getReader().getIndexOf(text, isSpreadMode), isSpreadMode, false, false);
			}
		} else if (responseCode == RESULT_CANCELED) {
			switch (requestCode) {
				case 4097:
				case 4098:
				case 4099:
					break;
				// 4100 saves the viewer state, then falls through into 4101 for the icon re-tint.
				case 4100:
					viewer.saveState();
				case 4101:
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							toolbarController.getToolbar().setNavigationIcon(ColorUtils.tintDrawable(getApplicationContext(), DrawableIds.navigationIcon, ColorIds.toolbarIconTint));
						}
					}, BaseActivity.sharedLicenseManager.mediumAnimTime);
					break;
				default:
					damnit = false;
					break;
			}
			// Every cancel logs the page start again, since leaving logged the page end.
			AnalyticsLogger.logPageStart(getApplicationContext(), viewNumber, isSpreadMode);
		} else {
			damnit = false;
		}
		if (damnit) {
			scheduleHideOverlay(BaseActivity.sharedLicenseManager.shortAnimTime);
		} else if (toolbarController.isChromeVisible()) {
			overlayController.unlockDrawers();
		}
	}

	/**
	 * Gaining focus logs a page start and losing it logs a page end; the system bars helper is
	 * told only about gains.
	 */
	@Override
	public void onWindowFocusChanged(boolean isInForeground) {
		super.onWindowFocusChanged(isInForeground);
		if (viewer != null) {
			Context appContext = getApplicationContext();
			int currentViewNumber = viewer.getCurrentViewNumber();
			boolean isSpreadMode = viewer.getSpreadMode();
			if (isInForeground) {
				AnalyticsLogger.logPageStart(appContext, currentViewNumber, isSpreadMode);
			} else {
				AnalyticsLogger.logPageEnd(appContext, currentViewNumber, isSpreadMode, true);
			}
		}
		if (isInForeground) {
			systemBarsController.onFocus();
		}
	}

	/**
	 * Hides the chrome after the platform's short animation time. The window is created only when
	 * absent; if one already exists, x and m are not applied.
	 */
	protected void showNavigationWindow(int x, String m) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toolbarController.hideChrome();
			}
		}, getResources().getInteger(android.R.integer.config_shortAnimTime));
		if (navigationWindow == null) {
			navigationWindow = new NavigationWindow(getApplicationContext());
			navigationWindow.setNavigationWindowEventListener(new NavigationListener() {
				@Override
				public boolean applyPosition(int position) {
					// In spread mode the position is saved as the last page by element name, then
					// converted with getPageIndex(position, false) before navigating.
					boolean isSpreadMode = viewer.getSpreadMode();
					if (isSpreadMode) {
						String pageId = BaseActivity.sharedLicenseManager.getReader().getElementName(position);
						saveLastPage(pageId);
						position = BaseActivity.sharedLicenseManager.getReader().getPageIndex(position, false);
					}
					navigateToPage(position, isSpreadMode, true, true);
					return false;
				}

				@Override
				public void onError(int result) {
					if (result == -20212) {
						showToastResource(StringIds.errorUnavailable);
					} else {
						showErrorDialog(result);
					}
				}

				@Override
				public void onDismiss() {
					// Removal is posted to the handler instead of running inside the window's own
					// callback.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeNavigationWindow();
						}
					});
				}
			});
			overlayContainer.addView(navigationWindow, new FrameLayout.LayoutParams(-1, -1));
			int pageIndex = BaseActivity.sharedLicenseManager.getReader().getPageIndex(x, viewer.getSpreadMode());
			navigationWindow.openPage(pageIndex, m);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activityMain);

		// On API 28 and later the WebView data directory gets a suffix; the platform throws
		// IllegalStateException if a WebView already exists in the process, and that is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				WebView.setDataDirectorySuffix("MrswViewer");
			} catch (IllegalStateException ignore) {
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams param = getWindow().getAttributes();
			// Failures are ignored, and the attributes are written back either way.
			try {
				// Set through reflection so the code also builds against SDKs without the field
				WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode").setInt(param, 2);
			} catch (Exception e) {
				// Do nothing
			}
			getWindow().setAttributes(param);
		}

		View container = findViewById(ViewIds.rootLayout);
		systemBarsController.setup(container);
		systemBarsController.apply(getWindow().getDecorView(), true, false);

		if (systemBarsController.hasCutout()) {
			View appBar = findViewById(ViewIds.appBarLayout);
			int statusBarHeight = getNetworkStatus();
			appBar.setPadding(0, statusBarHeight, 0, 0);
		}

		updateSystemBars();

		// Any earlier receiver is unregistered before a new one is registered for noisy-audio,
		// media-button and running-state broadcasts.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		audioReceiver = new MrswReceiverAudioController();
		IntentFilter mediaButtonFilter = new IntentFilter();
		mediaButtonFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		mediaButtonFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonFilter.addAction("action.UPDATE_RUNNING_STATE");
		registerReceiver(audioReceiver, mediaButtonFilter);

		// initSession creates the controller that the next two calls read, so this order must
		// hold.
		initSession();
		initSyncServices();
		initViews();

		// Posted so the startup sequence runs after the view hierarchy set up here exists.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onStartupSequence();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MiscIds.menuMain, menu);

		// The settings item is always hidden, so settings open only through the drawer menu.
		MenuItem drmReloadItem = menu.findItem(ViewIds.menuSettings);
		BaseActivity.sharedLicenseManager.getReader().getPageOptions();
		drmReloadItem.setVisible(false);

		// Kept for setBookmarkChecked; the icon is synced with the cache once the viewer exists.
		bookmarkItem = menu.findItem(ViewIds.menuBookmark);
		ColorUtils.tintDrawableDefault(getApplicationContext(), bookmarkItem.getIcon());

		MenuItem menuItem2 = menu.findItem(ViewIds.menuDrawer);
		ColorUtils.tintDrawableDefault(getApplicationContext(), menuItem2.getIcon());

		if (viewer != null) {
			updateBookmarkIcon(viewer.getCurrentViewNumber(), viewer.getSpreadMode());
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (dictionaryPanel != null) {
			dictionaryPanel.unregisterStateReceiver();
		}
		if (viewer != null) {
			viewer.showNext();
		}
		SpeechManager.release();
		MrswMeCLSupporter.getInstance().finalizeMeCL();
		TextLayoutRenderer.release();
		// killProcess ends this process, so static state such as the shared controller does not
		// carry into the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == ViewIds.menuSettings) {
			showSettingsDialog();
		} else if (itemId == ViewIds.menuBookmark) {
			// The icon flips from its checked state before the cache is updated through addPages
			// for the current view; the toolbar thumbnail is then refreshed by page index.
			setBookmarkChecked(!menuItem.isChecked());
			int currentViewNumber = viewer.getCurrentViewNumber();
			boolean isSpreadMode = viewer.getSpreadMode();
			CacheHelper.addPages(getApplicationContext(), BaseActivity.sharedLicenseManager.getStoreId(), currentViewNumber, isSpreadMode);
			if (toolbarController != null) {
				int page = BaseActivity.sharedLicenseManager.getReader().getPageIndex(currentViewNumber, isSpreadMode);
				toolbarController.refreshThumbnail(page);
			}
		} else if (itemId == ViewIds.menuDrawer) {
			overlayController.openEndDrawer();
		} else if (itemId == android.R.id.home) {
			hideToast();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * If the download is complete for the store and language, the controller resumes; otherwise in
	 * portrait and offline a message is shown.
	 */
	private void onStartupSequence() {
		updateBookmarkIcon(viewer.getCurrentViewNumber(), viewer.getSpreadMode());
		if (CacheHelper.isDownloadComplete(getApplicationContext(), BaseActivity.sharedLicenseManager.getStoreId(), BaseActivity.sharedLicenseManager.getLanguage())) {
			BaseActivity.sharedLicenseManager.resume();
		} else if (BaseActivity.sharedLicenseManager.isPortrait() && !NetworkUtils.isOnline(getApplicationContext())) {
			showMessageDialog(getString(StringIds.messageOffline));
		}
		String searchText = BaseActivity.sharedLicenseManager.getSearchQuery();
		// With no query, or when search is unavailable, the first launch shows the help dialog
		// (type 1, whose result calls showConfirmDialog) and records that; later launches call
		// showConfirmDialog directly. A query opens the search screen instead.
		if (searchText == null || !BaseActivity.sharedLicenseManager.isSearchable()) {
			if (!BaseActivity.sharedLicenseManager.getPreferences().isTutorialStartUp()) {
				Bundle args = new Bundle();
				args.putInt("type", 1);
				HelpDialog dialog = HelpDialog.newInstance(args);
				dialog.show(getSupportFragmentManager(), HelpDialog.class.getSimpleName());
				BaseActivity.sharedLicenseManager.setTutorialStartUp(true);
			} else {
				showConfirmDialog();
			}
		} else {
			Bundle args = new Bundle();
			args.putString("queryText", searchText);
			startActivityByCode(4098, args);
		}
		// Restores the bottom bar when tap-to-turn was left on.
		if (BaseActivity.sharedLicenseManager.getPreferences().isTurningPageOnTap()) {
			showBottomBar();
		}
	}

	/**
	 * Order matters: the drawer menu and containers come first, then the chrome, then
	 * rebuildViewer. The viewer view is added before the indicator so the indicator sits on top,
	 * and the float window and inset controllers come last.
	 */
	private void initViews() {
		overlayController = new DrawerMenu(getWindow().getDecorView(), menuItemClickListener);
		contentContainer = findViewById(ViewIds.contentFrame);
		// The background colour is the value returned by getViewWidth.
		int backgroundColor = BaseActivity.sharedLicenseManager.getViewWidth(getApplicationContext());
		contentContainer.setBackgroundColor(backgroundColor);
		ViewGroup toolbarContainer = findViewById(ViewIds.toolbarContainer);
		if (toolbarContainer != null) {
			applyBackground(toolbarContainer);
			setupViews(toolbarContainer);
		}

		overlayContainer = findViewById(ViewIds.overlayFrame);
		popupContainer = findViewById(ViewIds.popupFrame);
		sideContainer = findViewById(ViewIds.sideFrame);

		String cacheName = CacheHelper.getFileName(getApplicationContext(), BaseActivity.sharedLicenseManager.getStoreId());
		boolean isLandscape = DisplayUtils.isLandscape(getResources().getConfiguration());
		int viewNumber = BaseActivity.sharedLicenseManager.getReader().getIndexOf(cacheName, isLandscape);
		// Built with the cached start view for the current orientation; page picks from the chrome
		// go through navigateToPage.
		toolbarController = new ViewerChrome(getWindow().getDecorView(), BaseActivity.sharedLicenseManager.getLayoutMode(), viewNumber, isLandscape, new ViewerChrome.ChromeListener() {
			@Override
			public void onLeadingButtonClick() {
				Bundle args = new Bundle();
				args.putInt("position", 0);
				args.putInt("sheetNumber", getSheetNumber());
				startActivityByCode(4097, args);
			}

			@Override
			public void onPagePreview(int result) {
				showErrorDialog(result);
			}

			@Override
			public void onNavigationClick() {
				hideToast();
			}

			// Showing the chrome shows the system bars and sets drawer lock mode 1; hiding it
			// hides the bars, unlocks the drawers, refreshes the bookmark icon and updates the
			// insets.
			@Override
			public void onChromeShown() {
				systemBarsController.show();
				overlayController.setLockMode(1);
				updateInsets();
			}

			@Override
			public void onChromeHidden() {
				systemBarsController.hide();
				overlayController.unlockDrawers();
				updateBookmarkIcon(viewer.getCurrentViewNumber(), viewer.getSpreadMode());
				updateInsets();
			}

			@Override
			public void onPageSelected(int newPage, boolean isSpreadMode, boolean checkState, boolean interrupt) {
				navigateToPage(newPage, isSpreadMode, checkState, interrupt);
			}
		});
		toolbarController.getToolbar().setTitle(BaseActivity.sharedLicenseManager.getTitle());
		setSupportActionBar(toolbarController.getToolbar());
		rebuildViewer();
		contentContainer.addView(viewer.getView(), new ViewGroup.LayoutParams(-1, -1));
		contentContainer.addView(pageIndicator);

		// The layout is invalidated at start only when isNonJapanese, isWide and quick view are
		// all true.
		if (BaseActivity.sharedLicenseManager.isNonJapanese() && BaseActivity.sharedLicenseManager.isWide() && BaseActivity.sharedLicenseManager.getPreferences().isQuickViewEnabled()) {
			viewer.invalidateLayout();
		}

		floatWindowController = new FloatWindowController();

		// The toggle host persists quick view: turning it on invalidates the layout and turning it
		// off reloads the content.
		insetController = new SpreadToggleController(getWindow().getDecorView(), new SpreadToggleController.ToggleHost() {
			@Override
			public boolean isChecked() {
				return BaseActivity.sharedLicenseManager.getPreferences().isQuickViewEnabled();
			}

			@Override
			public void setChecked(boolean checked) {
				BaseActivity.sharedLicenseManager.setQuickViewEnabled(checked);
				String showText;
				if (checked) {
					viewer.invalidateLayout();
					// The previous toast is cancelled first so only one toggle message shows at a
					// time.
					if (toast2 != null) {
						toast2.cancel();
					}
					Context context = MrswActivityMain.this;
					showText = context.getString(StringIds.formatToggleOn, context.getString(StringIds.labelToggleFeature));
				} else {
					viewer.reloadContent();
					if (toast2 != null) {
						toast2.cancel();
					}
					Context context = MrswActivityMain.this;
					showText = context.getString(StringIds.formatToggleOff, context.getString(StringIds.labelToggleFeature));
				}
				toast2 = Toast.makeText(MrswActivityMain.this, showText, Toast.LENGTH_SHORT);
				toast2.show();
			}
		});
	}

	/**
	 * Builds the shared controller from the two serializable extras; every other part of the
	 * activity reads it.
	 */
	private void initSession() {
		BaseActivity.sharedLicenseManager = ReaderController.create(
				getApplicationContext(),
				(ViewerData) getIntent().getSerializableExtra("DATASET_VIEWER"),
				(DownloadItem) getIntent().getSerializableExtra("DATASET_CONTENT"));
		AnalyticsLogger.init(getApplicationContext());
		// The bitmap loader singleton is obtained with the controller's orientation.
		BitmapLoader.getInstance(BaseActivity.sharedLicenseManager.getOrientation());

		MeCLTables tables = BaseActivity.sharedLicenseManager.getReader().getFontTables();
		// The font manager is set up only when the viewer setting is non-empty.
		if (!TextUtils.isEmpty(tables.getViewerSetting())) {
			int colorMode = BaseActivity.sharedLicenseManager.getColorMode();
			int renderMode = BaseActivity.sharedLicenseManager.getOrientation();
			String locale = BaseActivity.sharedLicenseManager.getLocale();
			String fontConfig = BaseActivity.sharedLicenseManager.resolvePath(tables.getFont());
			MrswFontManager.initialize(
					getApplicationContext(),
					colorMode,
					renderMode,
					locale,
					fontConfig,
					new MrswFontManager.DownloadListener() {
						@Override
						public void onProgressUpdate(MrswFontComponents fontComponents, int progressValue) {
						}

						@Override
						public void onFinish(MrswFontComponents fontComponents, int errorCode) {
							// Error -20999 retries the download; once every font is downloaded,
							// the main sheet prefetches its neighbours.
							if (errorCode == -20999) {
								MrswFontManager.retryExecuteDownload(getApplicationContext(), fontComponents);
							} else if (MrswFontManager.isAllDownloaded() && floatWindowController != null) {
								floatWindowController.resumeFloatWindow();
							}
						}
					});
		}
	}

	/**
	 * Starts the engine and the page load. The load callback keeps the latest progress and maximum
	 * and posts the toolbar update to the UI thread.
	 */
	private void initSyncServices() {
		BaseActivity.sharedLicenseManager.initEngine(getApplicationContext());

		BaseActivity.sharedLicenseManager.startLoad(new PageCallback() {
			private int progressMax = 0;

			private int progressValue = 0;

			private final Runnable progressUpdater = new Runnable() {
				@Override
				public void run() {
					if (toolbarController != null) {
						toolbarController.updateProgressBar(progressValue, progressMax);
					}
				}
			};

			// The progress bar is hidden with a flag that is true only when the reason is 0.
			@Override
			public void onFinished(int loadingReason) {
				if (toolbarController != null) {
					toolbarController.hideProgressBar(loadingReason == 0);
				}
			}

			@Override
			public void onProgress(int progressValue) {
				this.progressValue = progressValue;
				MrswActivityMain.this.runOnUiThread(progressUpdater);
			}

			// Only stores the maximum; the bar shows it at the next progress update.
			@Override
			public void onPageCount(int max) {
				this.progressMax = max;
			}
		});

		// Initialize the Speech engine
		if (BaseActivity.sharedLicenseManager.isTextViewable()) {
			// Speech is set up only when the text is viewable; missing voice data opens the
			// install confirm.
			EngineListener engineListener = new EngineListener() {
				@Override
				public void onMissingVoiceData() {
					showRatingDialog();
				}
			};
			String language = BaseActivity.sharedLicenseManager.getLocale();
			// The book language (the metadata's primary language) is used when present,
			// and the locale otherwise.
			String speechLanguage = !TextUtils.isEmpty(BaseActivity.sharedLicenseManager.getPrimaryLanguage()) ? BaseActivity.sharedLicenseManager.getPrimaryLanguage() : language;
			SpeechManager.initialize(
					getApplicationContext(),
					speechLanguage,
					BaseActivity.sharedLicenseManager.getReader().getStyleSettings(),
					engineListener);
		}

		// Runs last, after the load and speech setup have started.
		BaseActivity.sharedLicenseManager.clearStore();
	}
}
