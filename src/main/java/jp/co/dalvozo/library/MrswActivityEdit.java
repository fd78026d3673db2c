/*
 * Runs the annotation editing screen: a full-size AnnotationView in a container, a floating action
 * button menu that picks edit mode 1 (text), 2 (picture) or 3 (undo/redo), and one toolbar panel
 * per mode. Setup is a chain of posted runnables: onCreate posts setupToolbar, which posts
 * setupViewer, which posts initFabMenu, which posts showInitialHelp; each step uses views the step
 * before created, such as container. The viewer reports events through ViewListener callbacks that
 * open edit or confirm dialogs, and their results come back through onDialogResult, routed by the
 * "type" and "action" bundle values. The AnnotationManager singleton holds the shared undo history
 * and the current mode value.
 */
package jp.co.dalvozo.library;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.annotation.AnnotationManager;
import app.annotation.Sheet;
import app.settings.BaseDialogFragment;
import app.settings.ConfirmDialogFragment;
import app.settings.EditDialogFragment;
import app.settings.HelpDialog;
import app.store.CacheHelper;
import app.zalvovex.AnalyticsLogger;
import app.ui.toolbar.PenToolbar;
import app.ui.toolbar.ShapeToolbar;
import app.ui.toolbar.TextToolbar;
import app.ui.toolbar.ToolbarPanel;
import app.util2.ColorUtils;
import app.util2.DisplayUtils;
import jp.co.dalvozo.viewer.AnnotationView;
import jp.co.dalvozo.viewer.ViewListener;

/**
 *  注釈編集画面
 */
public class MrswActivityEdit extends BaseActivity implements BaseDialogFragment.DialogCallback {

	/**
	 * ビューア部分
	 */
	private ViewerHolder viewerHolder = null;

	/**
	 * FABメニュー
	 */
	private FabMenu fabMenu = null;

	/**
	 * ツールバーの操作
	 */
	private ToolbarControls toolbarControls = null;

	/**
	 * 親のビュー
	 */
	private ViewGroup container;

	/**
	 * 表示アニメーション
	 */
	protected Animation enterAnimation;

	/**
	 * 非表示アニメーション
	 */
	protected Animation exitAnimation;

	/**
	 * テキスト入力ダイアログ表示
	 *
	 * @param id
	 * @param label
	 */
	private void showInputDialog(int id, String label) {
		// Type 501 with action 100 is the pair onDialogResult checks to return the typed text;
		// putting "inputId" makes the result edit that existing annotation through onTextInput.
		Bundle bundle = new Bundle();
		bundle.putInt("type", 501);
		bundle.putInt("action", 100);
		bundle.putInt("inputId", id);
		bundle.putString("inputText", label);
		EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(bundle);
		editDialogFragment.show(getSupportFragmentManager(), EditDialogFragment.TAG2);
	}

	/**
	 * テキスト入力ダイアログ表示
	 *
	 * @param x
	 * @param y
	 */
	private void showPositionDialog(int x, int y) {
		// Same 501/100 dialog but without "inputId", so onDialogResult reads the id as -1 and adds
		// a new text annotation at (positionX, positionY).
		Bundle bundle = new Bundle();
		bundle.putInt("type", 501);
		bundle.putInt("action", 100);
		bundle.putInt("positionX", x);
		bundle.putInt("positionY", y);
		EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(bundle);
		editDialogFragment.show(getSupportFragmentManager(), EditDialogFragment.TAG2);
	}

	/**
	 * メッセージ表示
	 *
	 * @param what
	 */
	private void showMessageDialog(int what) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", what);
		String value;
		// Codes 1 to 3 match the FAB menu's edit modes; any other code gets the default message.
		// For example, what = 2 formats editMessageFormat with the picture mode's name.
		switch (what) {
			case 1:
				value = getString(StringIds.editMessageFormat, getString(StringIds.modeText));
				break;
			case 2:
				value = getString(StringIds.editMessageFormat, getString(StringIds.modePicture));
				break;
			case 3:
				value = getString(StringIds.editMessageFormat, getString(StringIds.modeUndoRedo));
				break;
			default:
				value = getString(StringIds.editMessageDefault);
				break;
		}
		bundle.putString("message", value);
		// The "type" stored above is replaced here by 100, so the result is routed by action 5 in
		// the confirm-dialog branch of onDialogResult.
		bundle.putInt("type", 100);
		bundle.putInt("action", 5);
		bundle.putInt("positiveResourceId", StringIds.buttonOk);
		bundle.putInt("negativeResourceId", StringIds.buttonCancel);
		bundle.putBoolean("canceledOnTouchOutside", true);
		// ダイアログ表示
		ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(bundle, null);
		confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
	}

	@Override
	public void onResult(String tag) {
		// For the edit dialog's tag, the drawing in progress on the annotation view is cancelled.
		if(tag.equals(EditDialogFragment.TAG2)) {
			viewerHolder.annotationView.cancelDrawing();
		}
	}

	@Override
	public void onDialogResult(Bundle bundle, int button) {
		// A missing "type" reads as 0, which matches no case, so the result is ignored; 100 covers
		// confirm dialogs and 501 the text edit dialog.
		int type = bundle.getInt("type", 0);
		switch(type) {
			// confirmdialog
			case 100:
				int action = bundle.getInt("action", 0);
				switch(action) {
					// Delete confirmation from showNoticeDialog: on OK the stored annotation id is
					// selected, then drawing is cancelled.
					case 4:
						if(button == Dialog.BUTTON_POSITIVE) {
							int id = bundle.getInt("inputId");
							viewerHolder.annotationView.selectAnnotation(id);
							viewerHolder.annotationView.cancelDrawing();
						}
						break;
					case 5:
						if(button == Dialog.BUTTON_POSITIVE) {
							if(viewerHolder != null) {
								viewerHolder.annotationView.applyTool(viewerHolder.viewerIndex, true);
							}
						}
						// Runs for either button, after the positive-only reapply of the tool.
						BaseActivity.sharedLicenseManager.pause();
						break;
				}
				break;
			// editdialog
			case 501:
				// Reuses the action variable declared in the case 100 branch, since both cases
				// share the switch's scope.
				action = bundle.getInt("action", 0);
				if(action == 100) {
					String txt = bundle.getString("inputText", "");
					// The -1 default marks a position dialog, because showPositionDialog never
					// puts "inputId"; showPositionDialog(40, 80) leads to addTextAnnotation(txt,
					// Point(40, 80)).
					int id = bundle.getInt("inputId", -1);
					if(id == -1) {
						int x = bundle.getInt("positionX", 0);
						int y = bundle.getInt("positionY", 0);
						Point point = new Point(x, y);
						viewerHolder.annotationView.addTextAnnotation(txt, point);
					} else {
						viewerHolder.annotationView.onTextInput(id, txt);
					}
				}
				break;
		}	// end switch
	}

	/**
	 * ツールバーコントロール
	 */
	class ToolbarControls {

		/**
		 * テキストバー
		 */
		public TextPanel textPanel = new TextPanel();

		/**
		 * Holds the text-mode toolbar, which stays null until initTextButton runs, and the
		 * listener wired into it.
		 */
		class TextPanel {

			private TextToolbar textToolbar;

			private final ToolbarPanel.ToolbarListener listener = new ToolbarPanel.ToolbarListener() {
				@Override
				public void onUndo() {
					AnnotationManager annotationManager = AnnotationManager.getInstance();
					// Undo steps back in the history with previousEntry and redo forward with
					// nextEntry, the same pairing as the undo/redo panel's listener.
					Sheet sheet = annotationManager.previousEntry(viewerHolder.getCurrentPage());
					// Button states are refreshed from the manager after stepping and before the
					// view receives the sheet for the current page.
					setTextUndoRedoEnabled(annotationManager.hasPrevious(), annotationManager.hasNext());
					viewerHolder.annotationView.setCurrentAnnotationSet(sheet);
				}

				@Override
				public void onRedo() {
					AnnotationManager annotationManager = AnnotationManager.getInstance();
					Sheet sheet = annotationManager.nextEntry(viewerHolder.getCurrentPage());
					setTextUndoRedoEnabled(annotationManager.hasPrevious(), annotationManager.hasNext());
					viewerHolder.annotationView.setCurrentAnnotationSet(sheet);
				}

				@Override
				public void onPanelAction(int what) {
					showMessageDialog(what);
				}

				@Override
				public void onClosed() {
					// Closing the panel ends editing and brings the FAB back if the menu exists.
					onEditFinished();
					if(fabMenu != null) {
						fabMenu.showFab();
					}
				}
			};

			/**
			 * Any earlier toolbar is removed first, so repeated switches to text mode leave one
			 * toolbar in the container.
			 */
			protected void initTextButton() {
				if(textToolbar != null) {
					container.removeView(textToolbar);
				}
				textToolbar = new TextToolbar(getApplicationContext());
				textToolbar.showPanel(true, listener);
				container.addView(textToolbar);
			}

			protected void setTextUndoRedoEnabled(boolean enabledUndo, boolean enabledRedo) {
				// Without this check the call would fail before initTextButton, because
				// setSwipeEnabled updates both panels.
				if(textToolbar != null) {
					textToolbar.setEnabledUndoButton(enabledUndo);
					textToolbar.setEnabledRedoButton(enabledRedo);
				}
			}
		}    // end TextPanel

		/**
		 * 図形描画
		 */
		class ShapePanel {

			/**
			 * Picture-mode (mode 2) toolbar, null until initShapeButton runs.
			 */
			private PenToolbar penToolbar;

			private final ToolbarPanel.ToolbarListener listener = new ToolbarPanel.ToolbarListener() {
				// Undo and redo do nothing in this panel; the history is stepped only by the text
				// and undo/redo panels.
				@Override
				public void onUndo() {
				}

				@Override
				public void onRedo() {
				}

				@Override
				public void onPanelAction(int what) {
					showMessageDialog(what);
				}

				@Override
				public void onClosed() {
					onEditFinished();
					if(fabMenu != null) {
						fabMenu.showFab();
					}
				}
			};

			protected void initShapeButton() {
				if(penToolbar != null) {
					container.removeView(penToolbar);
				}
				penToolbar = new PenToolbar(getApplicationContext());
				penToolbar.showPanel(true, listener);
				container.addView(penToolbar);
			}
		}    // end ShapePanel

		/**
		 * Undo Redo
		 */
		class UndoRedoPanel {

			/**
			 * The undo/redo mode uses a ShapeToolbar instance.
			 */
			private ShapeToolbar undoRedoToolbar;

			private final ToolbarPanel.ToolbarListener listener = new ToolbarPanel.ToolbarListener() {
				@Override
				public void onUndo() {
					AnnotationManager annotationManager = AnnotationManager.getInstance();
					Sheet sheet = annotationManager.previousEntry(viewerHolder.getCurrentPage());
					setUndoRedoEnabled(annotationManager.hasPrevious(), annotationManager.hasNext());
					viewerHolder.annotationView.setCurrentAnnotationSet(sheet);
				}

				@Override
				public void onRedo() {
					AnnotationManager annotationManager = AnnotationManager.getInstance();
					Sheet sheet = annotationManager.nextEntry(viewerHolder.getCurrentPage());
					setUndoRedoEnabled(annotationManager.hasPrevious(), annotationManager.hasNext());
					viewerHolder.annotationView.setCurrentAnnotationSet(sheet);
				}

				@Override
				public void onPanelAction(int what) {
					showMessageDialog(what);
				}

				@Override
				public void onClosed() {
					onEditFinished();

					if(fabMenu != null) {
						fabMenu.showFab();
					}
				}
			};

			/**
			 * Same remove-then-add order as initTextButton, so only one undo/redo toolbar sits in
			 * the container.
			 */
			protected void initUndoButton() {
				if(undoRedoToolbar != null) {
					container.removeView(undoRedoToolbar);
				}
				undoRedoToolbar = new ShapeToolbar(getApplicationContext());
				undoRedoToolbar.showPanel(true, listener);
				container.addView(undoRedoToolbar);
			}

			protected void setUndoRedoEnabled(boolean enabledUndo, boolean enabledRedo) {
				if(undoRedoToolbar != null) {
					undoRedoToolbar.setEnabledUndoButton(enabledUndo);
					undoRedoToolbar.setEnabledRedoButton(enabledRedo);
				}
			}
		}    // end UndoRedoPanel

		/**
		 * The panels are created along with ToolbarControls; setupViewer reads their toolbar
		 * fields to remove them before replacing ToolbarControls.
		 */
		public ShapePanel shapePanel = new ShapePanel();

		public UndoRedoPanel undoRedoPanel = new UndoRedoPanel();
	}    // end ToolbarControls

	/**
	 * Floating Action Button
	 */
	class FabMenu {

		/**
		 * メインボタン
		 */
		private FloatingActionButton fab;

		/**
		 * FABメニュー
		 */
		private View menuView;

		/**
		 * Panelを入れるコンテナ
		 */
		private LinearLayout menuContainer;

		/**
		 * メニュー項目（3つ）
		 */
		private ArrayList<LinearLayout> items;

		/**
		 * 表示フラグ
		 */
		private boolean fabEnabled;

		/**
		 * コンストラクタ
		 */
		FabMenu() {
			// showFab and hideFab act only while fabEnabled is true.
			fabEnabled = true;
			items = new ArrayList<>();

			// The two animators fade the menu overlay's background between transparent and the
			// highlight color over shortAnimTime; ArgbEvaluator blends each color channel
			// separately.
			int highlightColor = ContextCompat.getColor(getApplicationContext(), ColorIds.highlightColor);
			int clearColor = ContextCompat.getColor(getApplicationContext(), android.R.color.transparent);
			showAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), clearColor, highlightColor);
			showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// menuView is set in initViews, so neither animator may start before initViews
					// has run.
					menuView.setBackgroundColor((int) animation.getAnimatedValue());
				}
			});
			showAnimator.setDuration(sharedLicenseManager.shortAnimTime);
			showAnimator.setInterpolator(new LinearInterpolator());

			hideAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), highlightColor, clearColor);
			hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					menuView.setBackgroundColor((int) animation.getAnimatedValue());
				}
			});
			hideAnimator.setDuration(sharedLicenseManager.shortAnimTime);
			hideAnimator.setInterpolator(new LinearInterpolator());
		}

		private final ValueAnimator showAnimator;

		private final ValueAnimator hideAnimator;

		/**
		 * パネルを表示する
		 *
		 * @param index
		 * @param buttonVisible true かつ表示中のパネルが無ければボタンを表示
		 */
		private void expandItem(int index, boolean buttonVisible) {
			// visible stays true only when no item is visible yet, so the FAB is shown only for
			// the first item to appear and only if buttonVisible is set. In initViews items 0 and
			// 1 are made visible first, so by the call for item 2 visible is false and showFab is
			// not reached from there.
			boolean visible = true;
			for(LinearLayout item : items) {
				if(item.getVisibility() == View.VISIBLE) {
					visible = false;
				}
			}
			items.get(index).setVisibility(View.VISIBLE);
			fabEnabled = true;
			if(visible && buttonVisible) {
				showFab();
			}
		}

		/**
		 * メインボタンを非表示にする
		 */
		private void hideFab() {
			if(fabEnabled) {
				// Checking for GONE keeps a repeat call from replaying the exit animation.
				if(fab.getVisibility() != View.GONE) {
					fab.startAnimation(exitAnimation);
					fab.setVisibility(View.GONE);
				}
			}
		}

		private boolean isMenuShown() {
			// isShown is true only when menuView and all its ancestors are visible and it is
			// attached to a window.
			return menuView.isShown();
		}

		/**
		 * メニューを表示する
		 */
		private void showMenu() {
			// The overlay appears at once while its background fades in; the item container
			// animates in only if it was GONE.
			menuView.setVisibility(View.VISIBLE);
			showAnimator.start();
			if(menuContainer.getVisibility() == View.GONE) {
				menuContainer.startAnimation(enterAnimation);
				menuContainer.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * FAB をアニメーション付きで再表示する
		 */
		private void showFab() {
			if(fabEnabled) {
				// bringToFront raises the FAB above sibling views that were added after it.
				fab.bringToFront();
				if(fab.getVisibility() == View.GONE) {
					fab.startAnimation(enterAnimation);
					fab.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * メニューを閉じる
		 */
		private void collapseMenu() {
			// The item container hides at once, but the overlay stays VISIBLE until the fade,
			// which has the same duration, ends; only then does isMenuShown return false.
			hideAnimator.start();

			if(menuContainer.getVisibility() != View.GONE) {
				menuContainer.startAnimation(exitAnimation);
				menuContainer.setVisibility(View.GONE);
			}
			menuView.postDelayed(new Runnable() {
				@Override
				public void run() {
					menuView.setVisibility(View.INVISIBLE);
				}
			}, sharedLicenseManager.shortAnimTime);
		}

		protected void initViews() {
			fab = findViewById(ViewIds.fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the main FAB toggles the menu according to isMenuShown.
					if(isMenuShown()) {
						collapseMenu();
					} else {
						showMenu();
					}
				}
			});

			// Inflated without a parent and added to container; initFabMenu removes the previous
			// overlay before a new FabMenu builds this one.
			menuView = View.inflate(MrswActivityEdit.this, LayoutIds.layoutFabMenu, null);
			menuView.setVisibility(View.INVISIBLE);
			// Tapping the overlay outside an item closes the menu.
			menuView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapseMenu();
				}
			});
			container.addView(menuView);

			menuContainer = menuView.findViewById(ViewIds.fabMenuContainer);
			menuContainer.setVisibility(View.GONE);

			LinearLayout item0 = menuView.findViewById(ViewIds.fabItemText);
			// Each item tints its icon and, when clicked, closes the menu and switches mode; the
			// list index is the mode minus one.
			FloatingActionButton fab0 = item0.findViewById(ViewIds.fabText);
			ColorUtils.tintDrawableWith(getApplicationContext(), fab0.getDrawable(), ColorIds.iconTint);
			fab0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapseMenu();
					switchEditMode(1);
				}
			});
			items.add(0, item0);

			LinearLayout item1 = menuView.findViewById(ViewIds.fabItemPicture);
			FloatingActionButton fab1 = item1.findViewById(ViewIds.fabPicture);
			ColorUtils.tintDrawableWith(getApplicationContext(), fab1.getDrawable(), ColorIds.iconTint);
			fab1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapseMenu();
					switchEditMode(2);
				}
			});
			items.add(1, item1);

			LinearLayout item2 = menuView.findViewById(ViewIds.fabItemUndoRedo);
			FloatingActionButton fab2 = item2.findViewById(ViewIds.fabUndoRedo);
			ColorUtils.tintDrawableWith(getApplicationContext(), fab2.getDrawable(), ColorIds.iconTint);
			fab2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapseMenu();
					switchEditMode(3);
				}
			});
			items.add(2, item2);

			// テキスト入力ボタンを有効にする
			expandItem(0, false);
			expandItem(1, false);
			// メインボタンを表示
			expandItem(2, true);
		}

	}    // end FabMenu

	/**
	 * ビューア
	 */
	class ViewerHolder implements ViewListener {

		/**
		 * viewer
		 */
		private AnnotationView annotationView = null;

		/**
		 * ビューア管理番号
		 */
		private int viewerIndex = -1;

		/**
		 * 画面の方向
		 */
		private boolean landscape = false;

		/**
		 * 範囲
		 */
		private Rect viewBounds;

		/**
		 * 現在のページ名
		 *
		 * @return
		 */
		private String getCurrentPage() {
			// The page id comes from the reader using viewerIndex and orientation, and the
			// undo/redo history is looked up by this id.
			return sharedLicenseManager.getReader().getPageId(viewerIndex, landscape);
		}

		@Override
		public void showLoadError(int errorCode) {
			showErrorDialog(errorCode);
		}

		@Override
		public void setMenuVisible(boolean visible) {
			if(annotationView != null) {
				// Forwarded to applyTool for the current viewer; nothing happens before an
				// AnnotationView exists.
				annotationView.applyTool(viewerIndex, visible);
			}
		}

		@Override
		public void showMessage(int id, String label) {
			showInputDialog(id, label);
		}

		@Override
		public void onPageChanged(int x, int y) {
			// Opens the text dialog for a new annotation at (x, y).
			showPositionDialog(x, y);
		}

		@Override
		public void onModeChanged(int changedMode) {
			// Opens the delete confirmation for annotation id changedMode.
			showNoticeDialog(changedMode);
		}

		@Override
		public void setSwipeEnabled(boolean enabledUndo, boolean enabledRedo) {
			// Both panels get the same states; a panel whose toolbar has not been created ignores
			// the call.
			toolbarControls.textPanel.setTextUndoRedoEnabled(enabledUndo, enabledRedo);
			toolbarControls.undoRedoPanel.setUndoRedoEnabled(enabledUndo, enabledRedo);
		}

		protected void initViewer(Configuration configuration) {
			// The old view is removed first so rebuilding after a rotation does not leave two
			// viewers in the container; landscape is set before getIndexOf and the AnnotationView
			// constructor use it.
			removeViewer();
			landscape = DisplayUtils.isLandscape(configuration);

			String fileName = CacheHelper.getFileName(getApplicationContext(), sharedLicenseManager.getStoreId());
			viewerIndex = sharedLicenseManager.getReader().getIndexOf(fileName, landscape);

			// ビューア表示
			annotationView = new AnnotationView(getApplicationContext(), viewerIndex, landscape);
			container.addView(annotationView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
			);
			// 少し遅らせてコンテナの範囲とリスナーを設定し、注釈を有効にする
			annotationView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// This runs mediumAnimTime later so that container has been laid out and its
					// edges are real values rather than zeros.
					viewBounds = new Rect(
						container.getLeft(),
						container.getTop(),
						container.getRight(),
						container.getBottom()
					);
					annotationView.setup(viewBounds, ViewerHolder.this);
					annotationView.enableAnnotations();
				}
			}, sharedLicenseManager.mediumAnimTime);
		}

		/**
		 * viewerを消去
		 */
		protected void removeViewer() {
			// The view is detached, its annotations disabled and the field cleared, so a second
			// call does nothing.
			if(annotationView != null) {
				container.removeView(annotationView);
				annotationView.disableAnnotations();
				annotationView = null;
			}
		}
	}    // end ViewerHolder

	/**
	 * 編集完了
	 */
	private void onEditFinished() {
	}

	/**
	 * 各ツールバーに切り替え
	 *
	 * @param mode
	 */
	private void switchEditMode(int mode) {
		if(fabMenu != null) {
			// The FAB is hidden first while the chosen toolbar takes its place.
			fabMenu.hideFab();
		}
		ActionBar actionBar = getSupportActionBar();
		// The toolbar swap and subtitle need both objects; a mode outside 1 to 3 leaves toolbar
		// and subtitle unchanged.
		if(toolbarControls != null && actionBar != null) {
			String subTitle;
			switch(mode) {
				case 1:
					toolbarControls.textPanel.initTextButton();
					subTitle = getString(StringIds.editSubtitleFormat, getString(StringIds.modeText));
					actionBar.setSubtitle(subTitle);
					break;
				case 2:
					toolbarControls.shapePanel.initShapeButton();
					subTitle = getString(StringIds.editSubtitleFormat, getString(StringIds.modePicture));
					actionBar.setSubtitle(subTitle);
					break;
				case 3:
					toolbarControls.undoRedoPanel.initUndoButton();
					subTitle = getString(StringIds.editSubtitleFormat, getString(StringIds.modeUndoRedo));
					actionBar.setSubtitle(subTitle);
					break;
			}
		}
		if(viewerHolder != null) {
			AnnotationManager annotationManager = AnnotationManager.getInstance();
			int before = annotationManager.getCurrentPage();
			// For before = 1 and mode = 3: history is saved, the edit session for getPenName(1) is
			// ended, one for getPenName(3) starts and the view is told the tool changed. Choosing
			// the same mode again skips all of this.
			if(before != mode) {
				annotationManager.saveHistory(getApplicationContext());
				String screenName = AnalyticsLogger.getPenName(annotationManager.getCurrentPage());
				AnalyticsLogger.logEditEnd(getApplicationContext(), screenName, false);

				screenName = AnalyticsLogger.getPenName(mode);
				AnalyticsLogger.initEdit(getApplicationContext(), screenName);

				viewerHolder.annotationView.onToolChanged(mode, viewerHolder.viewerIndex, true);
			}
			// Undo/redo availability is refreshed whether or not the mode changed.
			boolean previous = annotationManager.hasPrevious();
			boolean next = annotationManager.hasNext();
			viewerHolder.setSwipeEnabled(previous, next);
		}
	}

	/**
	 * 削除確認ダイアログ
	 *
	 * @param id 対象の注釈ID
	 */
	protected void showNoticeDialog(int id) {
		// Type 100 with action 4 routes the OK answer to the select-then-cancel branch of
		// onDialogResult.
		Bundle bundle = new Bundle();
		bundle.putInt("type", 100);
		bundle.putInt("action", 4);
		bundle.putInt("inputId", id);
		bundle.putString("message", getResources().getString(StringIds.deleteConfirmMessage));
		bundle.putInt("positiveResourceId", StringIds.buttonOk);
		bundle.putInt("negativeResourceId", StringIds.buttonCancel);
		bundle.putBoolean("canceledOnTouchOutside", true);
		ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(bundle, null);
		confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
	}

	@Override
	protected void finishWithResult(Bundle bundle) {
		// The edit session for the current mode is logged as ended and history is saved before the
		// current value is reset to 0; a later showInitialHelp then calls switchEditMode(0), which
		// matches no toolbar case.
		super.finishWithResult(bundle);
		AnnotationManager annotationManager = AnnotationManager.getInstance();
		int now = annotationManager.getCurrentPage();
		String screenName = AnalyticsLogger.getPenName(now);
		AnalyticsLogger.logEditEnd(getApplicationContext(), screenName, false);
		annotationManager.saveHistory(getApplicationContext());
		annotationManager.setCurrentPage(0);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back finishes with a null result.
		finishWithResult(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Posted so the rebuild runs after this callback; setupViewer then reruns the chain
		// through initFabMenu and showInitialHelp.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupViewer();
			}
		});
	}

	/**
	 * ツールバー表示初期値設定
	 */
	protected void setupToolbar() {
		Toolbar toolbar = findViewById(ViewIds.toolbar);
		// If the layout has no toolbar, only the viewer setup is posted.
		if(toolbar != null) {
			toolbar.setTitle(StringIds.titleEdit);
			toolbar.setNavigationIcon(ColorUtils.tintDrawable(getApplicationContext(),
				DrawableIds.iconBack, ColorIds.iconTint));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			setSupportActionBar(toolbar);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupViewer();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.layoutEdit);

		// These two animations are shared by the FAB and the menu's item container.
		enterAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
			ThemeResourceIds.themeStyle);
		exitAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
			ThemeResourceIds.themeAccent);

		// Posted so that setup starts after onCreate returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupToolbar();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// An edit session starts on focus gain only once container exists, that is after
			// setupViewer; focus loss ends the session with a null screen name and the true flag.
			if(container != null) {
				AnnotationManager annotationManager = AnnotationManager.getInstance();
				int current = annotationManager.getCurrentPage();
				String screenName = AnalyticsLogger.getPenName(current);
				AnalyticsLogger.initEdit(getApplicationContext(), screenName);
			}
		} else {
			AnalyticsLogger.logEditEnd(getApplicationContext(), null, true);
		}
	}

	/**
	 * FAB 初期化と表示
	 */
	protected void initFabMenu() {
		// The old overlay is removed so rebuilding after a rotation does not stack menus in the
		// container.
		if(fabMenu != null && fabMenu.menuView != null) {
			container.removeView(fabMenu.menuView);
		}
		fabMenu = new FabMenu();
		fabMenu.initViews();

		// showInitialHelp is posted after the new menu exists, because switchEditMode uses
		// fabMenu.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showInitialHelp();
			}
		});
	}

	/**
	 * ビューア設定
	 */
	protected void setupViewer() {
		// The container is looked up on every setup; other members reach it through this field.
		container = findViewById(ViewIds.editContainer);
		int viewWidth = sharedLicenseManager.getViewWidth(getApplicationContext());
		container.setBackgroundColor(viewWidth);

		// A fresh ToolbarControls is made on every setup; the earlier toolbars are taken out of
		// the container first.
		if(toolbarControls != null) {
			container.removeView(toolbarControls.textPanel.textToolbar);
			container.removeView(toolbarControls.shapePanel.penToolbar);
			container.removeView(toolbarControls.undoRedoPanel.undoRedoToolbar);
		}
		toolbarControls = new ToolbarControls();

		// ViewerHolder is kept across setups, and only its AnnotationView is recreated.
		if(viewerHolder == null) {
			viewerHolder = new ViewerHolder();
		}
		viewerHolder.initViewer(getResources().getConfiguration());

		handler.post(new Runnable() {
			@Override
			public void run() {
				initFabMenu();
			}
		});
	}

	/**
	 *  チュートリアルを表示する
	 */
	protected void showInitialHelp() {
		AnnotationManager annotationManager = AnnotationManager.getInstance();
		// Restores the manager's current mode through switchEditMode; the tutorial is shown once,
		// and its flag is set right after showing.
		switchEditMode(annotationManager.getCurrentPage());
		if (!sharedLicenseManager.getPreferences().isTutorialEdit()) {
			Bundle tutorial = new Bundle();
			tutorial.putInt("type", 2);
			HelpDialog helpDialog = HelpDialog.newInstance(tutorial);
			helpDialog.show(getSupportFragmentManager(), HelpDialog.class.getSimpleName());
			sharedLicenseManager.setTutorialEdit(true);
		}
	}

	@Override
	public void onDestroyDialog(View view) {
	}

}
