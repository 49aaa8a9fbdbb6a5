package jp.gartador.briocaffe;

import android.app.AlertDialog;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.PalletXmlLoader;
import app.base.PalletXmlParser;
import app.config.AppConfig;
import app.config.AppSettings;
import app.config.BranchInfo;
import app.config.MaintenanceData;
import app.config.MemberOptions;
import app.config.ShopData;
import app.config.ShopReserveData;
import app.config.ThemeCatalog;
import app.config.UserData;
import app.news.FooterFragment;
import app.news.GuideFragment;
import app.news.MemberCardFragment;
import app.news.MemberCardNewFragment;
import app.news.MemberFragment;
import app.news.NavigationFragment;
import app.news.TopFragment;
import app.registration.RegistrationFragment;

/**
 * The launcher activity: loads the configuration and the start-up data from the server, then
 * shows the header, the top screen and the tab bar. Every action a screen sends ends in
 * {@link #onAction}.
 */
public class RootActivityImpl extends FragmentActivity implements LoaderManager.LoaderCallbacks<String> {
    private static final String TAG = "RootActivityImpl";
    private static final int APPS_LOADER = 1;
    private static final int BASIS_LOADER = 2;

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

    /** The user record under each name the screens use; kept in the install preferences by its id. */
    public static final UserData userData = userSession;
    public static final UserData memberValues = userSession;
    public static final UserData memberInfo = userSession;
    public static final UserData memberData = userSession;
    public static final UserData memberStore = userSession;
    public static final UserData cardStore = userSession;
    public static boolean registrationShowing;
    /** The shops, each a BranchInfo. */
    public static final BranchInfo branchManager = new BranchInfo();
    public static final BranchInfo shopList = branchManager;
    public static final ShopReserveData requiredShopData = new ShopReserveData();
    /** The app data's user-attribute settings under the member and registration screens' names. */
    public static final MemberOptions memberOptions = new MemberOptions(appSettings);
    public static final ShopData memberSettings = appSettings;
    public static final UserData favoriteStore = userSession;
    public static final UserData profileStore = userSession;
    public final RootActivityImpl profileController = this;
    public final RootActivityImpl memberCardManager = this;
    /** Gets the birthday the birthday dialog saves (yyyy/MM/dd); the registration screen's birthday box. */
    public BirthdayListener birthdayListener;
    public NavigationFragment toolbarController;
    public NavigationFragment headerView;
    public NavigationFragment navigation;
    public NavigationFragment navigationFragment;
    public FooterFragment footerFragment;
    public FooterFragment footerView;
    public FooterFragment progressIndicator;
    /** The card-number fields show on tablets. */
    public boolean isTablet;
    public boolean cardNumberEnabled;
    public String applicationId;
    public boolean resumeFlag;
    public boolean introVisible;
    public float densityRatio;
    public int screenType;
    public int currentPage;
    public int currentScreen;
    public int toolbarMode;
    public int currentScreenId;
    private RegistrationFragment registration;
    /** Codes taken on the member screen's code step, sent once the attribute form is done. */
    private Bundle pendingCodes;
    private int nextRequestId = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(this);
        config = AppConfig.getInstance();
        featureFlags = config;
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
        } else {
            planTable.clear();
            parse(planTable, xml);
            parse(storeInfo, xml);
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
        toolbarController = headerBar;
        footerFragment = footerBar;
        bindBars();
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

    /** What a screen's request does with the server's answer ("" when there was none). */
    public interface XmlAnswer {
        void onAnswer(String xml);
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
            toolbarController = headerBar;
            footerFragment = footerBar;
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

    /** Puts screen in the content area with args as its arguments; back keeps the screen before it. */
    private void showScreen(Fragment screen, Bundle args, boolean back) {
        screen.setArguments(args);
        // Reordered, a pop of several screens at once doesn't build the ones between.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true).replace(R.id.content_frame, screen);
        if (back) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** The header and the tab bar under the other names the screens use. */
    private void bindBars() {
        headerView = headerBar;
        navigation = headerBar;
        navigationFragment = headerBar;
        footerView = footerBar;
        progressIndicator = footerBar;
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
            postXml(config.getUserCheckRequest(), "&TRANSFER=" + transfer, answer);
        } else {
            postXml(config.getUserInviteRequest(), "&users_id=" + userSession.getUserId() + "&INVITE=" + invite, answer);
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
        topActive = true;
        showScreen(new TopFragment(), null, false);
    }

    public void showAlertDialog(String title, String message, String closeLabel) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(closeLabel, null).show();
    }

    public void setActionBarTitle(String title) {
        if (headerBar != null) {
            headerBar.setTitle(title);
        }
    }

    // The action handler, the loading overlay, the header reset and the tab bar under the
    // screens' other names.

    public void sendEvent(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void callFunction(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void handleAction(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void logEvent(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void trackEvent(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void showLoading(boolean loading) {
        setLoading(loading);
    }

    public void showProgress(boolean loading) {
        setLoading(loading);
    }

    public void refreshState() {
        resetHeader();
    }

    public void updateHeader() {
        resetHeader();
    }

    public void prepareScreenChange() {
        resetHeader();
    }

    public void refreshScreen() {
        resetHeader();
    }

    public void refreshNavigation() {
        resetHeader();
    }

    public void updateToolbar() {
        resetHeader();
    }

    public void setProgressVisible(boolean visible) {
        setFooterVisible(visible);
    }

    public void setIndicatorShown(boolean visible) {
        setFooterVisible(visible);
    }

    public void updateFooter(boolean visible) {
        setFooterVisible(visible);
    }

    public void setBottomBarVisible(boolean visible) {
        setFooterVisible(visible);
    }

    public float getDisplayWidth() {
        return getScreenWidth();
    }

    public float getDisplayHeight() {
        return getScreenHeight();
    }

    public float getDisplayDensity() {
        return getDensity();
    }

    public float getScale() {
        return getScaleRatio();
    }

    public float getScaleFactor() {
        return getScaleRatio();
    }

    public float getContentScale() {
        return getScaleRatio();
    }

    public float getDisplayScale() {
        return getScaleRatio();
    }

    public void updateLayoutMetrics() {
        densityRatio = getDensity();
    }
}
