/*
 * Collects beacon notices while an answer is parsed. Each onResourceOpened call for "beacons"
 * appends an empty BeaconNotice, and each later onText call under "beacons" fills the last one, so
 * a resource's text has to follow its opening. findNotice then looks notices up by uuid. The list
 * keeps growing across reads until clear is called.
 */
package app.config;

import java.util.ArrayList;

import app.base.PalletXmlParser;

/**
 * The beacon notices of the server's beacon_request answer: each "beacons" resource is a beacon
 * (its proximity uuid) with the news its notice shows when the app detects it, and the image of the
 * stamp a beacon gives (stamp_image_id).
 */
public class BeaconData extends PalletXmlParser {
    private final ArrayList<BeaconNotice> notices = new ArrayList<BeaconNotice>();

    public ArrayList<BeaconNotice> getNotices() {
        return notices;
    }

    /** The notice of a detected beacon, or null when it has none. */
    public BeaconNotice findNotice(String uuid) {
        for (BeaconNotice notice : notices) {
            // Notices without a uuid are skipped, so they never match. Matching ignores case, e.g.
            // "abc-1" finds a notice stored as "ABC-1", and the first match in parse order wins.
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
        // Text that arrives before any "beacons" resource has opened has no notice to go to and is
        // dropped.
        if (!currentTag.equals("beacons") || notices.isEmpty()) {
            return;
        }
        BeaconNotice notice = notices.get(notices.size() - 1);
        try {
            if (name.equals("beacon_id")) {
                notice.beaconId = Integer.parseInt(value);
            } else if (name.equals("notice_id")) {
                notice.noticeId = Integer.parseInt(value);
                notice.news.setId(value);
            } else if (name.equals("uuid")) {
                notice.uuid = value;
            } else if (name.equals("title")) {
                notice.news.setTitle(value);
            } else if (name.equals("content")) {
                notice.news.setContent(value);
            } else if (name.equals("link_title")) {
                notice.news.setLinkTitle(value);
            } else if (name.equals("link_url")) {
                notice.news.setLinkUrl(value);
            } else if (name.equals("image_files_id")) {
                notice.news.setImageFilesId(value);
            } else if (name.equals("stamp_image_id")) {
                notice.stamp.id = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            // the field keeps its value
        }
    }

    public static class BeaconNotice {
        private String uuid = "";
        private int beaconId;
        private int noticeId;
        private NewsItem news = new NewsItem();
        private final Stamp stamp = new Stamp();

        public String getUuid() {
            return uuid;
        }

        public int getBeaconId() {
            return beaconId;
        }

        public int getNoticeId() {
            return noticeId;
        }

        public NewsItem getNews() {
            return news;
        }

        public Stamp getStamp() {
            return stamp;
        }
    }

    public static class Stamp {
        /**
         * Stays -1 until a numeric stamp_image_id is read, so -1 marks a notice with no stamp
         * image.
         */
        private int id = -1;

        public int getId() {
            return id;
        }
    }
}
