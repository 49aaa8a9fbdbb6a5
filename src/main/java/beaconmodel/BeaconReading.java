package beaconmodel;

/**
 * One advertisement as read by the beacon parser: the iBeacon proximity UUID (8-4-4-4-12, upper
 * case), major and minor as decimal text and the measured power at 1 m. A record that is not an
 * iBeacon reads as empty strings and power 0.
 */
public class BeaconReading {
    private final String uuid;
    private final String major;
    private final String minor;
    private final int txPower;

    public BeaconReading(String uuid, String major, String minor, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }
}
