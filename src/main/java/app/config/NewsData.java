/*
 * Builds the menu from parsed resources. Each "categories" resource appends a Category and each
 * "menus" resource appends a MenuItem, and onText fills whichever of the two was appended last.
 * Categories and items are kept in separate lists. They are joined only on request, by matching an
 * item's category_id to the id of the category at a given index. Both lists grow until clear is
 * called.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.base.PalletXmlParser;

/**
 * The menu (menu_request): the categories, each with a name and an image, and the menu items of
 * each category. Screens reach a category by its index in the list.
 */
public class NewsData extends PalletXmlParser {
    private final ArrayList<Category> categories = new ArrayList<Category>();
    private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    @Override
    protected void onResourceOpened(String tag) {
        if (tag.equals("categories")) {
            categories.add(new Category());
        } else if (tag.equals("menus")) {
            items.add(new MenuItem());
        }
    }

    @Override
    protected void onText(String tag, String key, String value) {
        // Text under a tag whose list is still empty has no entry to fill and is dropped.
        if (tag.equals("categories") && !categories.isEmpty()) {
            Category category = categories.get(categories.size() - 1);
            if (key.equals("id")) {
                category.id = toInt(value);
            } else if (key.equals("name")) {
                category.name = value;
            } else if (key.equals("image_id")) {
                category.imageId = toInt(value);
            }
        } else if (tag.equals("menus") && !items.isEmpty()) {
            items.get(items.size() - 1).set(key, value);
        }
    }

    public void clear() {
        categories.clear();
        items.clear();
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Category> getItems() {
        return categories;
    }

    public String getName(int index) {
        return categories.get(index).name;
    }

    public List<Integer> getImageIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // Gives one id per category in list order, so index i here matches getName(i). A missing
        // or non-numeric image_id shows as 0.
        for (Category category : categories) {
            ids.add(category.imageId);
        }
        return ids;
    }

    /** The items of the category at index. */
    public ArrayList<MenuItem> getMenuItems(int index) {
        ArrayList<MenuItem> found = new ArrayList<MenuItem>();
        for (MenuItem item : items) {
            // The category is looked up inside the loop, so with no items at all an out-of-range
            // index returns an empty list instead of throwing. Items keep their parse order.
            // Example: with categories of ids 5 and 9 and items of category ids 9, 5, 9, index 1
            // gives the first and third items.
            if (item.categoryId == categories.get(index).id) {
                found.add(item);
            }
        }
        return found;
    }

    public ArrayList<MenuItem> getItems(int index) {
        return getMenuItems(index);
    }

    /**
     * Trims before parsing and turns any non-numeric text, empty text included, into 0, so a
     * missing number and a real 0 look the same. NewsData2 relies on this as well.
     */
    static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class Category {
        int id;
        String name = "";
        int imageId;
    }

    public static class MenuItem {
        private int id;
        private int categoryId;
        private int imageId;
        private String title = "";
        private String summary = "";
        private String body = "";
        private String note = "";
        private String supplement = "";
        private String menuNames = "";
        private String menuPrices = "";
        private String phoneNumbers = "";
        private boolean detail;

        void set(String key, String value) {
            switch (key) {
                case "id": id = toInt(value); break;
                // An item without a category_id keeps 0 and so joins any category whose id is 0.
                case "category_id": categoryId = toInt(value); break;
                case "image_id": imageId = toInt(value); break;
                case "title": title = value; break;
                case "summary": summary = value; break;
                case "body": body = value; break;
                case "note": note = value; break;
                case "supplement": supplement = value; break;
                case "menu_names": menuNames = value; break;
                case "menu_prices": menuPrices = value; break;
                case "phone_numbers": phoneNumbers = value; break;
                // Only the exact text "1" sets detail.
                case "detail_flag": detail = value.equals("1"); break;
            }
        }

        public int getId() {
            return id;
        }

        /**
         * getId and getMenuId return the same id, and getSummary and getSubtitle likewise share
         * summary.
         */
        public int getMenuId() {
            return id;
        }

        public int getImageId() {
            return imageId;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getSubtitle() {
            return summary;
        }

        public String getBody() {
            return body;
        }

        public String getNote() {
            return note;
        }

        public String getSupplement() {
            return supplement;
        }

        public String getMenuNames() {
            return menuNames;
        }

        public String getMenuPrices() {
            return menuPrices;
        }

        /** Comma-separated; the list shows the first. */
        public String getPhoneNumbers() {
            return phoneNumbers;
        }

        public boolean hasDetail() {
            return detail;
        }
    }
}
