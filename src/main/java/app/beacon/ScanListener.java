package app.beacon;

/**
 * Scanner callbacks: the screen turned on during a scan, each accepted beacon, the 1 s expiry
 * sweep of the beacon list, and scan errors. The error is passed as a plain int.
 */
interface ScanListener {

    void onScreenOn();

    void onBeaconFound(Beacon3 beacon);

    /**
     * Called when the scan stops on an error.
     *
     * @param beacon2 Region, or null for the whole scan.
     * @param error -1 start failed, -2 Bluetooth off, -3 scan timeout
     */
    void onError(Beacon2 beacon2, int error);

    void onBeaconsUpdated();

}
