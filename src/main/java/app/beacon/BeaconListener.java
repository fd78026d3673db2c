package app.beacon;

import java.util.ArrayList;

/**
 * Ranging and monitoring callbacks. Each one passes the manager and the region it concerns.
 * Stopping has two forms, one without and one with a status code.
 */
public interface BeaconListener {

    /**
     * Called when beacons are discovered and provides a reference to the
     * corresponding Beacon object.
     */
    void rangeBeacons(final BeaconManager beaconManager, final ArrayList<Beacon> beacons, final Beacon2 region);

    /**
     * Called when the monitored area may be entered or exited and provides a
     * reference to the corresponding Region object.
     *
     * @param state Inside/Outside/Unknown
     */
    void monitorRegionState(BeaconManager manager, Beacon2.RegionState state, Beacon2 region);

    /**
     * Called when ranging has started.
     */
    void startRanging(BeaconManager manager, Beacon2 region, BeaconManager.StatusCode statusCode);

    /**
     * Called when ranging has stopped.
     */
    void stopRanging(BeaconManager manager, Beacon2 region);

    /**
     * Called when ranging has stopped.
     */
    void stopRangingWithCallback(BeaconManager beaconManager, Beacon2 region, BeaconManager.StatusCode code);

    /**
     * Called when monitoring has started.
     */
    void startMonitoring(BeaconManager beaconManager2, Beacon2 region);

    /**
     * Called when monitoring has stopped.
     */
    void stopMonitoring(BeaconManager beaconManager2, Beacon2 region);
}
