/*
 * Serves as both the parser and the item type: each opening "shop_categories" element appends a
 * new ShopCategoryData to the parser's categories list, and the id and name fields inside it fill
 * that latest child. Only the children carry a parsed id and name, while the parser's own stay 0
 * and "". resetCategories gives a new empty list before another parse.
 */
package app.config;

import app.base.PalletXmlParser;

import java.util.ArrayList;

public class ShopCategoryData extends PalletXmlParser{
    private String name = "ShopCategoryData";
    private boolean loaded = false;
    private int id = 0;
    private String categoryName = "";
    private ArrayList<ShopCategoryData> categories = null;

    public ShopCategoryData(){
        categories = new ArrayList<ShopCategoryData>();
    }

    public ArrayList<ShopCategoryData> getCategories(){
        return categories;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same value as getName.
     */
    public String getName2(){
        return categoryName;
    }

    public String getName() {
        return categoryName;
    }

    public void resetCategories() {
        if(categories != null && categories.size() != 0){
            categories.clear();
        }
        categories = new ArrayList<ShopCategoryData>();
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if(tag.equals("shop_categories")){
            ShopCategoryData d;
            // Text that arrives before any category has opened is ignored.
            if(categories.size()<=0) return;
            d = categories.get(categories.size()-1);
            if(key.equals("id")){
                // A non-numeric id throws NumberFormatException.
                d.id = Integer.valueOf(value);
            }else if(key.equals("name")){
                d.categoryName = value;
            }
        }
    }

    @Override
    protected void onEndTag(String tag) {

    }

    @Override
    protected void onResourceOpened(String tag) {
        if(tag.equals("shop_categories")){
            categories.add(new ShopCategoryData());
        }
    }
}
