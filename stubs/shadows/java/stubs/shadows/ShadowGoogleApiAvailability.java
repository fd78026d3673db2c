package stubs.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Google Play services app (a device is not rebuilt; Robolectric has
 * none): a Robolectric shadow of GoogleApiAvailability that reports Play services present, as on
 * a phone with the Play Store, so the app's push set-up at the start runs.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

	/**
	 * Always SUCCESS; the real check can report SERVICE_MISSING.
	 */
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
