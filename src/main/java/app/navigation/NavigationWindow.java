/*
 * Shows one text block of a document page enlarged in a square popup and lets the user step to the
 * previous or next block by tapping edge strips. openPage picks the starting block, builds the
 * layouts and strips, and calls loadCurrentPage, which requests the page files with this object as
 * callback. onLoaded waits for every file, then either builds and requests tiles through loadTiles
 * and loadCallback or goes straight to renderPage, which composes pageBitmap and hands it to
 * createZoomView for cropping. Taps reach handleTap from onTouch or the zoom view's detector; the
 * shared busy flag drops taps until a load or crop finishes, and pageIndex, blockIndex, blocks and
 * selectedRect carry the cursor between calls.
 */
package app.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.dalvozo.common.widgets.ZoomableFrameLayout;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;

import app.bitmap.BitmapLoader;
import app.document.Document;
import app.document.TileMap;
import app.callback.LoadCallback;
import popup.PopupLayout;
import page.TileSet;
import app.util2.FileUtils;

/**
 * @brief ナビゲーション・ウィンドウ表示クラス
 */
public class NavigationWindow extends PopupLayout implements LoadCallback, View.OnTouchListener
{
	/** ZoomableFrameLayout の実装クラス */
	private class ZoomImageView extends ZoomableFrameLayout
	{
		/** 画像描画用ペイント */
		private final Paint paint2 = new Paint();
		/** 画像描画用矩形 */
		private final Rect srcRect = new Rect();
		/** 画像描画用矩形 */
		private final RectF dstRect = new RectF();
		/** 表示対象のビットマップ */
		private Bitmap bitmap = null;
		/** ジェスチャーディテクター */
		private GestureDetector gestureDetector2 = null;
		/** ジェスチャーリスナ */
		private final GestureDetector.OnGestureListener gestureListener2 = new GestureDetector.OnGestureListener()
		{
			// Adds the view's on-screen location to the local point so the press is tested against
			// the same prevZone and nextZone as handleTap; returning false leaves the event
			// unconsumed by the detector.
			@Override
			public boolean onDown(MotionEvent e)
			{
				// 画面上の座標に変換
				int[] location = new int[2];
				getLocationOnScreen(location);
				updateTouchZone(e.getX() + location[0], e.getY() + location[1]);
				return false;
			}

			// Flings, long presses, scrolls and show-press feedback are ignored here; only the
			// press and the single tap take part in navigation.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e)
			{
			}

			// The tap point gets the same screen offset as onDown, and repeat is false, so a tap
			// that moves nowhere dismisses the window.
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// 画面上の座標に変換
				int[] location = new int[2];
				getLocationOnScreen(location);
				handleTap(e.getX() + location[0], e.getY() + location[1], false);
				return true;
			}
		};

		/**
		 * @brief ZoomableFrameLayoutの実装クラスを構築する
		 */
		public ZoomImageView(Context context)
		{
			super(context);

			gestureDetector2 = new GestureDetector(getContext(), gestureListener2);
		}

		/**
		 * Taps are not handled through this hook; they are detected by gestureDetector2, which
		 * interceptTouch feeds.
		 */
		@Override
		public boolean onSingleTap(MotionEvent e)
		{
			return false;
		}

		@Override
		public void onViewportChanged(float positionX, float positionY, float scale)
		{
		}

		@Override
		public void onEdgeOverScroll(float dx, float dy)
		{
		}

		/**
		 * Every event goes to gestureDetector2 for tap detection, and false is returned so the
		 * event is not claimed here.
		 */
		@Override
		public boolean interceptTouch(MotionEvent e)
		{
			// タップ判定処理
			gestureDetector2.onTouchEvent(e);
			return false;
		}

		@Override
		public void onLongPressed(MotionEvent e)
		{
		}

		/**
		 * @brief 表示対象ビットマップの設定
		 * @param bitmap 表示対象ビットマップ
		 */
		public void showBitmap(Bitmap bitmap)
		{
			// The view keeps the bitmap until releaseBitmap recycles it. For a 400x300 bitmap the
			// content size becomes 400x300, the view centres on (200,150) and the scale resets to
			// stage 0; a null bitmap leaves size and scale as they were.
			this.bitmap = bitmap;
			if (bitmap != null)
			{
				// 内容サイズを設定
				setContentSize(this.bitmap.getWidth(), this.bitmap.getHeight());
				// 注視座標を中央に
				centerOn(this.bitmap.getWidth() / 2, this.bitmap.getHeight() / 2);
				// 表示倍率を 0 段階目に
				setScale(getScaleStage(0));
			}
		}

		/**
		 * @brief ビットマップの解放
		 */
		public void releaseBitmap()
		{
			// Recycling here frees the pixels of the cropped image that createZoomView passed in;
			// callers drop the view right after this call.
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
		}

		@Override
		protected void dispatchDraw(Canvas canvas)
		{
			// Draws the whole bitmap scaled by the current zoom and shifted by the scroll
			// position; with scale 2 and scroll (100,50), a 400x300 bitmap lands in
			// (-100,-50)-(700,550). Children are drawn afterwards by super, on top of the image.
			if (bitmap != null)
			{
				paint2.reset();
				PointF pos = getScrollPos();
				float scale = getScale();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				srcRect.set(0, 0, width, height);
				dstRect.set(0, 0, width * scale, height * scale);
				dstRect.offset(-pos.x, -pos.y);
				canvas.drawBitmap(bitmap, srcRect, dstRect, paint2);
			}

			super.dispatchDraw(canvas);
		}
	}

	/** リーダー・コントローラ */
	private static ReaderController reader = null;
	/** オーバーレイ表示用背景レイアウト */
	private RelativeLayout overlayLayout = null;
	/** 背景表示用レイアウト */
	private RelativeLayout backgroundLayout = null;
	/** 参照表示部分の表示レイヤ */
	private RelativeLayout highlightLayout = null;
	/** タッチ・ゾーン */
	private int touchZone = -1;
	/** 前ページ移動可能ゾーン */
	private Rect prevZone = new Rect();
	/** 次ページ移動可能ゾーン */
	private Rect nextZone = new Rect();
	/** ポップアップ・ビュー実サイズ（縦横共通） */
	private int pageSize = 0;
	/** ズーム表示部分 */
	private ZoomImageView zoomView = null;
	/** ページ位置 */
	private int pageIndex = -1;
	/** ページ画像 */
	private Bitmap pageBitmap = null;
	/** ページ JSON ファイル及び画像ファイルのパスリスト */
	private String[] pageFiles = null;
	/** ページ JSON ファイル及び画像ファイルの読み込み状態 */
	private boolean[] loadedFlags = null;
	/** タイル画像でページを構成するフラグ */
	private boolean usesTiles = false;
	/** タイル化情報 */
	private TileSet tileInfo = null;
	/** タイル用描画キャンバス */
	private Canvas tileCanvas = null;
	/** スケール */
	private float scale = 1.0f;
	/** ページ内テキスト・ブロック位置 */
	private ArrayList<Document.Page.Region> blocks = null;
	/** ページ内テキスト・ブロック番号 */
	private int blockIndex = -1;
	/** ページ内テキスト・ブロック選択位置 */
	private Rect selectedRect = null;
	/** ビジーフラグ */
	private boolean busy = false;
	/** ナビゲーション・ウィンドウのイベントリスナ */
	private NavigationListener listener = null;
	/** コンテンツ読込完了コールバック */
	private LoadCallback loadCallback = new LoadCallback()
	{
		// Receives tile images only, since loadTiles requests them with this callback. On error it
		// hides progress, clears busy, reports the code and dismisses. On success it counts one
		// arrival per callback whose path matches a level 0 tile, and renders once the level
		// reports itself loaded.
		@Override
		public void onLoaded(String path, int position, int errorCode)
		{
			if (errorCode != 0)
			{
				hideProgress();
				busy = false;
				if (listener != null)
				{
					listener.onError(errorCode);
					listener.onDismiss();
				}
			}
			else if (tileInfo != null)
			{
				TileSet.Level pageInfo = tileInfo.getLevel(0);
				TileSet.Tile[] images = tileInfo.getLevel(0).getTiles();
				if (images != null)
				{
					for (int count = 0; count < images.length; count++)
					{
						// The loop stops at the first matching tile, so a path that appears twice
						// in the list is still counted once for each callback.
						if (path.equals(images[count].getPath()))
						{
							// タイル画像の読み込みが全領域で完了したかチェックするためカウンタをインクリメントさせる
							pageInfo.setLoadedCount(pageInfo.getLoadedCount() + 1);
							break;
						}
					}

					if (pageInfo.isLoaded() == true)
					{
						// 全てのゾーン画像の読み込み完了を確認したら表示用ビットマップを生成する
						renderPage();
					}
				}
			}
		}
	};

	/**
	 * The reader controller is a shared instance kept in a static field. The background layout is
	 * added before the overlay layout, so hint views placed on the overlay draw above the
	 * highlighted page.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public NavigationWindow(Context context)
	{
		super(context);

		// reader の初期化
		reader = ReaderController.getInstance();

		setOnTouchListener(this);

		backgroundLayout = new RelativeLayout(getContext());
		backgroundLayout.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.navigationBackground));
		addView(backgroundLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		overlayLayout = new RelativeLayout(getContext());
		addView(overlayLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * ナビゲーション・ウィンドウサイズからタッチゾーンサイズを算出する.
	 * @param maxW ナビゲーション・ウィンドウ幅
	 * @param maxH ナビゲーション・ウィンドウ高
	 */
	private void layoutZones(int maxW, int maxH)
	{
		// Vertical layouts or vertical page scrolling use horizontal strips: the top 20% for the previous
		// zone and the bottom 20% for the next zone. Otherwise they use vertical strips. For
		// example, with maxH 1000, the previous zone is y 0 to 200 and the next zone is y 800 to
		// 1000.
		if (reader.isVerticalLayout() || reader.getPreferences().isVerticalScroll())
		{
			// 前ページ移動可能ゾーン
			prevZone.set(0, 0, maxW, (int) (maxH * 0.2f));
			// 次ページ移動可能ゾーン
			nextZone.set(0, (int) (maxH * (1.0 - 0.2f)), maxW, maxH);
		}
		else
		{
			// 前ページ移動可能ゾーン
			prevZone.set(0, 0, (int) (maxW * 0.2f), maxH);
			// 次ページ移動可能ゾーン
			nextZone.set((int) (maxW * (1.0 - 0.2f)), 0, maxW, maxH);
		}
	}

	/**
	 * タッチ・ゾーンの判定
	 * @param x 座標(CompositeのX軸)
	 * @param y 座標(CompositeのY軸)
	 * @return 更新の有無
	 */
	private boolean updateTouchZone(float x, float y)
	{
		// タッチ・ゾーン判定
		if (prevZone.contains((int) x, (int) y))
		{
			// Code 1 marks the previous strip, 9 the next strip and 0 the middle; handleTap
			// compares these with the release point so that a press and its release must fall in
			// the same area.
			touchZone = 1;
		}
		else if (nextZone.contains((int) x, (int) y))
		{
			touchZone = 9;
		}
		else
		{
			touchZone = 0;
		}
		// Always returns true, so onTouch reports ACTION_DOWN as handled and the later ACTION_UP
		// is delivered to this listener.
		return true;
	}

	/**
	 * タップ処理
	 * @param x 座標(CompositeのX軸)
	 * @param y 座標(CompositeのY軸)
	 * @param repeat true の場合は移動できなくてもウィンドウを終了しない
	 * @return ページ移動の有無
	 */
	private boolean handleTap(float x, float y, boolean repeat)
	{
		// While busy, a page load or a zoom crop is still running, so the tap is dropped without
		// moving or dismissing.
		if (busy)
		{
			return false;
		}

		// Busy stays set after a successful move and is cleared later by createZoomView, by a load
		// error path or by the no-move branch below.
		busy = true;

		// プログレスを表示
		showProgress(this);

		// ページを移動
		boolean hit = false;
		// Which move a zone triggers depends on the layout mode: modes 0 and 2 map previous to
		// previous, mode 3 swaps them, and mode 1 swaps them unless pages scroll vertically.
		// Unknown modes leave hit false, so the window is dismissed.
		if (prevZone.contains((int) x, (int) y))
		{
			// 押下時と異なるゾーンなら何もしない
			if (touchZone != 1)
			{
				// The press began outside the previous strip, so the release is cancelled with no
				// move and no dismissal.
				hideProgress();
				busy = false;
				return false;
			}

			switch (reader.getLayoutMode())
			{
			case 0:
				hit = movePrevious();
				break;

			case 1:
				if (!reader.getPreferences().isVerticalScroll())
				{
					hit = moveNext();
				}
				else
				{
					hit = movePrevious();
				}
				break;

			case 2:
				hit = movePrevious();
				break;

			case 3:
				hit = moveNext();
				break;

			default:
				break;
			}
		}
		else if (nextZone.contains((int) x, (int) y))
		{
			// 押下時と異なるゾーンなら何もしない
			if (touchZone != 9)
			{
				// The press began outside the next strip, so the release is cancelled the same
				// way.
				hideProgress();
				busy = false;
				return false;
			}

			switch (reader.getLayoutMode())
			{
			case 0:
				hit = moveNext();
				break;

			case 1:
				if (!reader.getPreferences().isVerticalScroll())
				{
					hit = movePrevious();
				}
				else
				{
					hit = moveNext();
				}
				break;

			case 2:
				hit = moveNext();
				break;

			case 3:
				hit = movePrevious();
				break;

			default:
				break;
			}
		}
		else if (touchZone != 0)
		{
			// 押下時と異なるゾーンなら何もしない
			hideProgress();
			// A release in the middle after a press in a strip, or after no recorded press (-1),
			// is cancelled. A press and release both in the middle fall through with hit still
			// false, which dismisses the window.
			busy = false;
			return false;
		}

		// When hit is true, progress stays visible: a move inside the same page builds the new
		// crop at once, while a move to another page waits for its files to load.
		if (!hit)
		{
			// プログレスを非表示
			hideProgress();

			// ウィンドウを終了
			if (!repeat && listener != null)
				listener.onDismiss();

			// ビジーフラグ解除
			busy = false;
		}

		return hit;
	}

	/**
	 * @brief 前ページへの移動
	 * @return 成功または失敗
	 */
	private boolean movePrevious()
	{
		// blockIndex is decremented first. A value of -1 means the cursor left the start of the
		// current page, so that page is passed over; -2 then tells the next page down to begin at
		// its last block. For example, pageIndex 5 and blockIndex 0 give -1, page 5 is skipped,
		// and page 4 starts at count - 1.
		int index;

		// カーソル位置の修正（前のテキスト・ブロックへ移動）
		blockIndex--;

		// Pages with no fragment list or an unfetchable Page object are passed over with
		// blockIndex left as it is.
		for (index = pageIndex; index >= 0; index--)
		{
			// ページ内のブロックを取得
			blocks = reader.getReader().getPageFragments(index);

			// ブロックを検索
			if (blocks != null)
			{
				int count = blocks.size();
				if (count != 0 && blockIndex != -1)
				{
					// 前のページの末尾に移動
					if (blockIndex == -2)
					{
						blockIndex = count - 1;
					}

					// ページを取得
					Document.Page page = reader.getReader().getPage(index);
					if (page == null)
						continue;

					// ページ内のブロックを検索
					Rect bounds = page.getBounds();
					int stopper = blockIndex;
					// Searches backwards from the cursor. Blocks starting right of the page bounds
					// are skipped, and blocks that cross the right edge are clipped to it.
					for (int pp = stopper; pp >= 0; --pp)
					{
						// オフセットを変換
						selectedRect = blocks.get(pp).getRect();

						// ページ内のテキストなら処理する
						if (selectedRect.left <= bounds.right)
						{
							// 前ページの指定位置へ移動
							if (selectedRect.right <= bounds.right)
							{
								// Page and block are committed only on a match. loadCurrentPage
								// runs before notifyPosition, so a new page's bitmap is dropped
								// and its files requested before the position is reported.
								blockIndex = pp;
								if (pageIndex != index)
								{
									pageIndex = index;

									// ページ読み込み
									loadCurrentPage();
								}

								// コンテンツの表示
								notifyPosition();
								return true;
							}
							else
							{
								// テキストをクリッピング
								selectedRect = new Rect(selectedRect.left, selectedRect.top, bounds.right,
									selectedRect.bottom);

								// テキストが存在する場合
								if (selectedRect.left != selectedRect.right)
								{
									// A clipped block is accepted only if some width is left; a
									// block that starts exactly on the right edge clips to zero
									// width and the search goes on.
									blockIndex = pp;
									if (pageIndex != index)
									{
										pageIndex = index;

										// ページ読み込み
										loadCurrentPage();
									}

									// コンテンツの表示
									notifyPosition();
									return true;
								}
							}
						}
					}
				}

				// 前ページの検索
				blockIndex = -2; // 前ページの末尾に移動
			}
		}

		// 先頭ページの前なら何もしない
		Toast.makeText(getContext(), StringIds.navigationNoPrevious, Toast.LENGTH_SHORT).show();

		// Both ends of the document lead here after the Toast; handleTap then hides progress and
		// may dismiss.
		return false;
	}

	/**
	 * 次ページへの移動
	 * @return 成功または失敗
	 */
	private boolean moveNext()
	{
		// blockIndex is incremented first. A value equal to the block count means the cursor
		// passed the last block, so the page is passed over and the next one starts at block 0.
		// For example, 3 blocks and blockIndex 2 give 3, which equals count, so the search moves
		// to pageIndex + 1 at block 0.
		int index;

		// カーソル位置の修正（次のテキスト・ブロックへ移動）
		blockIndex++;
		int total = reader.getReader().getPageTotal();

		for (index = pageIndex; index < total; index++)
		{
			// ページ内のブロックを取得
			blocks = reader.getReader().getPageFragments(index);

			// ブロックを検索
			if (blocks != null)
			{
				int count = blocks.size();
				if (count != 0 && blockIndex != count)
				{
					// ページを取得
					Document.Page page = reader.getReader().getPage(index);
					if (page == null)
						continue;

					// ページ内のブロックを検索
					Rect bounds = page.getBounds();
					int stopper = count;
					// Searches forwards from the cursor with the same rules as movePrevious: skip
					// blocks right of the bounds, clip blocks that cross the right edge, and
					// reject clips with zero width.
					for (int pp = blockIndex; pp < stopper; ++pp)
					{
						// オフセットを変換
						selectedRect = blocks.get(pp).getRect();

						// ページ内のテキストなら処理する
						if (selectedRect.left <= bounds.right)
						{
							// 次ページの指定位置に移動
							if (selectedRect.right <= bounds.right)
							{
								// As in movePrevious, a page change starts loading before the new
								// position is reported.
								blockIndex = pp;
								if (pageIndex != index)
								{
									pageIndex = index;

									// ページ読み込み
									loadCurrentPage();
								}

								// コンテンツの表示
								notifyPosition();
								return true;
							}
							else
							{
								// テキストをクリッピング
								selectedRect = new Rect(selectedRect.left, selectedRect.top, bounds.right,
									selectedRect.bottom);

								// テキストが存在する場合
								if (selectedRect.left != selectedRect.right)
								{
									blockIndex = pp;
									if (pageIndex != index)
									{
										pageIndex = index;

										// ページ読み込み
										loadCurrentPage();
									}

									// コンテンツの表示
									notifyPosition();
									return true;
								}
							}
						}
					}
				}

				// 次ページの検索
				blockIndex = 0; // 次ページの先頭に移動
			}
		}

		// 最終ページより後ろなら何もしない
		Toast.makeText(getContext(), StringIds.navigationNoNext, Toast.LENGTH_SHORT).show();

		return false;
	}

	/**
	 * @brief 表示ページ内容を読み込む
	 */
	private void loadCurrentPage()
	{
		// ビットマップを解放
		if (pageBitmap != null)
		{
			// Dropping the old bitmap also stops notifyPosition from cropping until renderPage
			// builds the new page.
			pageBitmap.recycle();
			pageBitmap = null;
		}

		// 表示するテキスト・ブロックを復元
		selectedRect = blocks.get(blockIndex).getRect();

		// ページ JSON ファイル及び画像ファイルのパスリストを取得
		pageFiles = reader.getReader().getItemNames(pageIndex, true);
		if (pageFiles != null)
		{
			// The flags are created all false, one per requested file; onLoaded sets them by
			// matching the path.
			loadedFlags = new boolean[pageFiles.length];
		}

		// タイル化情報を初期化（タイル画像で構成される場合は読み込み完了後に構築）
		tileInfo = null;
		// This choice decides, once every file has arrived, whether onLoaded goes to loadTiles or
		// straight to renderPage.
		usesTiles = reader.getReader().isSlicePage(pageIndex);
		if (pageFiles != null)
		{
			for (String file : pageFiles)
			{
				// コンテンツを読み込む
				reader.loadContent(file, 20000, this);
			}
		}
		else
		{
			// With no file list there is nothing to show, so the popup is released from busy and
			// dismissed.
			hideProgress();
			busy = false;
			if (listener != null)
			{
				listener.onDismiss();
			}
		}
	}

	/**
	 * ページを構成するタイル情報を構築し、読み込み処理を行う
	 */
	private void loadTiles()
	{
		// タイル化情報を構築
		if (tileInfo == null)
		{
			// タイルで構成されているすべての画像要素からタイル化情報を構築する
			for (Document.Page.Layout.MediaObject media : reader.getReader().getPageElements(pageIndex))
			{
				// Only elements whose resolved path has tile metadata take part. Their widths are
				// added because the elements sit side by side, and the height is the tallest of
				// them.
				String path = media.getSrc();
				String realPath = reader.resolvePath(path);

				// タイル化情報を取得
				TileMap tileMap = BitmapLoader.getInstance().getMeta(realPath);
				if (tileMap == null)
					continue;

				// 要素キャッシュの構築
				if (tileInfo == null)
					tileInfo = new TileSet();

				// タイル画像ファイルの格納フォルダを取得
				String folder = "";
				// The tile paths are relative to the element's folder; "img/p1.jpg" gives "img/",
				// and a path with no slash gives an empty folder.
				int last = path.lastIndexOf('/');
				if (last != -1)
				{
					// 0 から最後の「/」までを抜き出すので最後の「/」を含む（+1）
					folder = path.substring(0, last + 1);
				}

				// 要素キャッシュ（画面表示領域、タイルサイズ）を更新
				tileInfo.setWidth(tileInfo.getWidth() + tileMap.getWidth());
				tileInfo.setHeight(Math.max(tileInfo.getHeight(), tileMap.getHeight()));

				// 指定ページから見た要素の表示開始位置（オリジナル画像データに
				// 対する比率）を取得し、タイル画像データに与え、表示開始位置を調整
				int startX = Math.round((tileMap.getWidth() * media.getLeft()) / media.getWidth());

				// 画像レイヤを取得
				ArrayList<TileMap.Layer> layers = tileMap.getLayers();

				// タイル画像情報リストを更新
				TileSet.Level[] tile = tileInfo.getLevels();
				// A single level is created on first use and shared by every element; only the
				// first layer of each tile map is read.
				if (tile == null)
				{
					tile = new TileSet.Level[1];
					tile[0] = new TileSet.Level();
					tileInfo.setLevels(tile);
				}

				// リストに加えるレイヤのインデックスは 0 で固定
				TileMap.Layer layer = layers.get(0);
				TileSet.Level tileLayer = tile[0];

				// タイル画像表示の幅・高さ
				int tileDispWidth = tileMap.getWidth() / (int) (Math.pow(2, layer.getLevel() - 1));
				int tileDispHeight = tileMap.getHeight() / (int) (Math.pow(2, layer.getLevel() - 1));

				// タイル画像情報の構築
				tileLayer.setWidth(tileLayer.getWidth() + tileDispWidth);
				tileLayer.setHeight(Math.max(tileLayer.getHeight(), tileDispHeight));

				// タイル要素のリストを構築
				ArrayList<TileMap.Layer.LayerImage> images = layer.getImages();
				int count = images.size();
				TileSet.Tile[] newList = new TileSet.Tile[count];
				for (int index = 0; index < count; index++)
				{
					// タイル画像情報
					TileMap.Layer.LayerImage image = images.get(index);

					// 表示エリア情報を構築
					TileSet.Tile region = new TileSet.Tile();
					// Tiles are laid out row by row. The column count is ((tileDispWidth - 1) /
					// tileWidth) + 1, a ceiling division; 1000 wide with 256-wide tiles gives 4
					// columns. So index 5 sits in column 1, row 1: left 256 plus startX scaled by
					// the level, top 256.
					newList[index] = region;

					// 対象タイル画像情報のパスを格納(フォルダ名と同じ階層のパス)
					region.setPath(FileUtils.joinPath(folder, image.getSrc()));

					// タイル表示領域の左上座標
					int left = (index % (((tileDispWidth - 1) / tileMap.getTileWidth()) + 1))
						* tileMap.getTileWidth() + startX / (int) (Math.pow(2, layer.getLevel() - 1));
					// The right and bottom edges are cut back so a tile never passes the element
					// width plus startX or the element height; left 768 with 256-wide tiles and a
					// limit of 900 gives a right edge of 900.
					int top = (index / (((tileDispWidth - 1) / tileMap.getTileWidth()) + 1)) * tileMap.getTileHeight();

					// 位置情報をセット(要素からはみ出す場合ははみ出さないサイズを設定)
					region.setRect(left,
						top,
						left
							+ (left + tileMap.getTileWidth() > media.getWidth() + startX ? media.getWidth() + startX
								- left : tileMap.getTileWidth()),
						top
							+ (top + tileMap.getTileHeight() > media.getHeight()
								? media.getHeight() - top
								: tileMap.getTileHeight()));
				}

				// 新しいリストを追加
				TileSet.Tile[] list;
				// Tiles from later elements are appended after earlier ones. This combined array
				// is what loadCallback counts and renderPage draws.
				TileSet.Tile[] oldList = tileLayer.getTiles();
				if (oldList != null)
				{
					list = new TileSet.Tile[oldList.length + newList.length];
					System.arraycopy(oldList, 0, list, 0, oldList.length);
					System.arraycopy(newList, 0, list, oldList.length, newList.length);
				}
				else
				{
					list = newList;
				}

				// タイルリスト更新
				tileLayer.setTiles(list);
			}
		}

		// No element carried tile metadata, so there is nothing to compose and the window is
		// dismissed.
		if (tileInfo == null)
		{
			hideProgress();
			busy = false;
			if (listener != null)
			{
				listener.onDismiss();
			}
			return;
		}

		// タイル画像ファイルを読み込む
		reader.unregisterCallback(loadCallback);
		// Each tile is requested with loadCallback rather than this, so tile arrivals are counted
		// there and do not disturb the page-file flags.
		TileSet.Tile[] tiles = tileInfo.getLevel(0).getTiles();
		if (tiles != null)
		{
			for (TileSet.Tile tile : tiles)
			{
				// タイル画像ファイルを読み込む
				reader.loadContent(tile.getPath(), 20000, loadCallback);
			}
		}
	}

	/**
	 * ゾーン表示レイヤの生成
	 */
	private void createZoomView()
	{
		// Without a composed page there is nothing to crop, so the window is dismissed.
		if (pageBitmap == null)
		{
			if (listener != null)
			{
				listener.onDismiss();
			}
			return;
		}

		// Any previous zoom view is removed and its crop recycled before a new one replaces it.
		if (zoomView != null)
		{
			highlightLayout.removeView(zoomView);
			zoomView.releaseBitmap();
			zoomView = null;
		}
		// The selection is converted from page coordinates into pageBitmap pixels by multiplying
		// by scale.
		final int cx = (int) ((float) selectedRect.left * scale);
		final int cy = (int) ((float) selectedRect.top * scale);
		final int cw = (int) ((float) selectedRect.width() * scale);
		final int ch = (int) ((float) selectedRect.height() * scale);

		// 選択範囲をポップアップの 80% に収める倍率を算出する
		final float zoomRateW = (pageSize * 0.8f) / cw;
		final float zoomRateH = (pageSize * 0.8f) / ch;
		final float zoomRate = Math.min(zoomRateW, zoomRateH);

		Bitmap temp = null;
		try
		{
			// Enlargement scales the whole page and then cuts out the block; otherwise the block
			// is cut at native size.
			if (zoomRate > 1.0f)
			{
				Matrix mx = new Matrix();
				mx.postScale(zoomRate, zoomRate);
				Bitmap scaled = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight(), mx,
					true);
				temp = Bitmap.createBitmap(scaled, (int) (cx * zoomRate), (int) (cy * zoomRate), (int) (cw * zoomRate),
					(int) (ch * zoomRate));
				scaled.recycle();
			}
			else
			{
				temp = Bitmap.createBitmap(pageBitmap, cx, cy, cw, ch);
			}
		}
		catch (OutOfMemoryError e1)
		{
			// After running out of memory, only a crop that was not to be enlarged is retried at
			// half size; an enlarged crop is abandoned and the window dismissed.
			try
			{
				if (zoomRate <= 1.0f)
				{
					Matrix mx = new Matrix();
					mx.postScale(0.5f, 0.5f);
					Bitmap scaled = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(),
						pageBitmap.getHeight(), mx, true);
					temp = Bitmap.createBitmap(scaled, (int) (cx * 0.5f), (int) (cy * 0.5f), (int) (cw * 0.5f),
						(int) (ch * 0.5f));
					scaled.recycle();
				}
				else
				{
					// 拡大表示できない場合は選択をキャンセルする
					hideProgress();

					if (listener != null)
					{
						listener.onDismiss();
					}
					return;
				}
			}
			catch (OutOfMemoryError e2)
			{
				// 選択をキャンセルする
				hideProgress();

				if (listener != null)
				{
					listener.onDismiss();
				}
				return;
			}
		}

		// The view is a pageSize square with two zoom stages between 1x and 2x; showBitmap then
		// centres the crop and resets the scale to stage 0.
		zoomView = new ZoomImageView(getContext());
		zoomView.setOverScrollableHorizontal(false);
		zoomView.setOverScrollableVertical(false);

		zoomView.setLayoutParams(new RelativeLayout.LayoutParams(pageSize, pageSize));
		zoomView.setFitReviseBaseScale(true);
		zoomView.setViewportSize(pageSize, pageSize);
		zoomView.setScaleStageCount(2);
		zoomView.setMaxScaleRate(2.0f);
		zoomView.setMinScaleRate(1.0f);
		zoomView.showBitmap(temp);
		highlightLayout.addView(zoomView);

		// プログレスを非表示
		hideProgress();

		// This is the normal end of an open or a tap cycle; further taps are accepted from here
		// on.
		busy = false;
	}

	/**
	 * ヒント表示の生成
	 */
	private void showHintAnimation()
	{
		// Uses the same test as layoutZones, so the hint's orientation matches the strips the user
		// can tap.
		boolean verticalLayout = reader.isVerticalLayout() || reader.getPreferences().isVerticalScroll();

		View view;
		if (verticalLayout)
		{
			// 縦ヒント表示
			view = View.inflate(getContext(), LayoutIds.navigationHintVertical, null);
		}
		else
		{
			// 横ヒント表示
			view = View.inflate(getContext(), LayoutIds.navigationHintHorizontal, null);
		}

		// ヒント表示
		view.setVisibility(View.INVISIBLE);
		overlayLayout.addView(view);

		// The hint fades in over 150 ms, and its fade-out starts at 1650 ms and lasts 300 ms, so
		// the sequence ends at 1950 ms.
		AlphaAnimation alphaAnimationIn = new AlphaAnimation(.0f, 1.0f);
		alphaAnimationIn.setDuration(150);

		AlphaAnimation alphaAnimationOut = new AlphaAnimation(1.f, .0f);
		alphaAnimationOut.setStartOffset(1650);
		alphaAnimationOut.setDuration(300);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(alphaAnimationIn);
		animationSet.addAnimation(alphaAnimationOut);

		view.setAnimation(animationSet);
	}

	/**
	 * コンテンツの表示
	 */
	private void notifyPosition()
	{
		// Probes the element index 4 px inside the block's top-left corner and 4 px above its
		// bottom-left corner, with x clamped at 0. For the block (100,50)-(300,400) the probes are
		// (104,54) and (96,396), and the smaller index is reported.
		if (listener != null)
		{
			int begin = 0;
			int end = 0;

			// 表示始端と終端を取得
			begin = reader.getReader().findElementIndexAt(pageIndex, selectedRect.left + 4, selectedRect.top + 4);
			end = reader
				.getReader().findElementIndexAt(pageIndex, Math.max(selectedRect.left - 4, 0), selectedRect.bottom - 4);

			// 始端と終端の小さい方を通知する
			listener.applyPosition(Math.min(begin, end));
		}

		// pageBitmap is non-null only when the move stayed on the same page; after a page change,
		// renderPage builds the crop once the files have loaded.
		if (pageBitmap != null)
		{
			// ゾーン表示レイヤの生成
			createZoomView();
		}
	}

	/**
	 * ページ内の各オブジェクトを描画する。
	 */
	private void renderPage()
	{
		try
		{
			// Tile pages are composed onto a new RGB_565 bitmap sized from the tile set times
			// scale; other pages are merged from their files by the bitmap loader using the layout
			// mode. An OutOfMemoryError from either path dismisses the window.
			if (usesTiles)
			{
				if (tileInfo != null)
				{
					// タイル化情報からページを再構成する
					pageBitmap = Bitmap.createBitmap((int) (tileInfo.getWidth() * scale),
						(int) (tileInfo.getHeight() * scale), Bitmap.Config.RGB_565);
					// The canvas is reused across renders and only retargeted to each new bitmap.
					if (tileCanvas == null)
					{
						tileCanvas = new Canvas();
					}
					tileCanvas.setBitmap(pageBitmap);
					tileCanvas.save();

					// ビットマップ = タイル画像を指定倍率、座標位置で描画
					TileSet.Tile[] images = tileInfo.getLevel(0).getTiles();
					// Each tile is loaded at the current scale, drawn at its rectangle times scale
					// and recycled at once; a tile that fails to load leaves its area unpainted.
					for (TileSet.Tile imageInfo : images)
					{
						// ビットマップを取得
						final String path = reader.resolvePath(imageInfo.getPath());
						Bitmap temp = BitmapLoader.getInstance().loadScaled(path, scale);
						if (temp != null)
						{
							// タイルを描画
							tileCanvas.drawBitmap(temp, imageInfo.getRect().left * scale,
								imageInfo.getRect().top * scale, null);
							temp.recycle();
							temp = null;
						}
					}

					tileCanvas.restore();
				}
			}
			else
			{
				// 本文画像の合成
				pageBitmap = BitmapLoader.getInstance().combinePages(reader.getContentDir(), pageFiles, scale,
					reader.getLayoutMode());
			}
			// ゾーン表示レイヤの生成
			createZoomView();
		}
		catch (OutOfMemoryError e)
		{
			// メモリ不足の場合は選択をキャンセルする
			hideProgress();
			busy = false;
			if (listener != null)
			{
				listener.onDismiss();
			}
		}
	}

	/**
	 * リソースの解放
	 */
	public void clear()
	{
		// Releases both bitmaps and the per-page state; pageIndex, blockIndex, busy and the
		// listener are kept.
		if (zoomView != null)
		{
			zoomView.releaseBitmap();
			zoomView = null;
		}

		if (pageBitmap != null)
		{
			pageBitmap.recycle();
			pageBitmap = null;
		}

		pageFiles = null;
		loadedFlags = null;
		tileInfo = null;
		blocks = null;
		selectedRect = null;
	}

	/**
	 * Handles page files requested by loadCurrentPage. A path that is not in pageFiles is ignored.
	 * On an error the code is reported and the window dismissed.
	 */
	@Override
	public void onLoaded(String path, int position, int errorCode)
	{
		if (errorCode == 0)
		{
			for (int index = 0; index < pageFiles.length; index++)
			{
				if (path.equals(pageFiles[index]))
				{
					loadedFlags[index] = true;

					// Continues only when every flag is set; files can arrive in any order.
					boolean loaded = true;
					for (int flag = 0; flag < loadedFlags.length; flag++)
					{
						if (loadedFlags[flag] != true)
						{
							loaded = false;
							break;
						}
					}
					if (loaded)
					{
						// 全ての読み込み完了を確認したら表示用ビットマップを生成する
						if (usesTiles)
						{
							loadTiles();
							return;
						}
						renderPage();
					}
					return;
				}
			}
		}
		else if (listener != null)
		{
			// エラーが発生した場合はダイアログを表示する
			listener.onError(errorCode);
			listener.onDismiss();
		}
	}

	/**
	 * ポップアップを開く。
	 * @param pos ページ位置
	 * @param id 要素のID
	 */
	public void openPage(int pos, String id)
	{
		// ページ位置を復元
		pageIndex = pos;
		// The starting block is the first fragment whose id equals id; if none matches, blockIndex
		// keeps its previous value.
		blocks = reader.getReader().getPageFragments(pageIndex);
		int count = blocks.size();
		for (int index = 0; index < count; index++)
		{
			if (id.equals(blocks.get(index).getId()))
			{
				blockIndex = index;
				break;
			}
		}

		// ポップアップ・ウィンドウを設置
		int maxW = ((View) (getParent())).getWidth();
		int maxH = ((View) (getParent())).getHeight();
		// The popup is a square of the parent's shorter side; a 1080x1920 parent gives 1080.
		pageSize = Math.min(maxW, maxH);
		highlightLayout = new RelativeLayout(getContext());
		highlightLayout.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.navigationFrame));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pageSize, pageSize);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Each call adds a new centred highlight layer to the background layout, and the zoom view
		// is placed inside it.
		backgroundLayout.addView(highlightLayout, params);

		// ゾーンを初期化
		layoutZones(maxW, maxH);

		// ヒント透過処理
		showHintAnimation();

		// プログレスを表示
		showProgress(this);

		// 画面を構成
		loadCurrentPage();
	}

	/**
	 * Any configuration change, such as a rotation, dismisses the window instead of relaying the
	 * popup out.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// ウィンドウを終了
		if (listener != null)
		{
			listener.onDismiss();
		}
	}

	/**
	 * ACTION_DOWN records the zone. ACTION_UP runs the tap and resets the zone to -1, so a later
	 * release without a press is treated as a mismatch. Other actions return true.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent e)
	{
		boolean processed = true;
		final int action = e.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			processed = updateTouchZone(e.getX(), e.getY());
			break;

		case MotionEvent.ACTION_UP:
			processed = handleTap(e.getX(), e.getY(), false);

			// タッチ・ゾーンをリセット
			touchZone = -1;
			break;

		default:
			break;
		}

		return processed;
	}

	/**
	 * ナビゲーション・ウィンドウのイベント設定
	 * @param eventListener  ナビゲーション・ウィンドウのイベントリスナ
	 */
	public void setNavigationWindowEventListener(NavigationListener eventListener)
	{
		// A null listener is allowed; every notification checks for null before calling it.
		listener = eventListener;
	}
}
