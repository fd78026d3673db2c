package app.beacon;

/**
 * Scan callbacks for start and stop, for each parsed beacon, and for region state changes. The
 * state is passed as a plain int.
 */
interface ScanListener {

    void onScanStarted();

    void onBeaconFound(Beacon3 beacon);

    /**
     * Called when the monitored area may be entered or exited.
     *
     * @param beacon2 Region.
     * @param state Inside/Outside/Unknown
     */
    void onRegionStateChanged(Beacon2 beacon2, int state);

    void onScanStopped();

}
