/*
 * Drives BeaconManager through a single region's lifecycle on Robolectric's Bluetooth adapter. The
 * test turns on the BLE feature and the adapter, clears the process-wide agent by reflection, and
 * registers a listener that turns every callback into a string on a blocking queue. It then starts
 * monitoring and ranging, waits for the LE scan callback the manager registers, advances the
 * clock, and feeds that callback records built by iBeaconRecord, polling the queue for each
 * expected event in order. Finally, stopping both monitoring and ranging must remove the scan
 * callback and leave no monitored region.
 */
package app.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The beacon SDK as BeaconActivity drives it, on Robolectric's Bluetooth adapter: a region is
 * monitored and ranged, an iBeacon advertisement is fed to the scan callback the manager started,
 * and the listener hears the entry and the ranged beacon; stopping both ends the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
    /**
     * The region and the fed records share this UUID, so only major and minor decide which records
     * belong to the region.
     */
    public static final UUID UUID_STUB = UUID.fromString("7f1e6c2a-4b3d-4e5f-8a9b-0c1d2e3f4a5b");

    /** Flags, then Apple's manufacturer data: 02 15, uuid, major, minor, measured power. */
    public static byte[] iBeaconRecord(UUID uuid, int major, int minor, int power) {
        // 9 header bytes, 16 UUID bytes, 2 + 2 major and minor bytes and 1 power byte fill the
        // first 30 of the 62 bytes; the remaining 32 stay zero.
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[] {2, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // ByteBuffer writes big-endian by default; major and minor keep only their low 16 bits and
        // power its low 8, so -59 is stored as one signed byte.
        record.putShort((short) major).putShort((short) minor).put((byte) power);
        // The whole backing array is returned, zero tail included.
        return record.array();
    }

    /** The agent is shared by the process; Robolectric keeps it from an earlier test's adapter. */
    public static void newAgent() throws Exception {
        // The private static field is cleared by name; if it is renamed, getDeclaredField throws
        // NoSuchFieldException and every caller fails.
        Field agent = BeaconManager.class.getDeclaredField("sharedAgent");
        agent.setAccessible(true);
        // Null as the target because the field is static; the next manager then has to build a new
        // agent on the current test's adapter.
        agent.set(null, null);
    }

    public static BluetoothAdapter.LeScanCallback awaitScan(BluetoothAdapter adapter) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, so the test still passes when the scan is
        // registered some time after the start calls return.
        for (int i = 0; i < 100 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Returned even when the wait ran out; the caller asserts it is not null.
        return shadowOf(adapter).getSingleLeScanCallback();
    }

    @Test public void aRegionIsEnteredAndItsBeaconRangedUntilBothStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Declares BLE support on the package manager so the manager treats the device as able to
        // scan.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter bluetooth = shadowOf(adapter);
        bluetooth.setEnabled(true);
        // Must run before the manager is constructed, so the shared agent is not one left from an
        // earlier test's adapter.
        newAgent();

        // A thread-safe queue, because the callbacks can arrive on other threads; poll with a
        // timeout keeps events in the order they were added and waits for late ones.
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        BeaconManager manager = new BeaconManager(context);
        manager.setCallback(new BeaconListener() {
            @Override public void onBeaconsRanged(BeaconManager m, ArrayList<Beacon> beacons, Beacon2 region) {
                // Only the first ranged beacon's minor and proximity are recorded; an empty sweep
                // records just the region id.
                heard.add("ranged " + region.getUniqueId() + (beacons.isEmpty() ? "" : " " + beacons.get(0).getMinor() + " " + beacons.get(0).getProximity()));
            }
            @Override public void onStateChanged(BeaconManager m, Beacon2.RegionState state, Beacon2 region) {
                heard.add("state " + region.getUniqueId() + " " + state);
            }
            @Override public void onRangingError(BeaconManager m, Beacon2 region, BeaconManager.StatusCode code) {
                heard.add("ranging error " + code.getCode());
            }
            @Override public void onEnter(BeaconManager m, Beacon2 region) {
                heard.add("enter " + region.getUniqueId());
            }
            @Override public void onMonitoringError(BeaconManager m, Beacon2 region, BeaconManager.StatusCode code) {
                heard.add("monitoring error " + code.getCode());
            }
            @Override public void onMonitoringStarted(BeaconManager m, Beacon2 region) {
                heard.add("monitoring " + region.getUniqueId());
            }
            @Override public void onExit(BeaconManager m, Beacon2 region) {
                heard.add("exit " + region.getUniqueId());
            }
        });
        // Major 1 and minor 1 pin the region to one beacon of UUID_STUB.
        Beacon2 door = new Beacon2(UUID_STUB, 1, 1, "door");
        manager.startRegionMonitoring(door);
        manager.startRanging(door);

        // Monitoring must report its start before any state change is heard.
        assertEquals("monitoring door", heard.poll(5, TimeUnit.SECONDS));
        BluetoothAdapter.LeScanCallback scan = awaitScan(adapter);
        assertNotNull("a scan was started", scan);

        // Nothing seen within the first 3 s: the region is outside.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // After the clock moves past the 3 s window with no record seen, the region is reported
        // Outside.
        assertEquals("state door Outside", heard.poll(5, TimeUnit.SECONDS));

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        scan.onLeScan(device, -80, iBeaconRecord(UUID_STUB, 1, 9, -59)); // another minor: not this region
        // The matching record makes the region move from outside to inside, so entry is reported
        // first and the new state second.
        scan.onLeScan(device, -60, iBeaconRecord(UUID_STUB, 1, 1, -59));
        assertEquals("enter door", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("state door Inside", heard.poll(5, TimeUnit.SECONDS));
        // The 1 s sweep ranges it: RSSI 1 dB under the measured power is near.
        assertEquals("ranged door 1 Near", heard.poll(5, TimeUnit.SECONDS));

        manager.stopRegionMonitoring(door);
        manager.stopRanging(door);
        // Waits up to about 5 s for the scan callback to go away, which is expected only once no
        // region is monitored or ranged.
        for (int i = 0; i < 100 && !bluetooth.getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the scan stopped with its last region", bluetooth.getLeScanCallbacks().isEmpty());
        // Stopping monitoring removes the region from the manager's list.
        assertTrue(manager.getMonitoredRegions().isEmpty());
    }
}
