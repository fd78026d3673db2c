package subscription;

import android.content.Context;

import loader.ContextLoader;

public final class ContextServices
{
	public static PageView getPageView(Context context)
	{
		// This cast throws ClassCastException when the context's loader is not a PageView.
		return (PageView) ContextLoader.of(context);
	}
}
