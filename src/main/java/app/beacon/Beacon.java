/*
 * Holds a snapshot of one detected beacon: its identity (device, UUID, major, minor) plus the last
 * distance, proximity, RSSI, transmit power and detection timestamp. The package constructor
 * copies these values out of a Beacon3. Instances cross process or component boundaries as
 * Parcelables, so writeToParcel and the Parcel constructor must use exactly the same field order.
 * sortByDistance orders lists nearest first and puts beacons with no distance at the end.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Represents a beacon.
 */
public class Beacon implements Parcelable {

    private static final String TAG = Beacon.class.getSimpleName() + ".";
    /**
     * One shared comparator instance serves every sort; it keeps no state between calls.
     */
    private static DistanceComparator distanceComparator = new DistanceComparator();
    /**
     * -1 marks "no distance yet"; the comparator treats any negative value as farther than every
     * real distance.
     */
    private double distance = -1;
    // caching
    private String cachedString = null;
    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
    private final BluetoothDevice bluetoothDevice;
    private final UUID identifier; // identifier
    private final int major;
    private final int minor;
    private int txPower; // measured power
    private long lastCycleDetectionTimestamp; // last time I checked
    private int rssi; // strength
    private Proximity proximity; // far/near/immediate

    /**
     * Sort in place the specified beacons list
     */
    public static void sortByDistance(List<Beacon> beacons) {
        // Sorts the caller's list in place, so the caller sees the new order.
        Collections.sort(beacons, distanceComparator);
    }

    /**
     * Private constructor with the identifying fields.
     *
     * @param bluetoothDevice
     * @param identifier
     * @param major
     * @param minor
     */
    private Beacon(BluetoothDevice bluetoothDevice, UUID identifier, int major, int minor) {
        this.bluetoothDevice = bluetoothDevice;
        this.identifier = identifier;
        this.major = major;
        this.minor = minor;
    }

    protected Beacon(Parcel in) {
        // The read order must match writeToParcel exactly: device, UUID, major, minor, distance,
        // proximity, txPower, timestamp, rssi. Reordering either side shifts every later field.
        bluetoothDevice = in.readParcelable(ClassLoader.getSystemClassLoader());
        identifier = (UUID) in.readSerializable();
        major = in.readInt();
        minor = in.readInt();
        distance = in.readDouble();
        proximity = (Proximity) in.readValue(Beacon.class.getClassLoader());
        txPower = in.readInt();
        lastCycleDetectionTimestamp = in.readLong();
        rssi = in.readInt();
    }

    /**
     * Constructor for existing beacons from the detected list
     *
     * @param noref
     */
    Beacon(Beacon3 noref) {
        // The Beacon3 getters for average RSSI, proximity and distance first recalculate its
        // running average if samples are pending. rssi here is therefore the averaged value, not
        // the last raw reading.
        this(
            noref.getBluetoothDevice(),
            noref.getUuid(),
            noref.getMajor(),
            noref.getMinor()
        );
        // copy dynamic fields
        rssi = noref.getAverageRssi();
        proximity = noref.getProximity();
        distance = noref.getDistance();
        lastCycleDetectionTimestamp = noref.getLastCycleDetectionTimestamp();
        txPower = noref.getTxPower();
    }

    public double getDistance() {
        return distance;
    }

    BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getMajor() {
        return major;
    }

    @Override public int describeContents() {
        return 0;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Equality uses only device, UUID, major and minor; distance, RSSI and proximity are
        // ignored, so two snapshots of one beacon taken at different times compare equal.
        if (other != null && other instanceof Beacon) {
            Beacon obj = (Beacon) other;
            // first compare devices
            BluetoothDevice otherDevice = obj.getBluetoothDevice();
            // Fails when the other device is null but this one is not, or when the other's
            // non-null device differs; two null devices pass on to the identity check.
            if (otherDevice == null && this.bluetoothDevice != null
                || otherDevice != null && otherDevice.equals(this.bluetoothDevice) == false) {
                return false;
            }
            // then compare identification
            if (this.identifier.equals(obj.getIdentifier())
                && this.major == obj.getMajor() // same major and minor as well
                && this.minor == obj.getMinor()
                ) {
                return true;
            }
        }
        return false;
    }

    public Proximity getProximity() {
        return proximity;
    }

    public UUID getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            // %05d pads major and minor to five digits, e.g. major 7 and minor 42 print as
            // 00007:00042.
            cachedString = String.format("Beacon[%s:%05d:%05d]%s", getIdentifier(), getMajor(), getMinor(), bluetoothDevice);
        }
        return cachedString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor reads.
        dest.writeParcelable(bluetoothDevice, 0);
        dest.writeSerializable(identifier);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeDouble(distance);
        dest.writeValue(proximity);
        dest.writeInt(txPower);
        dest.writeLong(lastCycleDetectionTimestamp);
        dest.writeInt(rssi);
    }

    public enum Proximity {
        Unknown, Immediate, Near, Far
    }

    /**
     * Used to sort beacons by distance, ascending
     */
    private static class DistanceComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon lBeacon, Beacon rBeacon) {
            // Unknown distances become Double.MAX_VALUE, so for example distances 2.0, -1 and 0.5
            // sort as 0.5, 2.0, -1. Two unknowns compare equal.
            double lDistance = lBeacon.distance < 0 ? Double.MAX_VALUE : lBeacon.distance;
            double rDistance = rBeacon.distance < 0 ? Double.MAX_VALUE : rBeacon.distance;
            double difference = lDistance - rDistance;
            // Uses the sign of the difference instead of casting it to int, so a gap of 0.3 still
            // orders correctly rather than truncating to 0.
            if (difference < 0) return -1;
            if (difference == 0) return 0;
            return 1;
        }
    }

}
