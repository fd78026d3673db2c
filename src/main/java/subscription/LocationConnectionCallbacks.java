/*
 * Continues a location upload once the shared Play services client connects. If neither location
 * permission is granted, or there is no last known fix, it disconnects at once. Otherwise it posts
 * the coordinates and leaves LocationUploadCallback to record the result and disconnect.
 */
package subscription;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.callback.ResponseCallback;
import app.core.AppContext;
import jp.co.dalvozo.newsstand.app.AppApplication;

class LocationConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
{
	final String issueId;

	/**
	 * Holds 0 for a full issue and 1 for a trial, as chosen in startLocationUpload, and is saved
	 * to the shelf only after the server accepts the upload.
	 */
	final int viewerLocation;

	final boolean isTrial;

	LocationConnectionCallbacks(String issueId, int viewerLocation, boolean isTrial)
	{
		this.issueId = issueId;
		this.viewerLocation = viewerLocation;
		this.isTrial = isTrial;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Either fine or coarse permission is enough; the client is released without uploading
		// only when both are denied.
		if (ContextCompat.checkSelfPermission(AppContext.getInstance().getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(AppContext.getInstance().getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			SubscriptionApi.disconnectGoogleApi();
			return;
		}

		Location location = LocationServices.FusedLocationApi.getLastLocation(SubscriptionApi.googleApiClient);
		if (location != null) {
			ResponseCallback callback = new LocationUploadCallback(this);

			String bookId = AppApplication.getServerInfoStore().getBookId();
			SubscriptionApi.uploadLocation(bookId, issueId, isTrial, location
				.getLatitude(), location.getLongitude(), callback);
		}
		else {
			SubscriptionApi.disconnectGoogleApi();
		}
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
	}
}
