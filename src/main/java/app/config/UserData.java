package app.config;

import java.util.ArrayList;

import app.base.PalletXmlParser;
import app.util.BitmapUtils;

/**
 * The signed-up customer: the id the server gave at registration and the coupons held, with the
 * profile read from the "user" element of the server's user answers.
 */
public class UserData extends PalletXmlParser {
    public String customerId = "";
    public ArrayList<Object> couponList = new ArrayList<Object>();

    private String name = "";
    private String birthday = "";
    private String cardNumber = "";
    private String gender = "";
    private String age = "";
    private String attr1 = "";
    private String attr2 = "";
    private String rank = "";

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
    /** Empties the profile before a new answer is read. */
    public void reset() {
        customerId = "";
        memberNumber = 0;
        name = birthday = cardNumber = gender = age = attr1 = attr2 = rank = "";
        transferCode = "";
        profileImageId = 0;
        newsPublish = true;
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if (!tag.equals("user")) {
            return;
        }
        switch (key) {
            case "users_id": customerId = value; break;
            case "member_number": memberNumber = Integer.parseInt(value); break;
            case "name": name = value; break;
            case "birthday": birthday = value; break;
            case "card_number": cardNumber = value; break;
            case "gender": gender = value; break;
            case "age": age = value; break;
            case "property_param1": attr1 = value; break;
            case "property_param2": attr2 = value; break;
            case "rank": rank = value; break;
            case "news_publish": newsPublish = !value.equals("0"); break;
            case "image_id": profileImageId = value.equals("") ? 0 : Integer.parseInt(value); break;
            case "transfer_code": transferCode = value; break;
        }
    }

    /** The user's fields as the registration and update requests carry them. */
    public String toParams() {
        return "&users_id=" + customerId + "&USER_NAME=" + BitmapUtils.encodeText(name)
                + "&USER_BIRTHDAY=" + BitmapUtils.encodeText(birthday)
                + "&card_number=" + BitmapUtils.encodeText(cardNumber) + "&gender=" + BitmapUtils.encodeText(gender)
                + "&age=" + BitmapUtils.encodeText(age) + "&property_param1=" + BitmapUtils.encodeText(attr1)
                + "&property_param2=" + BitmapUtils.encodeText(attr2)
                + "&news_publish=" + (newsPublish ? 1 : 0) + "&image_id=" + (profileImageId > 0 ? profileImageId : "");
    }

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
    public int getMemberId() {
        return memberNumber;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void saveBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    /** The member screen's four attribute rows: gender, age, and the two custom fields. */
    public String getAttributeValue1() {
        return gender;
    }

    public String getAttributeValue2() {
        return age;
    }

    public String getAttributeValue3() {
        return attr1;
    }

    public String getAttributeValue4() {
        return attr2;
    }

    /** bronze, silver, gold, platinum or "" for a regular member. */
    public String getRank() {
        return rank;
    }

    public String getMemberType() {
        return rank;
    }

    public ArrayList<Integer> getFavoriteIds() {
        return favoriteIds;
    }

    // Settings: the push switch, the profile image and the transfer code another install takes the account with
    private boolean newsPublish = true;
    private int profileImageId;
    private int profileImageIndex;
    private String transferCode = "";

    public boolean isNewsPublish() {
        return newsPublish;
    }

    public void setNewsPublish(boolean newsPublish) {
        this.newsPublish = newsPublish;
    }

    public int getProfileImageId() {
        return profileImageId;
    }

    public void setProfileImageId(int profileImageId) {
        this.profileImageId = profileImageId;
    }

    public void setProfileImageIndex(int index) {
        profileImageIndex = index;
    }

    public String getTransferCode() {
        return transferCode;
    }
}
