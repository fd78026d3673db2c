/*
 * Implements a floating framed panel over a page: a bordered content container, a move button and
 * seven resize handles, plus an optional paging layout with scroll indicator and arrows. Each
 * handle's touches go through one shared listener into a GestureDetector, which moves or resizes a
 * working rectangle. That rectangle is clamped by clampRect and then pushed to every child view by
 * applyRect, which also records it as currentRect. setupWindow must run before any move, resize or
 * size change, because it fills viewBounds and currentRect and creates the child views that
 * applyRect repositions. Size changes of the window itself rescale the rectangle proportionally on
 * the next UI loop.
 */
package jp.co.dalvozo.viewer.floatwindows;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.document.ContentInfo;
import jp.co.dalvozo.common.widgets.ScrollIndicatorView;
import jp.co.dalvozo.common.widgets.VerticalViewPager;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import widget.LoadingLayout;
import app.book.MediaModes;
import app.util2.DisplayUtils;

/**
 * フローティングウィンドウの基底クラス。
 *
 * <ul>
 *   <li>「移動」「リサイズ」のジェスチャ処理</li>
 *   <li>フレーム／ハンドル View の構築</li>
 *   <li>タップ通知（FloatWindowListener）</li>
 *   <li>綴じ方向に応じたページャー・スクロールバー</li>
 * </ul>
 */
public abstract class BaseFloatWindow extends LoadingLayout {
  /**
   * Scratch rectangle shared by resizeByHandle, moveBy and the size-change runnable, so that each
   * touch event avoids a new allocation; its contents are only meaningful until the next of those
   * calls.
   */
  protected final Rect workRect = new Rect();
  protected final float density;
  protected final ReaderController settings;
  protected final MrswMeCLSupporter meclSupporter;

  /**
   * リソースから取得する最小サイズ・マージン等の寸法（ピクセル、静的に保持）
   */
  protected static int minWidth;
  /**
   * These sizes are static and are overwritten from resources by every constructor call, so all
   * windows share the values loaded last; SpineLayout also reads handlePadding, so a
   * BaseFloatWindow must be constructed before a SpineLayout.
   */
  protected static int minHeight;
  protected static int edgeMargin;
  private static int moveButtonWidth;
  private static int moveButtonHeight;
  private static int handleWidth;
  private static int handleHeight;
  private static int handlePadding;
  private static int statusBarHeight;
  /**
   * Optional extra listener that sees every handle touch before gesture handling; its return value
   * is ignored.
   */
  protected View.OnTouchListener touchListener;

  /**
   * フレーム UI の View 構成。
   * borderView: 枠本体、containerLayout: コンテンツを内部に乗せるパネル、
   * moveButton / handle*: 移動・リサイズ操作用ハンドル。
   */
  protected ImageView borderView;
  protected ImageView moveButton;
  protected ImageView handleTopCenter;
  protected ImageView handleTopRight;
  protected ImageView handleMiddleLeft;
  protected ImageView handleMiddleRight;
  protected ImageView handleBottomLeft;
  protected ImageView handleBottomCenter;
  protected ImageView handleBottomRight;
  protected RelativeLayout containerLayout;
  protected String titleText = null;
  protected String subtitleText = null;
  /**
   * The rectangle last applied to the views (applyRect copies into it); resize and move compute
   * from it, and computeDefaultRect keeps its center.
   */
  protected Rect currentRect = new Rect();
  protected boolean reversed = false;
  protected FloatWindowListener windowListener;
  protected String key = "";
  protected ContentInfo.PageInfo.PageObject source = null;
  /**
   * 1 means single page and 2 means multi page, as read by isSinglePage and isMultiPage.
   */
  protected int mode = 1;
  protected BaseFloatWindow.SpineLayout spineLayout = null;
  private ScrollIndicatorView scrollBar = null;
  /**
   * Start rectangle for the next zoom-in animation; onAnimationStart clears it so later applyRect
   * calls do not animate again, and moveBy and resizeByHandle clear it as well.
   */
  protected Rect animStartRect = null;
  protected boolean animating = false;
  /**
   * Becomes true the first time the posted size-change runnable runs.
   */
  protected boolean sized = false;
  /**
   * Pixels removed from the bottom of the usable area, both in setupWindow and whenever the window
   * size changes.
   */
  int bottomOffset = 0;
  /**
   * Area that clampRect keeps the window inside; clampRect uses only its width and height,
   * treating its origin as 0,0.
   */
  Rect viewBounds = new Rect();
  /**
   * View id of the handle touched last; the gesture callbacks decode it to a handle number because
   * the GestureDetector itself does not know which view was touched.
   */
  private int touchedId = 0;
  private GestureDetector gestureDetector = null;
  public boolean animateResize = false;

  /**
   * ハンドルタッチでタッチIDを取得、GestureDetector に中継する Listener。
   */
  private final View.OnTouchListener handleTouchListener = new View.OnTouchListener() {
    public boolean onTouch(View v, MotionEvent event) {
      // The external listener is called first so it sees the raw event, and the detector is
      // created on first use because a context is needed.
      int action = event.getActionMasked();

      if (BaseFloatWindow.this.touchListener != null) {
        BaseFloatWindow.this.touchListener.onTouch(v, event);
      }

      BaseFloatWindow.this.touchedId = v.getId();
      if (BaseFloatWindow.this.gestureDetector == null) {
        BaseFloatWindow.this.gestureDetector = new GestureDetector(BaseFloatWindow.this.getContext(), BaseFloatWindow.this.gestureListener);
      }

      return BaseFloatWindow.this.gestureDetector.onTouchEvent(event);
    }
  };

  /**
   * ハンドルドラッグ処理。
   * - MOVE ハンドル（id=5）: 移動
   * - RESIZE ハンドル（id=1,2,3,4,6,7,8 に対応）: 矩形変形
   * - MOVE ハンドルのタップ: FloatWindowListener.onTap()
   */
  private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
    // Returning true from onDown makes the detector keep the gesture, so later onScroll and
    // onSingleTapUp calls arrive.
    public boolean onDown(MotionEvent e) {
      return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    // Only the move button (handle 5) reports a tap; taps on resize handles are consumed with no
    // effect.
    public boolean onSingleTapUp(MotionEvent e) {
      int id = BaseFloatWindow.decodeHandleId(BaseFloatWindow.this.touchedId);
      if (id == 5) {
        if (BaseFloatWindow.this.windowListener != null) {
          BaseFloatWindow.this.windowListener.onTap();
        }
      }

      return true;
    }

    // dx and dy are the total displacement from the down event to the current event, in the
    // touched view's coordinates, and each callback applies them to currentRect. For example a
    // down at x 10 followed by an event at x 40 gives dx 30.
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      int dx = (int)(e2.getX() - e1.getX());
      int dy = (int)(e2.getY() - e1.getY());
      int id = BaseFloatWindow.decodeHandleId(BaseFloatWindow.this.touchedId);
      switch(id) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
          if (BaseFloatWindow.this.canResize()) {
            BaseFloatWindow.this.resizeByHandle(id, dx, dy);
          }
          break;
        case 5:
          if (BaseFloatWindow.this.canMove()) {
            BaseFloatWindow.this.moveBy(dx, dy);
          }
          break;
        default:
          break;
      }

      return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }

    public void onLongPress(MotionEvent e) {
    }
  };
  /**
   * Tracks whether the zoom-in animation is running, so that onTouchEvent ignores taps meanwhile.
   */
  private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
    public void onAnimationStart(Animator animation) {
      BaseFloatWindow.this.animating = true;
      BaseFloatWindow.this.animStartRect = null;
    }

    public void onAnimationEnd(Animator animation) {
      BaseFloatWindow.this.animating = false;
    }

    public void onAnimationCancel(Animator animation) {
      BaseFloatWindow.this.animating = false;
    }

    public void onAnimationRepeat(Animator animation) {
    }
  };

  /**
   * 寸法リソースと共有インスタンスを取得するコンストラクタ。
   */
  public BaseFloatWindow(Context context) {
    // The window starts INVISIBLE (4) and becomes VISIBLE only after its first size change has
    // been handled, so it is never shown at an unclamped position.
    super(context);
    this.density = context.getResources().getDisplayMetrics().density;
    this.setVisibility(4);
    this.settings = ReaderController.getInstance();
    this.meclSupporter = MrswMeCLSupporter.getInstance();
    Resources res = this.getResources();
    // Dimensions are read as pixel sizes, so every later comparison in clampRect and
    // resizeByHandle is in pixels.
    minWidth = res.getDimensionPixelSize(DimenIds.floatWindowMinWidth);
    minHeight = res.getDimensionPixelSize(DimenIds.floatWindowMinHeight);
    edgeMargin = res.getDimensionPixelSize(DimenIds.floatWindowMargin);
    moveButtonWidth = res.getDimensionPixelSize(DimenIds.floatWindowMoveButtonWidth);
    moveButtonHeight = res.getDimensionPixelSize(DimenIds.floatWindowMoveButtonHeight);
    handleWidth = res.getDimensionPixelSize(DimenIds.floatWindowHandleWidth);
    handleHeight = res.getDimensionPixelSize(DimenIds.floatWindowHandleHeight);
    handlePadding = res.getDimensionPixelSize(DimenIds.floatWindowArrowPadding);
    statusBarHeight = DisplayUtils.getStatusBarHeight(this.getContext());
  }

  /**
   * 指定 View に中心座標・サイズ・マージンを設定する。
   */
  private void placeView(View view, int cx, int cy, int w, int h) {
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
    lp.width = w;
    lp.height = h;
    int halfW = w / 2;
    int halfH = h / 2;
    // Margins are set on all four sides around the center point: for example cx 100 and w 40 give
    // a left margin of 80 and a right margin of getWidth() - 120.
    lp.setMargins(cx - halfW, cy - halfH, this.getWidth() - cx - halfW, this.getHeight() - cy - halfH);
    view.setLayoutParams(lp);
  }

  /**
   * タッチされた View の id から、ハンドル番号を復元。
   */
  private static int decodeHandleId(int id) {
    // Inverse of encodeHandleId: view id 10005 gives handle 5. Ids that were not made by
    // encodeHandleId produce numbers that match no case in the gesture switch.
    return id - 10000;
  }

  /**
   * Returns -1 with fewer than two pointers; otherwise the rounded distance between pointers 0 and
   * 1, so an offset of 3 by 4 pixels gives 5.
   */
  protected static int getPinchDistance(MotionEvent event) {
    if (event.getPointerCount() < 2) {
      return -1;
    } else {
      float dx = event.getX(1) - event.getX(0);
      float dy = event.getY(1) - event.getY(0);
      return Math.round((float) Math.sqrt((double)(dx * dx + dy * dy)));
    }
  }

  /**
   * リサイズ可否に応じて、枠線・ハンドル・コンテナの View オブジェクトを構築する。
   */
  private void createViews() {
    // When resizing is not allowed, the handles get resource 0, which shows no image, but they are
    // still created, added and given touch listeners.
    int handleResId = this.canResize() ? DrawableIds.floatWindowHandle : 0;

    this.containerLayout = new RelativeLayout(this.getContext());
    this.containerLayout.setBackgroundColor(this.settings.getPreferences().getFloatBackground());
    // The container consumes every touch so that touches on the content never reach this window's
    // onTouchEvent, which would report a tap.
    this.containerLayout.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    this.borderView = new ImageView(this.getContext());
    this.borderView.setBackgroundResource(DrawableIds.floatWindowFrame);
    this.borderView.setScaleType(ImageView.ScaleType.CENTER);

    this.moveButton = new ImageView(this.getContext());
    this.moveButton.setImageResource(DrawableIds.floatWindowMove);
    // Handle numbers 1 to 8 map to top-center 1, middle-left 2, middle-right 3, bottom-center 4,
    // move 5, top-right 6, bottom-left 7 and bottom-right 8; resizeByHandle uses the same numbers.
    this.moveButton.setId(encodeHandleId(5));
    this.moveButton.setScaleType(ImageView.ScaleType.CENTER);
    this.moveButton.setOnTouchListener(this.handleTouchListener);

    this.handleTopCenter = new ImageView(this.getContext());
    this.handleTopCenter.setImageResource(handleResId);
    this.handleTopCenter.setId(encodeHandleId(1));
    this.handleTopCenter.setScaleType(ImageView.ScaleType.CENTER);
    this.handleTopCenter.setOnTouchListener(this.handleTouchListener);

    this.handleTopRight = new ImageView(this.getContext());
    this.handleTopRight.setImageResource(handleResId);
    this.handleTopRight.setId(encodeHandleId(6));
    this.handleTopRight.setScaleType(ImageView.ScaleType.CENTER);
    this.handleTopRight.setOnTouchListener(this.handleTouchListener);

    this.handleMiddleLeft = new ImageView(this.getContext());
    this.handleMiddleLeft.setImageResource(handleResId);
    this.handleMiddleLeft.setId(encodeHandleId(2));
    this.handleMiddleLeft.setScaleType(ImageView.ScaleType.CENTER);
    this.handleMiddleLeft.setOnTouchListener(this.handleTouchListener);

    this.handleMiddleRight = new ImageView(this.getContext());
    this.handleMiddleRight.setImageResource(handleResId);
    this.handleMiddleRight.setId(encodeHandleId(3));
    this.handleMiddleRight.setScaleType(ImageView.ScaleType.CENTER);
    this.handleMiddleRight.setOnTouchListener(this.handleTouchListener);

    this.handleBottomLeft = new ImageView(this.getContext());
    this.handleBottomLeft.setImageResource(handleResId);
    this.handleBottomLeft.setId(encodeHandleId(7));
    this.handleBottomLeft.setScaleType(ImageView.ScaleType.CENTER);
    this.handleBottomLeft.setOnTouchListener(this.handleTouchListener);

    this.handleBottomCenter = new ImageView(this.getContext());
    this.handleBottomCenter.setImageResource(handleResId);
    this.handleBottomCenter.setId(encodeHandleId(4));
    this.handleBottomCenter.setScaleType(ImageView.ScaleType.CENTER);
    this.handleBottomCenter.setOnTouchListener(this.handleTouchListener);

    this.handleBottomRight = new ImageView(this.getContext());
    this.handleBottomRight.setImageResource(handleResId);
    this.handleBottomRight.setId(encodeHandleId(8));
    this.handleBottomRight.setScaleType(ImageView.ScaleType.CENTER);
    this.handleBottomRight.setOnTouchListener(this.handleTouchListener);
  }

  /**
   * Creates the indicator lazily, on the first update after spineLayout has been set, and adds
   * nothing when the spine is unknown (-1); afterwards the existing bar is reused.
   */
  private void ensureScrollBar() {
    if (this.scrollBar == null) {
      if (this.spineLayout.spine == -1) {
        return;
      }

      this.scrollBar = new ScrollIndicatorView(this.getContext());
      this.scrollBar.setAlwaysShow(false);
      switch (this.spineLayout.spine) {
        case 0:
          this.scrollBar.setFromLeftTop(true);
          this.scrollBar.setVertical(false);
          break;
        case 1:
          this.scrollBar.setFromLeftTop(false);
          this.scrollBar.setVertical(false);
          break;
        case 2:
          this.scrollBar.setFromLeftTop(true);
          this.scrollBar.setVertical(true);
          break;
        case 3:
          this.scrollBar.setFromLeftTop(false);
          this.scrollBar.setVertical(true);
      }

      RelativeLayout.LayoutParams lp;
      int align;
      if (this.spineLayout.spine != 2 && this.spineLayout.spine != 3) {
        // Horizontal spines get a full-width bar 14 pixels high aligned to the container bottom
        // (rule 12); vertical spines get a full-height bar 14 pixels wide aligned to the right
        // (rule 11).
        lp = new RelativeLayout.LayoutParams(-1, 14);
        align = 12;
      } else {
        lp = new RelativeLayout.LayoutParams(14, -1);
        align = 11;
      }

      lp.addRule(align);
      this.containerLayout.addView(this.scrollBar, lp);
    }
  }

  /**
   * 2点間の距離。
   */
  protected static float distance(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    return (float)Math.sqrt((double)(dx * dx + dy * dy));
  }

  protected static float distancePoint(PointF p1, PointF p2) {
    return distance(p1.x, p1.y, p2.x, p2.y);
  }

  /**
   * ピンチ操作の中心 X。マルチタッチ時、2点の平均を返す。
   */
  protected static float getPinchCenterX(MotionEvent e) {
    // With a single pointer this falls back to that pointer's x, so callers always get a usable
    // coordinate.
    return e.getPointerCount() >= 2 ? (e.getX(0) + e.getX(1)) / 2.0F : e.getX();
  }

  /**
   * Applies a handle drag to each edge that the handle owns, keeps the size at least minWidth by
   * minHeight and the edges at least edgeMargin from the bounds, then clamps and applies the
   * result.
   */
  private void resizeByHandle(int handleId, int dx, int dy) {
    this.prepareChange();
    this.reversed = false;
    boolean affectLeft = false;
    boolean affectTop = false;
    boolean affectRight = false;
    boolean affectBottom = false;
    // Handle 5 (move) and unknown numbers change no edge, so workRect stays equal to currentRect
    // and nothing is applied.
    switch (handleId) {
      case 1:
        affectTop = true;
        break;
      case 2:
        affectLeft = true;
        break;
      case 3:
        affectRight = true;
        break;
      case 4:
        affectBottom = true;
        break;
      case 5:
      default:
        break;
      case 6:
        affectTop = true;
        affectRight = true;
        break;
      case 7:
        affectLeft = true;
        affectBottom = true;
        break;
      case 8:
        affectBottom = true;
        affectRight = true;
    }

    // The bounds are read once here and are used as the right and bottom limits below.
    int vw = this.viewBounds.width();
    int vh = this.viewBounds.height();
    this.workRect.set(this.currentRect);
    int newVal;
    int limit;
    // Example with minWidth 200 and edgeMargin 20 on a rect from 100 to 500: dx +250 moves left to
    // 350, past 500 - 200 = 300, so left becomes 300; dx -90 moves left to 10, which is at most
    // 20, so left becomes 20.
    if (affectLeft) {
      this.workRect.left += dx;
      newVal = this.workRect.left;
      limit = this.workRect.right - minWidth;
      if (newVal < limit) {
        limit = edgeMargin;
        if (newVal <= limit) {
          this.workRect.left = limit;
        }
      } else {
        this.workRect.left = limit;
      }
    }

    // The right edge is held at least minWidth past the left edge first; only when it is wider
    // than that is it held back from the far bounds edge.
    if (affectRight) {
      this.workRect.right += dx;
      newVal = this.workRect.right;
      limit = this.workRect.left + minWidth;
      if (newVal <= limit) {
        this.workRect.right = limit;
      } else {
        limit = vw - edgeMargin;
        if (newVal >= limit) {
          this.workRect.right = limit;
        }
      }
    }

    // The top limit adds statusBarHeight to the margin, so the window cannot be dragged under the
    // status bar.
    if (affectTop) {
      this.workRect.top += dy;
      newVal = this.workRect.top;
      limit = this.workRect.bottom - minHeight;
      if (newVal < limit) {
        limit = edgeMargin + statusBarHeight;
        if (newVal <= limit) {
          this.workRect.top = limit;
        }
      } else {
        this.workRect.top = limit;
      }
    }

    if (affectBottom) {
      this.workRect.bottom += dy;
      newVal = this.workRect.bottom;
      limit = this.workRect.top + minHeight;
      if (newVal <= limit) {
        this.workRect.bottom = limit;
      } else {
        limit = vh - edgeMargin;
        if (newVal >= limit) {
          this.workRect.bottom = limit;
        }
      }
    }

    // clampRect runs after the per-edge limits because it also caps the size to the bounds and
    // shifts the rect back inside, which the per-edge checks alone do not do.
    this.clampRect(this.workRect);
    if (!this.workRect.equals(this.currentRect)) {
      this.animStartRect = null;
      this.applyRect(this.workRect, false);
      // A relayout is requested 200 ms later only for single-page windows, or for multi-page
      // windows with animateResize; otherwise only the frame moves.
      if (this.isSinglePage() || this.animateResize) {
        this.scheduleRelayout(200L);
      }
    }

  }

  /**
   * 枠線・コンテナ・ハンドルの View をこのウィンドウに追加。
   */
  private void addFrameViews(Rect r) {
    // The border extends 16 pixels past the content on every side, so it is 32 pixels wider and
    // taller than the rectangle.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(r.width() + 16 + 16, r.height() + 16 + 16);
    lp.setMargins(r.left - 16, r.top - 16, 0, 0);
    this.addView(this.borderView, lp);
    lp = new RelativeLayout.LayoutParams(r.width(), r.height());
    lp.setMargins(r.left, r.top, 0, 0);
    this.addView(this.containerLayout, lp);
    // Handles are centered on the corners and edge midpoints, and applyRect later repositions them
    // at the same points.
    this.addHandle(this.moveButton, r.left, r.top, moveButtonWidth, moveButtonHeight);
    this.addHandle(this.handleTopCenter, r.centerX(), r.top, handleWidth, handleHeight);
    this.addHandle(this.handleTopRight, r.right, r.top, handleWidth, handleHeight);
    this.addHandle(this.handleMiddleLeft, r.left, r.centerY(), handleWidth, handleHeight);
    this.addHandle(this.handleMiddleRight, r.right, r.centerY(), handleWidth, handleHeight);
    this.addHandle(this.handleBottomLeft, r.left, r.bottom, handleWidth, handleHeight);
    this.addHandle(this.handleBottomCenter, r.centerX(), r.bottom, handleWidth, handleHeight);
    this.addHandle(this.handleBottomRight, r.right, r.bottom, handleWidth, handleHeight);
  }

  /**
   * Same centered margin calculation as placeView, but with new layout params, because the view
   * has not been added yet.
   */
  private void addHandle(View view, int cx, int cy, int w, int h) {
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
    int halfW = w / 2;
    int halfH = h / 2;
    lp.setMargins(cx - halfW, cy - halfH, this.getWidth() - cx - halfW, this.getHeight() - cy - halfH);
    this.addView(view, lp);
  }

  protected static float getPinchCenterY(MotionEvent e) {
    return e.getPointerCount() >= 2 ? (e.getY(0) + e.getY(1)) / 2.0F : e.getY();
  }

  /**
   * ハンドル番号を View の id に変換するヘルパー。
   * View.setId() で指定することで、Touch イベントのみで判定可能に。
   */
  private static int encodeHandleId(int handle) {
    // The character literal equals 10000, so handle 5 becomes id 10005; decodeHandleId subtracts
    // the same amount.
    return handle + '\u2710';
  }

  /**
   * 矩形を viewBounds 内（上端はステータスバー分を除く）に収める。
   *
   * 具体処理:
   * <ol>
   *   <li>サイズ制約（minWidth/minHeight～viewBounds-margin*2）を適用</li>
   *   <li>中心を保ちつつサイズを収められるように調整</li>
   *   <li>上下左右がはみ出しそうな場合はオフセット補正</li>
   * </ol>
   */
  protected void clampRect(Rect r) {
    // Example with bounds 1000 by 1600, edgeMargin 20, statusBarHeight 50: a rect (0,100,1200,600)
    // is narrowed to 960 around center x 600, giving left 120 and right 1080, and the right check
    // then shifts it by -100 to span 20 to 980.
    int maxW = this.viewBounds.width();
    int maxH = this.viewBounds.height();
    int w = r.width();
    if (w < minWidth) {
      w = minWidth;
    }

    if (w > maxW - edgeMargin * 2) {
      w = maxW - edgeMargin * 2;
    }

    int h = r.height();
    if (h < minHeight) {
      h = minHeight;
    }

    if (h > maxH - (edgeMargin * 2 + statusBarHeight)) {
      h = maxH - (edgeMargin * 2 + statusBarHeight);
    }

    // The rectangle is rebuilt around its old center, so a width or height change spreads equally
    // on both sides, which keeps moveBy from changing the size.
    r.left = r.centerX() - w / 2;
    r.top = r.centerY() - h / 2;
    r.right = r.left + w;
    r.bottom = r.top + h;
    // Only one horizontal shift is applied, the left check taking priority, so a rect at maximum
    // width ends exactly edgeMargin from both sides.
    if (r.left <= edgeMargin) {
      r.offset(edgeMargin - r.left, 0);
    } else if (r.right >= maxW - edgeMargin) {
      r.offset(maxW - edgeMargin - r.right, 0);
    }

    // The top edge is kept below edgeMargin plus the status bar height, and the bottom edge is
    // checked only when the top edge is clear.
    if (r.top <= edgeMargin + statusBarHeight) {
      r.offset(0, edgeMargin + statusBarHeight - r.top);
    } else if (r.bottom >= maxH - edgeMargin) {
      r.offset(0, maxH - edgeMargin - r.bottom);
    }

  }

  /**
   * 現在の矩形の中心を保ち、表示領域の 8 割からマージンを除いた大きさの矩形を計算する。
   */
  protected void computeDefaultRect(Rect r) {
    // For example bounds 1000 by 1600 with edgeMargin 20 give a 760 by 1240 rect centered on the
    // current rect, which clampRect then shifts inside the bounds.
    int w = (int)((float)this.viewBounds.width() * 0.8F) - edgeMargin * 2;
    int h = (int)((float)this.viewBounds.height() * 0.8F) - edgeMargin * 2;
    int left = this.currentRect.centerX() - w / 2;
    int top = this.currentRect.centerY() - h / 2;
    r.set(left, top, left + w, top + h);
    this.clampRect(r);
  }

  /**
   * Hook called before each move and resize step; here it does nothing.
   */
  protected void prepareChange() {
  }

  public boolean isMultiPage() {
    return this.mode == 2;
  }

  public boolean isSinglePage() {
    return this.mode == 1;
  }

  /**
   * 移動・リサイズ可否。各サブクラスで実装する。
   */
  public abstract boolean canMove();

  public abstract boolean canResize();

  /**
   * animStartRect が設定されていれば、その矩形から現在の矩形へ
   * スケール・移動・フェードするアニメーションを開始する。
   */
  protected void animateIn() {
    // Without a start rectangle nothing animates and the window stays at its current scale,
    // translation and alpha.
    if (this.animStartRect != null) {
      Rect r = this.currentRect;
      this.setPivotX((float)r.centerX());
      this.setPivotY((float)r.centerY());
      // Scaling around the target center starts the window at the start rect's size: a 100 wide
      // start and a 400 wide target give scaleX 0.25, and the translation then moves it to the
      // start rect's center.
      float scaleX = (float)this.animStartRect.width() / (float)r.width();
      float scaleY = (float)this.animStartRect.height() / (float)r.height();
      this.setScaleX(scaleX);
      this.setScaleY(scaleY);
      this.setTranslationX((float)(this.animStartRect.centerX() - r.centerX()));
      this.setTranslationY((float)(this.animStartRect.centerY() - r.centerY()));
      // The animation returns scale and translation to identity and alpha to 1 over 200 ms with
      // deceleration; its listener sets animating and clears animStartRect.
      this.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).translationX(0.0F).translationY(0.0F).setDuration(200L).setInterpolator(new DecelerateInterpolator()).setListener(this.animatorListener).start();
    }
  }

  /**
   * 現在のコンテンツ位置をスクロールバーに反映。
   */
  protected void updateScrollBar() {
    // spineLayout must already be set by a subclass, because it is dereferenced even when no
    // scroll bar exists.
    this.ensureScrollBar();
    // toRawPosition is its own inverse, so it also turns the pager's raw index back into a logical
    // position for reversed spines.
    int position = this.spineLayout.toRawPosition(this.spineLayout.getCurrentItem());
    if (this.scrollBar != null) {
      // The bar is updated only for a valid position below maxPosition, so it stays hidden while
      // maxPosition is unset (-1).
      if (position != -1) {
        if (position < this.spineLayout.maxPosition) {
          this.scrollBar.setMaxPosition(this.spineLayout.maxPosition);
          this.scrollBar.setPosition(position);
          this.scrollBar.bringToFront();
          this.scrollBar.show();
        }
      }
    }
  }

  /**
   * ページスクロール中など、連続的な位置変化に対するスクロールバー更新。
   */
  protected void updateScrollBarPosition(float position) {
    // Unlike updateScrollBar, this takes a fractional position directly from scrolling and does no
    // -1 check and no reversal.
    this.ensureScrollBar();
    if (this.scrollBar != null) {
      if (position < this.spineLayout.maxPosition) {
        this.scrollBar.setMaxPosition(this.spineLayout.maxPosition);
        this.scrollBar.setPosition(position);
        this.scrollBar.show();
      }
    }
  }

  /**
   * サイズ変更時の再配置。
   * 旧サイズとの各スケール比を保ちつつ、new viewBounds で矩形を再構築する。
   */
  @Override
  protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
    // The work is posted because getWidth and getHeight, and the child layout params, are updated
    // safely only after this layout pass finishes.
    super.onSizeChanged(w, h, oldw, oldh);
    if (w != oldw || h != oldh) {
      this.post(new Runnable() {
        public void run() {
          boolean lastSized = false;
          // On the first size change the window is still INVISIBLE from the constructor; lastSized
          // makes applyRect start the fade from alpha 0.5 if an animation is pending.
          if (BaseFloatWindow.this.getVisibility() != 0) {
            BaseFloatWindow.this.setVisibility(0);
            lastSized = true;
          }

          BaseFloatWindow.this.sized = true;
          // Old and new sizes both exclude bottomOffset, so the proportional scaling covers only
          // the usable area.
          int oldW = BaseFloatWindow.this.viewBounds.width();
          int oldH = BaseFloatWindow.this.viewBounds.height();
          int newW = BaseFloatWindow.this.getWidth();
          int newH = BaseFloatWindow.this.getHeight() - BaseFloatWindow.this.bottomOffset;
          BaseFloatWindow.this.workRect.set(BaseFloatWindow.this.currentRect);
          // Scaling is skipped on the first pass (old size 0) and when the size is unchanged, and
          // then the rect is only clamped.
          if (oldW != 0 && oldH != 0 && (oldW != newW || oldH != newH)) {
            float scaleX = (float)newW / (float)oldW;
            float scaleY = (float)newH / (float)oldH;
            // Each edge scales independently: if the width goes from 1000 to 800, scaleX is 0.8
            // and a left edge of 100 becomes 80.
            BaseFloatWindow.this.workRect.set((int)((float)BaseFloatWindow.this.currentRect.left * scaleX), (int)((float)BaseFloatWindow.this.currentRect.top * scaleY), (int)((float)BaseFloatWindow.this.currentRect.right * scaleX), (int)((float)BaseFloatWindow.this.currentRect.bottom * scaleY));
          }

          // The new bounds are set before clamping, so the rect is fitted to the new size and not
          // the old one.
          BaseFloatWindow.this.viewBounds.set(0, 0, newW, newH);
          BaseFloatWindow.this.clampRect(BaseFloatWindow.this.workRect);
          BaseFloatWindow.this.applyRect(BaseFloatWindow.this.workRect, lastSized);
          BaseFloatWindow.this.scheduleRelayout(0L);
        }
      });
    }
  }

  /**
   * ウィンドウ外のタッチをリスナーに通知する（アニメーション中を除く）。
   */
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    // Action 0 is ACTION_DOWN, so a tap is reported once per touch on the window outside its
    // consuming children, and not while the zoom-in runs.
    if (action == 0 && !this.animating && this.windowListener != null) {
      this.windowListener.onTap();
    }

    return true;
  }

  /**
   * Moves the whole rectangle by the gesture offset; clampRect keeps its size and pushes it back
   * inside the bounds, so dragging past an edge stops there.
   */
  protected void moveBy(int dx, int dy) {
    this.prepareChange();
    this.reversed = false;
    this.workRect.set(this.currentRect);
    this.workRect.offset(dx, dy);
    this.clampRect(this.workRect);
    this.animStartRect = null;
    this.applyRect(this.workRect, false);
  }

  /**
   * レイアウト再構築が必要な場合（サイズが変わった時等）に呼ばれる hook。
   * 各サブクラスが具体実装する。
   */
  protected void scheduleRelayout(long delay) {
  }

  /**
   * アニメーション開始の起点となる矩形をセットする。
   */
  public void setAnimationStartRect(Rect rect) {
    // The rectangle is copied, so later changes by the caller do not affect the pending animation.
    this.animStartRect = new Rect(rect);
  }

  /**
   * 指定矩形を View 群の LayoutParams に反映し、animStartRect 指定時は
   * アニメーションを開始する。
   */
  protected void applyRect(Rect r, boolean wasInvisible) {
    // createViews and addFrameViews must have run already, because the existing layout params of
    // each child are cast and changed here.
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.borderView.getLayoutParams();
    lp.width = r.width() + 16 + 16;
    lp.height = r.height() + 16 + 16;
    lp.setMargins(r.left - 16, r.top - 16, 0, 0);
    this.borderView.setLayoutParams(lp);
    lp = (RelativeLayout.LayoutParams)this.containerLayout.getLayoutParams();
    lp.width = r.width();
    lp.height = r.height();
    lp.setMargins(r.left, r.top, 0, 0);
    this.containerLayout.setLayoutParams(lp);
    this.placeView(this.moveButton, r.left, r.top, moveButtonWidth, moveButtonHeight);
    this.placeView(this.handleTopCenter, r.centerX(), r.top, handleWidth, handleHeight);
    this.placeView(this.handleTopRight, r.right, r.top, handleWidth, handleHeight);
    this.placeView(this.handleMiddleLeft, r.left, r.centerY(), handleWidth, handleHeight);
    this.placeView(this.handleMiddleRight, r.right, r.centerY(), handleWidth, handleHeight);
    this.placeView(this.handleBottomLeft, r.left, r.bottom, handleWidth, handleHeight);
    this.placeView(this.handleBottomCenter, r.centerX(), r.bottom, handleWidth, handleHeight);
    this.placeView(this.handleBottomRight, r.right, r.bottom, handleWidth, handleHeight);
    // currentRect is updated only after every view has been placed, so subclasses and the gesture
    // code read the rect that is on screen.
    this.currentRect.set(r);
    // wasInvisible is true only for the first sized pass; a start rect set before that pass makes
    // the window fade from 0.5 while zooming in.
    if (this.animStartRect != null) {
      if (wasInvisible) {
        this.setAlpha(0.5F);
      }

      this.animateIn();
    }

  }

  /**
   * viewBounds / title / reversed / mode / listener 等の共通初期値を埋め、
   * clampRect で currentRect を境界内に収めてから View を構築する。
   */
  protected void setupWindow(MediaModes content, int mode, Rect rect, Rect containerBounds,
                             boolean animate, int bottomMargin, FloatWindowListener listener) {
    // The bottom margin is taken off both the initial bounds and, through bottomOffset, every
    // later size change.
    this.bottomOffset = bottomMargin;
    this.viewBounds.set(containerBounds.left, containerBounds.top,
        containerBounds.right, containerBounds.bottom - bottomMargin);
    this.titleText = content.getAssetId();
    this.subtitleText = content.getRangeId();
    this.reversed = animate;
    this.mode = mode;
    this.windowListener = listener;
    this.currentRect.set(rect);
    // The incoming rect is clamped before the views are built, so the first frame is already
    // inside the bounds.
    this.clampRect(this.currentRect);
    // Animated relayout during resize is enabled only for multi-page windows when both the reader
    // style setting and speech highlighting are on.
    this.animateResize = this.isMultiPage()
        && this.settings.getReader().getStyleSettings().getEnabled()
        && this.settings.getPreferences().isSpeechHighlightEnabled();
    // Views are created here and not in the constructor because canResize is a subclass method and
    // picks the handle image.
    this.createViews();
    this.addFrameViews(this.currentRect);
  }

  /**
   * フローティングウィンドウのイベントを通知するインターフェース。
   */
  public interface FloatWindowListener {
    /**
     * Of these callbacks, this class itself calls only onTap, from move-button taps and from
     * touch-downs on the window.
     */
    void onShown();

    void onTap();

    void onPageChanged(int page);

    void onClosed();

    void onTextChanged(String text);

    void onItemSelected(int index, String value);

    void onPositionSelected(int position);

    boolean onLinkRequested(String link, ArrayList<String> candidates);

    void onAnchorSelected(AnchorInfo anchor);
  }

  /**
   * 綴じ方向に応じてページャーと矢印を配置するレイアウト。
   */
  protected static class SpineLayout extends RelativeLayout {
    private ViewPager viewPager;
    private VerticalViewPager pagerGrid;
    /**
     * 0 uses a horizontal ViewPager and 1 a VerticalViewPager; the value is derived from spine in
     * the constructor.
     */
    private final int orientation;
    /**
     * Spine codes: 0 left, 1 right, 2 top, 3 bottom, -1 unrecognized name.
     */
    private final int spine;
    private final boolean reversed;
    private int currentPosition;
    private final ImageView startArrow;
    private final ImageView endArrow;
    /**
     * Number of pages, -1 until set; toRawPosition and the arrow and scroll bar checks depend on
     * it.
     */
    private int maxPosition;

    /**
     * spineName must not be null, because equals is called on it; "inherit" takes the code from
     * the reader's text alignment setting.
     */
    SpineLayout(Context context, String spineName) {
      super(context);
      this.currentPosition = 0;
      this.maxPosition = -1;
      if (spineName.equals("inherit")) {
        this.spine = ReaderController.getInstance().getReader().getTextAlignmentCode();
      } else if (spineName.equals("left")) {
        this.spine = 0;
      } else if (spineName.equals("top")) {
        this.spine = 2;
      } else if (spineName.equals("right")) {
        this.spine = 1;
      } else if (spineName.equals("bottom")) {
        this.spine = 3;
      } else {
        this.spine = -1;
      }

      // Right and bottom spines are reversed, so logical page 0 sits at the last raw pager index;
      // an unknown spine falls back to horizontal and not reversed.
      switch (this.spine) {
        case 0:
          this.orientation = 0;
          this.reversed = false;
          break;
        case 1:
          this.orientation = 0;
          this.reversed = true;
          break;
        case 2:
          this.orientation = 1;
          this.reversed = false;
          break;
        case 3:
          this.orientation = 1;
          this.reversed = true;
          break;
        default:
          this.orientation = 0;
          this.reversed = false;
      }

      // Both arrows are always created, but are added to the layout only for spines 0 to 3.
      this.startArrow = new ImageView(this.getContext());
      this.startArrow.setPadding(BaseFloatWindow.handlePadding, BaseFloatWindow.handlePadding, BaseFloatWindow.handlePadding, BaseFloatWindow.handlePadding);
      this.startArrow.setScaleType(ImageView.ScaleType.CENTER);
      this.endArrow = new ImageView(this.getContext());
      this.endArrow.setPadding(BaseFloatWindow.handlePadding, BaseFloatWindow.handlePadding, BaseFloatWindow.handlePadding, BaseFloatWindow.handlePadding);
      this.endArrow.setScaleType(ImageView.ScaleType.CENTER);
      RelativeLayout.LayoutParams lp;
      int align;
      // Horizontal spines put full-height arrows at the parent's left (rule 9) and right (rule
      // 11); vertical spines put full-width arrows at the top (rule 10) and bottom (rule 12).
      switch (this.spine) {
        case 0:
        case 1:
          this.startArrow.setImageResource(DrawableIds.arrowLeft);
          lp = new RelativeLayout.LayoutParams(-2, -1);
          lp.addRule(9);
          this.addView(this.startArrow, lp);
          this.endArrow.setImageResource(DrawableIds.arrowRight);
          lp = new RelativeLayout.LayoutParams(-2, -1);
          align = 11;
          lp.addRule(align);
          this.addView(this.endArrow, lp);
          break;
        case 2:
        case 3:
          this.startArrow.setImageResource(DrawableIds.arrowTop);
          lp = new RelativeLayout.LayoutParams(-1, -2);
          lp.addRule(10);
          this.addView(this.startArrow, lp);
          this.endArrow.setImageResource(DrawableIds.arrowBottom);
          lp = new RelativeLayout.LayoutParams(-1, -2);
          align = 12;
          lp.addRule(align);
          this.addView(this.endArrow, lp);
      }

      // Arrows start fully transparent and are faded in only by updateArrows.
      this.startArrow.setAlpha(0.0F);
      this.endArrow.setAlpha(0.0F);
    }

    /**
     * For reversed spines, position p maps to maxPosition - 1 - p: with 5 pages, 0 becomes 4 and 4
     * becomes 0.
     */
    int toRawPosition(int position) {
      return this.reversed ? this.maxPosition - 1 - position : position;
    }

    /**
     * Fades both arrows out with the default view animation.
     */
    protected void hideArrows() {
      this.startArrow.animate().alpha(0.0F);
      this.endArrow.animate().alpha(0.0F);
    }

    /**
     * Takes a logical position and converts it to the pager index; it does nothing while no pager
     * is attached.
     */
    void setPagePosition(int pos, boolean smooth) {
      pos = this.toRawPosition(pos);
      if (this.orientation == 1) {
        if (this.pagerGrid != null) {
          this.pagerGrid.setCurrentItem(pos, smooth);
        }
      } else if (this.orientation == 0 && this.viewPager != null) {
        this.viewPager.setCurrentItem(pos, smooth);
      }

    }

    /**
     * Any previous pager is removed first, so at most one pager exists, and the saved
     * currentPosition is then restored without smooth scrolling.
     */
    protected void attachPager(PagerAdapter adapter, ViewPager.OnPageChangeListener changeListener) {
      this.removePagers();
      if (this.orientation == 1) {
        this.pagerGrid = new VerticalViewPager(this.getContext());
        this.pagerGrid.setAdapter(adapter);
        this.pagerGrid.setOnPageChangeListener(changeListener);
        this.addView(this.pagerGrid);
      } else if (this.orientation == 0) {
        this.viewPager = new ViewPager(this.getContext());
        this.viewPager.setAdapter(adapter);
        this.viewPager.addOnPageChangeListener(changeListener);
        this.addView(this.viewPager);
      }

      this.setPagePosition(this.currentPosition, false);
    }

    /**
     * Passes the request to whichever pager exists, so that parent views stop or resume
     * intercepting its touches.
     */
    void setInterceptDisallowed(boolean disallow) {
      if (this.pagerGrid != null) {
        this.pagerGrid.requestDisallowInterceptTouchEvent(disallow);
      }

      if (this.viewPager != null) {
        this.viewPager.requestDisallowInterceptTouchEvent(disallow);
      }

    }

    /**
     * Returns the raw pager index, 0 when no pager is attached; the horizontal pager wins if both
     * exist.
     */
    int getCurrentItem() {
      int position = this.pagerGrid != null ? this.pagerGrid.getCurrentItem() : 0;
      if (this.viewPager != null) {
        position = this.viewPager.getCurrentItem();
      }

      return position;
    }

    public int getCurrentPosition() {
      return this.currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
      this.currentPosition = currentPosition;
    }

    public int getMaxPosition() {
      return this.maxPosition;
    }

    public void setMaxPosition(int maxPosition) {
      this.maxPosition = maxPosition;
    }

    public int getOrientation() {
      return this.orientation;
    }

    public int getSpine() {
      return this.spine;
    }

    public boolean isReversed() {
      return this.reversed;
    }

    protected void removePagers() {
      if (this.pagerGrid != null) {
        this.removeView(this.pagerGrid);
        this.pagerGrid = null;
      }

      if (this.viewPager != null) {
        this.removeView(this.viewPager);
        this.viewPager = null;
      }

    }

    /**
     * Arrows follow raw pager indices: the start arrow appears past index 0 and the end arrow
     * before index maxPosition - 1; nothing here hides them.
     */
    protected void updateArrows() {
      int position = this.getCurrentItem();
      if (position > 0) {
        this.startArrow.bringToFront();
        this.startArrow.animate().alpha(1.0F);
      }

      if (position < this.maxPosition - 1) {
        this.endArrow.bringToFront();
        this.endArrow.animate().alpha(1.0F);
      }

    }

    /**
     * Shows the applicable arrows, then fades both out 500 ms later.
     */
    void showArrowsBriefly() {
      this.updateArrows();
      this.postDelayed(new Runnable() {
        public void run() {
          SpineLayout.this.hideArrows();
        }
      }, 500L);
    }

    /**
     * Changes only the attached pager, and leaves the arrows as they are.
     */
    protected void setViewPagerVisibility(int visibility) {
      View pager;
      if ((pager = this.pagerGrid) != null) {
        pager.setVisibility(visibility);
      }

      if ((pager = this.viewPager) != null) {
        pager.setVisibility(visibility);
      }

    }
  }
}
