package app.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Start-up and log of the analytics SDK: configure records the app's id and key, and the context,
 * for the events that follow; error writes to the platform log.
 */
class Logger {

    private static final String TAG = "EventDispatcher";

    static void configure(Context context, int appId, String appKey) {
        // The application context is kept, so a passed activity is not held after it ends.
        SdkState.context = context.getApplicationContext();
        SdkState.appId = appId;
        SdkState.appKey = appKey;
        // Set last; events check this flag before they read the id and key.
        SdkState.initialized = true;
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void debug(String message) {
        Log.d(TAG, message);
    }
}
