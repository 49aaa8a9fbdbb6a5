package app.config;

import java.util.ArrayList;

/**
 * The beacon notices: for each beacon uuid, the news its dialog shows. (Filled by the beacon
 * work; the start-up ad dialog only reads it.)
 */
public class BeaconData {
    private final ArrayList<BeaconNotice> notices = new ArrayList<BeaconNotice>();

    public ArrayList<BeaconNotice> getNotices() {
        return notices;
    }

    public static class BeaconNotice {
        private String uuid = "";
        private int beaconId;
        private NewsItem news = new NewsItem();

        public String getUuid() {
            return uuid;
        }

        public int getBeaconId() {
            return beaconId;
        }

        public NewsItem getNews() {
            return news;
        }
    }
}
