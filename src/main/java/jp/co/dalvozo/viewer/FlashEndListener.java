/*
 * Animation listener for a region flash: when the animation ends, it posts a RemoveViewTask to the
 * owning page, so the highlight view is removed on a later message-loop turn instead of inside the
 * animation callback.
 */
package jp.co.dalvozo.viewer;

import android.view.animation.Animation;

class FlashEndListener implements Animation.AnimationListener
{
	final PageOverlayView owner;
	final PageOverlayView.RegionHighlightView highlightView;

	FlashEndListener(PageOverlayView page, PageOverlayView.RegionHighlightView view)
	{
		owner = page;
		highlightView = view;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		owner.post( new RemoveViewTask( this ) );
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}
}
