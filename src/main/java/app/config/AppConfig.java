/*
 * Loads one JSON configuration text through AssetReader and answers typed lookups into its
 * sections (APP_BASE, APP_CUSTOMIZE, API, APPEND_URL, GOOGLE, TWITTER, BEACON). init must run
 * first: it creates the single shared instance and parses the text into settings, and only then
 * does getInstance return something other than null. Most getters read one key from one section
 * and turn any JSONException into a fixed fallback: empty string, false, 0, null for three
 * APP_BASE strings, or a chosen number for some timing and beacon values. Two getters answer from
 * RootActivityImpl's static data instead of the JSON.
 */
package app.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AssetReader;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Every JSON-backed getter does a two-step lookup, first the section object and then the key, so a
 * missing section makes every getter of that section return its fallback. Keys are matched
 * case-sensitively and character for character, so each key string here must equal the one in the
 * configuration text exactly.
 */
public class AppConfig {
    /**
     * Root of the parsed configuration. It stays null until loadConfig parses successfully, and
     * every JSON-backed getter dereferences it without a null check.
     */
    private JSONObject settings;
    /**
     * The one shared instance, created and loaded by init. It stays null until init has run.
     */
    private static AppConfig instance;

    /**
     * Returns null if init has not been called yet, so init has to run before any caller uses the
     * result.
     */
    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Only the first call creates and loads the instance. Later calls return at once, even if they
     * pass a different Context, so the configuration is read once per process unless loadConfig is
     * called directly.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AppConfig();
            instance.loadConfig(context);
        }
    }

    /**
     * A missing APP_CUSTOMIZE section, a missing fukuoka_url key, or a section that is not an
     * object all raise JSONException, and each of these yields "" here. A number stored under the
     * key comes back as its text, because getString converts non-string values.
     */
    public String getFukuokaUrl() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("fukuoka_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getReserveAddRequest() {
        try {
            return settings.getJSONObject("API").getString("reserve_add_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * getInt also accepts numeric strings and truncates fractions: "fukuoka_shop_id": "12" gives
     * 12 and 12.9 gives 12. A missing or non-numeric value gives 0, so a result of 0 cannot be
     * told apart from a configured id of 0.
     */
    public int getFukuokaShopId() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("fukuoka_shop_id");
        } catch (JSONException ex) {
            return 0;
        }
    }

    public String getReserveRequest() {
        try {
            return settings.getJSONObject("API").getString("reserve_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getInageUrl() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("inage_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * getBoolean accepts a JSON boolean or the strings "true" and "false" in any letter case.
     * "TRUE" gives true, while "yes" or 1 throws JSONException and so gives false, the same as a
     * missing key.
     */
    public boolean isS2c() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("s2c");
        } catch (JSONException ex) {
            return false;
        }
    }

    public int getInageShopId() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("inage_shop_id");
        } catch (JSONException ex) {
            return 0;
        }
    }

    public boolean isS2m() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("s2m");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getInzaiUrl() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("inzai_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getS2mAddress() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("s2m_address");
        } catch (JSONException ex) {
            return "";
        }
    }

    public int getInzaiShopId() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("inzai_shop_id");
        } catch (JSONException ex) {
            return 0;
        }
    }

    public String getS2mTheme() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("s2m_theme");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getMusashimurayamaUrl() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("musashimurayama_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isS2me() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("s2me");
        } catch (JSONException ex) {
            return false;
        }
    }

    public int getMusashimurayamaShopId() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("musashimurayama_shop_id");
        } catch (JSONException ex) {
            return 0;
        }
    }

    public boolean isS2n() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("s2n");
        } catch (JSONException ex) {
            return false;
        }
    }

    public int getNagoyaKitaShopId() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("nagoya_kita_shop_id");
        } catch (JSONException ex) {
            return 0;
        }
    }

    public boolean isS2w() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("s2w");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getSapporoUrl() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("sapporo_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getS2wAddress() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("s2w_address");
        } catch (JSONException ex) {
            return "";
        }
    }

    public int getSapporoShopId() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("sapporo_shop_id");
        } catch (JSONException ex) {
            return 0;
        }
    }

    /**
     * The key must match the configuration text exactly as spelled in this string literal, escaped
     * character included; any other spelling returns false. isSearchEnabled depends on this
     * result.
     */
    public boolean isMultiShopEnabled() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("sh\u01a1w_multi_shop");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getNagoyaKitaUrl() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("nagoya_kita_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isSlideOn() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("slide_on");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getFavoriteRequest() {
        try {
            return settings.getJSONObject("API").getString("favorite_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * This is the only getter that reads the APPEND_URL section, so that section can be left out
     * if this URL is not needed.
     */
    public String getSmartReserveUrl() {
        try {
            return settings.getJSONObject("APPEND_URL").getString("smart_reserve_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getFavoriteDeleteRequest() {
        try {
            return settings.getJSONObject("API").getString("favorite_delete_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getStampAddRequest() {
        try {
            return settings.getJSONObject("API").getString("stamp_add_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getFavoriteRegistRequest() {
        try {
            return settings.getJSONObject("API").getString("favorite_regist_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getStampCouponRequest() {
        try {
            return settings.getJSONObject("API").getString("stamp_coupon_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getFirstbootRegistUrl() {
        try {
            return settings.getJSONObject("API").getString("firstboot_regist_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getStampQuantity() {
        try {
            return settings.getJSONObject("API").getString("stamp_quantity");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * The GOOGLE section also serves getAnalytics, getAnalyticsOptIn and getMapKey; if that
     * section is missing, all four return their fallbacks together.
     */
    public String getGoogleMap() {
        try {
            return settings.getJSONObject("GOOGLE").getString("google_map");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getStampRequest() {
        try {
            return settings.getJSONObject("API").getString("stamp_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isH2m() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("h2m");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getStampUseRequest() {
        try {
            return settings.getJSONObject("API").getString("stamp_use_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getH2mAddress() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("h2m_address");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * The TWITTER section uses uppercase keys, KEY here and SECRET below. Because lookups are
     * case-sensitive, a lowercase "key" would not match and "" would be returned.
     */
    public String getTwitterKey() {
        try {
            return settings.getJSONObject("TWITTER").getString("KEY");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getH2mTheme() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("h2m_theme");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getTwitterSecret() {
        try {
            return settings.getJSONObject("TWITTER").getString("SECRET");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isH2me() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("h2me");
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * Unlike the other integer getters, the fallback here is 5000 rather than 0. For example, an
     * APP_CUSTOMIZE with "slide_on": true but no time_slide_on yields isSlideOn() true and
     * getTimeSlideOn() 5000.
     */
    public int getTimeSlideOn() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("time_slide_on");
        } catch (JSONException ex) {
            return 5000;
        }
    }

    public String getH2meTheme() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("h2me_theme");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getTimelineAddRequest() {
        try {
            return settings.getJSONObject("API").getString("timeline_add_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isH2s() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("h2s");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getTimelineRequest() {
        try {
            return settings.getJSONObject("API").getString("timeline_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getH2sTheme() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("h2s_theme");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getUserCheckRequest() {
        try {
            return settings.getJSONObject("API").getString("user_check_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isH2w() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("h2w");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getUserInviteRequest() {
        try {
            return settings.getJSONObject("API").getString("user_invite_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getH2wAddress() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("h2w_address");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getUserRegistUrl() {
        try {
            return settings.getJSONObject("API").getString("user_regist_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * Reads the asset text, parses it, and stores the result in settings. The method is public, so
     * calling it again re-reads the text and replaces settings when the parse succeeds.
     */
    public void loadConfig(Context context) {
        try {
            String configStr = AssetReader.read(context);
            // The field is assigned only after the constructor has parsed the whole text. A
            // JSONException therefore leaves settings at its previous value, which is null on the
            // first load; the getters' catch blocks cover only JSONException, so with null
            // settings a lookup throws NullPointerException instead of returning its fallback.
            settings = new JSONObject(configStr);
        } catch (JSONException ex) {}
    }

    public boolean isI2c() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("i2c");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getUserRequest() {
        try {
            return settings.getJSONObject("API").getString("user_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * The key is "ANALITICS" as spelled in the configuration text, and getAnalyticsOptIn uses
     * "ANALITICS_OPT". Both must match exactly.
     */
    public String getAnalytics() {
        try {
            return settings.getJSONObject("GOOGLE").getString("ANALITICS");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getI2cNumber() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("i2c_number");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getUserUpdateRequest() {
        try {
            return settings.getJSONObject("API").getString("user_update_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getPalletAppId() {
        try {
            return settings.getJSONObject("APP_BASE").getString("pallet_app_id");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isI2w() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("i2w");
        } catch (JSONException ex) {
            return false;
        }
    }

    public boolean isW2s() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("w2s");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getAppsRequest() {
        try {
            return settings.getJSONObject("API").getString("apps_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getI2wAddress() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("i2w_address");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getW2sTheme() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("w2s_theme");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * Returns base_url exactly as stored. No getter in this class joins it with the API request
     * entries, so every request getter returns only its own stored string.
     */
    public String getBaseUrl() {
        try {
            return settings.getJSONObject("API").getString("base_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getI2wTheme() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("i2w_theme");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * Returns a boxed Boolean. Both paths produce a non-null value, the autoboxed result or
     * Boolean.FALSE, so callers that unbox it receive no null from this method.
     */
    public Boolean getAnalyticsOptIn() {
        try {
            return settings.getJSONObject("GOOGLE").getBoolean("ANALITICS_OPT");
        } catch (JSONException ex) {
            return Boolean.FALSE;
        }
    }

    public String getBasisRequest() {
        try {
            return settings.getJSONObject("API").getString("basis_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * The fallback is null, not "", as it also is for getUserPass and getPrefKey, so callers need
     * a null check rather than an isEmpty check.
     */
    public String getUserId() {
        try {
            return settings.getJSONObject("APP_BASE").getString("user_id");
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Reads APP_BASE, whose boolean switches isRule, isPrivacy, isInquiry, isGuide and
     * isWakeBrowse all return false when the section is missing.
     */
    public boolean isInquiry() {
        try {
            return settings.getJSONObject("APP_BASE").getBoolean("inquiry");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getBeaconRequest() {
        try {
            return settings.getJSONObject("API").getString("beacon_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getImageRegist() {
        try {
            return settings.getJSONObject("API").getString("image_regist");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isPrivacy() {
        try {
            return settings.getJSONObject("APP_BASE").getBoolean("privacy");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getBeaconAdRequest() {
        try {
            return settings.getJSONObject("API").getString("beacon_ad_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getImageRequest() {
        try {
            return settings.getJSONObject("API").getString("image_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isRule() {
        try {
            return settings.getJSONObject("APP_BASE").getBoolean("rule");
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * Reads the key "beacon_ad_deafult" exactly as written, and getBeaconStampDefault uses the
     * same spelling pattern. A configuration text that spells these keys differently gets "".
     */
    public String getBeaconAdDefault() {
        try {
            return settings.getJSONObject("BEACON").getString("beacon_ad_deafult");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * The key is "wake_browze" as written; any other spelling in the configuration text returns
     * false.
     */
    public boolean isWakeBrowse() {
        try {
            return settings.getJSONObject("APP_BASE").getBoolean("wake_browze");
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * Returns the interval as a String with fallback "", whereas getBeaconStampInterval returns an
     * int with fallback 10. A numeric JSON value such as 30 comes back here as "30".
     */
    public String getBeaconAdInterval() {
        try {
            return settings.getJSONObject("BEACON").getString("beacon_ad_interval");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isIntroduceVisible() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("introduce_visible");
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * The fallback is 80 when the BEACON section or the key is missing. getBeaconNear falls back
     * to 40 and getBeaconImmediate to 0, so the three fallbacks differ from one another.
     */
    public int getBeaconFar() {
        try {
            return settings.getJSONObject("BEACON").getInt("beacon_far");
        } catch (JSONException ex) {
            return 80;
        }
    }

    public boolean isM2w() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("m2w");
        } catch (JSONException ex) {
            return false;
        }
    }

    public int getBeaconImmediate() {
        try {
            return settings.getJSONObject("BEACON").getInt("beacon_immediate");
        } catch (JSONException ex) {
            return 0;
        }
    }

    public String getM2wAddress() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("m2w_address");
        } catch (JSONException ex) {
            return "";
        }
    }

    public int getBeaconNear() {
        try {
            return settings.getJSONObject("BEACON").getInt("beacon_near");
        } catch (JSONException ex) {
            return 40;
        }
    }

    public String getM2wTheme() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("m2w_theme");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getBeaconNoticeRequest() {
        try {
            return settings.getJSONObject("API").getString("beacon_notice_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getMapKey() {
        try {
            return settings.getJSONObject("GOOGLE").getString("map_key");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getBeaconStampDefault() {
        try {
            return settings.getJSONObject("BEACON").getString("beacon_stamp_deafult");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isMeaca() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("meaca");
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * The fallback is 10. A string value such as "15" is converted to 15, while "fifteen" throws
     * and also gives 10.
     */
    public int getBeaconStampInterval() {
        try {
            return settings.getJSONObject("BEACON").getInt("beacon_stamp_interval");
        } catch (JSONException ex) {
            return 10;
        }
    }

    public String getMenuRequest() {
        try {
            return settings.getJSONObject("API").getString("menu_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isC2w() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("c2w");
        } catch (JSONException ex) {
            return false;
        }
    }

    public boolean isN2s() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("n2s");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getC2wAddress() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("c2w_address");
        } catch (JSONException ex) {
            return "";
        }
    }

    public boolean isN2w() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("n2w");
        } catch (JSONException ex) {
            return false;
        }
    }

    public String getCouponAddRequest() {
        try {
            return settings.getJSONObject("API").getString("coupon_add_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getN2wAddress() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("n2w_address");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getCouponRequest() {
        try {
            return settings.getJSONObject("API").getString("coupon_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getNewsFirstRequest() {
        try {
            return settings.getJSONObject("API").getString("news_first_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getCouponScratchRequest() {
        try {
            return settings.getJSONObject("API").getString("coupon_scratch_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getNewsReadRequest() {
        try {
            return settings.getJSONObject("API").getString("news_read_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getCouponUseRequest() {
        try {
            return settings.getJSONObject("API").getString("coupon_use_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getNewsRequest() {
        try {
            return settings.getJSONObject("API").getString("news_request");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getChikushinoUrl() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("chikushino_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * Like getUserId, this returns null rather than "" when APP_BASE or user_pass is missing.
     */
    public String getUserPass() {
        try {
            return settings.getJSONObject("APP_BASE").getString("user_pass");
        } catch (JSONException ex) {
            return null;
        }
    }

    public int getChikushinoShopId() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("chikushino_shop_id");
        } catch (JSONException ex) {
            return 0;
        }
    }

    /**
     * Like getUserId and getUserPass, the fallback is null.
     */
    public String getPrefKey() {
        try {
            return settings.getJSONObject("APP_BASE").getString("pref_key");
        } catch (JSONException ex) {
            return null;
        }
    }

    public String getEbinaUrl() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("ebina_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getPushNoticeUrl() {
        try {
            return settings.getJSONObject("API").getString("push_notice_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public int getEbinaShopId() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getInt("ebina_shop_id");
        } catch (JSONException ex) {
            return 0;
        }
    }

    public String getQrcodeCheck() {
        try {
            return settings.getJSONObject("API").getString("qrcode_check");
        } catch (JSONException ex) {
            return "";
        }
    }

    /** The tab bar shows shop search instead of access when the app has several shops. */
    public boolean isSearchEnabled() {
        // Has no key of its own: it returns whatever isMultiShopEnabled returns, including its
        // false fallback, so both always agree.
        return isMultiShopEnabled();
    }

    /** Shown when the start-up overlay is closed and no message came with the launch. */
    public String getDefaultMessage() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getString("default_message");
        } catch (JSONException ex) {
            return "";
        }
    }

    /** The news list's favourites tab (APP_CUSTOMIZE news_favorite). */
    public boolean isNewsFavoriteEnabled() {
        try {
            return settings.getJSONObject("APP_CUSTOMIZE").getBoolean("news_favorite");
        } catch (JSONException ex) {
            return false;
        }
    }

    /** The menu detail's list of names and prices, shown with the menu phone switch of the app data. */
    public boolean isMenuListEnabled() {
        // Does not consult settings at all. It reads the static shopData of RootActivityImpl, so
        // no JSONException fallback applies, and the result depends on that static data having
        // been set before this call.
        return RootActivityImpl.shopData.isMenuPhoneFlag();
    }

    /** The member-number prefix of the app data, as the point card reads it. */
    public String getCodePrefix() {
        // Like isMenuListEnabled, this reads RootActivityImpl's static appSettings rather than the
        // JSON, so it has no fallback of its own. The fully qualified name refers to the same
        // class as the import.
        return jp.gartador.briocaffe.RootActivityImpl.appSettings.getCodePrefix();
    }

    /**
     * Returns false if APP_BASE or its guide key is missing or not a boolean.
     */
    public boolean isGuide() {
        try {
            return settings.getJSONObject("APP_BASE").getBoolean("guide");
        } catch (JSONException ex) {
            return false;
        }
    }

    /** The settings menu's pages: terms of use, privacy policy and contact. */
    public String getRuleUrl() {
        // The page URLs and their switches (isRule, isPrivacy, isInquiry) are read from separate
        // keys, so a switch can be true while its URL getter returns "" when the URL key is
        // missing.
        try {
            return settings.getJSONObject("APP_BASE").getString("rule_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getPrivacyUrl() {
        try {
            return settings.getJSONObject("APP_BASE").getString("privacy_url");
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * Pairs with isInquiry. The two are read independently, and this returns "" if inquiry_url is
     * absent.
     */
    public String getInquiryUrl() {
        try {
            return settings.getJSONObject("APP_BASE").getString("inquiry_url");
        } catch (JSONException ex) {
            return "";
        }
    }
}
