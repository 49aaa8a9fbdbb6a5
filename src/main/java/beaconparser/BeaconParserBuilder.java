package beaconparser;

import beaconmodel.BeaconReading;

/**
 * Reads the iBeacon block out of a BLE scan record. The record is a list of AD structures
 * [length][type][data]; an iBeacon is a manufacturer-specific one (type 0xFF) whose data starts
 * with Apple's company id 4C 00 and the iBeacon type 02 15, followed by the 16-byte proximity
 * UUID, major, minor (big-endian) and the signed measured power. Never returns null.
 */
public class BeaconParserBuilder {
    private static final BeaconReading NONE = new BeaconReading("", "", "", 0);

    public BeaconReading parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return NONE;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            int data = pos + 2;
            if (length >= 0x1A && (scanRecord[pos + 1] & 0xFF) == 0xFF
                    && scanRecord[data] == 0x4C && scanRecord[data + 1] == 0x00
                    && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                return read(scanRecord, data + 4);
            }
            pos += length + 1;
        }
        return NONE;
    }

    private static BeaconReading read(byte[] record, int at) {
        StringBuilder uuid = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                uuid.append('-');
            }
            uuid.append(String.format("%02X", record[at + i] & 0xFF));
        }
        int major = ((record[at + 16] & 0xFF) << 8) | (record[at + 17] & 0xFF);
        int minor = ((record[at + 18] & 0xFF) << 8) | (record[at + 19] & 0xFF);
        return new BeaconReading(uuid.toString(), String.valueOf(major), String.valueOf(minor), record[at + 20]);
    }
}
