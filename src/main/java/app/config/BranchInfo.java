/*
 * Holds a shop record filled during parsing. onText routes "info" keys to this object's own fields
 * and "shops" keys to the newest ShopItem, which onResourceOpened appends for each "shops"
 * resource. Both paths go through the private set, which maps each key to one field and ignores
 * unknown keys. ShopItem entries are cast to BranchInfo and copied into a BranchInfo list, so
 * ShopItem is a subtype of this class and each branch carries the same fields as the main shop.
 */
package app.config;

import java.util.ArrayList;

import app.base.PalletXmlParser;

/**
 * A shop's record. The parser itself is the main shop, read from the "info" element of the basis
 * data; the entries of its "shops" list (the main shop and its branches, a ShopItem each) are the
 * same record read from each "resource".
 */
public class BranchInfo extends PalletXmlParser {
    private String homepageUrl = "";
    private int id = 0;
    private int categoryId = 0;
    private String status = "";
    private String name = "";
    private String imageId = "";
    private String description = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String tel = "";
    private String officeHours = "";
    private String holiday = "";
    private String mail = "";
    private String lineUrl = "";
    private String twitterUrl = "";
    private String facebookUrl = "";
    private String blogUrl = "";
    private String latitude = "";
    private String longitude = "";
    private boolean reservable = false;
    private String reservationUrl = "";
    /** Kilometres from the user, set by the map search. */
    public double distance = 0;
    private final ArrayList<ShopItem> shops = new ArrayList<ShopItem>();

    public String getHomepageUrl() {
        return homepageUrl;
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if (tag.equals("info")) {
            set(key, value);
        } else if (tag.equals("shops") && !shops.isEmpty()) {
            ((BranchInfo) shops.get(shops.size() - 1)).set(key, value);
        }
    }

    @Override
    protected void onResourceOpened(String tag) {
        if (tag.equals("shops")) {
            shops.add(new ShopItem());
        }
    }

    private void set(String key, String value) {
        switch (key) {
            // The value is trimmed before parsing, e.g. " 12 " gives 12. A non-numeric id is not
            // caught here, and its NumberFormatException propagates out of onText.
            case "id": id = Integer.parseInt(value.trim()); break;
            case "category_id": categoryId = Integer.parseInt(value.trim()); break;
            case "status": status = value; break;
            case "name": name = value; break;
            case "image_id": imageId = value; break;
            case "description": description = value; break;
            case "address1": addressLine1 = value; break;
            case "address2": addressLine2 = value; break;
            case "tel": tel = value; break;
            case "office_hours": officeHours = value; break;
            case "holiday": holiday = value; break;
            case "homepage_url": homepageUrl = value; break;
            case "mail": mail = value; break;
            case "line_url": lineUrl = value; break;
            case "twitter_url": twitterUrl = value; break;
            case "facebook_url": facebookUrl = value; break;
            case "blog_url": blogUrl = value; break;
            case "latitude": latitude = value; break;
            case "longitude": longitude = value; break;
            // Only the exact text "1" makes the shop reservable; "0", "true" or " 1" do not.
            case "reserve_flg": reservable = value.equals("1"); break;
            case "reserve_url": reservationUrl = value; break;
        }
    }

    /** Empties the shop list before a new answer is read. */
    public void clearShops() {
        // The main record's own fields keep their values; only the list is emptied.
        shops.clear();
    }

    public ArrayList<ShopItem> getShops() {
        return shops;
    }

    public ArrayList<BranchInfo> getBranches() {
        // Returns a new list holding the same entries. Adding to or removing from it leaves shops
        // untouched, while changes to an entry show in both.
        return new ArrayList<BranchInfo>(shops);
    }

    /**
     * getId, getInfoId and getShopId all return the same parsed id.
     */
    public int getId() {
        return id;
    }

    public int getInfoId() {
        return id;
    }

    public int getShopId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /** "0" for a shop that is listed among the branches. */
    public String getStatus() {
        return status;
    }

    public String getBranchType() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getShopName() {
        return name;
    }

    public String getImageId() {
        return imageId;
    }

    public String getDescription() {
        return description;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddress() {
        // Joins both lines with a space and trims, so "Main St 1" and "" give "Main St 1", and two
        // empty lines give "".
        return (addressLine1 + " " + addressLine2).trim();
    }

    public String getTel() {
        return tel;
    }

    public String getOfficeHours() {
        return officeHours;
    }

    public String getHoliday() {
        return holiday;
    }

    public String getMail() {
        return mail;
    }

    public String getLineUrl() {
        return lineUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public boolean isReservable() {
        return reservable;
    }

    public String getReservationUrl() {
        return reservationUrl;
    }

    public double getDistance() {
        return distance;
    }
}
