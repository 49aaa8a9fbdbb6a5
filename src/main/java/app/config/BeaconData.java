package app.config;

import java.util.ArrayList;

/**
 * The beacon notices; the stamp card reads the image id of a beacon stamp from them.
 */
public class BeaconData {

    public class BeaconNotice {
        private int noticeId;
        private final Stamp stamp = new Stamp();

        public int getNoticeId() {
            return noticeId;
        }

        public Stamp getStamp() {
            return stamp;
        }
    }

    public class Stamp {
        private int id;

        public int getId() {
            return id;
        }
    }

    private final ArrayList<BeaconNotice> notices = new ArrayList<BeaconNotice>();

    public ArrayList<BeaconNotice> getNotices() {
        return notices;
    }
}
