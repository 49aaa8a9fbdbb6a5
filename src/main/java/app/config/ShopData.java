package app.config;

import android.graphics.Color;

import jp.gartador.briocaffe.R;

/**
 * The app data from the server (AppSettings) together with the look of the top screen, the tab
 * bar and the image pager. One instance is shared by every screen.
 */
public class ShopData extends AppSettings {

    /** A reservation link is set when the app data gives a reservation number or address. */
    public boolean isReserveLinkEnabled() {
        return !getReserveTel().equals("") || !getReserveUrl().equals("");
    }

    // Top screen: page dots (0 keeps PageControlView's own colours)
    public int pageControlSelectedColor = 0xFFE67E22;
    public int pageControlColor = 0xFFBDBDBD;

    // Top screen: buttons
    public LayoutMode layoutMode = LayoutMode.STANDARD;
    public ButtonStyle buttonStyle = ButtonStyle.USE_COLOR_NO_SHADOW;
    public int buttonAreaBackground = 0;
    public float buttonAreaHeightRate = 0.75f;
    public int backgroundColor = 0xFFF5EFE6;
    public int backgroundResource = 0;
    public int backgroundTileResource = 0;
    public int buttonBorderColor = 0xFF6D4C41;
    public float buttonBorderWidth = 3;
    public float buttonCornerRadius = 16;
    public int stampButtonImage = 0;
    public int historyButtonImage = 0;
    public int newsButtonImage = 0;
    public int webButtonImage = 0;
    public int introduceButtonImage = 0;
    public int stampButtonColor = 0xFFD84315;
    public int historyButtonColor = 0xFF2E7D32;
    public int newsButtonColor = 0xFF1565C0;
    public int webButtonColor = 0xFF6A1B9A;
    public int introduceButtonColor = 0xFF00838F;
    public int stampIcon = R.drawable.top_icon_stamp;
    public int historyIcon = R.drawable.top_icon_history;
    public int newsIcon = R.drawable.top_icon_news;
    public int webIcon = R.drawable.top_icon_web;
    public int introduceIcon = R.drawable.top_icon_introduce;
    public String stampTitle = "Stamp";
    public String historyTitle = "History";
    public String newsTitle = "News";
    public String webTitle = "Web";
    public String introduceTitle = "Shop";
    public int buttonTextColor = Color.WHITE;
    public float upperIconOffsetRate = 0.1f;
    public float lowerIconOffsetRate = 0.1f;
    public float lowerButtonTopMargin = 0;
    public float upperWidthAdjustRate = 0;
    public float lowerWidthAdjustRate = 0;
    // sizes on the 640-unit-wide design
    public float upperButtonWidth = 300;
    public float upperButtonHeight = 220;
    public float lowerButtonWidth = 196;
    public float lowerButtonHeight = 170;

    // Top image pager
    public boolean showTopShadow = true;
    public int topReflectionResId = 0;
    public int topLabelColor = 0xFF3E2723;

    // Tab bar
    public int footerBackgroundRes = 0;
    public int footerBackgroundColor = 0xFF3E2723;
    public float selectedBottomBase = 0;
    public int selectedBackgroundRes = R.drawable.footer_selected;
    public int homeIconNormal = R.drawable.tab_home;
    public int homeIconSelected = R.drawable.tab_home_on;
    public String homeLabel = "Home";
    public int couponIconNormal = R.drawable.tab_coupon;
    public int couponIconSelected = R.drawable.tab_coupon_on;
    public String couponLabel = "Coupon";
    public int accessIconNormal = R.drawable.tab_access;
    public int accessIconSelected = R.drawable.tab_access_on;
    public String accessLabel = "Access";
    public int accessSearchIconNormal = R.drawable.tab_search;
    public int accessSearchIconSelected = R.drawable.tab_search_on;
    public String accessSearchLabel = "Search";
    public int menuIconNormal = R.drawable.tab_menu;
    public int menuIconSelected = R.drawable.tab_menu_on;
    public String menuLabel = "Menu";
    public int settingIconNormal = R.drawable.tab_setting;
    public int settingIconSelected = R.drawable.tab_setting_on;
    public String settingLabel = "Setting";
    public float iconTopMargin = 4;
    public int selectedTextColor = 0xFFFFB74D;
    public int unselectedTextColor = 0xFFD7CCC8;
    public float tabSpacing = 0;

    // The member site (the payment site of the app data), as the in-app browser names it
    public String getLoginUrl() {
        return getPaymentUrl();
    }

    public String getClientId() {
        return getPaymentClientId();
    }

    public String getClientSecret() {
        return getPaymentClientSecret();
    }

    public String getMemberUrl() {
        return getPaymentUrl();
    }

    /** The menu list's phone row. */
    public boolean isPhoneEnabled() {
        return isMenuPhoneFlag();
    }

    /** The shop list, kept with the main shop's record. */
    public java.util.ArrayList<ShopItem> getShops() {
        return jp.gartador.briocaffe.RootActivityImpl.mainBranch.getShops();
    }

    // The registration screen's names for the user-attribute settings (memberSettings).
    public final java.util.ArrayList<String> genderList = genders;
    public final java.util.ArrayList<String> ageList = ageGroups;

    public String getProperty1Title() {
        return getUsersPropertyParam1Name();
    }

    public String getProperty2Title() {
        return getUsersPropertyParam2Name();
    }

    public java.util.ArrayList<String> getProperty1Items() {
        return getUsersPropertyParam1Values();
    }

    public java.util.ArrayList<String> getProperty2Items() {
        return getUsersPropertyParam2Values();
    }

    /** The entered fields are checked before registering. */
    public boolean isAttributeRequired() {
        return isUsersPropertyRequire();
    }

    /** The attribute page follows the user page. */
    public boolean isUserNextEnabled() {
        return isUsersPropertyOn();
    }

    public boolean isFavoriteRequired() {
        return isFavoriteShopFlag();
    }

    public boolean isFavoriteMultiMode() {
        return isFavoriteShopCategoryFlag();
    }

    public java.util.ArrayList<ShopItem> getShopList() {
        return getShops();
    }

    // Introduce a friend: the head and body of the introduction text
    public String getIntroHeader() {
        return getAppName();
    }

    public String getIntroBody() {
        return getIntroductionUrl();
    }

    // Settings: the member form's settings under the names the settings screen uses

    public String getAttr1Label() {
        return getUsersPropertyParam1Name();
    }

    public String getAttr2Label() {
        return getUsersPropertyParam2Name();
    }

    public java.util.ArrayList<String> getAttr1List() {
        return getUsersPropertyParam1Values();
    }

    public java.util.ArrayList<String> getAttr2List() {
        return getUsersPropertyParam2Values();
    }

    public boolean isAttributeEnabled() {
        return isUsersPropertyOn();
    }

    public boolean isFavoriteEnabled() {
        return isFavoriteShopFlag();
    }

    public boolean isFavoriteTableMode() {
        return isFavoriteShopCategoryFlag();
    }

    /** The settings menu offers the app guide when the config asset's APP_BASE "guide" is on. */
    public boolean isGuideEnabled() {
        return AppConfig.getInstance().isGuide();
    }
}
