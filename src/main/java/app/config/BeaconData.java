package app.config;

import java.util.ArrayList;

import app.base.PalletXmlParser;

/**
 * The beacon notices of the server's beacon_request answer: each "beacons" resource is a beacon
 * (its proximity uuid) with the notice shown when the app detects it.
 */
public class BeaconData extends PalletXmlParser {
    private final ArrayList<BeaconNotice> notices = new ArrayList<>();

    public Iterable<BeaconNotice> getNotices() {
        return notices;
    }

    /** The notice of a detected beacon, or null when it has none. */
    public BeaconNotice findNotice(String uuid) {
        for (BeaconNotice notice : notices) {
            if (!notice.getUuid().isEmpty() && notice.getUuid().equalsIgnoreCase(uuid)) {
                return notice;
            }
        }
        return null;
    }

    public void clear() {
        notices.clear();
    }

    @Override
    protected void onResourceOpened(String groupName) {
        if (groupName.equals("beacons")) {
            notices.add(new BeaconNotice());
        }
    }

    @Override
    protected void onText(String currentTag, String name, String value) {
        if (!currentTag.equals("beacons") || notices.isEmpty()) {
            return;
        }
        BeaconNotice notice = notices.get(notices.size() - 1);
        try {
            if (name.equals("beacon_id")) {
                notice.beaconId = Integer.parseInt(value);
            } else if (name.equals("notice_id")) {
                notice.noticeId = Integer.parseInt(value);
            } else if (name.equals("uuid")) {
                notice.uuid = value;
            } else if (name.equals("title")) {
                notice.title = value;
            } else if (name.equals("content")) {
                notice.content = value;
            } else if (name.equals("link_title")) {
                notice.linkTitle = value;
            } else if (name.equals("link_url")) {
                notice.linkUrl = value;
            } else if (name.equals("image_files_id")) {
                notice.imageFilesId = value;
            }
        } catch (NumberFormatException e) {
            // the field keeps its value
        }
    }

    public static class BeaconNotice {
        int beaconId;
        int noticeId;
        String uuid = "";
        String title = "";
        String content = "";
        String linkTitle = "";
        String linkUrl = "";
        String imageFilesId = "";

        public String getUuid() {
            return uuid;
        }

        public int getBeaconId() {
            return beaconId;
        }

        public int getNoticeId() {
            return noticeId;
        }

        public String getTitle() {
            return title;
        }
    }
}
