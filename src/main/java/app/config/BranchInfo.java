package app.config;

import app.base.PalletXmlParser;

/**
 * The main shop's record, read from the "info" element of the basis data.
 */
public class BranchInfo extends PalletXmlParser {
    private String homepageUrl = "";

    public String getHomepageUrl() {
        return homepageUrl;
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if (tag.equals("info") && key.equals("homepage_url")) {
            homepageUrl = value;
        }
    }

    private int id;
    private String name = "";
    private String status = "0";
    private final java.util.ArrayList<ShopItem> shops = new java.util.ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** "0" for a shop the user can pick as a favourite. */
    public String getStatus() {
        return status;
    }

    public int getShopId() {
        return id;
    }

    public String getShopName() {
        return name;
    }

    /** The shops of the app. */
    public java.util.ArrayList<ShopItem> getShops() {
        return shops;
    }

    public java.util.ArrayList<ShopItem> getBranches() {
        return shops;
    }
}
