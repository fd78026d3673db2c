/*
 * Holds process-wide static configuration and session state shared by the analytics classes, with
 * no synchronisation of its own.
 */
package app.analytics;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class SdkState {
	static int appId;
	static float sampleRate;
	static String userAgent = null;
	static String appKey;
	static String sessionId;
	static boolean enabled = true;
	static Boolean trackingEnabled;
	/**
	 * Locale, device and timezone fields are captured once at class initialisation, so later
	 * changes on the device are not reflected.
	 */
	static String language = Locale.getDefault().getLanguage();
	static String country = Locale.getDefault().getCountry();
	static String deviceModel = Build.MODEL;
	static String deviceBrand = Build.BRAND;
	static String deviceManufacturer = Build.MANUFACTURER;
	static String osVersion = android.os.Build.VERSION.RELEASE;
	/**
	 * getOffset returns milliseconds including any daylight offset at that moment; dividing by
	 * 1000 gives seconds, so UTC+2 gives 7200.
	 */
	static int timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	static String timezoneId = TimeZone.getDefault().getID();
	static boolean initialized = false;
	static boolean paused = false;
	static Context context;
	/**
	 * EventDispatcher.sendEvent copies and clears this map.
	 */
	static Map pendingEvents = new HashMap();
	static Map userEvents = new HashMap<String,String>();
	static Map userProperties = new HashMap<String,String>();
	static Integer userId = null;
}
