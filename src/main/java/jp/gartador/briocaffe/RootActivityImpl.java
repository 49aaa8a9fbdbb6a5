package jp.gartador.briocaffe;

import android.Manifest;
import android.app.AlertDialog;
import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import java.util.ArrayList;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;

import app.base.PalletXmlLoader;
import app.base.PalletXmlParser;
import app.common.DateUtils;
import app.config.AppConfig;
import app.config.AppSettings;
import app.config.BeaconData;
import app.config.BranchInfo;
import app.config.DialogAdData;
import app.config.MaintenanceData;
import app.config.MemberOptions;
import app.config.ReservationData;
import app.config.NewsData;
import app.config.NewsData2;
import app.config.NewsItem;
import app.config.ShopCategoryData;
import app.config.ShopData;
import app.config.ShopReserveData;
import app.config.ThemeCatalog;
import app.config.TimelineResponse;
import app.config.UserData;
import app.news.BeaconDialogFragment;
import app.news.CategoryListFragment;
import app.barcode.BarcodeCameraFragment;
import app.barcode.QrCodeCameraFragment;
import app.barcode.QrCodeResult;
import app.config.BeaconData;
import app.config.BranchInfo;
import app.config.CouponData;
import app.config.MaintenanceData;
import app.config.RankUpData;
import app.config.ShopData;
import app.config.StampData;
import app.config.StampResultParser;
import app.config.ThemeCatalog;
import app.config.UserData;
import app.news.CouponDetailFragment;
import app.news.CouponListFragment;
import app.news.FooterFragment;
import app.news.HistoryFragment;
import app.news.IntroduceFragment;
import app.news.NavigationFragment;
import app.news.ReserveFragment;
import app.news.TimelineDetailFragment;
import app.news.TimelineEditFragment;
import app.news.TopFragment;
import app.share.TwitterPoster;
import app.util.BitmapUtils;
import app.news.MenuDetailFragment;
import app.news.NavigationFragment;
import app.news.NewsDetailFragment;
import app.news.NewsFragment;
import app.news.NewsFragment2;
import app.news.SettingFragment;
import app.news.SettingTableFragment;
import app.util.LocationFinder;
import app.news.AccessFragment;
import app.news.CategoryFragment;
import app.news.ChoiceFragment;
import app.news.MainSearchShopFragment;
import app.news.ShopFragment;
import app.news.TopFragment;
import app.news.GuideFragment;
import app.news.MemberCardFragment;
import app.news.MemberCardNewFragment;
import app.news.MemberFragment;
import app.registration.RegistrationFragment;
import jp.gartador.briocaffe.beacon.service.iBeaconService;
import jp.gartador.briocaffe.beacon.service.iBeaconServiceCallback;
import jp.gartador.briocaffe.beacon.service.iBeaconServiceInterface;
import jp.gartador.briocaffe.network.service.GcmBroadcastReceiver;
import app.news.WebFragment;
import app.news.StampFragment;
import app.news.TopFragment;
import app.storage.ServerClock;

/**
 * The launcher activity: loads the configuration and the start-up data from the server, then
 * shows the header, the top screen and the tab bar. Every action a screen sends ends in
 * {@link #onAction}.
 */
public class RootActivityImpl extends FragmentActivity implements LoaderManager.LoaderCallbacks<String> {
    private static final String TAG = "RootActivityImpl";
    private static final int APPS_LOADER = 1;
    private static final int BASIS_LOADER = 2;
    private static final int BEACON_PERMISSIONS = 2000;
    /** The config names no request for the shop list nor the required shops: these are their names. */
    private static final String SHOP_REQUEST = "GET_SHOP";
    private static final String REQUIRED_SHOP_REQUEST = "shop_reserve";
    private static final int LOCATION_PERMISSION_REQUEST = 1002;

    /** The app data and the look of the screens; one object under each name the screens use. */
    public static final ShopData appSettings = new ShopData();
    public static final ShopData shopData = appSettings;
    public static final ShopData appTheme = appSettings;
    public static final MaintenanceData maintenanceData = new MaintenanceData();
    public static final UserData userSession = new UserData();
    /** The configuration asset, under the names the screens use. */
    public static AppConfig config;
    public static AppConfig featureFlags;
    public static boolean topActive = false;

    public final ThemeCatalog planTable = new ThemeCatalog();
    public final BranchInfo storeInfo = mainBranch;
    public final RootActivityImpl contentManager = this;
    public NavigationFragment headerBar;
    public FooterFragment footerBar;

    public boolean autoSlideEnabled;
    public int slideInterval;
    public boolean directWebMode;
    public boolean loading;
    public boolean isStopped;
    public boolean topShown;
    public boolean subPageShown;
    public boolean transitioning;
    public int selectedMenuIndex;

    private RelativeLayout rootLayout;

    /** The running activity, for the push services; isActive while it is in the foreground. */
    public static RootActivityImpl instance;
    public static boolean isActive = false;
    /** The beacon uuid a beacon notice opened the app with, shown once the notices are loaded. */
    private String launchUuid;
    /** Beacons whose notice was handled in this run; each is handled once. */
    private final Set<String> beaconsHandled = new HashSet<>();
    private boolean beaconBound;
    /** The start-up ads (news_first), the beacon notices, and the names the screens use for the data. */
    public static final DialogAdData dialogAdData = new DialogAdData();
    public static final BeaconData beaconData = new BeaconData();
    public static final ShopData sessionStore = appSettings;
    public static final UserData userData = userSession;
    public static final UserData memberStore = userSession;
    private static final int DIALOG_AD_LOADER = 3;
    public NavigationFragment toolbarController;
    public FooterFragment footerFragment;
    public int screenType;
    public boolean navigationLocked;
    /** The news and the menu from the server, under the names the screens use. */
    public static final NewsData2 newsData = new NewsData2();
    public static final NewsData menuData = new NewsData();
    public final NewsData menuCategories = menuData;
    public static final ShopData phoneSettings = appSettings;
    public static AppConfig appConfig;
    private static final int NEWS_LOADER = 5;
    private static final int MENU_LOADER = 6;
    private int nextApiLoader = 100;
    /** The screen shown once its data has come (move_news, move_menu_category). */
    private Fragment pendingScreen;
    public NavigationFragment toolbar;
    public NavigationFragment navigationFragment;
    public FooterFragment footer;
    public FooterFragment sideMenu;
    public FooterFragment labelBar;
    public boolean portrait = true;
    public boolean compactMode = true;
    public boolean newsMode = true;
    public int viewState;
    public int menuMode;
    public int screenMode;
    /** The user's favourite shops live in the user record; one object under each name the screens use. */
    public static final UserData favoriteManager = userSession;
    public static final UserData favoriteStore = userSession;
    public static final UserData favoriteData = userSession;
    private int nextRequestId = 100;
    /** The main shop's record and its shop list (the main shop and its branches), under the screens' names. */
    public static final BranchInfo mainBranch = new BranchInfo();
    public static final BranchInfo branchManager = mainBranch;
    public static final BranchInfo shopManager = mainBranch;
    public static final BranchInfo shopList = mainBranch;
    public static final ShopCategoryData categoryData = new ShopCategoryData();
    /** The shops every member keeps among the favourites. */
    public static final ShopReserveData requiredShopData = new ShopReserveData();
    public static int mapRequestId = 0;
    public final RootActivityImpl apiManager = this;
    /** The shop list last opened; its favourites list follows a removal on the access screen. */
    public ShopFragment favoriteListFragment = new ShopFragment();
    public NavigationFragment headerView;
    public FooterFragment footerView;
    public FooterFragment tabBarController;
    public boolean fragmentPaused;
    public boolean homeScreen;
    public boolean subScreen;
    public boolean isLoading;
    public int screenStatus;
    public int currentScreen;
    public int headerMode;
    /** The user's coupons (issues with their coupon), the stamp card, and which coupons are read. */
    public static final CouponData couponStore = new CouponData();
    public static final CouponData CouponStore = couponStore;
    public static ServerClock couponReadManager;
    public static final StampData stampData = new StampData();
    public static final StampData stampCard = stampData;
    public static final StampData stampCount = stampData;
    public static final BeaconData beaconNotices = beaconData;
    /** The header and the tab bar under the names the coupon and stamp screens use. */
    public FooterFragment progressIndicator;
    public int screenPosition;
    public int activeTab;
    public boolean stampVisible;
    public int dialogState;
    public float densityScale = 1f;
    public static final UserData memberValues = userSession;
    public static final UserData memberInfo = userSession;
    public static final UserData memberData = userSession;
    public static final UserData cardStore = userSession;
    public static boolean registrationShowing;
    /** The app data's user-attribute settings under the member and registration screens' names. */
    public static final MemberOptions memberOptions = new MemberOptions(appSettings);
    public static final ShopData memberSettings = appSettings;
    public static final UserData profileStore = userSession;
    public final RootActivityImpl profileController = this;
    public final RootActivityImpl memberCardManager = this;
    /** Gets the birthday the birthday dialog saves (yyyy/MM/dd); the registration screen's birthday box. */
    public BirthdayListener birthdayListener;
    public NavigationFragment navigation;
    /** The card-number fields show on tablets. */
    public boolean isTablet;
    public boolean cardNumberEnabled;
    public String applicationId;
    public boolean resumeFlag;
    public boolean introVisible;
    public float densityRatio;
    public int currentPage;
    public int toolbarMode;
    public int currentScreenId;
    private RegistrationFragment registration;
    /** Codes taken on the member screen's code step, sent once the attribute form is done. */
    private Bundle pendingCodes;
    /** The user's reservations and timeline, read when the history screens open; one object under each name. */
    public static final ReservationData reservationData = new ReservationData();
    public static final TimelineResponse timelineData = new TimelineResponse();
    public static final TimelineResponse timelineInfo = timelineData;
    public static final TimelineResponse timelineResponse = timelineData;
    public static final TimelineResponse unreadInfo = timelineData;
    private static final int PICK_TIMELINE_IMAGE = 1010;
    public NavigationFragment navigationBar;
    public Animatable progressView;
    public final RootActivityImpl imageSaver = this;
    public final RootActivityImpl imagePreview = this;
    public int navigationMode;
    public boolean busy;
    public boolean timelineChanged;
    public int dialogTheme;
    public int displayWidth;

    /** Settings, FAQ and how-to, introduce a friend: the parts of the share text, header and footer names. */
    public static final ShareInfo shareInfo = new ShareInfo();
    public static final ShareInfo pageInfo = shareInfo;
    public static final ShareInfo appInfo = shareInfo;
    public static final ShareInfo userSettings = shareInfo;
    public FooterFragment footerMenu;
    public boolean settingClosed;
    public int currentFragmentId;
    /** Screen width in px. */
    public int x;
    public boolean meacaMode;
    private static final int PICK_PROFILE_IMAGE = 1011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No screen is restored: they need this activity's views, and the start below loads the
        // data again and shows the top screen, as on a new launch.
        super.onCreate(null);
        instance = this;
        launchUuid = getIntent().getStringExtra("UUID");
        AppConfig.init(this);
        config = AppConfig.getInstance();
        featureFlags = config;
        densityRatio = getDensity();
        displayWidth = (int) getScreenWidth();
        appConfig = config;
        couponReadManager = ServerClock.getInstance(this);
        autoSlideEnabled = config.isSlideOn();
        slideInterval = config.getTimeSlideOn();
        directWebMode = config.isWakeBrowse();
        meacaMode = config.isMeaca();

        x = (int) getScreenWidth();
        setContentView(R.layout.activity_root);
        rootLayout = findViewById(R.id.root_layout);
        setLoading(true);
        showOverlay(getIntent().getStringExtra("message"));
        requestXml(APPS_LOADER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        isStopped = true;
        super.onStop();
    }

    /** POSTs base_url + the request of the loader id; the answer arrives in onLoadFinished. */
    private void requestXml(int id) {
        LoaderManager.getInstance(this).restartLoader(id, null, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        String request = (id == APPS_LOADER) ? config.getAppsRequest() : config.getBasisRequest();
        return new PalletXmlLoader(this, config.getBaseUrl() + request, "apps_id=" + config.getPalletAppId(),
                config.getUserId(), config.getUserPass());
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String xml) {
        int id = loader.getId();
        LoaderManager.getInstance(this).destroyLoader(id);
        if (id == APPS_LOADER) {
            maintenanceData.reset();
            parse(maintenanceData, xml);
            if (maintenanceData.isMaintenance()) {
                setLoading(false);
                new AlertDialog.Builder(this).setMessage(maintenanceData.getMaintenanceText())
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            shopData.clearLists();
            parse(shopData, xml);
            shopData.sortTopImages();
            requestXml(BASIS_LOADER);
            if (shopData.isIbeaconFlag()) {
                startBeacons();
            }
        } else {
            planTable.clear();
            parse(planTable, xml);
            storeInfo.clearShops();
            parse(storeInfo, xml);
            categoryData.resetCategories();
            parse(categoryData, xml);
            requestRequiredShops();
            startUser();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    private static void parse(PalletXmlParser parser, String xml) {
        try {
            parser.parse(xml);
        } catch (Exception e) {
            Log.w(TAG, "unreadable answer", e);
        }
    }

    /** Header, top screen and tab bar, added in that order so the tab bar exists when the top resumes. */
    private void showTop() {
        headerBar = new NavigationFragment();
        footerBar = new FooterFragment();
        bindBars();
        topActive = true;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.header_frame, headerBar)
                .replace(R.id.footer_frame, footerBar)
                .replace(R.id.content_frame, new TopFragment())
                .commit();
        requestStartData();
    }

    /** The user's data, once the user is known: the start-up ad, the news, the favourites and the coupons. */
    private void requestStartData() {
        requestApi(DIALOG_AD_LOADER, config.getNewsFirstRequest(), "");
        requestApi(NEWS_LOADER, config.getNewsRequest(), "id=" + userData.getUserId());
        if (userSession.getCustomerId() != null && !userSession.getCustomerId().equals("")) {
            requestFavorites(config.getFavoriteRequest(), "");
            loadCoupons(() -> { });
        }
    }

    /** Two images over the screen; a tap removes them and shows the launch message, else the default one. */
    private void showOverlay(String message) {
        boolean useMessage = message != null && !message.equals("");
        if (!useMessage && config.getDefaultMessage().equals("")) {
            return;
        }
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.overlay_back);
        back.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageView tap = new ImageView(this);
        tap.setImageResource(R.drawable.overlay_tap);
        RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        center.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(back, full);
        rootLayout.addView(tap, center);
        OverlayClickListener listener = new OverlayClickListener(this, rootLayout, back, tap, useMessage, message);
        back.setOnClickListener(listener);
        tap.setOnClickListener(listener);
    }

    /** Shows a message once the overlay is gone. */
    public void show(boolean showMessage, String message) {
        if (showMessage && message != null && !message.equals("")) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /** The one action handler: from is the sender's name, payload an int, a String, a Bundle or null. */
    public void onAction(String from, String action, Object payload) {
        Log.i(TAG, from + " " + action + (payload == null ? "" : " " + payload));
        switch (action) {
            case "ATTR_ALERT":
                showAlertDialog(null, getString(R.string.member_attr_alert), getString(R.string.dialog_notification_close));
                break;
            case "member_regist":
                memberRegist((Bundle) payload);
                break;
            case "update_name":
            case "update_card_number":
                updateUser();
                break;
            case "move_guide":
                Bundle guide = new Bundle();
                guide.putInt("GUIDE_ID", 1);
                showScreen(new GuideFragment(), guide, true);
                break;
            case "move_transfer":
                Bundle transfer = new Bundle();
                transfer.putInt("MEMBER_ID", 0);
                showScreen(new MemberFragment(), transfer, true);
                break;
            case "move_member":
                showScreen(new MemberFragment(), (Bundle) payload, true);
                break;
            case "move_barcode":
                showScreen(new BarcodeCameraFragment(), null, true);
                break;
            case "move_member_barcode":
                showScreen(new MemberCardFragment(), null, true);
                break;
            case "move_member_card_new":
                showScreen(new MemberCardNewFragment(), null, true);
                break;
            case "page_back":
                getSupportFragmentManager().popBackStack();
                break;
            case "move_home":
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TopFragment()).commit();
                break;
            case "CALL_RESERVE":
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + shopData.getReserveTel())));
                break;
            case "beacon_notice":
                Bundle notice = (Bundle) payload;
                post(config.getBeaconNoticeRequest(), "&uuid=" + notice.getString("NEWS_UUID")
                        + "&beacon_id=" + notice.getInt("BEACON_ID"), xml -> { });
                break;
            case "move_top_image":
                for (AppSettings.TopImage image : shopData.getTopImages()) {
                    if (String.valueOf(image.getImageId()).equals(payload) && image.getTargetUrl() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("MOVE_URL", image.getTargetUrl());
                        onAction(from, "move_web", bundle);
                        break;
                    }
                }
                break;
            case "move_history":
                loadReservations(() -> loadTimeline(() -> showScreen(new HistoryFragment(), null, true)));
                break;
            case "move_reserve":
                showScreen(new ReserveFragment(), (Bundle) payload, true);
                break;
            case "move_timeline_detail":
                loadTimeline(() -> showScreen(new TimelineDetailFragment(), null, true));
                break;
            case "move_timeline":
            case "move_timeline_editor":
                showScreen(new TimelineEditFragment(), (Bundle) payload, true);
                break;
            case "reserve_add":
                addReservation((Bundle) payload);
                break;
            case "timeline_detail_magnify":
                showImage((Drawable) payload);
                break;
            case "timeline_edit_get":
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        PICK_TIMELINE_IMAGE);
                break;
            case "timeline_edit_remove":
                postTimeline(((TimelineEditFragment) currentContent()).buildTimelineParams());
                break;
            case "header_right":
                if ((Integer) payload == 1 && currentContent() instanceof HistoryFragment) {
                    ((HistoryFragment) currentContent()).moveToTimeline();
                } else if ((Integer) payload == 3 && currentContent() instanceof TimelineEditFragment) {
                    saveTimelineEntry((TimelineEditFragment) currentContent());
                }
                break;
            case "move_web":
                Bundle web = payload instanceof Bundle ? (Bundle) payload : new Bundle();
                if (!web.containsKey("MOVE_URL")) {
                    web.putString("MOVE_URL", storeInfo.getHomepageUrl());
                }
                showScreen(new WebFragment(), web);
                break;
            case "move_news":
                loadScreen(new NewsFragment2(), NEWS_LOADER, config.getNewsRequest(), "id=" + userData.getUserId());
                break;
            case "move_news_detail":
                showScreen(new NewsDetailFragment(), (Bundle) payload);
                break;
            case "open_news":
                int newsId = ((Bundle) payload).getInt("NEWS_ID");
                userData.unreadNewsList.remove(Integer.valueOf(newsId));
                headerBar.setBadgeCount(userData.unreadNewsList.size());
                requestApi(nextApiLoader++, config.getNewsReadRequest(), "id=" + userData.getUserId() + "&news_id=" + newsId);
                break;
            case "move_menu_category":
                loadScreen(new CategoryListFragment(), MENU_LOADER, config.getMenuRequest(), "");
                break;
            case "move_menu":
                showScreen(new NewsFragment(), (Bundle) payload);
                break;
            case "move_menu_detail":
                showScreen(new MenuDetailFragment(), (Bundle) payload);
                break;
            case "move_faq":
            case "move_timeline_howto":
            case "move_howto": {
                Bundle bundle = new Bundle();
                bundle.putInt("SETTING_ID", action.equals("move_faq") ? 0 : 1);
                onAction(from, "move_setting_detail", bundle);
                break;
            }
            case "move_setting":
                // The birthday picker of the settings: shown locked and saved on the server
                birthdayListener = birthday -> {
                    userSession.saveBirthday(birthday);
                    if (currentContent() instanceof SettingFragment) {
                        ((SettingFragment) currentContent()).setBirthdayText(birthday);
                    }
                    updateUser();
                };
                openScreen(new SettingFragment(), payload, false);
                break;
            case "update_gender":
            case "update_age":
            case "update_attr1":
            case "update_attr2":
            case "PUBLISH_UPDATE":
                updateUser();
                break;
            case "setting_img_get":
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        PICK_PROFILE_IMAGE);
                break;
            case "setting_img_regist":
                registImage(((SettingFragment) currentContent()).getProfileUri(), imageId -> {
                    if (imageId > 0) {
                        userSession.setProfileImageId(imageId);
                        updateUser();
                    }
                });
                break;
            case "move_settingtrans":
                showTransferCodeDialog();
                break;
            case "move_setting_detail":
                openScreen(new SettingTableFragment(), payload, true);
                break;
            case "move_introduce":
                openScreen(new IntroduceFragment(), payload, false);
                break;
            case "move_rule":
            case "move_privacy": {
                Bundle bundle = new Bundle();
                bundle.putString("MOVE_URL", action.equals("move_rule") ? config.getRuleUrl() : config.getPrivacyUrl());
                onAction(from, "move_web", bundle);
                break;
            }
            case "move_contact":
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(config.getInquiryUrl())));
                break;
            case "move_license":
                new AlertDialog.Builder(this).setTitle("License").setMessage(R.string.setting_license_text)
                        .setPositiveButton(android.R.string.ok, null).show();
                break;
            case "move_coupon":
                loadCoupons(() -> showScreen(new CouponListFragment(), null, false));
                break;
            case "move_coupon_detail":
                showScreen(new CouponDetailFragment(), (Bundle) payload, true);
                break;
            case "update_unread_coupon":
                couponReadManager.markRead(((Bundle) payload).getInt("COUPON_ID"));
                updateUnreadCoupons();
                break;
            case "COUPON_USE":
                couponRequest(config.getCouponUseRequest(), (Bundle) payload, ok -> {
                    Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (screen instanceof CouponDetailFragment) {
                        ((CouponDetailFragment) screen).onUseResult(ok);
                    }
                });
                break;
            case "coupon_stamp_end":
                getSupportFragmentManager().popBackStack();
                onAction(from, "move_coupon", null);
                break;
            case "scratch_clear":
                couponRequest(config.getCouponScratchRequest(), (Bundle) payload, ok -> loadCoupons(() -> {
                    getSupportFragmentManager().popBackStack();
                    showScreen(new CouponDetailFragment(), (Bundle) payload, true);
                }));
                break;
            case "move_stamp":
                loadStamps(() -> showScreen(new StampFragment(), null, false));
                break;
            case "unread_stamp_update":
                stampData.setSeenCount(stampData.getStampTotal());
                break;
            case "complete_stamp":
                post(config.getStampCouponRequest(), "", xml -> {
                    StampResultParser result = new StampResultParser();
                    parse(result, xml);
                    if (!result.getResult().equals("ok")) {
                        return;
                    }
                    RankUpData rankUp = new RankUpData();
                    parse(rankUp, xml);
                    if (rankUp.isRankUp()) {
                        new AlertDialog.Builder(this).setTitle(R.string.dialog_rankup_title)
                                .setMessage(getString(R.string.dialog_rankup_message) + rankUp.getStampRank())
                                .setPositiveButton(R.string.dialog_button_close, null).show();
                    }
                    onAction(from, "move_stamp", null);
                });
                break;
            case "move_qrcode":
                showScreen(new QrCodeCameraFragment(), null, true);
                break;
            case "qrcode_stamp":
                checkQrStamp(((Bundle) payload).getString("QRCODE_ID"));
                break;
            case "move_access":
                if (isBranchChoiceSet()) {
                    Bundle choice = new Bundle();
                    choice.putInt("CHOICE_ID", 1);
                    showScreen(new ChoiceFragment(), choice, false);
                } else {
                    Bundle main = new Bundle();
                    main.putInt("INFO_ID", -1);
                    main.putInt("shop_id", mainBranch.getId());
                    showScreen(new AccessFragment(), main, false);
                }
                break;
            case "move_access_shop":
                // the access screen reads the shop as its INFO_ID outside the shop mode
                if (!((Bundle) payload).containsKey("INFO_ID")) {
                    ((Bundle) payload).putInt("INFO_ID", ((Bundle) payload).getInt("shop_id"));
                }
            case "move_access_branch":
            case "move_branch":
                showScreen(new AccessFragment(), (Bundle) payload, true);
                break;
            case "move_choice":
                showScreen(new ChoiceFragment(), (Bundle) payload, false);
                break;
            case "move_search_shop":
                showScreen(new MainSearchShopFragment(), new Bundle(), false);
                break;
            case "move_category":
                showScreen(new CategoryFragment(), payload == null ? new Bundle() : (Bundle) payload, true);
                break;
            case "move_shop":
            case "move_search_map":
                favoriteListFragment = new ShopFragment();
                showScreen(favoriteListFragment, (Bundle) payload, true);
                break;
            case "CALLING":
                // the number the screen gives; without one nobody is called
                if (payload != null && !payload.toString().equals("")) {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + payload)));
                }
                break;
            case "open_map":
                String location = ((Bundle) payload).getString("LOCATION");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location + "?q=" + location
                        + "(" + Uri.encode(((Bundle) payload).getString("SHOP_NAME")) + ")")));
                break;
            case "open_mail":
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ((Bundle) payload).getString("SHOP_MAIL"))));
                break;
            case "FAVORITE_CHANGE":
                Bundle favorite = (Bundle) payload;
                requestFavorites(favorite.getBoolean("FAVORITE_REGIST") ? config.getFavoriteRegistRequest()
                        : config.getFavoriteDeleteRequest(), "&shop_id=" + favorite.getInt("FAVORITE_ID"));
                break;
        }
    }

    public void navigate(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void call(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void track(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void dispatchAction(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        if (!loading && footerBar != null) {
            footerBar.updateBadge();
        }
    }

    public void trackScreen(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public void resetHeader() {
        if (headerBar != null) {
            headerBar.setTitle(shopData.getAppName());
            headerBar.setLeftButtonState(0);
            headerBar.setLeftButtonMode(0);
            headerBar.setRightButtonState(0);
            headerBar.setRightButtonMode(0);
        }
    }

    public void setFooterVisible(boolean visible) {
        footerBar.setFooterVisible(visible);
    }

    /** The content area reaches down to the bottom while the tab bar is hidden. */
    public void updateFooterVisibility(boolean visible) {
        findViewById(R.id.footer_frame).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Screen metrics. Design units (640 across) × getDensity() × getScaleRatio() = pixels.

    public float getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public float getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** Layout part of the design scale: density / 2 (the art is drawn for xhdpi). */
    public float getDensity() {
        return getResources().getDisplayMetrics().density / 2f;
    }

    /** Text and image part of the design scale: screen width in dp / 320. */
    public float getScaleRatio() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density / 320f;
    }

    public float getWidthRate() {
        return getDensity();
    }

    public float getDensityRate() {
        return getScaleRatio();
    }

    public float getScreenScale() {
        return getScaleRatio();
    }

    public void sendEvent(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void moveFragment(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    /** Puts a screen with the payload as its arguments in the content area, on the back stack. */
    private void showScreen(Fragment screen, Bundle arguments) {
        showScreen(screen, arguments, true);
    }

    /** POSTs the body (after apps_id) to base_url + request; the answer goes to onApiAnswer under the id. */
    private void requestApi(int id, String request, String body) {
        postXml(request, body.equals("") ? "" : "&" + body, xml -> onApiAnswer(id, xml));
    }

    private void onApiAnswer(int id, String xml) {
        if (id == NEWS_LOADER) {
            newsData.clear();
            parse(newsData, xml);
            userData.unreadNewsList = new ArrayList<Integer>(newsData.getUnreadIds());
            userData.unreadNewsAddNum = newsData.getUnreadAddNum();
            headerBar.setBadgeCount(userData.unreadNewsList.size());
        } else if (id == MENU_LOADER) {
            menuData.clear();
            parse(menuData, xml);
        }
        if ((id == NEWS_LOADER || id == MENU_LOADER) && pendingScreen != null) {
            setLoading(false);
            showScreen(pendingScreen, new Bundle());
            pendingScreen = null;
        } else if (id == DIALOG_AD_LOADER) {
            dialogAdData.reset();
            parse(dialogAdData, xml);
            if (!dialogAdData.getAds().isEmpty() && dialogAdData.shouldShowDialog(this)) {
                showDialogAd(dialogAdData.getAds().get(0));
            }
        }
    }

    /** The start-up ad in the pop-up dialog. */
    private void showDialogAd(NewsItem ad) {
        ad.setSelected(true);
        Bundle args = new Bundle();
        args.putString("NEWS_UUID", "-1");
        args.putString("NEWS_ID", ad.getId());
        BeaconDialogFragment dialog = new BeaconDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "dialog_ad");
    }

    /** The pop-up was closed or its link followed: a shown ad waits for the next day, unless always shown. */
    public void onPopupClosed() {
        for (NewsItem ad : dialogAdData.getAds()) {
            if (ad.isSelected()) {
                ad.setSelected(false);
                if (!ad.isAlwaysDisplay()) {
                    installPrefs().edit()
                            .putString("DIALOG_AD_DATE", DateUtils.today()).apply();
                }
            }
        }
    }

    /** Body text with its web addresses as links. */
    public CharSequence formatText(String text) {
        SpannableString formatted = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(formatted, Linkify.WEB_URLS);
        return formatted;
    }

    /** POSTs base_url + request with apps_id, the user's id and the params ("&k=v..."). */
    public void post(String request, String params, XmlAnswer answer) {
        postXml(request, "&users_id=" + userSession.getCustomerId() + params, answer);
    }

    /** The user's coupons: those not used, not expired and in their validity, newest first. */
    private void loadCoupons(Runnable then) {
        post(config.getCouponRequest(), "", xml -> {
            couponStore.resetCoupons();
            couponStore.resetIssues();
            parse(couponStore, xml);
            couponStore.filterIssues();
            couponStore.removeHiddenIssues();
            couponStore.sortIssuesById();
            couponReadManager.setFetchTime(System.currentTimeMillis());
            updateUnreadCoupons();
            then.run();
        });
    }

    /** The tab bar's badge counts the coupons not opened yet. */
    private void updateUnreadCoupons() {
        userSession.couponList.clear();
        for (CouponData.CouponIssue issue : couponStore.getIssues()) {
            if (couponReadManager.isUnread(issue.getId())) {
                userSession.couponList.add(issue);
            }
        }
        if (footerBar != null) {
            footerBar.updateBadge();
        }
    }

    private interface Result {
        void onResult(boolean ok);
    }

    /** A coupon write request for the issue of the payload; ok when the server answers a result. */
    private void couponRequest(String request, Bundle payload, Result result) {
        post(request, "&id=" + payload.getInt("COUPON_ID"), xml -> {
            StampResultParser answer = new StampResultParser();
            parse(answer, xml);
            result.onResult(answer.getResult().equals("ok"));
        });
    }

    /** The card of each rank and the user's rank, then the stamps on the card. */
    private void loadStamps(Runnable then) {
        post(config.getStampQuantity(), "", cards -> {
            parse(stampData, cards);
            post(config.getStampRequest(), "", stamps -> {
                setStamps(stamps);
                then.run();
            });
        });
    }

    private void setStamps(String xml) {
        StampResultParser result = new StampResultParser();
        parse(result, xml);
        stampData.setStamps(result);
    }

    /** A scanned QR stamp: the server checks it, then it is added to the card and the card shows again. */
    private void checkQrStamp(String qrId) {
        post(config.getQrcodeCheck(), "&qr_id=" + qrId, xml -> {
            QrCodeResult check = new QrCodeResult();
            parse(check, xml);
            QrCodeResult.ResultCode code = check.getResultCode();
            if (code == QrCodeResult.ResultCode.SUCCESS) {
                shopData.updateQrStamp(check.getStamp());
                String label = new java.text.SimpleDateFormat("M/d").format(new java.util.Date());
                post(config.getStampAddRequest(), "&name=qr," + qrId + "&value=" + label, stamps -> {
                    setStamps(stamps);
                    getSupportFragmentManager().popBackStack();
                });
                return;
            }
            int message = code == QrCodeResult.ResultCode.ALREADY_USED ? R.string.dialog_qrcode_used
                    : code == QrCodeResult.ResultCode.EXPIRED ? R.string.dialog_qrcode_expired : R.string.dialog_qrcode_not_exist;
            new AlertDialog.Builder(this).setTitle(R.string.dialog_error_title).setMessage(message)
                    .setPositiveButton(R.string.dialog_button_close, (dialog, which) -> getSupportFragmentManager().popBackStack())
                    .setCancelable(false).show();
        });
    }

    // The same actions and metrics under the names the coupon, stamp and point screens use.

    public void onMove(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void logAction(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void showProgress(boolean loading) {
        setLoading(loading);
    }

    public void setNavigationLocked(boolean locked) {
        navigationLocked = locked;
    }

    public void refreshNavigation() {
        resetHeader();
    }

    public float getLayoutScale() {
        return getDensity();
    }

    public float getImageScale() {
        return getScaleRatio();
    }

    /** Asks the server for a screen's data and shows the screen once it has come. */
    private void loadScreen(Fragment screen, int loader, String request, String body) {
        pendingScreen = screen;
        setLoading(true);
        requestApi(loader, request, body);
    }

    /** A write request of a screen: "UPDATE_UNREAD_NEWS_START" clears the unread news on the server. */
    public void requestApi(String apiName, String params) {
        if (apiName.equals("UPDATE_UNREAD_NEWS_START")) {
            requestApi(nextApiLoader++, config.getNewsReadRequest(), params);
        }
    }

    public void dial(String number) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /** A row of the menu detail's list: the shop is called to order it. */
    public void selectMenuItem(String name) {
        onAction("MenuDetailFragment", "CALL_RESERVE", name);
    }

    public void send(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void logEvent(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void sendAction(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void sendTransition(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void requestMove(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void notifyEvent(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void trackEvent(String category, String action, String label) {
        onAction(category, action, label);
    }

    public void sendScreenView(String screenName) {
        trackScreen(screenName);
    }

    public void initialize() {
        resetHeader();
    }

    public void refreshScreen() {
        resetHeader();
    }

    public void showLoading(boolean loading) {
        setLoading(loading);
    }

    public void setSideMenuVisible(boolean visible) {
        setFooterVisible(visible);
    }

    public void setLabelBarVisible(boolean visible) {
        setFooterVisible(visible);
    }

    public void updateFooter(boolean visible) {
        setFooterVisible(visible);
    }

    /** What a screen's request does with the server's answer ("" when there was none). */
    public interface XmlAnswer {
        void onAnswer(String xml);
    }

    /** Gets the id the server gave an uploaded image, -1 when the upload failed. */
    public interface ImageRegistListener {
        void onImageRegistered(int imageId);
    }

    /** POSTs base_url + request with the app id and the body's further fields; the answer comes on the main thread. */
    public void postXml(final String request, final String body, final XmlAnswer answer) {
        final int id = nextRequestId++;
        LoaderManager.getInstance(this).restartLoader(id, null, new LoaderManager.LoaderCallbacks<String>() {
            @Override
            public Loader<String> onCreateLoader(int loaderId, Bundle args) {
                return new PalletXmlLoader(RootActivityImpl.this, config.getBaseUrl() + request,
                        "apps_id=" + config.getPalletAppId() + body, config.getUserId(), config.getUserPass());
            }

            @Override
            public void onLoadFinished(Loader<String> loader, String xml) {
                LoaderManager.getInstance(RootActivityImpl.this).destroyLoader(id);
                answer.onAnswer(xml == null ? "" : xml);
            }

            @Override
            public void onLoaderReset(Loader<String> loader) {
            }
        });
    }

    /** Uploads the picture at uri for the user with image_regist; the listener gets its new image id. */
    public void registImage(Uri uri, ImageRegistListener listener) {
        String image;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            image = URLEncoder.encode(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), "UTF-8");
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "unreadable image " + uri, e);
            listener.onImageRegistered(-1);
            return;
        }
        postXml(config.getImageRegist(), "&users_id=" + userData.getUserId() + "&image=" + image, xml -> {
            int[] imageId = {-1};
            parse(new PalletXmlParser() {
                @Override
                protected void onText(String currentTag, String text, String value) {
                    if (text.equals("image_id")) {
                        imageId[0] = Integer.parseInt(value.trim());
                    }
                }
            }, xml);
            listener.onImageRegistered(imageId[0]);
        });
    }

    /** Sends a favourite request of the user; its answer, the user's list after it, replaces the favourite ids. */
    private void requestFavorites(String request, String fields) {
        postXml(request, "&customer_id=" + userSession.getCustomerId() + fields, new XmlAnswer() {
            @Override
            public void onAnswer(String xml) {
                if (!xml.contains("<favorites>")) {
                    return;
                }
                final ArrayList<Integer> ids = new ArrayList<Integer>();
                parse(new PalletXmlParser() {
                    @Override
                    protected void onText(String tag, String key, String value) {
                        if (tag.equals("favorites") && key.equals("shop_id")) {
                            ids.add(Integer.valueOf(value));
                        }
                    }
                }, xml);
                favoriteManager.getFavoriteIds().clear();
                favoriteManager.getFavoriteIds().addAll(ids);
            }
        });
    }

    /** A screen into the content area with the payload as its arguments; a sub screen goes back to the one before. */
    private void showScreen(Fragment screen, Bundle arguments, boolean subScreen) {
        topActive = false;
        screen.setArguments(arguments);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, screen);
        if (subScreen) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** The access tab chooses among the branches when the configuration names them. */
    private boolean isBranchChoiceSet() {
        return config.getNagoyaKitaShopId() != 0 || config.getMusashimurayamaShopId() != 0 || config.getEbinaShopId() != 0
                || config.getInzaiShopId() != 0 || config.getInageShopId() != 0 || config.getFukuokaShopId() != 0
                || config.getChikushinoShopId() != 0 || config.getSapporoShopId() != 0;
    }

    /** The required shops, asked for once the shop list is known. */
    private void requestRequiredShops() {
        postXml(REQUIRED_SHOP_REQUEST, "", new XmlAnswer() {
            @Override
            public void onAnswer(String xml) {
                requiredShopData.clearShops();
                parse(requiredShopData, xml);
            }
        });
    }

    /** The API dispatcher: GET_SHOP fetches the shops and their categories again and lists them by category. */
    public void request(String action, android.content.Context context, Object body, Object extra) {
        if (action.equals(SHOP_REQUEST)) {
            postXml(SHOP_REQUEST, "", new XmlAnswer() {
                @Override
                public void onAnswer(String xml) {
                    setLoading(false);
                    if (xml.contains("<shops>")) {
                        mainBranch.clearShops();
                        parse(mainBranch, xml);
                        categoryData.resetCategories();
                        parse(categoryData, xml);
                    }
                    Bundle list = new Bundle();
                    list.putBoolean("memberToShop", false);
                    onAction(TAG, "move_category", list);
                }
            });
        }
    }

    /**
     * The map search: each shop's distance in km from the user's position, then the shop list in
     * map mode. Without the location permission it is asked for first.
     */
    public void showShopMap() {
        String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        android.location.Location here = new LocationFinder(this).getLocation();
        for (BranchInfo shop : mainBranch.getShops()) {
            float[] meters = new float[1];
            if (here != null && !shop.getLatitude().equals("") && !shop.getLongitude().equals("")) {
                android.location.Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                        Double.parseDouble(shop.getLatitude()), Double.parseDouble(shop.getLongitude()), meters);
            }
            shop.distance = meters[0] / 1000.0;
        }
        androidx.fragment.app.Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (screen instanceof MainSearchShopFragment) {
            ((MainSearchShopFragment) screen).openSearchMap();
        }
    }

    // Names the screens use for the loading overlay, the header reset, the tab bar and the scales.

    public void setProgressVisible(boolean visible) {
        setLoading(visible);
    }

    /** A new screen's header: the app's title, and the screen counts as shown. */
    public void prepareScreen() {
        fragmentPaused = false;
        resetHeader();
    }

    public void updateHeader() {
        prepareScreen();
    }

    public void refreshHeader() {
        prepareScreen();
    }

    public void sendScreenName(String screenName) {
        trackScreen(screenName);
    }

    public void setScreenName(String screenName) {
        trackScreen(screenName);
    }

    public void switchFooterContent(boolean visible) {
        setFooterVisible(visible);
    }

    public void setTabBarVisible(boolean visible) {
        setFooterVisible(visible);
    }

    public void showFooter(boolean visible) {
        setFooterVisible(visible);
    }

    public float getDisplayWidth() {
        return getScreenWidth();
    }

    public float getXRate() {
        return getDensity();
    }

    public float getBaseScale() {
        return getDensity();
    }

    public float getDisplayHeight() {
        return getScreenHeight();
    }

    public float getScale() {
        return getScaleRatio();
    }

    public float getScaleRate() {
        return getScaleRatio();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (beaconBound) {
            unbindService(beaconConnection);
            beaconBound = false;
        }
        super.onDestroy();
    }

    /** A push notice (type "notification") or a beacon notice (UUID) that reaches the running app; Twitter's sign-in page coming back. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getData() != null && intent.getDataString().startsWith(TwitterPoster.CALLBACK_URL)) {
            TwitterPoster.onCallback(intent.getData());
        }
        if ("notification".equals(intent.getType())) {
            String title = intent.getStringExtra("title");
            String button = intent.getStringExtra("button");
            new AlertDialog.Builder(this)
                    .setTitle(title != null ? title : getString(R.string.dialog_notification_title))
                    .setMessage(intent.getStringExtra("message"))
                    .setPositiveButton(button != null ? button : getString(R.string.dialog_button_close), null)
                    .show();
        }
        String uuid = intent.getStringExtra("UUID");
        if (uuid != null) {
            showBeaconNotice(uuid);
        }
    }

    /** Sends the push token to the server (push_notice_url); the messaging service calls it off the main thread. */
    public void updatePushToken(String token) {
        runOnUiThread(() -> post(config.getPushNoticeUrl(), "&token=" + token, xml -> { }));
    }

    /** Loads the beacon notices, then binds the beacon scanner and shows a notice the app was opened with. */
    private void startBeacons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.POST_NOTIFICATIONS}, BEACON_PERMISSIONS);
        }
        post(config.getBeaconRequest(), "", xml -> {
            beaconData.clear();
            parse(beaconData, xml);
            Intent intent = new Intent(RootActivityImpl.this, iBeaconService.class)
                    .setAction(iBeaconServiceInterface.class.getName());
            beaconBound = bindService(intent, beaconConnection, Context.BIND_AUTO_CREATE);
            if (launchUuid != null) {
                showBeaconNotice(launchUuid);
            }
        });
    }

    private final ServiceConnection beaconConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                iBeaconServiceInterface.Stub.asInterface(service).registerCallback(beaconCallback);
            } catch (RemoteException e) {
                Log.w(TAG, "beacon service", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** Called on the scanner's thread for each advertisement; the rest runs on the main thread. */
    private final iBeaconServiceCallback.Stub beaconCallback = new iBeaconServiceCallback.Stub() {
        @Override
        public void onBeaconDetected(final String uuid, String major, String minor, int rssi, int txpower) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onBeacon(uuid);
                }
            });
        }
    };

    /** A beacon with a notice: shown here in the foreground, else as a notification through GcmBroadcastReceiver. */
    private void onBeacon(String uuid) {
        BeaconData.BeaconNotice notice = beaconData.findNotice(uuid);
        if (notice == null || !beaconsHandled.add(notice.getUuid())) {
            return;
        }
        if (isActive) {
            showBeaconNotice(notice.getUuid());
        } else {
            sendBroadcast(new Intent(GcmBroadcastReceiver.class.getName()).setClass(this, GcmBroadcastReceiver.class)
                    .putExtra("message", notice.getNews().getTitle()).putExtra("UUID", notice.getUuid()));
        }
    }

    /** The notice of a beacon in the pop-up dialog; it reports itself to the server (beacon_notice). */
    private void showBeaconNotice(String uuid) {
        if (beaconData.findNotice(uuid) == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("NEWS_UUID", uuid);
        args.putString("NEWS_ID", "-1");
        BeaconDialogFragment dialog = new BeaconDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "beacon");
    }

    /** Puts the screen in the content area with the payload as its arguments, on the back stack if asked. */
    private void openScreen(Fragment screen, Object payload, boolean back) {
        topActive = false;
        if (payload instanceof Bundle) {
            screen.setArguments((Bundle) payload);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, screen, screen.getClass().getSimpleName());
        if (back) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void dispatch(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    /** A plain event for the log. */
    public void track(String event) {
        trackScreen(event);
    }

    public void setLoadingVisible(boolean loading) {
        setLoading(loading);
    }

    public void sendAnalytics(String screenName) {
        trackScreen(screenName);
    }

    public void resetLayout() {
        resetHeader();
    }

    public void setHeaderVisible(boolean visible) {
        setFooterVisible(visible);
    }

    public void showFooterMenu(boolean visible) {
        setFooterVisible(visible);
    }

    public float getScaleFactor() {
        return getScaleRatio();
    }

    public float getDisplayScale() {
        return getScaleRatio();
    }

    public float getWidthRatio() {
        return getDensity();
    }

    public void sendGaScreen(String screenName) {
        trackScreen(screenName);
    }

    public void sendGaEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " " + action + " " + label);
    }

    /** Per-screen reset before a screen sets the header and the tab bar. */
    public void resetScreen() {
        resetHeader();
    }

    public void resumeContent() {
        resetScreen();
    }

    public void refreshState() {
        resetScreen();
    }

    public void updateToolbar() {
        resetScreen();
    }

    /** The header's right button (the top menu) on or off. */
    public void setMenuEnabled(boolean enabled) {
        headerBar.setRightButtonVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setIndicatorVisible(boolean visible) {
        setFooterVisible(visible);
    }

    public void setBottomBarVisible(boolean visible) {
        setFooterVisible(visible);
    }

    public void setDialogState(int state) {
        dialogState = state;
    }

    public float getDensityScale() {
        return getDensity();
    }

    // Names the screens send their actions under; all go to onAction.

    public void sendEvent(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void moveScreen(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void moveTo(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public float getZoomScale() {
        return getScaleRatio();
    }

    public float getBaseWidth() {
        return getDensity();
    }

    public float getBaseHeight() {
        return getScreenWidth();
    }

    /** The preferences of the install: INSTALL_TAG (INSTALL_END once registered) and USER_ID. */
    public SharedPreferences installPrefs() {
        return getSharedPreferences(config.getPrefKey() + "_" + config.getPalletAppId(), MODE_PRIVATE);
    }

    /** A registered install reads its user from the server; a first start registers the install. */
    private void startUser() {
        isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        cardNumberEnabled = isTablet;
        applicationId = config.getPalletAppId();
        densityRatio = getDensity();
        final String userId = installPrefs().getString("USER_ID", "");
        if (installPrefs().getString("INSTALL_TAG", "").equals("INSTALL_END") && !userId.equals("")) {
            postXml(config.getUserRequest(), "&users_id=" + userId, xml -> {
                userSession.reset();
                readUser(xml);
                if (!xml.equals("") && userSession.getUserId().equals("")) {
                    firstStart();
                } else {
                    // Without an answer the app starts offline as the stored user.
                    userSession.customerId = userId;
                    showTop();
                }
            });
        } else {
            firstStart();
        }
    }

    /** Registers the install with the server, then shows the registration screen. */
    private void firstStart() {
        postXml(config.getFirstbootRegistUrl(), "", xml -> {
            headerBar = new NavigationFragment();
            footerBar = new FooterFragment();
            bindBars();
            userSession.reset();
            registration = new RegistrationFragment();
            registrationShowing = true;
            birthdayListener = birthday -> registration.birthBox.setDate(birthday);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.header_frame, headerBar)
                    .replace(R.id.footer_frame, footerBar)
                    .replace(R.id.content_frame, registration)
                    .commit();
        });
    }

    /** Takes the user of a user answer; an answer without one leaves the record as it is. */
    private void readUser(String xml) {
        if (xml.contains("<user>")) {
            userSession.reset();
            parse(userSession, xml);
        }
    }

    /** Sends the user's fields to the server, which answers with the stored user. */
    public void updateUser() {
        setLoading(true);
        postXml(config.getUserUpdateRequest(), userSession.toParams(), xml -> {
            setLoading(false);
            readUser(xml);
        });
    }

    public float getScreenDensity() {
        return getDensity();
    }

    /** The header and the tab bar under the other names the screens use. */
    private void bindBars() {
        toolbarController = toolbar = navigationFragment = headerView = navigation = navigationBar = headerBar;
        footerFragment = footer = sideMenu = labelBar = footerView = tabBarController = progressIndicator = footerMenu = footerBar;
    }

    public interface BirthdayListener {
        void onBirthdayChanged(String birthday);
    }

    /**
     * The registration form (from the registration screen, or the member screen's attribute
     * form), or the member screen's transfer and invite codes.
     */
    private void memberRegist(Bundle data) {
        if (data.containsKey("TRANSFER")) {
            if (data.getBoolean("ATTR_SET")) {
                pendingCodes = data;
                Bundle form = new Bundle();
                form.putInt("MEMBER_ID", 3);
                showScreen(new MemberFragment(), form, true);
            } else {
                sendCodes(data, true);
            }
        } else if (registrationShowing) {
            setLoading(true);
            postXml(config.getUserRegistUrl(), registration.buildRequestParams(), xml -> {
                setLoading(false);
                if (!registered(xml)) {
                    return;
                }
                birthdayListener = null;
                registrationShowing = false;
                while (registration.hasFavorites()) {
                    String shopId = registration.popFavoriteId();
                    if (shopId != null) {
                        sendFavorite(config.getFavoriteRegistRequest(), shopId);
                    }
                }
                Bundle guide = new Bundle();
                guide.putInt("GUIDE_ID", 0);
                showScreen(new GuideFragment(), guide, false);
            });
        } else {
            boolean update = data.getBoolean("ATTR_REGIST");
            postXml(update ? config.getUserUpdateRequest() : config.getUserRegistUrl(), userSession.toParams(), xml -> {
                if (update ? xml.contains("<user>") : registered(xml)) {
                    readUser(xml);
                    for (Integer shopId : data.getIntegerArrayList("FAVORITE_IDS")) {
                        sendFavorite(config.getFavoriteRegistRequest(), String.valueOf(shopId));
                    }
                    for (Integer shopId : data.getIntegerArrayList("REMOVED_IDS")) {
                        sendFavorite(config.getFavoriteDeleteRequest(), String.valueOf(shopId));
                    }
                    if (pendingCodes != null) {
                        // the code step before this form is left with it
                        FragmentManager manager = getSupportFragmentManager();
                        manager.popBackStack(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 2).getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        sendCodes(pendingCodes, false);
                        pendingCodes = null;
                    } else {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }
    }

    /** Keeps a newly registered user and marks the install registered; false, with an alert, when refused. */
    private boolean registered(String xml) {
        userSession.reset();
        parse(userSession, xml);
        if (userSession.getUserId().equals("")) {
            showAlertDialog(null, getString(R.string.member_regist_error), getString(R.string.dialog_notification_close));
            return false;
        }
        installPrefs().edit().putString("INSTALL_TAG", "INSTALL_END").putString("USER_ID", userSession.getUserId()).apply();
        return true;
    }

    /**
     * A transfer code takes over the account that holds it: this install becomes that user. An
     * invite code tells the server which member invited this user. An unknown code is refused.
     * leave: the code step is left once the server took the code.
     */
    private void sendCodes(Bundle codes, boolean leave) {
        String transfer = codes.getString("TRANSFER").trim();
        String invite = codes.getString("INVITE");
        if (transfer.equals("") && invite.equals("-")) {
            if (leave) {
                getSupportFragmentManager().popBackStack();
            }
            return;
        }
        setLoading(true);
        XmlAnswer answer = xml -> {
            setLoading(false);
            if (!xml.contains("<user>")) {
                showAlertDialog(null, getString(R.string.member_code_error), getString(R.string.dialog_notification_close));
            } else {
                if (transfer.equals("")) {
                    readUser(xml);
                } else {
                    registered(xml);
                }
                if (leave) {
                    getSupportFragmentManager().popBackStack();
                }
            }
        };
        if (!transfer.equals("")) {
            postXml(config.getUserCheckRequest(), "&TRANSFER=" + Uri.encode(transfer), answer);
        } else {
            postXml(config.getUserInviteRequest(), "&users_id=" + userSession.getUserId() + "&INVITE=" + Uri.encode(invite), answer);
        }
    }

    private void sendFavorite(String request, String shopId) {
        postXml(request, "&customer_id=" + userSession.getCustomerId() + "&shop_id=" + shopId, answer -> { });
    }

    /** The card number the member card screen took, registered with the server. */
    public void registerCard() {
        updateUser();
    }

    /** Asks for the camera before the scanner opens. */
    public void prepareBarcodeScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1000);
        }
    }

    /** The guide's end at first start: the top screen. */
    public void goToHome() {
        showScreen(new TopFragment(), null, false);
        topActive = true;
        requestStartData();
    }

    public void showAlertDialog(String title, String message, String closeLabel) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(closeLabel, null).show();
    }

    public void setActionBarTitle(String title) {
        if (headerBar != null) {
            headerBar.setTitle(title);
        }
    }

    public void callFunction(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void handleAction(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void trackEvent(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void prepareScreenChange() {
        resetHeader();
    }

    public void setIndicatorShown(boolean visible) {
        setFooterVisible(visible);
    }

    public float getDisplayDensity() {
        return getDensity();
    }

    public float getContentScale() {
        return getScaleRatio();
    }

    public void updateLayoutMetrics() {
        densityRatio = getDensity();
    }

    public void onFragmentEvent(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public float getSizeRatio() {
        return getScaleRatio();
    }

    public float getScreenRatio() {
        return getDensity();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Resume hook of the screens: the header's title and the tab bar back as the top screen has them. */
    public void onContentResumed() {
        updateHeader();
        if (footerBar != null) {
            setFooterVisible(true);
            setFooterEnabled(true);
        }
    }

    public void hideDialogs() {
        onContentResumed();
    }

    public void updateFooter() {
        onContentResumed();
    }

    /** Lets the tabs take taps or not. */
    public void setFooterEnabled(boolean enabled) {
        setEnabled(findViewById(R.id.footer_frame), enabled);
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                setEnabled(((android.view.ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    private Fragment currentContent() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Reads the user's reservations into reservationData, the newest of each day kept. */
    private void loadReservations(Runnable then) {
        postXml(config.getReserveRequest(), "&users_id=" + userData.getUserId(), xml -> {
            reservationData.resetReservations();
            parse(reservationData, xml);
            reservationData.sortReservations();
            reservationData.removeDuplicateReservations();
            then.run();
        });
    }

    /** Reads the user's timeline into timelineData, after the entry of the app's install. */
    private void loadTimeline(Runnable then) {
        postXml(config.getTimelineRequest(), "&users_id=" + userData.getUserId(), xml -> {
            long installed = 0;
            try {
                installed = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "no package info", e);
            }
            timelineData.resetEntries(getString(R.string.timeline_install_txt), new Date(installed));
            parse(timelineData, xml);
            timelineData.sortEntries();
            then.run();
        });
    }

    /** Saves (or, with an empty content and start, deletes) the reservation, then goes back to the calendar. */
    private void addReservation(Bundle reserve) {
        String body = "&users_id=" + userData.getUserId() + "&id=" + reserve.getInt("RESERVE_ID")
                + "&content=" + BitmapUtils.encodeText(reserve.getString("RESERVE_CONTENT"))
                + "&reserve_date=" + reserve.getString("RESERVE_DATE")
                + "&reserve_time_start=" + reserve.getString("RESERVE_START")
                + "&reserve_time_end=" + reserve.getString("RESERVE_END", "");
        postXml(config.getReserveAddRequest(), body,
                xml -> loadReservations(() -> getSupportFragmentManager().popBackStack()));
    }

    /** The editor's save: each picked picture uploaded in turn, then the entry with their ids. */
    private void saveTimelineEntry(TimelineEditFragment editor) {
        if (editor.tryStartBusy()) {
            return;
        }
        uploadPicked(editor);
    }

    private void uploadPicked(TimelineEditFragment editor) {
        Uri picked = editor.getPickedUri();
        if (picked != null) {
            registImage(picked, imageId -> {
                editor.setPendingImageId(imageId);
                uploadPicked(editor);
            });
            return;
        }
        String params = editor.buildSaveParams();
        if (!params.equals("")) {
            postTimeline(params);
        }
    }

    /** Sends an entry (a blank content removes it), reloads the timeline and goes back. */
    private void postTimeline(String params) {
        postXml(config.getTimelineAddRequest(), params.startsWith("&") ? params : "&" + params,
                xml -> loadTimeline(() -> {
                    timelineChanged = true;
                    getSupportFragmentManager().popBackStack();
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PROFILE_IMAGE && resultCode == RESULT_OK && data != null
                && currentContent() instanceof SettingFragment) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ((SettingFragment) currentContent()).onProfileImageSelected(BitmapFactory.decodeStream(in), data.getData());
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "unreadable picture " + data.getData(), e);
            }
        }
        if (requestCode == PICK_TIMELINE_IMAGE && resultCode == RESULT_OK && data != null
                && currentContent() instanceof TimelineEditFragment) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ((TimelineEditFragment) currentContent()).setPickedImage(BitmapFactory.decodeStream(in), data.getData());
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "unreadable picture " + data.getData(), e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == 1004 || requestCode == 0) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && currentContent() instanceof TimelineEditFragment) {
            ((TimelineEditFragment) currentContent()).pickImage();
        }
    }

    /** After the photo permission was refused: offers the app's settings page. */
    public void showPermissionSettingsDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.permission_settings_message)
                .setPositiveButton(R.string.permission_settings_open, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The picture enlarged over the screen; a tap closes it. */
    public void showImage(Drawable image) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView view = new ImageView(this);
        view.setImageDrawable(image);
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }

    public void show(Bitmap image) {
        showImage(new BitmapDrawable(getResources(), image));
    }

    /** Saves the picture to the device's gallery. */
    public void save(Bitmap image) {
        MediaStore.Images.Media.insertImage(getContentResolver(), image, getString(R.string.ga_timeline), null);
    }

    /** Sets or changes the transfer code another install enters to take over this account; a code another user holds is refused. */
    private void showTransferCodeDialog() {
        final EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setText(userSession.getTransferCode());
        new AlertDialog.Builder(this).setTitle(R.string.setting_transcode_change_tag).setView(code)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final String wanted = code.getText().toString().trim();
                    postXml(config.getUserUpdateRequest(), userSession.toParams() + "&TRANSFER_CODE=" + Uri.encode(wanted), xml -> {
                        readUser(xml);
                        if (!wanted.equals(userSession.getTransferCode())) {
                            new AlertDialog.Builder(this).setMessage(R.string.setting_transcode_taken)
                                    .setPositiveButton(android.R.string.ok, null).show();
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public float getPositionRate() {
        return getDensity();
    }

    public float getBaseSize() {
        return getScreenWidth();
    }

    /** The introduction text's parts: the app's name and link, and the user's own code. */
    public static class ShareInfo {
        public String getTitle() {
            return appSettings.getIntroHeader();
        }

        public String getDescription() {
            return appSettings.getIntroBody();
        }

        /** The user's member number, the invite code a friend enters on the member screen. */
        public String getIntroValue() {
            return String.valueOf(userSession.getMemberNumber());
        }

        public String getName() {
            return getIntroValue();
        }
    }
}
