package scanrecord;

/**
 * Walks the advertising structures of a BLE scan record: each is [length][type][data], where the
 * length counts the type byte and the data. A zero length ends the record (the platform pads it
 * with zeros), and so does a structure running past its end.
 */
public class BeaconParser {

    /**
     * Receives the structures a beacon is read from, in record order.
     */
    public interface ParserCallback {
        void onTxPowerLevel(byte value);

        /**
         * @param manufacturerId the company identifier (little-endian in the record), e.g. 0x004c
         * @param data the bytes after the company identifier
         */
        void onManufacturerData(int manufacturerId, byte[] data);

        void onServiceUuid(byte[] serviceUuid);
    }

    private static final int TYPE_SERVICE_UUIDS_16_PARTIAL = 0x02;
    private static final int TYPE_SERVICE_UUIDS_128_COMPLETE = 0x07;
    private static final int TYPE_TX_POWER_LEVEL = 0x0a;
    private static final int TYPE_MANUFACTURER_DATA = 0xff;

    public void parse(byte[] scanRecord, ParserCallback callback) {
        int pos = 0;
        while (pos < scanRecord.length) {
            // Masked so that lengths 128 to 255 are not read as negative.
            int length = scanRecord[pos] & 0xff;
            // A structure takes 1 + length bytes. Length 3 at pos 0 needs bytes 0 to 3, so the
            // record must hold at least 4 bytes.
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            int start = pos + 2;
            int dataLength = length - 1;

            // Only the first data byte is reported.
            if (type == TYPE_TX_POWER_LEVEL && dataLength >= 1) {
                callback.onTxPowerLevel(scanRecord[start]);
            } else if (type == TYPE_MANUFACTURER_DATA && dataLength >= 2) {
                // Little-endian: the bytes 0x4c, 0x00 give 0x004c.
                int manufacturerId = (scanRecord[start] & 0xff) | ((scanRecord[start + 1] & 0xff) << 8);
                // This is zero bytes when the structure holds only the company identifier.
                byte[] data = new byte[dataLength - 2];
                System.arraycopy(scanRecord, start + 2, data, 0, data.length);
                callback.onManufacturerData(manufacturerId, data);
            } else if (type >= TYPE_SERVICE_UUIDS_16_PARTIAL && type <= TYPE_SERVICE_UUIDS_128_COMPLETE) {
                // 0x02/0x03 list 16-bit, 0x04/0x05 32-bit and 0x06/0x07 128-bit service UUIDs.
                int uuidLength = (type <= 0x03) ? 2 : (type <= 0x05) ? 4 : 16;
                // Bytes short of a whole UUID are dropped. For example, 5 data bytes of 16-bit
                // UUIDs give two.
                for (int offset = 0; offset + uuidLength <= dataLength; offset += uuidLength) {
                    byte[] uuid = new byte[uuidLength];
                    System.arraycopy(scanRecord, start + offset, uuid, 0, uuidLength);
                    callback.onServiceUuid(uuid);
                }
            }
            pos += 1 + length;
        }
    }
}
