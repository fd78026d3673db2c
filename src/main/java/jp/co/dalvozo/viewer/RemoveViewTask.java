/*
 * Posted by FlashEndListener; detaches that listener's highlight view from its owning page view.
 */
package jp.co.dalvozo.viewer;

class RemoveViewTask implements Runnable
{
	final FlashEndListener listener;

	RemoveViewTask(FlashEndListener l)
	{
		listener = l;
	}

	@Override
	public void run()
	{
		listener.owner.removeView( listener.highlightView );
	}
}
