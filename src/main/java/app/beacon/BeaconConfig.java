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

    /**
     * The scanner's mock hook: always off in this class, so scans always go to the adapter.
     */
    static boolean isMockEnabled() {
        return false;
    }

    /**
     * Called before each adapter call while the mock hook is on; does nothing in this class.
     */
    static void simulateMock() {
    }

}
