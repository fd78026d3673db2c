package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.UUID;

import scanrecord.BeaconParser;

import proximity.DistanceEstimator;

/**
 * This is the internal lifecycle version of the Beacon.
 * There is a separate public class without internal components like running avg, etc.
 */
class Beacon3 extends BeaconFilter {

    private static final String TAG = Beacon3.class.getSimpleName() + ".";
    /**
     * Field initializers run before the constructor body, so this average already exists when the
     * first sample is added.
     */
    private final RunningAverage runningAverage = new RunningAverage();
    private final BluetoothDevice bluetoothDevice;
    private int txPower; // measured power
    private int rssi; // strength
    /**
     * Zero average RSSI, distance -1 and Unknown proximity mean nothing has been calculated yet.
     * reset restores exactly these values.
     */
    private int averageRssi = 0; // strength
    private long lastCycleDetectionTimestamp; // last time I checked
    private double distance = -1;
    // far/near/immediate
    private Beacon.Proximity proximity = Beacon.Proximity.Unknown;
    /**
     * Set by addSample and cleared by calculate or reset. The getters use it to recalculate
     * lazily.
     */
    private boolean pendingRecalculation = false;
    private boolean detected = false;
    private String cachedString = null;

    /**
     * Private constructor with all required fields
     *
     * @param bluetoothDevice
     * @param identifier
     * @param major
     * @param minor
     * @param measuredPower
     * @param rssi
     * @param timestamp
     */
    private Beacon3(BluetoothDevice bluetoothDevice, UUID identifier, int major, int minor, int measuredPower, int rssi, long timestamp) {
        super(identifier, major, minor);
        this.bluetoothDevice = bluetoothDevice;
        this.txPower = measuredPower;
        this.rssi = rssi;
        this.lastCycleDetectionTimestamp = timestamp;
        // record the first sample
        this.runningAverage.addSample(this.rssi);
    }

    private static Beacon3 parse(BluetoothDevice bluetoothDevice, byte[] scanRecord, int rssi) {
        // index 0: flags
        int advFlags = scanRecord[0];
        // index 1: length of the following data
        int advHeaderLength = scanRecord[1] & 0x000000ff;
        // skip this record if the declared length is too short
        if (advHeaderLength < scanRecord.length - 2) {
            // Rejects a record whose declared length is shorter than the data that follows it.
            return null;
        }

        // 0x15 is 21 bytes: 16 of UUID, 2 of major, 2 of minor and 1 of power.
        if (advHeaderLength < 0x15) {
            return null;
        } else {
            // IBEACON
            long mostSigBits = 0;
            // IBEACON: bytes 2..9 for UUID
            for (int i = 0 + 2; i < 8 + 2; i++) {
                // Bytes are shifted in big-endian. Masking with 0xff stops a negative byte from
                // setting the upper bits.
                mostSigBits <<= 8;
                mostSigBits |= (scanRecord[i] & 0xff);
            }
            long lestSigBits = 0;
            // IBEACON: bytes 10..17 for UUID
            for (int i = 8 + 2; i < 16 + 2; i++) {
                lestSigBits <<= 8;
                lestSigBits |= (scanRecord[i] & 0xff);
            }
            // IBEACON: bytes 18..19 for major
            int major = (scanRecord[16 + 2] & 0xff) * 0x100 + (scanRecord[16 + 3] & 0xff);

            // IBEACON: bytes 20..21 for minor
            int minor = (scanRecord[18 + 2] & 0xff) * 0x100 + (scanRecord[18 + 3] & 0xff);

            // IBEACON: byte 22 for beacon power
            int mPower = scanRecord[20 + 2];
            // Major and minor are read as unsigned big-endian 16-bit values, so bytes 0x01 0x02
            // give 258.
            UUID uuid = new UUID(mostSigBits, lestSigBits);
            // The power byte is not masked and stays signed, so 0xC5 gives -59.
            return new Beacon3(bluetoothDevice, uuid, major, minor, mPower, rssi, ScanTiming.elapsedRealtime());
        }
    }

    /**
     * Parses a beacon from a generic beacon scan record
     *
     * @param bluetoothDevice
     * @param rssi
     * @param scanRecord
     * @return the beacon, or null if none was found or parsing failed
     */
    static Beacon3 fromScanRecord(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord) {
        // The parser works on a copy, so the caller's array is never handed to it.
        byte[] scanRecordCopy = new byte[scanRecord.length];
        // copy the record
        System.arraycopy(scanRecord, 0, scanRecordCopy, 0, scanRecord.length);

        // A one-element array lets the anonymous callback store its result, since a captured local
        // cannot be reassigned.
        final Beacon3[] beacons = new Beacon3[1];
        BeaconParser parser = new BeaconParser();
        try {
            parser.parse(scanRecordCopy, new BeaconParser.ParserCallback() {
                @Override
                public void onTxPowerLevel(byte value) {
                    // Tx power is stored per device in DistanceEstimator, not on the beacon.
                    DistanceEstimator.storeTxPower(bluetoothDevice, value);
                }

                @Override
                public void onManufacturerData(int manufactureId, byte[] manufacturerSpecificDataRaw) {
                    // manufacturer id 0x004c (Apple)
                    if (manufactureId == 0x004c) {
                        beacons[0] = Beacon3.parse(bluetoothDevice, manufacturerSpecificDataRaw, rssi);
                    }
                }

                @Override
                public void onServiceUuid(byte[] serviceUuid) {
                    // A service UUID marks the beacon detected only if manufacturer data came
                    // earlier in the same record.
                    if (beacons[0] != null) {
                        beacons[0].detected = true;
                    }
                }
            });
        } catch (Exception ex) {
            // Any parsing exception gives null, the same result as a record with no beacon.
            return null;
        }
        return beacons[0];
    }

    @Override
    public boolean equals(Object other) {
        // Requires equal uuid and key and also the same device.
        if (super.equals(other)) {
            return isSameDevice(other);
        }
        return false;
    }

    /**
     * Clears the collected samples and the calculated values
     */
    void resetRunningAverage() {
        runningAverage.reset();
    }

    double getDistance() {
        // Reading any derived value first folds in the samples added since the last calculation.
        if (pendingRecalculation) {
            runningAverage.calculate();
        }
        return distance;
    }

    BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    int getAverageRssi() {
        if (pendingRecalculation) {
            runningAverage.calculate();
        }
        return averageRssi;
    }

    int getTxPower() {
        return txPower;
    }

    Beacon.Proximity getProximity() {
        if (pendingRecalculation) {
            runningAverage.calculate();
        }
        return proximity;
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = String.format("PBeacon[%s:%05d:%05d]%s", uuid.toString(), getMajor(), getMinor(), bluetoothDevice);
        }
        return cachedString;
    }

    long getLastCycleDetectionTimestamp() {
        return lastCycleDetectionTimestamp;
    }

    boolean isDetected() {
        return detected;
    }

    /**
     * Returns if the specified object's BluetoothDevice is the same
     *
     * @param other
     * @return
     */
    boolean isSameDevice(Object other) {
        if (other != null && other instanceof Beacon3) {
            Beacon3 obj = (Beacon3) other;
            // first compare devices
            BluetoothDevice otherDevice = obj.getBluetoothDevice();
            if (otherDevice == null && this.bluetoothDevice != null
                || otherDevice != null && otherDevice.equals(this.bluetoothDevice) == false) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * TxPower would not normally change unless IDs change as well
     * So log a warning if there is
     *
     * @param other the value of the other device to be copied
     */
    void updateFrom(Beacon3 other) {
        if (txPower != other.txPower) {
            if (BeaconConfig.debugEnabled) {
                Log.w("BeaconSdk",
                    TAG + "update - different measured-power: for " + toString() + "\n"
                        + "  old{mpw:" + txPower + ", rssi:" + rssi + ", dev:" + bluetoothDevice + "}" + "\n"
                        + "  new{mpw:" + other.txPower + ", rssi:" + other.rssi + ", dev:" + other.bluetoothDevice + "}");
            }
            // Samples taken against the old measured power are discarded before the new power and
            // sample are used.
            resetRunningAverage();
            txPower = other.txPower;
        }
        rssi = other.rssi;
        lastCycleDetectionTimestamp = other.lastCycleDetectionTimestamp;
        // A zero rssi is still copied into the rssi field but is not added to the average.
        runningAverage.addSample(other.rssi);
    }

    private class RunningAverage {
        /**
         * Ring buffer of 64 samples. nextIndex keeps growing, and masking with 0x3f picks the
         * slot.
         */
        private final int[] samples = new int[64];
        private int nextIndex = 0;
        private int countAtLastCalculation = 0;

        /**
         * Adds a sample to be calculated later
         * Does not recalculate immediately
         *
         * @param sample
         */
        synchronized void addSample(int sample) {
            if (sample == 0) {
                return;
            }
            // The 65th sample (nextIndex 64) lands in slot 0 and overwrites the oldest one.
            samples[nextIndex++ & 0x3f] = sample;
            pendingRecalculation = true;
        }

        /**
         * Recalculates the average RSSI, proximity and distance from the stored samples
         */
        void calculate() {
            // Uses the same lock as addSample and reset.
            synchronized (this) {
                int countThisTime = Math.min(nextIndex, 64);
                // With 100 samples added and 10 new since the last calculation, countThisTime is
                // 64 and this is max(10, 64) = 64.
                int measurementsToUse = Math.max(Math.min(nextIndex - countAtLastCalculation, 16), countThisTime);
                // Nothing has been stored, for example right after reset, so the previous results
                // are left as they are.
                if (measurementsToUse == 0) {
                    return;
                }

                // collect values over the stored samples
                int valuesLastIndex = nextIndex - 1;
                long startSum = 0;
                long sumSquare = 0;
                // take the last (measurementsToUse) recent samples
                int i = 0;
                // Walks backwards from the newest sample.
                for (; i < measurementsToUse; i++) {
                    int value = samples[valuesLastIndex & 0x3f];
                    startSum += value;
                    sumSquare += value * value;
                    valuesLastIndex--;
                }
                int avgRssi = (int)(startSum / measurementsToUse);
                // continue over the remaining stored samples
                for (; i < countThisTime; i++) {
                    int value = samples[valuesLastIndex & 0x3f];
                    startSum += value;
                    sumSquare += value * value;
                    valuesLastIndex--;
                }
                // Plain mean over every stored sample, used as the centre for removing outliers.
                double average = startSum / (double)countThisTime;
                // calculate standard deviation
                double deviation = Math.sqrt(sumSquare / (double)countThisTime - average * average);
                // remove outliers and recalculate average
                double min = average - deviation;
                // Variance is E[x²] minus the mean squared. For -60 and -70 the mean is -65, E[x²]
                // is 4250 and the deviation is 5. Samples beyond one deviation are dropped, and
                // the comparisons are strict, so -60 and -70 are both kept.
                double max = average + deviation;
                valuesLastIndex = nextIndex - 1;
                int count = countThisTime;
                for (i = 0; i < countThisTime; i++) {
                    int value = samples[valuesLastIndex & 0x3f];
                    if (value < min || max < value) {
                        startSum -= value;
                        count--;
                    }
                    valuesLastIndex--;
                }
                // average of the remaining samples
                if (count > 0) {
                    // When every sample was removed the unfiltered mean is kept, which also avoids
                    // dividing by zero.
                    average = startSum / (double)count;
                }
                // averageRssi is the unfiltered mean, while proximity and distance use the
                // filtered one.
                averageRssi = avgRssi;
                proximity = DistanceEstimator.estimateZone(bluetoothDevice, (int)average, txPower);

                // distance estimate: 10^-((rssi - txPower) / 20)
                double ratio = (average - txPower) / 20.0 + 0.0;
                // An average of -69 with txPower -59 gives ratio -0.5 and a distance of 10^0.5,
                // about 3.16.
                distance = Math.pow(10.0, -ratio);
                countAtLastCalculation = nextIndex;
                pendingRecalculation = false;
            }
        }

        synchronized void reset() {
            countAtLastCalculation = 0;
            // The samples array is not cleared. Setting nextIndex to 0 makes the old slots
            // unreachable, because only min(nextIndex, 64) samples are read.
            nextIndex = 0;
            Beacon3.this.distance = -1;
            Beacon3.this.averageRssi = 0;
            Beacon3.this.proximity = Beacon.Proximity.Unknown;
            Beacon3.this.pendingRecalculation = false;
        }
    }
}
