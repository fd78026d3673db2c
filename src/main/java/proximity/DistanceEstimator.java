/*
 * Classifies a Bluetooth device's signal into a Beacon.Proximity zone. storeTxPower records a
 * transmit power for each device address in a shared static map. estimateZone looks that power up;
 * when one is found, it turns txPower minus RSSI into a path loss and compares it with three
 * per-model thresholds, each shifted by a correction from rssiCorrection. The thresholds come from
 * an embedded JSON table keyed by Build.MODEL, with defaults for models that are not listed. When
 * no power is stored, the zone is chosen from the plain difference between rssi and rssiBase.
 */
package proximity;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.beacon.Beacon;

public class DistanceEstimator {
    /**
     * Keys are upper-cased addresses. storeTxPower writes them and estimateZone reads them, and
     * the concurrent map lets the two run on different threads. Nothing here removes an entry, so
     * a stored power lasts for the life of the process.
     */
    private static Map<String,Byte> txPowerByAddress = new ConcurrentHashMap<String, Byte>();

    /**
     * Each row pairs a model name with three thresholds, I, N and F, which estimateZone uses in
     * that order for Immediate, Near and Far.
     */
    private static final String pathlossTable = "{\"Table\":[" +
        buildTableEntry("302HW", 48, 68, 94) + buildTableEntry("304SH", 47, 67, 93) + buildTableEntry("305SH", 57, 77, 103) + buildTableEntry("401SO", 59, 74, 100) + buildTableEntry("402SH", 50, 77, 103) +
        buildTableEntry("6050F", 64, 83, 109) + buildTableEntry("AST21", 54, 74, 100) + buildTableEntry("CP-F50ak", 70, 90, 116) + buildTableEntry("F-02G", 60, 77, 103) + buildTableEntry("F-03G", 60, 75, 101) +
        buildTableEntry("F-05F", 52, 72, 98) + buildTableEntry("F-06F", 54, 74, 100) + buildTableEntry("FT142D", 53, 73, 99) + buildTableEntry("GT-I9505G", 50, 70, 96) + buildTableEntry("HTL23", 51, 71, 97) +
        buildTableEntry("HUAWEI G6-L22", 63, 83, 109) + buildTableEntry("HUAWEI P7-L10", 54, 74, 100) + buildTableEntry("K00Y", 57, 78, 104) + buildTableEntry("K010", 49, 69, 95) + buildTableEntry("K011", 45, 65, 91) +
        buildTableEntry("K014", 50, 70, 96) + buildTableEntry("KYY23", 52, 72, 98) + buildTableEntry("KYY24", 53, 73, 99) + buildTableEntry("Lenovo B8080-F", 56, 76, 101) + buildTableEntry("LG-D620", 54, 74, 100) +
        buildTableEntry("Nexus 9", 48, 69, 95) + buildTableEntry("SC-01F", 58, 78, 104) + buildTableEntry("SC-01G", 58, 76, 102) + buildTableEntry("SC-02F", 45, 65, 91) + buildTableEntry("SC-02G", 63, 84, 110) +
        buildTableEntry("SC-03G", 50, 73, 99) + buildTableEntry("SC-04E", 51, 71, 97) + buildTableEntry("SC-04F", 61, 81, 107) + buildTableEntry("SCL22", 54, 74, 100) + buildTableEntry("SCL23", 60, 80, 106) +
        buildTableEntry("SCL24", 54, 74, 100) + buildTableEntry("SCT21", 60, 84, 110) + buildTableEntry("SH-01G", 65, 77, 103) + buildTableEntry("SH-02G", 66, 76, 102) + buildTableEntry("SH-04F", 48, 68, 94) +
        buildTableEntry("SH-06F", 55, 75, 101) + buildTableEntry("SHIELD Tablet", 47, 72, 98) + buildTableEntry("SHL25", 53, 73, 99) + buildTableEntry("SM-T700", 63, 83, 109) + buildTableEntry("SM-T800", 51, 71, 97) +
        buildTableEntry("SO-01G", 51, 67, 93) + buildTableEntry("SO-03F", 58, 78, 104) + buildTableEntry("SO-04F", 58, 78, 104) + buildTableEntry("SO-05F", 54, 74, 100) + buildTableEntry("SOL25", 57, 77, 103) +
        buildTableEntry("SOL26", 58, 72, 98) + buildTableEntry("SOT21", 52, 72, 98) + buildTableEntry("Venue 8 3840", 49, 69, 95) + buildTableEntry("ZTE Blade Vec 4G", 59, 77, 103) + buildTableEntry("SHV-E300K", 52, 72, 98) +
        buildTableEntry("GT-I9500", 48, 68, 94) + buildTableEntry("SC-02E", 52, 75, 101) + buildTableEntry("LGL24", 54, 73, 99) + buildTableEntry("HUAWEI MT7-J1", 58, 78, 104) + buildTableEntry("Q5002", 59, 75, 101) +
        buildTableEntry("PC-TS508T1W", 53, 73, 99) + buildTableEntry("YOGA Tablet 2-830F", 50, 72, 98) + buildTableEntry("KYV31", 56, 72, 98) + buildTableEntry("SHV31", 47, 68, 94) + buildTableEntry("KYL23", 47, 67, 93) +
        buildTableEntry("403SC", 52, 70, 96) + buildTableEntry("401SH", 52, 79, 105) + buildTableEntry("KCP01K", 47, 70, 96) + buildTableEntry("M01", 52, 72, 98) + buildTableEntry("KYV32", 54, 71, 97) +
        buildTableEntry("KYV33", 60, 82, 108) + buildTableEntry("SHF31", 60, 80, 106) + buildTableEntry("ASUS_T00P", 52, 71, 97) + buildTableEntry("Nexus 6", 68, 94, 120) + buildTableEntry("403HW", 50, 69, 95) +
        buildTableEntry("Nexus 4", 52, 73, 99) + buildTableEntry("Nexus 5", 52, 75, 101) + buildTableEntry("Nexus 7", 56, 78, 104) + buildTableEntry("302KC", 48, 69, 95) + buildTableEntry("SO-02G", 44, 65, 91) +
        "]}";

    /**
     * The "a:" prefix must match the one findPathlossForModel adds to Build.MODEL, or no row can
     * ever match.
     */
    private static String buildTableEntry(String model, int I, int N, int F) {
        return String.format("{\"central\":\"a:%s\",\"pathloss\":{\"I\":%d,\"N\":%d,\"F\":%d}},", model, I, N, F);
    }

    /**
     * Example with a stored power: txPower -10 and rssiBase -70 give a correction of -4. With the
     * default thresholds 53/73/99, the limits become 49/69/95, so rssi -60 gives pathloss 50 and
     * the zone is Near.
     */
    public static Beacon.Proximity estimateZone(BluetoothDevice device, int rssi, int rssiBase) {
        Byte txPower = txPowerByAddress.get(device.getAddress().toUpperCase());
        if(txPower != null) {
            // A larger path loss means a weaker signal for the same transmit power, so the zones
            // are tested from the smallest threshold upward. A loss above the last limit falls
            // through to Unknown.
            int pathloss = txPower - rssi;
            int corrVal = rssiCorrection(txPower.byteValue(), rssiBase);

            JSONObject plo = findPathlossForModel();
            int[] threshold = parseThresholds(plo);
            // parseThresholds returns null if no threshold object could be built or a key is
            // missing. The zone is then Unknown.
            if(threshold != null ) {
                if(pathloss <= threshold[0] + corrVal) {
                    return Beacon.Proximity.Immediate;
                }
                if(pathloss <= threshold[1] + corrVal) {
                    return Beacon.Proximity.Near;
                }
                if(pathloss <= threshold[2] + corrVal) {
                    return Beacon.Proximity.Far;
                }
            }
            return Beacon.Proximity.Unknown;
        }
        // Without a stored power, the result is never Unknown. With rssiBase -70: rssi -60 gives
        // 10 and Immediate, -75 gives -5 and Near, and -85 gives -15 and Far.
        int distance = rssi - rssiBase;
        return distance >= 10 ? Beacon.Proximity.Immediate : distance >= -10 ? Beacon.Proximity.Near: Beacon.Proximity.Far;
    }

    /**
     * Parses the whole table on every call and takes the first row whose name matches the device
     * model, ignoring case.
     */
    private static JSONObject findPathlossForModel() {
        String model =String.format("a:%s",Build.MODEL);
        JSONObject result = null;
        try {
            JSONObject table = new JSONObject(pathlossTable);
            JSONArray array = table.getJSONArray("Table");
            for(int idx = 0, len = array.length(); idx < len; idx++) {
                JSONObject entry = array.getJSONObject(idx);
                if(model.equalsIgnoreCase(entry.getString("central"))) {
                    result = entry.getJSONObject("pathloss");
                    break;
                }
            }
        } catch (JSONException e) {
            //ignore
        }
        // fall back to default thresholds for unlisted models
        if(result == null) {
            try {
                // These default thresholds apply to any model without a row in the table.
                result = new JSONObject("{\"pathloss\":{\"I\":53,\"N\":73,\"F\":99}}").getJSONObject("pathloss");
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Rows are in ascending txPower order, so the first row with txPower at or below its key sets
     * the correction. For example, txPower -12 matches the -10 row and returns -74 minus rssiBase.
     * Any txPower above 2 gets no correction.
     */
    private static int rssiCorrection(byte txPower, int rssiBase) {
        int[][] corrValuesTable = new int[][]{
                { -18, -77 },
                { -14, -75 },
                { -10, -74 },
                { -6,  -69 },
                { -2,  -65 },
                { 2,   -63 },
        };

        for(int idx = 0; idx < corrValuesTable.length; idx++) {
            int[] fixed = corrValuesTable[idx];
            if( txPower <= fixed[0]) {
                return fixed[1] - rssiBase;
            }
        }
        return 0;
    }

    /**
     * Returns I, N and F at indexes 0 to 2, or null if the input is null or any of the three keys
     * is missing.
     */
    private static int[] parseThresholds(JSONObject pathloss) {
        if(pathloss == null) { return null; }
        int[] threshold = new int[]{-128,-128,-128,-128};
        try {
            threshold[0] = pathloss.getInt("I");
            threshold[1] = pathloss.getInt("N");
            threshold[2] = pathloss.getInt("F");
        } catch (JSONException e) {
            threshold = null;
        }
        return threshold;
    }

    public static void storeTxPower(BluetoothDevice device, byte txPower) {
        String deviceAddress = device.getAddress().toUpperCase();
        // also register the address with the two top bits of the first octet set
        int head = Integer.parseInt(deviceAddress.split(":")[0], 16);
        // head is now 0xC0 to 0xFF, so toHexString always gives two digits, and replaceFirst swaps
        // exactly the first octet. For example, 12:34:... becomes D2:34:....
        head |= 0xC0;
        String randomAddress = deviceAddress.replaceFirst("[0-9A-F]{2}", Integer.toHexString(((byte)head) & 0xFF)).toUpperCase();
        // If the first octet already had both top bits set, the two keys are equal and the second
        // put simply writes the same entry again.
        txPowerByAddress.put(deviceAddress,txPower);
        txPowerByAddress.put(randomAddress,txPower);
    }
}
