package jp.gartador.briocaffe;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.PalletXmlLoader;
import app.base.PalletXmlParser;
import app.config.AppConfig;
import app.config.AppSettings;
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
import app.news.NavigationFragment;
import app.news.PointDialogFragment;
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

    /** The app data under the name the point card reads. */
    public static final ShopData appConfig = appSettings;
    /** The user's coupons (issues with their coupon), the stamp card, and which coupons are read. */
    public static final CouponData couponStore = new CouponData();
    public static final CouponData CouponStore = couponStore;
    public static ServerClock couponReadManager;
    public static final StampData stampData = new StampData();
    public static final StampData stampCard = stampData;
    public static final StampData stampCount = stampData;
    public static final BeaconData beaconNotices = new BeaconData();
    public static final UserData userData = userSession;
    /** The header and the tab bar under the names the coupon and stamp screens use. */
    public NavigationFragment toolbar;
    public NavigationFragment toolbarController;
    public NavigationFragment navigationFragment;
    public FooterFragment progressIndicator;
    public FooterFragment footerFragment;
    public int screenPosition;
    public int activeTab;
    public boolean stampVisible;
    public int dialogState;
    public float densityScale = 1f;
    private int nextXmlRequest = 200;
    private final java.util.HashMap<Integer, String[]> xmlRequests = new java.util.HashMap<Integer, String[]>();
    private final java.util.HashMap<Integer, XmlAnswer> xmlAnswers = new java.util.HashMap<Integer, XmlAnswer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(this);
        config = AppConfig.getInstance();
        featureFlags = config;
        couponReadManager = ServerClock.getInstance(this);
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
        if (xmlRequests.containsKey(id)) {
            String[] request = xmlRequests.get(id);
            return new PalletXmlLoader(this, config.getBaseUrl() + request[0], "apps_id=" + config.getPalletAppId() + request[1],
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
        if (xmlAnswers.containsKey(id)) {
            xmlRequests.remove(id);
            xmlAnswers.remove(id).onAnswer(xml == null ? "" : xml);
            return;
        }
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
            showTop();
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
        topActive = true;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.header_frame, headerBar)
                .replace(R.id.footer_frame, footerBar)
                .replace(R.id.content_frame, new TopFragment())
                .commit();
        nameHeaderAndFooter();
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
                couponRequest(config.getCouponScratchRequest(), (Bundle) payload, ok -> loadCoupons(
                        () -> showScreen(new CouponDetailFragment(), (Bundle) payload, false)));
                break;
            case "CALLING":
                if (!shopData.getReserveTel().equals("")) {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + shopData.getReserveTel())));
                }
                break;
            case "move_stamp":
                loadStamps(() -> showScreen(new StampFragment(), null, false));
                break;
            case "unread_stamp_update":
                stampData.setSeenCount(stampData.getStampTotal());
                break;
            case "complete_stamp":
                post(config.getStampCouponRequest(), "", xml -> {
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
            case "page_back":
                getSupportFragmentManager().popBackStack();
                break;
            case "move_point":
                PointDialogFragment.newInstance().show(getSupportFragmentManager(), "point");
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

    /** The answer to a request made with post(); "" when the server could not be read. */
    public interface XmlAnswer {
        void onAnswer(String xml);
    }

    /** POSTs base_url + request with apps_id, the user's id and the params ("&k=v..."). */
    public void post(String request, String params, XmlAnswer answer) {
        int id = nextXmlRequest++;
        xmlRequests.put(id, new String[] {request, "&users_id=" + userSession.getCustomerId() + params});
        xmlAnswers.put(id, answer);
        LoaderManager.getInstance(this).restartLoader(id, null, this);
    }

    /** A screen into the content area, the payload as its arguments. */
    private void showScreen(Fragment screen, Bundle arguments, boolean back) {
        screen.setArguments(arguments);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, screen);
        if (back) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private void nameHeaderAndFooter() {
        toolbar = toolbarController = navigationFragment = headerBar;
        progressIndicator = footerFragment = footerBar;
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
        try {
            result.load(xml, true);
        } catch (Exception e) {
            Log.w(TAG, "unreadable answer", e);
        }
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

    public void showLoading(boolean loading) {
        setLoading(loading);
    }

    public void setProgressVisible(boolean loading) {
        setLoading(loading);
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

    public float getZoomScale() {
        return getScaleRatio();
    }

    public float getImageScale() {
        return getScaleRatio();
    }

    public float getScale() {
        return getScaleRatio();
    }

    public float getDisplayWidth() {
        return getScreenWidth();
    }

    public float getBaseWidth() {
        return getDensity();
    }

    public float getBaseHeight() {
        return getScreenWidth();
    }
}
