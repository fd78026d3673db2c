/*
 * Provides scan timing values and device-model checks used by BeaconScanner. The model checks
 * match prefixes of the upper-cased Build.MODEL and feed two flags that are fixed when the class
 * loads. The window methods pick 10 or 20 second expiry spans. The interval methods cycle through
 * fixed tables with static indices that all callers share, so each call returns the next entry. On
 * quirky devices outside extended mode these interval methods return -1 instead.
 */
package app.beacon;

import android.os.Build;
import android.os.SystemClock;

/**
 * BLE スキャンのタイミングと、機種ごとの判定を扱うユーティリティクラス。
 */
class ScanTiming
{
    private static final String logPrefix = ScanTiming.class.getSimpleName() + ".";

    /**
     * Upper-cased once, so each model check compares against upper-case prefixes.
     */
    private static final String deviceModel = Build.MODEL.toUpperCase();

    /** 機種名で判定する特別扱いの端末かどうか */
    public static final boolean quirkyDevice = isQuirkyDevice();

    /**
     * True if any listed prefix matches; the result is computed once into quirkyDevice.
     */
    private static boolean isQuirkyDevice() {
        return (isModelGtI9505g()
            || isModelSc04e() || isModelScl22() || isModelSc01f()
            || isModelSc04f() || isModelSc02f() || isModelScl23() || isModelSo03f()
            || isModelSol25() || isModelSot21() || isModelSo05f()
            || isModelSmT700() || isModelSmT800()
            || isModelNexus5()
            || isModelK013() || isModelK011() || isModelK010() || isModelK014()
            || isModelAst21() || isModel302hw() || isModelCpF50ak() || isModelVenue8()
        );
    }

    /**
     * Five scan intervals in ms, returned in turn by nextScanInterval: 800, 1000, 700, 1200, 1100,
     * then 800 again.
     */
    static final long[] scanIntervals =
        new long[] { 800, 1000, 700, 1200, 1100 };

    /**
     * Four pause intervals, a different count from scanIntervals, so the scan/pause pairings shift
     * from cycle to cycle.
     */
    static final long[] pauseIntervals =
        new long[] { 200,   70, 130,  110 };

    public static boolean isModelSol25() {
        return deviceModel.startsWith("SOL25");
    }
    public static boolean isModelSot21() {
        return deviceModel.startsWith("SOT21");
    }
    public static boolean isModelSo05f() {
        return deviceModel.startsWith("SO-05F");
    }
    public static boolean isModelSo03f() {
        return deviceModel.startsWith("SO-03F");
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * -1 so the first call lands on index 0; both indices are shared across all callers and
     * persist between scans.
     */
    private static volatile int intervalIndex = -1;
    private static volatile int pauseIndex = -1;

    public static final boolean extendedDevice =
        isModelNexus4() || isModelNexus7();

    /**
     * 20000 ms on the two extendedDevice models, else 10000 ms.
     */
    public static final long scanWindow =
        (extendedDevice ? 20 : 10) * 1000;

    /**
     * 9000 ms less than scanWindow: 1000 or 11000 ms.
     */
    public static final long scanRenewal
        = scanWindow - 9000;

    /**
     * 20000 ms only for an extended scan on a non-quirky device, otherwise 10000 ms.
     */
    public static final long scanWindowFor(boolean extendedScan) {
        return (quirkyDevice || ! extendedScan ? 10 : 20) * 1000;
    }

    /**
     * Age after which a beacon is marked stale: 1000 ms, or 11000 ms in the 20000 ms case.
     */
    public static final long renewalDelayFor(boolean extendedScan) {
        return scanWindowFor(extendedScan) - 9000;
    }

    public static final long nextScanInterval(boolean extendedScan)
    {
        if (! extendedScan && quirkyDevice) return -1;

        // Example: index -1 gives 0 and 800 ms; from 4 it wraps to 0 and returns 800 again.
        final int index = 1 + intervalIndex;
        intervalIndex = index % scanIntervals.length;
        return scanIntervals[intervalIndex];
    }

    public static final long nextPauseInterval(boolean extendedScan)
    {
        if (! extendedScan && quirkyDevice) return -1;

        final int index = 1 + pauseIndex;
        pauseIndex = index % pauseIntervals.length;
        return pauseIntervals[pauseIndex];
    }

    /**
     * Adds 900 ms to the next pause, e.g. 900 + 200 = 1100 on the first call, and advances the
     * pause index shared with nextPauseInterval.
     */
    public static final long nextScanRenewal(boolean extendedScan)
    {
        if (! extendedScan && quirkyDevice) return -1;

        return 900 + nextPauseInterval(extendedScan);
    }

    public static boolean isModelK013() {
        return deviceModel.startsWith("K013");
    }
    public static boolean isModelK011() {
        return deviceModel.startsWith("K011");
    }
    public static boolean isModelAst21() {
        return deviceModel.startsWith("AST21");
    }
    public static boolean isModelK010() {
        return deviceModel.startsWith("K010");
    }
    public static boolean isModelK014() {
        return deviceModel.startsWith("K014");
    }
    public static boolean isModelCpF50ak() {
        return deviceModel.startsWith("CP-F50AK");
    }
    public static boolean isModelScl22() {
        return deviceModel.startsWith("SCL22");
    }
    public static boolean isModelSc02f() {
        return deviceModel.startsWith("SC-02F");
    }
    public static boolean isModelSc01f() {
        return deviceModel.startsWith("SC-01F");
    }
    public static boolean isModelSc04e() {
        return deviceModel.startsWith("SC-04E");
    }
    public static boolean isModelGtI9505g() {
        return deviceModel.startsWith("GT-I9505G");
    }
    public static boolean isModelScl23() {
        return deviceModel.startsWith("SCL23");
    }
    public static boolean isModelSc04f() {
        return deviceModel.startsWith("SC-04F");
    }
    public static boolean isModelSmT800() {
        return deviceModel.startsWith("SM-T800");
    }
    public static boolean isModelSmT700() {
        return deviceModel.startsWith("SM-T700");
    }
    public static boolean isModelNexus4() {
        return deviceModel.startsWith("NEXUS 4");
    }
    public static boolean isModelNexus5() {
        return deviceModel.startsWith("NEXUS 5");
    }
    public static boolean isModelNexus7() {
        return deviceModel.startsWith("NEXUS 7");
    }
    public static boolean isModel302hw() {
        return deviceModel.startsWith("302HW");
    }
    public static boolean isModelVenue8() {
        return deviceModel.startsWith("VENUE 8 3840");
    }
}
