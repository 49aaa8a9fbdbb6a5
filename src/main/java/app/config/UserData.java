package app.config;

import java.util.ArrayList;

/**
 * The signed-up customer: the id the server gave at registration and the coupons held.
 */
public class UserData {
    public String customerId;
    public ArrayList<Object> couponList = new ArrayList<Object>();

    public String getCustomerId() {
        return customerId;
    }

    public ArrayList<Object> getCouponList() {
        return couponList;
    }

    /** The member number (set at registration). */
    public int memberNumber;

    public int getMemberNumber() {
        return memberNumber;
    }

    /** Ids of the news the user has not read, and the count the server last added. */
    public ArrayList<Integer> unreadNewsList = new ArrayList<Integer>();
    public String unreadNewsAddNum = "0";

    public String getUserId() {
        return customerId;
    }

    public boolean isUnreadNews(int newsId) {
        return unreadNewsList.contains(newsId);
    }

    public boolean isUnread(int newsId) {
        return isUnreadNews(newsId);
    }

    /** The user's favourite shop ids, as the server's favourite list last answered. */
    public ArrayList<Integer> favoriteIds = new ArrayList<Integer>();

    public ArrayList<Integer> getFavoriteIds() {
        return favoriteIds;
    }
}
