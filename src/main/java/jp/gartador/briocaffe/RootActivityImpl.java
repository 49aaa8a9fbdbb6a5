package jp.gartador.briocaffe;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import java.util.ArrayList;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.PalletXmlLoader;
import app.base.PalletXmlParser;
import app.common.DateUtils;
import app.config.AppConfig;
import app.config.AppSettings;
import app.config.BeaconData;
import app.config.BranchInfo;
import app.config.DialogAdData;
import app.config.MaintenanceData;
import app.config.NewsData;
import app.config.NewsData2;
import app.config.NewsItem;
import app.config.ShopData;
import app.config.ThemeCatalog;
import app.config.UserData;
import app.news.BeaconDialogFragment;
import app.news.CategoryListFragment;
import app.news.FooterFragment;
import app.news.MenuDetailFragment;
import app.news.NavigationFragment;
import app.news.NewsDetailFragment;
import app.news.NewsFragment;
import app.news.NewsFragment2;
import app.news.TopFragment;
import jp.gartador.briocaffe.beacon.service.iBeaconService;
import jp.gartador.briocaffe.beacon.service.iBeaconServiceCallback;
import jp.gartador.briocaffe.beacon.service.iBeaconServiceInterface;
import jp.gartador.briocaffe.network.service.GcmBroadcastReceiver;
import app.news.WebFragment;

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
    public final BranchInfo storeInfo = new BranchInfo();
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
    /** The beacon notices (beacon_request), under another name the screens use. */
    public static final BeaconData beaconNotices = beaconData;
    public static final ShopData sessionStore = appSettings;
    public static final UserData userData = userSession;
    public static final UserData memberStore = userSession;
    private static final int DIALOG_AD_LOADER = 3;
    private static final int API_LOADER = 4;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        launchUuid = getIntent().getStringExtra("UUID");
        AppConfig.init(this);
        config = AppConfig.getInstance();
        featureFlags = config;
        appConfig = config;
        autoSlideEnabled = config.isSlideOn();
        slideInterval = config.getTimeSlideOn();
        directWebMode = config.isWakeBrowse();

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
        if (args != null) {
            return new PalletXmlLoader(this, config.getBaseUrl() + args.getString("request"), args.getString("body"),
                    config.getUserId(), config.getUserPass());
        }
        String request = (id == APPS_LOADER) ? config.getAppsRequest() : config.getBasisRequest();
        return new PalletXmlLoader(this, config.getBaseUrl() + request, "apps_id=" + config.getPalletAppId(),
                config.getUserId(), config.getUserPass());
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String xml) {
        int id = loader.getId();
        LoaderManager.getInstance(this).destroyLoader(id);
        if (id >= DIALOG_AD_LOADER) {
            onApiAnswer(id, xml);
        } else if (id == APPS_LOADER) {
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
            parse(storeInfo, xml);
            showTop();
            requestApi(DIALOG_AD_LOADER, config.getNewsFirstRequest(), "");
            requestApi(NEWS_LOADER, config.getNewsRequest(), "id=" + userData.getUserId());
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
        toolbarController = headerBar;
        footerFragment = footerBar;
        toolbar = headerBar;
        navigationFragment = headerBar;
        footer = footerBar;
        sideMenu = footerBar;
        labelBar = footerBar;
        topActive = true;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.header_frame, headerBar)
                .replace(R.id.footer_frame, footerBar)
                .replace(R.id.content_frame, new TopFragment())
                .commit();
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
            case "move_home":
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TopFragment()).commit();
                break;
            case "CALL_RESERVE":
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + shopData.getReserveTel())));
                break;
            case "beacon_notice":
                Bundle notice = (Bundle) payload;
                post(config.getBeaconNoticeRequest(), "&users_id=" + userSession.getCustomerId()
                        + "&uuid=" + notice.getString("NEWS_UUID") + "&beacon_id=" + notice.getInt("BEACON_ID"), null, null);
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
            case "page_back":
                getSupportFragmentManager().popBackStack();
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

    public void dispatchAction(String from, String action, String payload) {
        onAction(from, action, payload);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void trackScreen(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public void resetHeader() {
        if (headerBar != null) {
            headerBar.setTitle(shopData.getAppName());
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
        topActive = false;
        screen.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen)
                .addToBackStack(null).commit();
    }

    /** POSTs the body (after apps_id) to base_url + request; the answer goes to onApiAnswer. */
    private void requestApi(int id, String request, String body) {
        Bundle args = new Bundle();
        args.putString("request", request);
        args.putString("body", "apps_id=" + config.getPalletAppId() + (body.equals("") ? "" : "&" + body));
        LoaderManager.getInstance(this).restartLoader(id, args, this);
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
                    getSharedPreferences(config.getPrefKey() + "_" + config.getPalletAppId(), MODE_PRIVATE).edit()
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
        Log.i(TAG, "event " + category + " " + action + " " + label);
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

    public void prepareScreen() {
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

    public float getDisplayWidth() {
        return getScreenWidth();
    }

    public float getXRate() {
        return getDensity();
    }

    public float getBaseScale() {
        return getDensity();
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

    /** A push notice (type "notification") or a beacon notice (UUID) that reaches the running app. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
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

    /** Sends the push token to the server (push_notice_url). */
    public void updatePushToken(String token) {
        post(config.getPushNoticeUrl(), "&users_id=" + userSession.getCustomerId() + "&token=" + token, null, null);
    }

    /**
     * POSTs base_url + request with the app id and the given parameters, off the main thread;
     * the answer goes to the parser, then done runs, both on the main thread.
     */
    public void post(final String request, final String params, final PalletXmlParser parser, final Runnable done) {
        final Handler main = new Handler(Looper.getMainLooper());
        final PalletXmlLoader loader = new PalletXmlLoader(this, config.getBaseUrl() + request,
                "apps_id=" + config.getPalletAppId() + params, config.getUserId(), config.getUserPass());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String xml = loader.loadInBackground();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (parser != null) {
                            parse(parser, xml);
                        }
                        if (done != null) {
                            done.run();
                        }
                    }
                });
            }
        }).start();
    }

    /** Loads the beacon notices, then binds the beacon scanner and shows a notice the app was opened with. */
    private void startBeacons() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.POST_NOTIFICATIONS}, BEACON_PERMISSIONS);
        }
        beaconData.clear();
        post(config.getBeaconRequest(), "&users_id=" + userSession.getCustomerId(), beaconData, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RootActivityImpl.this, iBeaconService.class)
                        .setAction(iBeaconServiceInterface.class.getName());
                beaconBound = bindService(intent, beaconConnection, Context.BIND_AUTO_CREATE);
                if (launchUuid != null) {
                    showBeaconNotice(launchUuid);
                }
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
}
