/*
 * Draws a thin rounded scroll thumb along the right edge (vertical) or bottom edge (horizontal) to
 * show which part of a paged range is visible. Callers set the range with setMaxPosition and
 * setPosition or setRange, then call show(). show() makes the view visible and schedules a
 * fade-out unless alwaysShow is set. onDraw turns the stored range into a thumb size and offset,
 * and skips drawing when the thumb would fill the whole track.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;

import jp.co.dalvozo.library.ReaderController;
import app.util2.Animations;

/**
 * スクロールインジケータの表示を行います。
 *
 */
public class ScrollIndicatorView extends View {
    private Paint fillPaint;

    private Paint strokePaint;
    private RectF thumbRect;

    /**
     * When false, the thumb's position along the track is mirrored, so position 0 sits at the
     * bottom or right end.
     */
    private boolean fromLeftTop = true;  // 上左から表示
    private float position = 0.0f;  // インジケータの左・上端の位置
    private float endPosition = 0.0f;  // インジケータの右・下端の位置
    /**
     * Holds the page count minus one, as stored by setMaxPosition; the default of 1 means two
     * pages.
     */
    private int maxPosition = 1;  // スクロールインジケータを表示する範囲 / ページ数(最大値は存在しないページ)

    private boolean vertical = false;  // スクロールの方向(縦・横)
    private boolean alwaysShow = false;
    private AlphaAnimation fadeAnimation;

    public ScrollIndicatorView(Context context) {
        super(context);

        // The view starts hidden and only appears through show() or setAlwaysShow(true).
        setDrawingCacheEnabled(true);
        setVisibility(View.INVISIBLE);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setARGB(128, 0, 0, 0);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setARGB(128, 255, 255, 255);
        strokePaint.setStrokeWidth(2.0f);
        strokePaint.setAntiAlias(true);

        int fadeOutDelay = ReaderController.getInstance().mediumAnimTime;
        fadeAnimation = Animations.fadeOut(this, fadeOutDelay);
    }

    /**
     * スクロールインジケータの範囲を設定します。
     *
     * @param position  範囲の先頭の位置
     * @param endPosition  範囲の末尾の位置
     */
    public void setRange(float position, float endPosition) {
        this.position = position;
        this.endPosition = endPosition;
    }

    /**
     * スクロールインジケータを表示します。
     */
    public void show() {
        // With alwaysShow set, the view is already visible and is never faded, so only a redraw is
        // requested.
        if (!alwaysShow) {
            // Cancelling the running fade and the pending runnable restarts the timer, so repeated
            // calls keep the thumb visible until they stop.
            clearAnimation();
            removeCallbacks(fadeRunnable);

            setVisibility(View.VISIBLE);
            postDelayed(fadeRunnable, ReaderController.getInstance().mediumAnimTime);
        }

        postInvalidate();
    }

    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            startAnimation(fadeAnimation);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        final int top = 2;  // スクロールインジケータの上端
        final int bottom = 2;  // スクロールインジケータの下端
        final int minThumbSize = 48;  // スクロールインジケータの最小サイズ

        int height = vertical ? getHeight() : getWidth();
        // The 2px inset at each end is taken off the track length before the thumb is sized.
        height -= top + bottom;

        // スクロールインジケータのサイズと位置を計算
        float position = this.position;
        final int maxPosition = this.maxPosition;
        float range = endPosition - position;	// 範囲の大きさを算出
        // q is the fraction of the free travel already scrolled; with maxPosition 9 and position
        // equal to endPosition 3, base is 9 and q is 1/3.
        float base = maxPosition - range;
        float q = position / base;
        // Example: a 308px track gives a height of 304, so 304 * 1 / 10 = 30, which is then raised
        // to the 48px minimum.
        int thumbSize = (int) (height * (range + 1.0f) / (maxPosition + 1));// スクロールインジケータのサイズを計算
        if (thumbSize < minThumbSize) {
            thumbSize = minThumbSize;
        }
        // When the range spans every page, thumbSize equals height, so the early return also runs
        // before q, whose base is then 0, is ever used.
        if (thumbSize >= height) {  // スクロール範囲を全て覆っている場合
            return;
        }

        int offset;
        if (fromLeftTop) {
            // Continuing the example: round(256 * 1/3 + 2) = 87.
            offset = Math.round((height - thumbSize) * q + top);
        } else {
            offset = Math.round((height - thumbSize) * (1.0f - q) + top);
        }
        // Clamping keeps the thumb inside the inset track even when position lies outside 0..base.
        if (offset > (height - thumbSize + top)) {
            offset = height - thumbSize + top;
        }
        if (offset < 2) {
            offset = 2;
        }

        if (thumbRect == null) {
            thumbRect = new RectF();
        }

        if (vertical) {
            // 縦スクロールのインジケータ
            // =====================================================================================
            thumbRect.set(getWidth() - 10 - 2, offset, getWidth() - 2, offset + thumbSize);
        } else {
            // 横スクロールのインジケータ
            // =====================================================================================
            thumbRect.set(offset, getHeight() - 10 - 2, offset + thumbSize, getHeight() - 2);
        }
        // The translucent white outline is drawn first, then the dark fill is drawn 1px inside it,
        // so a light edge stays visible.
        canvas.drawRoundRect(thumbRect, 4, 4, strokePaint);
        thumbRect.set(thumbRect.left + 1, thumbRect.top + 1, thumbRect.right - 1, thumbRect.bottom - 1);
        canvas.drawRoundRect(thumbRect, 4, 4, fillPaint);
    }

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;

        // Turning this off hides the view with GONE rather than INVISIBLE, so it also gives up its
        // layout space until show() runs again.
        setVisibility(alwaysShow ? View.VISIBLE : View.GONE);
    }

    public void setFromLeftTop(boolean fromLeftTop) {
        this.fromLeftTop = fromLeftTop;
    }

    public void setMaxPosition(int maxPosition) {
        // The argument is a page count; storing count - 1 makes it the highest page index.
        this.maxPosition = maxPosition - 1;
    }

    public void setPosition(float position) {
        this.position = position;
        // A single position gives a zero-length range, which yields the smallest thumb.
        this.endPosition = position;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
