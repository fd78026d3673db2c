/*
 * Returns Glide's request manager for a context, the entry point for starting image loads.
 */
package subscription;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class ContextServices
{
	public static RequestManager with(Context context)
	{
		return Glide.with(context);
	}
}
