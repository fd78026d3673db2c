/*
 * Finishes a location upload: a reply of "0" in any case saves the issue's viewer location, and
 * the shared client is disconnected whatever the reply.
 */
package subscription;

import android.text.TextUtils;

import app.callback.ResponseCallback;
import app.shelf2.ShelfRepository;

class LocationUploadCallback implements ResponseCallback
{
	final LocationConnectionCallbacks connectionCallbacks;

	LocationUploadCallback(LocationConnectionCallbacks connectionCallbacks)
	{
		this.connectionCallbacks = connectionCallbacks;
	}

	@Override
	public void onResponse(final String result)
	{
		if (!TextUtils.isEmpty(result)) {
			if (result.equalsIgnoreCase("0")) {
				ShelfRepository.saveViewerLocation(connectionCallbacks.issueId, connectionCallbacks.viewerLocation);
			}
		}

		SubscriptionApi.disconnectTask.run();
	}
}
