/*
 * Feeds hex advertisement records to BeaconParserBuilder.parse and compares one space-joined line
 * of UUID, major, minor and TX power. When no block is read, UUID, major and minor are empty and
 * power is 0, giving three spaces and 0.
 */
package beaconparser;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

import beaconmodel.BeaconReading;

public class BeaconParserBuilderTest {
    static final String BEACON = "1AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E0FFFE0102C5";

    @Test
    public void readsTheIBeaconBlockWhereverItStandsAndNothingElse() {
        // after the flags, zero-padded as scans deliver it; major/minor unsigned, power signed
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 65534 258 -59", read("020106" + BEACON + "000000"));
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 65534 258 -59", read(BEACON));
        // another maker's block, an Apple block that is not an iBeacon, a cut record, none
        assertEquals("   0", read("0201061AFF4D000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5"));
        assertEquals("   0", read("020106" + BEACON.replace("4C000215", "4C001015")));
        assertEquals("   0", read("020106" + BEACON.substring(0, 30)));
        assertEquals("   0", read(null));
    }

    private static String read(String hex) {
        // The leading 01 byte keeps BigInteger from dropping leading zero bytes or adding a sign
        // byte, and it is cut off below, so "020106" becomes the bytes 02 01 06; null stays null.
        byte[] record = hex == null ? null : new BigInteger("01" + hex, 16).toByteArray();
        if (record != null) {
            record = java.util.Arrays.copyOfRange(record, 1, record.length);
        }
        BeaconReading reading = new BeaconParserBuilder().parse(record);
        return reading.getUuid() + " " + reading.getMajor() + " " + reading.getMinor() + " " + reading.getTxPower();
    }
}
