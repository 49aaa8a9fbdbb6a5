/*
 * Builds the news list. Each "news" resource appends a NewsItem that the following "news" text
 * fills, while two keys on the "root" tag carry the unread ids and the unread count.
 * getFavoriteNewsList, and its alias getTopicsList, filter the list by favorite_flag on each call.
 * The lists and the count persist until clear is called.
 */
package app.config;

import java.util.ArrayList;

import app.base.PalletXmlParser;

/**
 * The news (news_request): every item, the favourite (topics) items among them, and the ids the
 * user has not read yet.
 */
public class NewsData2 extends PalletXmlParser {
    private final ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
    private final ArrayList<Integer> unreadIds = new ArrayList<Integer>();
    private String unreadAddNum = "0";

    @Override
    protected void onResourceOpened(String tag) {
        if (tag.equals("news")) {
            newsList.add(new NewsItem());
        }
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if (tag.equals("news") && !newsList.isEmpty()) {
            newsList.get(newsList.size() - 1).set(key, value);
        } else if (tag.equals("root") && key.equals("unread_news_list")) {
            // The value is a comma-separated id list. Blank entries are skipped and each id is
            // trimmed and parsed, e.g. "3, 7,,12" adds 3, 7 and 12, while a non-numeric entry adds
            // 0.
            for (String id : value.split(",")) {
                if (!id.trim().equals("")) {
                    unreadIds.add(NewsData.toInt(id));
                }
            }
        } else if (tag.equals("root") && key.equals("unread_news_addnum")) {
            // Kept as raw text, not parsed.
            unreadAddNum = value;
        }
    }

    public void clear() {
        newsList.clear();
        unreadIds.clear();
        // The count goes back to "0", its starting value, rather than to an empty string.
        unreadAddNum = "0";
    }

    public ArrayList<NewsItem> getNewsList() {
        return newsList;
    }

    public ArrayList<NewsItem> getFavoriteNewsList() {
        // Builds a new list on each call, holding the same item objects in parse order.
        ArrayList<NewsItem> favorites = new ArrayList<NewsItem>();
        for (NewsItem item : newsList) {
            if (item.favorite) {
                favorites.add(item);
            }
        }
        return favorites;
    }

    public ArrayList<NewsItem> getTopicsList() {
        return getFavoriteNewsList();
    }

    public ArrayList<Integer> getUnreadIds() {
        return unreadIds;
    }

    public String getUnreadAddNum() {
        return unreadAddNum;
    }

    /**
     * A nested type of its own, separate from the top-level app.config.NewsItem that BeaconData
     * fills.
     */
    public static class NewsItem {
        private int id;
        private String year = "";
        private String month = "";
        private String day = "";
        private String title = "";
        private String summary = "";
        private String body = "";
        private String linkText = "";
        private String linkUrl = "";
        /**
         * One slot each for image_id1 to image_id4. A slot that is never read stays 0.
         */
        private final int[] imageIds = new int[4];
        private boolean favorite;

        void set(String key, String value) {
            switch (key) {
                case "id": id = NewsData.toInt(value); break;
                case "year": year = value; break;
                case "month": month = value; break;
                case "day": day = value; break;
                case "title": title = value; break;
                case "summary": summary = value; break;
                case "body": body = value; break;
                case "link_text": linkText = value; break;
                case "link_url": linkUrl = value; break;
                case "image_id1": imageIds[0] = NewsData.toInt(value); break;
                case "image_id2": imageIds[1] = NewsData.toInt(value); break;
                case "image_id3": imageIds[2] = NewsData.toInt(value); break;
                case "image_id4": imageIds[3] = NewsData.toInt(value); break;
                // Only the exact text "1" marks an item as a favourite.
                case "favorite_flag": favorite = value.equals("1"); break;
            }
        }

        public int getId() {
            return id;
        }

        public String getYear() {
            return year;
        }

        public String getMonth() {
            return month;
        }

        public String getDay() {
            return day;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getBody() {
            return body;
        }

        public String getLinkText() {
            return linkText;
        }

        public String getLinkUrl() {
            return linkUrl;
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
    }
}
