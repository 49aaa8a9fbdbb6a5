package app.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.base.PalletXmlParser;
import app.util.BitmapUtils;

/**
 * The user's timeline from the timeline answer: one entry per resource of the root. Call
 * resetEntries before parsing and sortEntries after: the "app installed" entry comes first (id -1,
 * the screens look for it at position 0), then the entries newest first.
 */
public class TimelineResponse extends PalletXmlParser {

    private final ArrayList<TimelineEntry> entries = new ArrayList<>();
    private TimelineEntry current;

    /** Empties the list and puts the "app installed" entry in it. */
    public void resetEntries(String installText, Date installed) {
        entries.clear();
        TimelineEntry install = new TimelineEntry();
        install.text = installText;
        install.type = "install";
        install.date = installed;
        entries.add(install);
    }

    /** The install entry first, then newest date first, the later id first within a day. */
    public void sortEntries() {
        Collections.sort(entries, (a, b) -> {
            if (a.id == -1 || b.id == -1) {
                return Integer.compare(a.id, b.id);
            }
            int byDate = b.date.compareTo(a.date);
            return byDate != 0 ? byDate : Integer.compare(b.id, a.id);
        });
    }

    public List<TimelineEntry> getEntries() {
        return entries;
    }

    public List<TimelineEntry> getTimelines() {
        return entries;
    }

    /** The entries the server marks unread. */
    public List<TimelineEntry> getUnreadList() {
        ArrayList<TimelineEntry> unread = new ArrayList<>();
        for (TimelineEntry entry : entries) {
            if (entry.unread) {
                unread.add(entry);
            }
        }
        return unread;
    }

    @Override
    protected void onResourceOpened(String tag) {
        if (tag.equals("root")) {
            current = new TimelineEntry();
            entries.add(current);
        }
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if (current == null) {
            return;
        }
        switch (key) {
            case "id": current.id = Integer.parseInt(value); break;
            case "type": current.type = value; break;
            case "content": current.text = value; break;
            case "entry_date": current.date = BitmapUtils.parseDate(value, "yyyy-MM-dd"); break;
            case "image1_id": current.imageIds[0] = Integer.parseInt(value); break;
            case "image2_id": current.imageIds[1] = Integer.parseInt(value); break;
            case "image3_id": current.imageIds[2] = Integer.parseInt(value); break;
            case "image4_id": current.imageIds[3] = Integer.parseInt(value); break;
            case "unread": current.unread = value.equals("1"); break;
        }
    }

    /** One post of the timeline: its day, text and up to four image ids (0 = none). */
    public static class TimelineEntry {
        private int id = -1;
        private String type = "user";
        private String text = " ";
        private Date date;
        private final int[] imageIds = new int[4];
        private boolean unread;

        public int getId() {
            return id;
        }

        public int getTimelineId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return text;
        }

        public String getContent() {
            return text;
        }

        public Date getDate() {
            return date;
        }

        public int getImageId1() {
            return imageIds[0];
        }

        public int getImageId2() {
            return imageIds[1];
        }

        public int getImageId3() {
            return imageIds[2];
        }

        public int getImageId4() {
            return imageIds[3];
        }

        public int getImage1Id() {
            return imageIds[0];
        }

        public int getImage2Id() {
            return imageIds[1];
        }

        public int getImage3Id() {
            return imageIds[2];
        }

        public int getImage4Id() {
            return imageIds[3];
        }
    }
}
