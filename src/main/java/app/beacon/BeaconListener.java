package app.beacon;

import java.util.ArrayList;

/**
 * Ranging and monitoring callbacks. Each one passes the manager and the region it concerns.
 * Errors of monitoring and of ranging carry a status code.
 */
public interface BeaconListener {

    /**
     * Called when beacons are discovered and provides a reference to the
     * corresponding Beacon object.
     */
    void onBeaconsRanged(final BeaconManager beaconManager, final ArrayList<Beacon> beacons, final Beacon2 region);

    /**
     * Called when the monitored area may be entered or exited and provides a
     * reference to the corresponding Region object.
     *
     * @param state Inside/Outside/Unknown
     */
    void onStateChanged(BeaconManager manager, Beacon2.RegionState state, Beacon2 region);

    /**
     * Called when ranging has stopped on an error.
     */
    void onRangingError(BeaconManager manager, Beacon2 region, BeaconManager.StatusCode statusCode);

    /**
     * Called when the monitored region is entered.
     */
    void onEnter(BeaconManager manager, Beacon2 region);

    /**
     * Called when monitoring has stopped on an error.
     */
    void onMonitoringError(BeaconManager beaconManager, Beacon2 region, BeaconManager.StatusCode code);

    /**
     * Called when monitoring has started.
     */
    void onMonitoringStarted(BeaconManager beaconManager2, Beacon2 region);

    /**
     * Called when the monitored region is left.
     */
    void onExit(BeaconManager beaconManager2, Beacon2 region);
}
