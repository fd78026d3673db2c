package app.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.core.AppSettings;

/**
 * Runtime permissions by request code: 1 accounts (start-up), 2 and 3 storage (viewer and
 * background viewer), 4 location (location log), 6 notifications. The answer comes back to the
 * activity's onRequestPermissionsResult with the same code.
 */
public final class ActivityNavigator {

    private ActivityNavigator() {
    }

    private static String[] permissionsFor(int requestCode) {
        switch (requestCode) {
            case 1:
                return new String[] { Manifest.permission.GET_ACCOUNTS };
            case 2:
            case 3:
                // The viewer keeps its files in the external cache, which needs this only up to
                // Android 9.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                }
                // An empty list makes requestPermissions return false, so the caller goes on as if
                // granted.
                return new String[0];
            case 4:
                return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            case 6:
                // POST_NOTIFICATIONS is a runtime permission only from Android 13; earlier nothing
                // is asked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[] { Manifest.permission.POST_NOTIFICATIONS };
                }
                return new String[0];
            // Unknown codes ask for nothing, so requestPermissions returns false for them.
            default:
                return new String[0];
        }
    }

    /**
     * Asks for the permissions of the code that are not granted yet. Returns true when a request
     * was issued (the caller goes on in onRequestPermissionsResult), false when all are granted.
     */
    public static boolean requestPermissions(Activity activity, int requestCode) {
        // Only the permissions still missing are asked for, so granted ones are not prompted
        // again.
        List<String> missing = new ArrayList<>();
        for (String permission : permissionsFor(requestCode)) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        // The same requestCode comes back in onRequestPermissionsResult to tell the requests
        // apart.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return true;
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The consent dialog comes first until the user has agreed to the permissions once.
     */
    public static boolean needsPermissionConsent(Context context) {
        // Stays true until the agreement is recorded in the settings.
        return !AppSettings.getInstance().isConfirmedPermissions();
    }
}
