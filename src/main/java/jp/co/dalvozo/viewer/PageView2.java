package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * Page of the vertical strip (PageFlowView): a PageOverlayView whose scroll hands the vertical
 * distance it cannot use on to the strip, where the horizontal strip hands on the horizontal one.
 */
class PageView2 extends PageOverlayView
{
	PageView2(Context context, int position, boolean single, ViewerController callback)
	{
		// The viewport starts empty until setPageRect gives the real one.
		super( context, position, single, ImageView.ScaleType.FIT_CENTER, new Rect(), callback );
	}

	void setPageRect(Rect rect)
	{
		setViewport( rect );
	}

	/**
	 * Returns the vertical distance that could not be applied. At default or fixed scale all of dy
	 * is returned. A negative edge blocks downward scrolling and a positive edge blocks upward.
	 * Horizontal overshoot is clamped and not carried.
	 */
	@Override
	public synchronized float scrollByDelta(float dx, float dy, int edge)
	{
		if( isDefaultScale() || fixedSize )
		{
			// At default or fixed scale the page does not scroll itself; the strip takes the whole
			// dy.
			scrollCarry = dy;
			return scrollCarry;
		}

		final float currentScale = getFineScale();
		// Example: a page 1000 wide at scale 1.5 is 1500 wide; in a viewport 1080 wide, rangeX is
		// 420 and x runs from 0 to 420.
		final int rangeX = Math.round( pageSize.width() * currentScale ) - viewport.width();
		final int rangeY = Math.round( pageSize.height() * currentScale ) - viewport.height();

		int dxFinal = 0;
		if( rangeX > 0 )
		{
			// Clamped to 0..rangeX. At x = 400 with dx = 50, the page moves by 20 and the other 30
			// are dropped.
			dxFinal = Math.max( -getScrollPositionX(), Math.min( rangeX - getScrollPositionX(), Math.round( dx ) ) );
		}

		int dyFinal = 0;
		if( rangeY > 0 )
		{
			final int y = getScrollPositionY();
			if( dy > 0 )
			{
				// Example: rangeY = 500, y = 480, dy = 50 gives dyFinal = 20 and a carry of 30.
				dyFinal = edge < 0 ? 0 : ( (y + dy) > rangeY ? rangeY - y : Math.round( dy ) );
			}
			else
			{
				dyFinal = edge > 0 ? 0 : ( (y + dy) < 0 ? -y : Math.round( dy ) );
			}
		}

		scrollPosition.offset( dxFinal, dyFinal );
		tileOverlay.startFadeIn();
		tileOverlay.stepFade();
		onScrollChanged( true );

		// When rangeY <= 0, or the edge blocks the direction, all of dy is carried.
		scrollCarry = dy - dyFinal;
		return scrollCarry;
	}
}
