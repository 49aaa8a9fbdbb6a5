/*
 * Parses shop reservations from the parser callbacks, keeping one ShopReserve per opening "root"
 * element and also collecting every shops_id into a flat list. Both lists are null until
 * clearShops runs, so it must be called before parsing.
 */
package app.config;

import app.base.PalletXmlParser;

import java.util.ArrayList;

public class ShopReserveData extends PalletXmlParser {
    public String name = "ReserveData";
    private ArrayList<ShopReserve> shops = null;
    private ShopReserve currentShop;
    private ArrayList<Integer> shopIds = null;

    @Override
    protected void onText(String tag, String key, String value) {
        // Keys are matched whatever the tag, and all of them go into the ShopReserve appended
        // last.
        if(key.equals("id")){
            currentShop.reserveId = Integer.valueOf(value);
        }else if(key.equals("shops_id")) {
            currentShop.shopId = Integer.valueOf(value);
            // Each shops_id is appended as it arrives, so a shop reserved twice appears twice in
            // shopIds.
            shopIds.add(Integer.valueOf(value));
        }else if(key.equals("shop_name")){
            currentShop.shopName = value;
        }
    }

    @Override
    protected void onResourceOpened(String tag) {
        if(tag.equals("root")){
            shops.add(new ShopReserve());
            currentShop = shops.get(shops.size()-1);
        }
    }

    public ArrayList<Integer> getShopIds() {
        return shopIds;
    }

    public void clearShops() {
        if(shops != null && shops.size() != 0){
            shops.clear();
        }
        shops = new ArrayList<ShopReserve>();
        if(shopIds != null && shopIds.size() != 0){
            shopIds.clear();
        }
        shopIds = new ArrayList<Integer>();
    }

    public class ShopReserve{
        private int reserveId;
        private int shopId;
        private String shopName;
    }
}
