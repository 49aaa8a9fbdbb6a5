package jp.gartador.briocaffe;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import app.base.PalletXmlLoader;
import app.base.PalletXmlParser;
import app.config.AppConfig;
import app.config.AppSettings;
import app.config.BranchInfo;
import app.config.MaintenanceData;
import app.config.ShopData;
import app.config.ThemeCatalog;
import app.config.UserData;
import app.news.FooterFragment;
import app.news.NavigationFragment;
import app.news.TopFragment;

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

    /** The user under the name the history screens use. */
    public static final UserData userData = userSession;
    private static int nextRequestId = 100;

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

    /** Gets the answer of a request; "" when the server could not be read. */
    public interface RequestListener {
        void onAnswer(String xml);
    }

    /** Gets the id the server gave an uploaded image, -1 when the upload failed. */
    public interface ImageRegistListener {
        void onImageRegistered(int imageId);
    }

    /** POSTs apps_id plus the body to base_url + request; the listener gets the answer on the main thread. */
    public void postRequest(String request, String body, RequestListener listener) {
        final String post = "apps_id=" + config.getPalletAppId() + body;
        LoaderManager.getInstance(this).restartLoader(nextRequestId++, null, new LoaderManager.LoaderCallbacks<String>() {
            @Override
            public Loader<String> onCreateLoader(int id, Bundle args) {
                return new PalletXmlLoader(RootActivityImpl.this, config.getBaseUrl() + request, post,
                        config.getUserId(), config.getUserPass());
            }

            @Override
            public void onLoadFinished(Loader<String> loader, String xml) {
                LoaderManager.getInstance(RootActivityImpl.this).destroyLoader(loader.getId());
                listener.onAnswer(xml);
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
        postRequest(config.getImageRegist(), "&users_id=" + userData.getUserId() + "&image=" + image, xml -> {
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
}
