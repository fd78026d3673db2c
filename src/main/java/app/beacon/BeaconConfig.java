package app.beacon;

class BeaconConfig {

    static boolean logEnabled = true;
    static boolean debugEnabled = true;

    static boolean isScanning() {
        return false;
    }

    /**
     * Switches log and debug output together to the same value.
     */
    static void setLogging(boolean v) {
        logEnabled = v;
        debugEnabled = v;
    }

    /**
     * Always returns null in this class, so callers must allow for no callback.
     */
    static ServiceListener getCallback() {
        return null;
    }

}
