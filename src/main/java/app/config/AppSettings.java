/*
 * Holds an app's configuration read from an XML document through the PalletXmlParser callbacks.
 * The base parser calls onResourceOpened when a top_images or qr_stamps group opens and onText for
 * each text value. Root values set the scalar flags, strings and numbers, while top_images and
 * qr_stamps values fill the newest TopImage or QrStamp that onResourceOpened appended, so a group
 * must open before its values arrive. After parsing, callers read the getters, can order the
 * images with sortTopImages and can patch a stamp with updateQrStamp. clearLists empties both
 * lists, but scalar fields keep their last parsed values.
 */
package app.config;

import app.base.PalletXmlParser;
import app.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class AppSettings extends PalletXmlParser {

    /**
     * Each setting starts at false, zero or an empty string and keeps that value when its element
     * never appears. qrStampOn and couponEnabled get the Java default of false.
     */
    private boolean qrStampOn;
    private boolean couponEnabled;
    private String appName = "";
    private String reserveUrl = "";
    private String reserveTel = "";
    private String introductionUrl = "";
    private boolean usersPropertyRequire=false;
    private boolean usersPropertyOn=false;
    private String usersPropertyParam1Name="";
    private String usersPropertyParam2Name="";
    private boolean bizPaletteStoreOn=false;
    private boolean paymentOn=false;
    private String paymentUrl="";
    private String paymentClientId="";
    private String paymentClientSecret="";
    private String pointNumber = "";
    private boolean favoriteShopFlag=false;
    private boolean favoriteShopCategoryFlag=false;
    private boolean introduction=false;
    private boolean ibeaconFlag=false;
    private int ibeaconStamps=0;
    private String themeId="";
    private String button1Id="";
    private String button2Id="";

    public String appDataName="AppData";
    private boolean rankupStampOn=false;
    private boolean necFlag=false;
    private boolean beaconStamp=false;
    private String necCode="";
    private String necStamps = "";
    private int necStampImage=0;
    private boolean menuPhoneFlag=false;
    private boolean introduceCoupon=false;

    public String getUsersPropertyParam2Name() {
        return usersPropertyParam2Name;
    }

    public boolean isQrStampOn() {
        return qrStampOn;
    }

    public boolean isReserveEnabled() {
        return reserveEnabled;
    }

    /**
     * Set from the root reserve element: any integer other than 0 turns it on. A non-numeric value
     * leaves it unchanged, because onText catches the parse exception.
     */
    private boolean reserveEnabled;

    public String getReserveTel() {
        return reserveTel;
    }

    public String getReserveUrl() {
        return reserveUrl;
    }



    public boolean isRankupStampOn() {
        return rankupStampOn;
    }

    public int getIbeaconStamps() {
        return ibeaconStamps;
    }

    public boolean isIbeaconFlag() {
        return ibeaconFlag;
    }


    /**
     * Returns the live list, not a copy, so a caller's changes show up here and clearLists empties
     * a list the caller already holds; getTopImages below behaves the same way.
     */
    public ArrayList<QrStamp> getQrStamps() {
        return qrStamps;
    }

    public String getButton2Id() {
        return button2Id;
    }



    public ArrayList<TopImage> getTopImages() {
        return topImages;
    }

    public String getButton1Id() {
        return button1Id;
    }

    /**
     * Each old list is emptied before a new one is swapped in, so a caller still holding a list
     * from getTopImages or getQrStamps sees it become empty rather than keep old entries.
     * Afterwards both fields are non-null, which onText, sortTopImages and updateQrStamp need
     * because they call methods on them.
     */
    public void clearLists(){
        if (topImages != null) {
            topImages.clear();
            topImages = null;
        }
        topImages = new ArrayList<TopImage>();

        if (qrStamps != null) {
            qrStamps.clear();
            qrStamps = null;
        }
        qrStamps = new ArrayList<QrStamp>();
    }

    public boolean isMenuPhoneFlag() {
        return menuPhoneFlag;
    }

    // 同じIDのQRスタンプのタイトル・数量・画像IDを更新する
    public void updateQrStamp(QrStamp stamp) {
        // Only the first stamp whose id matches is changed, and then the loop stops; with no match
        // the list is left as it is. Enabled, onetime and the dates are not copied, and stamp must
        // be non-null.
        for (QrStamp qrStamp : qrStamps) {
            if (stamp.id == qrStamp.id) {
                qrStamp.title = stamp.title;
                qrStamp.quantity = stamp.quantity;
                qrStamp.imageId = stamp.imageId;
                break;
            }
        }
    }

    /**
     * One image entry, created empty by onResourceOpened and filled field by field from onText
     * while it is the last element of topImages. It is a non-static inner class, so each instance
     * belongs to an AppSettings object, and its private setters can only be called from
     * AppSettings code. sortOrder is kept as text and parsed to an int only when sortTopImages
     * compares entries.
     */
    public class TopImage{
        private int imageId;
        private String content;
        private String target;
        private String targetUrl;
        private String sortOrder;


        private void setTarget(String target) {
            this.target = target;
        }


        private void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }



        private void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }


        private void setContent(String content) {
            this.content = content;
        }

        private void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public String getTarget() {
            return target;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public String getContent() {
            return content;
        }

        public int getImageId() {
            return imageId;
        }
    }
    /**
     * One QR stamp entry, built the same way as TopImage from the qr_stamps group. The Date
     * setters store a new Date made from getTime, so their argument must be non-null; onText
     * instead assigns the four Date fields directly. The expiration period is also kept as
     * separate year, month and day strings, filled independently of the Date fields.
     */
    public class QrStamp{
        private int id;
        private int appsId;
        private String title;
        private String quantity;
        private boolean enabled;
        private boolean onetime;
        private Date expirationDateFrom;
        private Date expirationDateTo;
        private int imageId;
        private Date created;
        private Date modified;

        private String expirationDateFromYear;
        private String expirationDateFromMonth;
        private String expirationDateFromDay;
        private String expirationDateToYear;
        private String expirationDateToMonth;
        private String expirationDateToDay;

        public void setExpirationDateToYear(String expirationDateToYear) {
            this.expirationDateToYear = expirationDateToYear;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public void setModified(Date modified) {
            this.modified = new Date(modified.getTime());
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setOnetime(boolean onetime) {
            this.onetime = onetime;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getImageId() {
            return imageId;
        }

        public int getId() {
            return id;
        }

        public void setAppsId(int appsId) {
            this.appsId = appsId;
        }

        public void setCreated(Date created) {
            this.created = new Date(created.getTime());
        }

        public void setExpirationDateFrom(Date expirationDateFrom) {
            this.expirationDateFrom = new Date(expirationDateFrom.getTime());
        }

        public void setExpirationDateTo(Date expirationDateTo) {
            this.expirationDateTo = new Date(expirationDateTo.getTime());
        }

        public void setExpirationDateFromDay(String expirationDateFromDay) {
            this.expirationDateFromDay = expirationDateFromDay;
        }

        public void setExpirationDateFromMonth(String expirationDateFromMonth) {
            this.expirationDateFromMonth = expirationDateFromMonth;
        }

        public void setExpirationDateFromYear(String expirationDateFromYear) {
            this.expirationDateFromYear = expirationDateFromYear;
        }

        public void setExpirationDateToDay(String expirationDateToDay) {
            this.expirationDateToDay = expirationDateToDay;
        }

        public void setExpirationDateToMonth(String expirationDateToMonth) {
            this.expirationDateToMonth = expirationDateToMonth;
        }
    }
    /**
     * Public and mutable, so outside code may read or replace it directly; clearLists,
     * updateQrStamp and onText all call methods on it and so need it to be non-null.
     */
    public ArrayList<QrStamp> qrStamps=new ArrayList<QrStamp>();
    private ArrayList<TopImage> topImages =new ArrayList<TopImage>();


    /**
     * Dispatches on fullPath: root elements set settings, while top_images and qr_stamps elements
     * fill the last entry of their list. Any exception, such as a NumberFormatException from
     * Integer.valueOf on non-numeric text, is caught and printed, so that one element is skipped
     * and its field keeps its previous value. Unknown element names and paths are ignored.
     */
    @Override
    protected void onText(String fullPath, String elementName, String value)
    {
        try {
            if(fullPath.equals("root")) {
                if (elementName.equals("app_name")) {
                    appName = value;
                } else if (elementName.equals("coupon")) {
                    // Unlike the string-compared flags below, this parses the value: "0" gives
                    // false, any other integer such as "2" gives true, and text such as "yes"
                    // throws and is skipped.
                    couponEnabled = Integer.valueOf(value) == 0 ? false : true;
                } else if (elementName.equals("reserve")) {
                    reserveEnabled = Integer.valueOf(value) == 0 ? false : true;
                } else if (elementName.equals("reserve_url")) {
                    reserveUrl = value;
                } else if (elementName.equals("reserve_tel")) {
                    reserveTel = value;
                } else if (elementName.equals("introduction_url")) {
                    introductionUrl = value;
                } else if(elementName.equals("users_property_on")){
                    if(value.equals("0")){
                        usersPropertyOn=false;
                    }else{
                        usersPropertyOn=true;
                    }
                } else if(elementName.equals("users_property_require")){//ユーザー属性が必須か
                    if(value.equals("1")){
                        usersPropertyRequire=true;
                    }else{
                        usersPropertyRequire=false;
                    }
                } else if(elementName.equals("users_property_param1_name")){//ユーザー属性の第一引数名
                    usersPropertyParam1Name = value;
                } else if(elementName.equals("users_property_param2_name")){//ユーザー属性の第二引数名
                    usersPropertyParam2Name = value;
                } else if(elementName.equals("users_property_param1_values")){//ユーザー属性の第一引数の候補
                    // A value with no comma, such as a single choice "A", is ignored, and the list
                    // stays as before (null until first set). With commas, "A,B,C" becomes [A, B,
                    // C]. Because split drops trailing empty strings, "A,B," yields [A, B], and
                    // spaces around items are kept.
                    if(value.contains(",")) {
                        String[] values = value.split(",");
                        usersPropertyParam1Values = new ArrayList<String>(Arrays
                                .asList(values));
                    }
                } else if(elementName.equals("users_property_param2_values")){//ユーザー属性の第二引数の候補
                    if(value.contains(",")) {
                        String[] values = value.split(",");
                        usersPropertyParam2Values = new ArrayList<String>(Arrays
                                .asList(values));
                    }
                } else if(elementName.equals("payment_on")){
                    // From here on, most flags are true only for exactly "1" and false for
                    // anything else, including "true" or " 1".
                    if(value.equals("1")){
                        paymentOn=true;
                    }else {
                        paymentOn=false;
                    }
                } else if(elementName.equals("payment_url")){
                    paymentUrl=value;
                } else if(elementName.equals("payment_client_id")){
                    paymentClientId = value;
                } else if(elementName.equals("payment_client_secret")){
                    paymentClientSecret = value;
                } else if(elementName.equals("favorite_shop_flag")){
                    if(value.equals("1")){
                        favoriteShopFlag=true;
                    }else{
                        favoriteShopFlag=false;
                    }
                } else if(elementName.equals("favorite_shop_category_flag")) {
                    if (value.equals("1")) {
                        favoriteShopCategoryFlag = true;
                    } else {
                        favoriteShopCategoryFlag = false;
                    }
                } else if(elementName.equals("introduction")){
                    if(value.equals("1")){
                        introduction=true;
                    }else{
                        introduction=false;
                    }
                } else if(elementName.equals("ibeacon_flag")){
                    if(value.equals("1")){
                        ibeaconFlag=true;
                    }else{
                        ibeaconFlag=false;
                    }
                } else if(elementName.equals("theme_id")){
                    themeId = value;
                } else if(elementName.equals("button_id1")){
                    button1Id = value;
                } else if(elementName.equals("button_id2")){
                    button2Id = value;
                } else if(elementName.equals("ibeacon_stamps")){
                    // Numeric fields such as this one and nec_stamp_image keep their previous
                    // value when the text is not an integer.
                    ibeaconStamps = Integer.valueOf(value);
                } else if(elementName.equals("rankup_stamp_on")){
                    // Only sets true: a later "0" does not reset it, so once on it stays on for
                    // the life of this object.
                    if(value.equals("1")){
                        rankupStampOn = true;
                    }
                } else if(elementName.equals("biz_palette_store_on")){
                    if(value.equals("1")){
                        bizPaletteStoreOn=true;
                    }else{
                        bizPaletteStoreOn=false;
                    }
                } else if(elementName.equals("point_number")) {

                    pointNumber = value;
                } else if(elementName.equals("nec_flag")){
                    if(value.equals("1")){
                        necFlag = true;
                    }else{
                        necFlag = false;
                    }
                } else if(elementName.equals("beacon_stamp")){
                    if(value.equals("1")){
                        beaconStamp = true;
                    }else{
                        beaconStamp = false;
                    }
                } else if(elementName.equals("nec_code")){
                    necCode = value;
                } else if(elementName.equals("nec_stamp_image")){
                    necStampImage = Integer.valueOf(value);
                } else if(elementName.equals("nec_stamps")){
                    necStamps = value;
                } else if(elementName.equals("qr_stamp_on")) {
                    if (value.equals("1")) {
                        qrStampOn = true;
                    } else {
                        qrStampOn = false;
                    }
                } else if(elementName.equals("menu_phone_flag")) {
                    if (value.equals("1")) {
                        menuPhoneFlag = true;
                    } else {
                        menuPhoneFlag = false;
                    }
                } else if(elementName.equals("introduce_coupon")) {
                    if (value.equals("1")) {
                        introduceCoupon = true;
                    } else {
                        introduceCoupon = false;
                    }
                }

            }else if(fullPath.equals("top_images")){
                // Values under top_images go to the entry most recently added by onResourceOpened.
                // If none has been opened yet, the value is dropped.
                if (topImages.size() <= 0) return;
                TopImage topImages = this.topImages.get(this.topImages.size()-1);
                if(elementName.equals("image_id")){
                    topImages.setImageId(Integer.valueOf(value));
                } else if(elementName.equals("content")){
                    topImages.setContent(value);
                } else if(elementName.equals("target")) {
                    topImages.setTarget(value);
                } else if(elementName.equals("target_url")) {
                    topImages.setTargetUrl(value);
                } else if(elementName.equals("sort_order")) {
                    topImages.setSortOrder(value);
                }
            }else if(fullPath.equals("qr_stamps")) {
                // Same rule as top_images: values go to the newest QrStamp and are dropped while
                // the list is empty.
                if (qrStamps.size() <= 0) return;
                QrStamp qrStamp = qrStamps.get(qrStamps.size()-1);
                if(elementName.equals("id")) {
                    qrStamp.setId(Integer.valueOf(value));
                } else if(elementName.equals("apps_id")) {
                    qrStamp.setAppsId(Integer.valueOf(value));
                } else if(elementName.equals("title")) {
                    qrStamp.setTitle(value);
                } else if(elementName.equals("quantity")) {
                    qrStamp.setQuantity(value);
                } else if(elementName.equals("onetime_flag")) {
                    // Only exactly "1" makes the stamp one-time; any other text sets false.
                    if(!value.equals("1")) {
                        qrStamp.setOnetime(false);
                        return;
                    }
                    qrStamp.setOnetime(true);
                }else if(elementName.equals("expiration_date_from")){
                    Date try_df;
                    // The pattern depends on the default locale's string form, checked in this
                    // order. One containing "ja", or equal to exactly "zh_TW", reads
                    // year-month-day. One containing "th" or "vi" reads day-month-year. All
                    // others, such as "en_GB" or "zh_CN", read month-day-year. Because "zh_TW"
                    // must match exactly, a form with a script suffix like "zh_TW_#Hant" falls to
                    // the last branch. The same text is therefore read differently on devices with
                    // different locales.
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
                        try_df=BitmapUtils.parseDate(value,"yyyy-MM-dd");
                    }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                        try_df=BitmapUtils.parseDate(value,"dd-MM-yyyy");
                    }else{
                        //en_US
                        try_df=BitmapUtils.parseDate(value,"MM-dd-yyyy");
                    }
                    qrStamp.expirationDateFrom = try_df;
                    return;
                }else if(elementName.equals("expiration_date_to")){
                    // Uses the same locale rule as expiration_date_from.
                    Date try_df;
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
                        try_df=BitmapUtils.parseDate(value,"yyyy-MM-dd");
                    }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                        try_df=BitmapUtils.parseDate(value,"dd-MM-yyyy");
                    }else{
                        //en_US
                        try_df=BitmapUtils.parseDate(value,"MM-dd-yyyy");
                    }
                    qrStamp.expirationDateTo = try_df;
                    return;
                }else if(elementName.equals("image_id")) {
                    qrStamp.setImageId(Integer.valueOf(value));
                    return;
                }else if(elementName.equals("enabled")){
                    if(!value.equals("1")){
                        qrStamp.setEnabled(false);
                        return;
                    }
                    qrStamp.setEnabled(true);
                }
                else if(elementName.equals("created")) {

                    // Uses the same locale rule with hours, minutes and seconds added; modified
                    // below repeats it.
                    Date try_created;
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
                        try_created=BitmapUtils.parseDate(value,"yyyy-MM-dd HH:mm:ss");
                    }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                        try_created=BitmapUtils.parseDate(value,"dd-MM-yyyy HH:mm:ss");
                    }else{
                        //en_US
                        try_created=BitmapUtils.parseDate(value,"MM-dd-yyyy HH:mm:ss");
                    }

                    qrStamp.created = try_created;
                } else if(elementName.equals("modified")) {
                    Date try_modified;
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
                        try_modified=BitmapUtils.parseDate(value,"yyyy-MM-dd HH:mm:ss");
                    }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                        try_modified=BitmapUtils.parseDate(value,"dd-MM-yyyy HH:mm:ss");
                    }else{
                        //en_US
                        try_modified=BitmapUtils.parseDate(value,"MM-dd-yyyy HH:mm:ss");
                    }
                    qrStamp.modified = try_modified;
                } else if(elementName.equals("expiration_date_from_year")){
                    qrStamp.setExpirationDateFromYear(value);
                }else if(elementName.equals("expiration_date_from_month")){
                    qrStamp.setExpirationDateFromMonth(value);
                }else if(elementName.equals("expiration_date_from_day")){
                    qrStamp.setExpirationDateFromDay(value);
                }else if(elementName.equals("expiration_date_to_year")){
                    qrStamp.setExpirationDateToYear(value);
                }else if(elementName.equals("expiration_date_to_month")){
                    qrStamp.setExpirationDateToMonth(value);
                }else if(elementName.equals("expiration_date_to_day")){
                    qrStamp.setExpirationDateToDay(value);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends a fresh, empty entry whenever a top_images or qr_stamps group opens, which is what
     * lets onText target the list's last element; other group names add nothing.
     */
    @Override
    protected void onResourceOpened(String groupName)
    {
        if( groupName.equals("top_images") ){
            topImages.add(new TopImage());
        }else if( groupName.equals("qr_stamps") ){
            qrStamps.add(new QrStamp());
        }
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Sorts topImages in place by numeric sortOrder, ascending: "3", "1", "10" become 1, 3, 10
     * rather than the text order 1, 10, 3. Collections.sort is stable, so equal values keep their
     * parsed order. Lists of zero or one entry are left untouched and never parsed. Otherwise a
     * null or non-numeric sortOrder makes the sort throw, since nothing here catches it.
     */
    public void sortTopImages(){
        if(topImages.size() >1){
            Comparator<TopImage> comparator = new SortOrderComparator(topImages);
            Collections.sort(topImages, comparator);
        }
    }
    class SortOrderComparator implements Comparator<TopImage> {
        ArrayList<TopImage> topImages;
        public SortOrderComparator(ArrayList<TopImage> topImages) {
            //comparatorを生成
            this.topImages = topImages;
        }
        /**
         * -(b - a) equals a - b, so the smaller sortOrder sorts first: for f1 "2" and f2 "5" it
         * returns -(5 - 2) = -3.
         */
        @Override
        public int compare(TopImage f1, TopImage f2) {
            // 比較結果を返す
            return -(Integer.valueOf(f2.sortOrder)-Integer.valueOf(f1.sortOrder));
        }
    }

    public String getPaymentClientId() {
        return paymentClientId;
    }

    public String getPaymentClientSecret() {
        return paymentClientSecret;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public boolean isPaymentOn() {
        return paymentOn;
    }

    public boolean isBizPaletteStoreOn() {
        return bizPaletteStoreOn;
    }

    public boolean isIntroduceCoupon() {
        return introduceCoupon;
    }

    public String getPointNumber() {
        return pointNumber;
    }

    //ユーザー属性が必須か
    public boolean isUsersPropertyRequire() {
        return usersPropertyRequire;
    }

    public ArrayList<String> getUsersPropertyParam1Values() {
        return usersPropertyParam1Values;
    }

    public ArrayList<String> getUsersPropertyParam2Values() {
        return usersPropertyParam2Values;
    }

    public String getUsersPropertyParam1Name() {
        return usersPropertyParam1Name;
    }

    /**
     * These stay null until a comma-separated list is parsed, so both value getters can return
     * null.
     */
    private ArrayList<String> usersPropertyParam1Values=null;
    private ArrayList<String> usersPropertyParam2Values=null;

    public boolean isUsersPropertyOn() {
        return usersPropertyOn;
    }

    public String getThemeId() {
        return themeId;
    }

    /**
     * Both branches return favoriteShopCategoryFlag, so the result is just that flag.
     */
    public boolean isFavoriteShopCategoryFlag() {
        if(!favoriteShopCategoryFlag){
            return false;
        }
        return favoriteShopCategoryFlag;
    }

    /**
     * True only when both usersPropertyOn and favoriteShopFlag are set: a document with
     * favorite_shop_flag "1" but users_property_on "0" gives false.
     */
    public boolean isFavoriteShopFlag() {
        if(!usersPropertyOn){
            return false;
        }
        return favoriteShopFlag;
    }

    public String getIntroductionUrl() {
        return introductionUrl;
    }

    public boolean isIntroduction() {
        return introduction;
    }

    public boolean isBeaconStamp() {
        return beaconStamp;
    }

    public String getNecStamps() {
        return necStamps;
    }

    public int getNecStampImage() {
        return necStampImage;
    }
    /**
     * Fixed choice lists, built anew for each AppSettings object, with two entries here and seven
     * in ageGroups. final only fixes the reference, so callers can still add or remove items.
     */
    public final ArrayList<String> genders = new ArrayList<String>(
            Arrays.asList("\u7537\u6027", "\u5973\u6027"));
    public final ArrayList<String> ageGroups = new ArrayList<String>(
            Arrays.asList("10\u4ee3", "20\u4ee3", "30\u4ee3","40\u4ee3","50\u4ee3","60\u4ee3","70\u4ee3"));

    /** How the top screen lays out its five buttons. */
    public enum LayoutMode { FULL_WIDTH, COLOR_WIDTH, STANDARD }

    /** How the top screen's buttons are drawn. */
    public enum ButtonStyle { CLEAR_COLOR, USE_IMG_BORDER, USE_IMG, USE_COLOR, USE_COLOR_NO_BORDER, USE_COLOR_NO_SHADOW }

    /** The customer's member-number prefix on the point and member cards: the app data's point_number. */
    public String getBarcodePrefix() {
        return pointNumber;
    }

    /**
     * Delegates to getBarcodePrefix, so both return the parsed point_number, which is empty until
     * that element is read.
     */
    public String getCodePrefix() {
        return getBarcodePrefix();
    }
}
