package com.socdm.d.adgeneration.utils;

import android.util.Log;

/**
 * Stand-in for the AdGeneration SDK's logger (see com.socdm.d.adgeneration.ADG): writes to the
 * platform log under the tag "ADG".
 */
public class LogUtils {

    private static final String TAG = "ADG";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
